package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.velsafen.htbapp.main.AppModel;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.NotificationHistoryActivity;
import jp.co.velsafen.htbapp.main.SettingsActivity;
import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import jp.co.velsafen.htbapp.main.WebEventActivity;
import jp.co.velsafen.htbapp.main.WebViewActivity;
import jp.co.velsafen.htbapp.main.WebWeatherActivity;

/** The in-app browser screens WebViewActivity, WebWeatherActivity and WebEventActivity. */
public class InAppBrowserTest extends AppTestBase {

    /**
     * Common prefix of the API pages the screens build; the tests append a page name and query.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    /**
     * Checks that the stored WEATHER code reaches the weather page, and that close and back behave
     * differently depending on how the screen was opened.
     */
    @Test
    public void weatherLinkShowsTheStoredPointsPage() {
        // Stored before the home screen opens, so the weather link reads this code.
        setupDone().edit().putString("WEATHER", "0190000").commit();
        homeWith("in-app://weather/");
        WebWeatherActivity w = open(started(WebWeatherActivity.class));
        assertEquals(API + "weather_detail.php?citycode=0190000", loaded(w));
        // not opened from a notification: close returns home, back only closes
        started(click(w, R.id.ic_close), MainActivity.class);
        assertTrue(w.isFinishing());

        // an outside point has no page of its own: the default point is shown; from the history, back returns home
        prefs().edit().putString("WEATHER", AppModel.DOUGAI_CODE[0]).commit();
        WebWeatherActivity h = open(started(link(history(), "in-app://weather/"), WebWeatherActivity.class));
        assertEquals(API + "weather_detail.php?citycode=0110000", loaded(h));
        Intent home = started(click(h, R.id.btnHeaderBack), MainActivity.class);
        // Masking keeps only this bit, so any other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(h.isFinishing());
    }

    /**
     * The home panel adds isToday to the URL, 1 for the today block and 0 for tomorrow; back here
     * only finishes the screen.
     */
    @Test
    public void weatherPanelOpensTheDayItShows() {
        MainActivity home = homeWith(null);
        home.findViewById(R.id.todayWeatherParent).performClick();
        WebWeatherActivity w = open(started(WebWeatherActivity.class));
        assertEquals(API + "weather_detail.php?citycode=0110000&isToday=1", loaded(w));
        click(w, R.id.btnHeaderBack);
        assertTrue(w.isFinishing());
        // peekNextStartedActivity looks without removing, so null proves that back started
        // nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        home.findViewById(R.id.tomorrowWeatherParent).performClick();
        assertEquals(API + "weather_detail.php?citycode=0110000&isToday=0", loaded(open(started(WebWeatherActivity.class))));
    }

    /**
     * Parameters p, cc, cn, s and b take PREF_CODE, CITY_CODE, CITY_NAME, SEX and BIRTHDATE. With
     * PREF_CODE 01, cn is empty even though CITY_NAME is set. With 13 and an empty CITY_CODE, cn
     * carries CITY_NAME as percent-encoded UTF-8.
     */
    @Test
    public void eventLinkShowsTheEventListForTheUser() {
        setupDone().edit().putString("PREF_CODE", "01").putString("CITY_CODE", "011002").putString("CITY_NAME", "札幌市")
                .putString("SEX", "1").putString("BIRTHDATE", "19800101").commit();
        String uuid = prefs().getString("rnb_id", "");
        homeWith("in-app://event/");
        WebEventActivity e = open(started(WebEventActivity.class));
        assertEquals(API + "event_list.php?uuid=" + uuid + "&p=01&cc=011002&cn=&s=1&b=19800101", loaded(e));

        // outside Hokkaido the city goes by its name; opened from the history, back returns home
        prefs().edit().putString("PREF_CODE", "13").putString("CITY_CODE", "").putString("CITY_NAME", "新宿区").commit();
        WebEventActivity h = open(started(link(history(), "in-app://event/"), WebEventActivity.class));
        assertEquals(API + "event_list.php?uuid=" + uuid + "&p=13&cc=&cn=%E6%96%B0%E5%AE%BF%E5%8C%BA&s=1&b=19800101", loaded(h));
        started(click(h, R.id.btnHeaderBack), MainActivity.class);
        assertTrue(h.isFinishing());
    }

    /**
     * Terms opened from first setup hide the bottom navigation and close without starting
     * anything. Opened from settings, they show it and close to MainActivity.
     */
    @Test
    public void termsFromFirstSetupOnlyCloseAndFromSettingsReturnHome() {
        open(launcher());
        SettingsFirstActivity first = open(started(SettingsFirstActivity.class));
        WebViewActivity terms = open(started(click(first, R.id.termsLink), WebViewActivity.class));
        assertEquals(API + "terms_of_service.php", loaded(terms));
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.bottom_nav).getVisibility());
        click(terms, R.id.ic_close);
        assertTrue(terms.isFinishing());
        // the notification permission the setup screen asked for is Android's dialog, not a screen of the app
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // A permission request is recorded as a started intent with this action; it is removed so
        // that the null check below sees only app screens.
        if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction())) nextStarted();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        prefs().edit().putBoolean("FIRST_SETTING", false).putBoolean("RE_HAS_AGREE_BUTTON", true).commit();
        MainActivity home = homeWith(null);
        SettingsActivity s = open(started(click(home, R.id.mainSettings), SettingsActivity.class));
        WebViewActivity t = open(started(click(s, R.id.policyBtn), WebViewActivity.class));
        assertEquals(API + "terms_of_service.php", loaded(t));
        assertEquals(View.VISIBLE, t.findViewById(R.id.bottom_nav).getVisibility());
        started(click(t, R.id.ic_close), MainActivity.class);
        assertTrue(t.isFinishing());
    }

    @Test
    public void webLinkPageKeepsOwnSitesInsideAndSendsOthersOut() {
        setupDone().edit().putString("SEX", "2").putString("CITY_NAME", "札幌市").commit();
        String uuid = prefs().getString("rnb_id", "");
        homeWith(null);
        WebViewActivity w = open(started(link(history(), "in-app://web/https://www.broadcaster.example/a/"), WebViewActivity.class));
        WebView page = w.findViewById(R.id.webView);
        assertEquals("https://www.broadcaster.example/a/?uuid=" + uuid + "&city=%E6%9C%AD%E5%B9%8C%E5%B8%82&gender=%E5%A5%B3%E6%80%A7&age=0",
                loaded(w));

        // API pages stay in the WebView. A link to the other own site loads in the same WebView
        // with the user query joined on by &, and starts no activity. Any other host, including
        // another broadcaster's, goes out as ACTION_VIEW.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, API + "sns_list.php"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://localnews.example/b?x=1"));
        assertTrue(loaded(w).startsWith("https://localnews.example/b?x=1&uuid=" + uuid + "&city="));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/c"));
        Intent out = started(null);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/c", out.getDataString());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.otherbroadcaster.example/")); // not an own site
        assertEquals("https://www.otherbroadcaster.example/", started(null).getDataString());
        // The page's WebSettings forbid mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode()); // no http content in https pages

        // back walks the page history, then (opened from the history) returns home
        shadowOf(page).pushEntryToHistory("https://www.broadcaster.example/a/");
        shadowOf(page).pushEntryToHistory("https://localnews.example/b?x=1");
        click(w, R.id.btnHeaderBack);
        assertFalse(w.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        started(click(w, R.id.btnHeaderBack), MainActivity.class);
        assertTrue(w.isFinishing());
    }

    // ------------------------------------------------------------------------------------------



    /** The notification history opened from the home screen's bell. */
    private static NotificationHistoryActivity history() {
        MainActivity home = homeWith(null);
        // Each call opens a fresh home screen first, so the history is always reached through the
        // bell.
        return open(started(click(home, R.id.mainOshirase), NotificationHistoryActivity.class));
    }

    private static Activity link(NotificationHistoryActivity h, String url) {
        // The history's page is the first child of contents_frame; the URL goes to its
        // WebViewClient as a tapped link would.
        WebView page = (WebView) ((FrameLayout) h.findViewById(R.id.contents_frame)).getChildAt(0);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, url));
        // Idling the main looper runs any work the handler posted before the caller looks for the
        // started screen.
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    private static String loaded(Activity a) {
        // Null if the webView has not been given a URL yet.
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }



}
