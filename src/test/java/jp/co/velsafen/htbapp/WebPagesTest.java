/*
 * Robolectric tests cover the in-app web screens: contact and survey pages in WebChoiceActivity,
 * the emergency special page in WebSpecialActivity, and the "htbapp" JavaScript bridge those pages
 * call. A test either starts the home screen with a link or seeds StubServer's emergency_event
 * reply before launching, then opens the started intent. It inspects the WebView through its
 * shadow: the last loaded URL, the mixed-content mode and the WebViewClient's decisions. There,
 * false means the page stays in the WebView and true means the app handled the link, by reloading
 * with user parameters or by an outside view intent. The bridge test fills profile preferences and
 * step records first, then calls bridge methods by name through call.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import jp.co.velsafen.htbapp.main.WebChoiceActivity;
import jp.co.velsafen.htbapp.main.WebSpecialActivity;
import jp.co.velsafen.htbapp.util.EnpDb;
import stubserver.StubServer;

/** Surveys and contact, the emergency page, the "htbapp" JavaScript bridge. */
public class WebPagesTest extends AppTestBase {

    /**
     * Base that the expected page and form URLs are built from; comparisons are on whole strings.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    @Test
    public void contactLinkShowsTheContactPageAndKeepsOwnSitesInside() {
        // The contact link makes the home screen start WebChoiceActivity with the contact page for
        // this uuid.
        MainActivity home = homeWith("in-app://contact");
        String uuid = prefs().getString("rnb_id", "");
        WebChoiceActivity c = open(started(WebChoiceActivity.class));
        WebView page = choicePage(c);
        assertEquals(API + "question/contact.php?uuid=" + uuid, shadowOf(page).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode()); // no http content in https pages

        // the survey pages stay in the WebView, own sites reload in it with the user parameters
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, API + "question/question_question.php?qid=1"));
        // Own sites return true yet stay inside: the app reloads them itself with uuid and city
        // appended and starts no activity.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.broadcaster.example/faq/"));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.broadcaster.example/faq/?uuid=" + uuid + "&city="));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // other sites and schemes open outside
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/q"));
        // Any other host, and non-http schemes such as mailto, leave the app with the address
        // unchanged.
        assertEquals("https://example.org/q", started(null).getDataString());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@broadcaster.example"));
        assertEquals("mailto:info@broadcaster.example", started(null).getDataString());

        // back walks the page history first, then closes (not opened from a notification: no home screen)
        shadowOf(page).pushEntryToHistory(API + "question/contact.php");
        shadowOf(page).pushEntryToHistory("https://www.broadcaster.example/faq/");
        // With two history entries the first back only goes back a page; the second, with nothing
        // left, finishes the screen.
        click(c, R.id.btnHeaderBack);
        assertFalse(c.isFinishing());
        click(c, R.id.btnHeaderBack);
        assertTrue(c.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void enqueteLinkShowsTheSurveyAndCloseReturnsHome() {
        homeWith("in-app://enquete/");   // no survey id: nothing opens
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // With survey id 12 the page is question_parent.php with pid and uuid.
        homeWith("in-app://enquete/12");
        WebChoiceActivity c = open(started(WebChoiceActivity.class));
        assertEquals(API + "question/question_parent.php?pid=12&uuid=" + prefs().getString("rnb_id", ""),
                shadowOf(choicePage(c)).getLastLoadedUrl());
        // Close returns home with FLAG_ACTIVITY_CLEAR_TOP and finishes the survey screen.
        Intent home = started(click(c, R.id.ic_close), MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(c.isFinishing());
    }

    @Test
    public void emergencyEventOpensTheSpecialPageWhichClosesToTheHomeScreen() {
        // Setup is marked done here, unlike the first-run test below, which changes how the
        // special page is decorated and where it returns.
        setupDone();
        String uuid = prefs().getString("rnb_id", "");
        // The launcher reads this reply and starts WebSpecialActivity with link_url as its url
        // extra; btn_text later labels the home screen's emergency button.
        StubServer.set("emergency_event",
                "{\"id\":5,\"link_url\":\"https://www.broadcaster.example/special/\",\"disp_interval\":60,\"btn_text\":\"緊急情報\"}");
        open(launcher());
        Intent i = started(WebSpecialActivity.class);
        assertEquals("https://www.broadcaster.example/special/", i.getStringExtra("url"));

        WebSpecialActivity w = open(i);
        WebView page = w.findViewById(R.id.webView);
        // An own-site link is loaded with uuid and city appended.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.broadcaster.example/special/?uuid=" + uuid + "&city="));
        assertEquals(View.VISIBLE, w.findViewById(R.id.bottom_nav).getVisibility());
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, API + "special/detail.php"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/"));
        assertEquals("https://example.org/", started(null).getDataString());
        // A lookalike host is not an own site, so it leaves the app.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.otherbroadcaster.example/")); // not an own site
        assertEquals("https://www.otherbroadcaster.example/", started(null).getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode()); // no http content in https pages

        // Close starts the home screen with from_specific true.
        Intent back = started(click(w, R.id.ic_close), MainActivity.class);
        assertTrue(back.getBooleanExtra("from_specific", false));
        assertTrue(w.isFinishing());

        // the home screen then offers the event through its emergency button
        MainActivity home = open(back);
        TextView button = home.findViewById(R.id.emerge_text_btn);
        // The home screen shows the emergency button only after its own event lookup, so
        // visibility is polled.
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("緊急情報", button.getText().toString());
        assertEquals("https://www.broadcaster.example/special/",
                started(click(home, R.id.emerge_text_btn), WebSpecialActivity.class).getStringExtra("url"));
    }

    @Test
    public void emergencyPageDuringFirstRunHidesTheNavigationAndReturnsToSetup() {
        // Without setupDone this is a first run: the API link loads unchanged, the bottom
        // navigation is hidden and back returns to first-run setup.
        StubServer.set("emergency_event", "{\"id\":6,\"link_url\":\"" + API + "special/info.php\",\"disp_interval\":0}");
        open(launcher());
        WebSpecialActivity w = open(started(WebSpecialActivity.class));
        assertEquals(API + "special/info.php", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, w.findViewById(R.id.bottom_nav).getVisibility());
        started(click(w, R.id.web_back), SettingsFirstActivity.class);
        assertTrue(w.isFinishing());
    }

    @Test
    public void emergencyEventWithoutALinkDoesNotBreakThePage() {
        setupDone();
        // A reply without link_url must still open the page, with an empty url extra and an empty
        // load.
        StubServer.set("emergency_event", "{\"id\":7,\"disp_interval\":30}");
        open(launcher());
        Intent i = started(WebSpecialActivity.class);
        assertEquals("", i.getStringExtra("url"));
        WebSpecialActivity w = open(i);
        assertEquals("", shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(started(click(w, R.id.ic_close), MainActivity.class).getBooleanExtra("from_specific", false));
    }

    @Test
    public void pagesStoreAndReadTheUserThroughTheHtbappBridge() {
        homeWith("in-app://enquete/3");
        WebChoiceActivity c = open(started(WebChoiceActivity.class));
        Object bridge = shadowOf(choicePage(c)).getJavascriptInterface("htbapp");
        // Birth date 35 years and one day ago, as yyyyMMdd, so the computed age is 35 whatever
        // today's date is.
        String birth = new SimpleDateFormat("yyyyMMdd", Locale.US).format(yearsAgo(35).getTime());
        prefs().edit().putString("ZIP_CODE", "0600001").putString("PREF_NAME", "北海道").putString("CITY_CODE", "011002")
                .putString("CITY_NAME", "札幌市").putString("TOWN", "北1条").putString("ROOM", "101")
                .putString("FULL_NAME", "山田花子").putString("FURIGANA", "ヤマダハナコ").putString("MAIL_ADDRESS", "h@example.jp")
                .putString("CONTRIBUTION_NAME", "はなこ").putString("TEL_NUMBER", "0111234567").putString("SEX", "2")
                .putString("BIRTHDATE", birth).commit();

        // a login on the page stores the point user; a new user drops the step log before yesterday
        CustomApplication.getInstance().getModel().initDB();
        EnpDb db = CustomApplication.getInstance().getModel().mDb;
        // yearsAgo(0) is yesterday, so this row is four days old with 500 steps; the 20-step row
        // below is current, and only it should remain.
        db.insertAllStep(yearsAgo(0).getTimeInMillis() - 3L * 24 * 3600 * 1000, 500);
        db.insertAllStep(System.currentTimeMillis(), 20);
        // Saving a new point user stores the name and prunes the step log, leaving one row.
        call(bridge, "savePointUser", "taro");
        assertEquals("taro", prefs().getString("pointUserName", ""));
        assertEquals(1, db.selectAllAllStep().size());

        JSONObject ids = json(call(bridge, "setUserIdJson"));
        assertEquals(prefs().getString("rnb_id", ""), ids.optString("uuid"));
        assertEquals("taro", ids.optString("user_name"));
        JSONObject form = json(call(bridge, "setFormDataJson"));
        assertEquals("札幌市", form.optString("commoncityname"));
        assertEquals("はなこ", form.optString("nickname"));
        assertEquals("2", form.optString("sex"));
        JSONObject user = json(call(bridge, "setUserDataJson"));
        assertEquals(birth.substring(0, 4), user.optString("birthdate_y"));
        // The month is sent without a leading zero, e.g. "03" becomes "3".
        assertEquals(String.valueOf(Integer.parseInt(birth.substring(4, 6))), user.optString("birthdate_m"));
        assertEquals("35", user.optString("age"));
        assertEquals("ヤマダハナコ", user.optString("furigana"));
        JSONObject question = json(call(bridge, "setQuestionFormDataJson"));
        // For this 35-year-old the survey form's age field is "3", unlike the plain "35" in the
        // user data.
        assertEquals("3", question.optString("age"));
        assertEquals("011002", question.optString("citycode"));
        assertEquals("taro", question.optString("user_name"));
        assertEquals("0111234567", json(call(bridge, "setQuestionPrizeFormDataJson")).optString("tel"));
        JSONObject coupon = json(call(bridge, "setCouponFormDataJson"));
        assertEquals(birth, coupon.optString("birthday"));
        assertEquals("taro", coupon.optString("user_name"));
        // The tap data comes back as a JSON object with one empty key and empty value.
        assertEquals("{\"\":\"\"}", call(bridge, "setTapDataJson"));
        call(bridge, "getSpotId", "spot-4");
        assertEquals("spot-4", prefs().getString("SR_SPOT_ID", ""));

        // without a birth date the survey form sends no age and no sex
        prefs().edit().remove("BIRTHDATE").commit();
        JSONObject noAge = json(call(bridge, "setQuestionFormDataJson"));
        // Without a birth date the age key is left out, while sex is sent empty.
        assertFalse(noAge.has("age"));
        assertEquals("", noAge.optString("sex"));
        assertEquals("", json(call(bridge, "setUserDataJson")).optString("age"));

        // Removing the point user clears the name and sets the step-sensor flag false; the default
        // true makes an absent key fail.
        call(bridge, "removePointUser");
        assertEquals("", prefs().getString("pointUserName", ""));
        assertFalse(prefs().getBoolean("sp.stepsensor.user.available", true));
    }

    // ------------------------------------------------------------------------------------------


    private static WebView choicePage(Activity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    /** Calls a bridge method by name as a page's script would (only @JavascriptInterface methods are visible). */
    private static String call(Object bridge, String name, String... args) {
        // getMethods also lists public inherited methods, so a match needs both the name and an
        // argument count equal to the String arguments given.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Only annotated methods are reachable from page script, so an unannotated match
                // fails the test.
                assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
                try {
                    // Reflection failures become an AssertionError carrying the method name; a
                    // null return stays null.
                    Object r = m.invoke(bridge, (Object[]) args);
                    return r == null ? null : r.toString();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(name, e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }




    /**
     * Now minus the given years minus one day; yearsAgo(0) is the same time yesterday.
     */
    private static Calendar yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DATE, -1);
        return c;
    }

}
