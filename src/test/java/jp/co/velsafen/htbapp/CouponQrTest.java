/*
 * Robolectric tests for the coupon web page, the coupon home screen and the QR scanner screens.
 * They click views, call the page's JavaScript bridge and deliver scanner results, then check
 * which activity each step starts and the URL it carries. Most tests reach the coupon page as a
 * user would: couponPage starts the home screen and clicks the left-menu coupon button. scan then
 * returns a code from the scanner that a QR screen opened. Started intents are checked in the
 * order the steps produce them. Server answers come from StubServer, and its received log is used
 * to count the requests the app sent.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.velsafen.htbapp.main.CouponActivity;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.MyCaptureActivity;
import jp.co.velsafen.htbapp.main.QrActivity;
import jp.co.velsafen.htbapp.main.QrEventActivity;
import jp.co.velsafen.htbapp.main.QrPointActivity;
import jp.co.velsafen.htbapp.main.QrStamprallyActivity;
import jp.co.velsafen.htbapp.main.RnbJavascriptInterface;
import jp.co.velsafen.htbapp.main.WebCouponActivity;
import jp.co.velsafen.htbapp.main.WebEventActivity;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import jp.co.velsafen.htbapp.main.WebStamprallyActivity;
import stubserver.StubServer;

/** Coupons and QR scans; the coupon and point pages open inside the app. */
public class CouponQrTest extends AppTestBase {

    /**
     * Base of every expected server URL; the app must build its page links on this same prefix for
     * the string comparisons to match.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    @Test
    public void couponNumberScannedFromCouponPageOpensTheCouponGetPageForThatUser() {
        WebCouponActivity coupon = couponPage();
        // The user id the app appends as user_id; reading it from the same preferences keeps the
        // expected URL in step with whatever id the home screen start stored.
        String uuid = prefs().getString("rnb_id", "");
        WebView web = couponWebView(coupon);
        // the coupon page stores the point user through its bridge, then asks for the scanner
        ((RnbJavascriptInterface) shadowOf(web).getJavascriptInterface("htbapp")).savePointUser("hanako");
        // The in-app scheme must be handled by the page itself, so link has to report it as taken
        // over rather than loaded.
        assertTrue(link(web, "in-app://qr-reader?coupon_no=12345"));

        QrActivity qr = open(started(QrActivity.class));
        // Worked case: the "HtbGetCouponNo:" prefix is dropped, 12345 becomes get_no, the stored
        // id becomes user_id, and the name saved through the bridge becomes user_name.
        Intent scanned = scan(qr, "HtbGetCouponNo:12345");
        assertEquals(API + "coupon3/new_coupon_get.php?get_no=12345&user_id=" + uuid + "&user_name=hanako",
                scanned.getStringExtra("INTENT_ACTION_EXTRA_URL"));
        // The QR screen hands off to the coupon page and closes, so back from the new page skips
        // the scanner.
        assertTrue(qr.isFinishing());
        WebCouponActivity got = open(scanned);
        // The new coupon page must load the URL from the extra unchanged, with no parameters added
        // on the way.
        assertEquals(scanned.getStringExtra("INTENT_ACTION_EXTRA_URL"), shadowOf(couponWebView(got)).getLastLoadedUrl());
    }

    @Test
    public void otherCodesScanAgainAndACancelledScanCloses() {
        WebView web = couponWebView(couponPage());
        link(web, "in-app://qr-reader?coupon_no=1");
        QrActivity qr = open(started(QrActivity.class));
        Intent scanner = started(MyCaptureActivity.class);

        // A code with no known prefix, here a plain web address, opens no page; the QR screen
        // starts the scanner again and stays open.
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://www.example.com/"));
        started(MyCaptureActivity.class); // the scanner opens again, no page
        assertFalse(qr.isFinishing());

        shadowOf(qr).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        // Idling two seconds lets any delayed work after the cancel run before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(qr.isFinishing());
        // A cancelled scan must start nothing, not even the scanner again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void couponHomeButtonsOpenTheirPagesAndThePageRecordsShopVisits() throws Exception {
        WebCouponActivity coupon = couponPage();
        String uuid = prefs().getString("rnb_id", "");
        WebView web = couponWebView(coupon);

        // a shop page opened inside the coupon pages is recorded for the page's script
        shadowOf(web).getWebViewClient().onPageStarted(web, API + "coupon3/coupon_shop_check.php?shop_id=7", null);
        // setTapDataJson returns a JSON object keyed by the shop_id taken from the started page's
        // query, here "7", each value a local time such as 2024-05-01 09:30:00.
        String tapped = ((RnbJavascriptInterface) shadowOf(web).getJavascriptInterface("htbapp")).setTapDataJson();
        assertTrue(new JSONObject(tapped).getString("7").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        assertTrue(link(web, "tel://0112223333"));
        // A tel link becomes a dial intent with the link as its data, left unparsed.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://0112223333", dial.getDataString());
        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent; the page must catch it and stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a dialer
        assertTrue(link(web, "tel://0112223333"));
        assertFalse(coupon.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(link(web, "https://www.otherbroadcaster.example/")); // another site with the own domain in its name: no user parameters
        assertEquals("https://www.otherbroadcaster.example/", nextStarted().getDataString());

        // in-app:return closes the coupon page and opens the coupon home in its place.
        assertTrue(link(web, "in-app:return"));
        assertTrue(coupon.isFinishing());
        CouponActivity home = open(started(CouponActivity.class));

        // The event area only appears once the event check answers, so the test polls instead of
        // asserting at once.
        waitUntil(() -> home.findViewById(R.id.event_area).getVisibility() == View.VISIBLE);
        Button event = home.findViewById(R.id.event_button);
        assertEquals("クーポンイベント開催中", event.getText().toString());
        // Exactly one check request means opening the home screen asks once and the clicks below
        // send no more.
        assertEquals(1, StubServer.received("coupon3/check_coupon_event.php").size());

        // Each home button opens the coupon page with its own server page and the user id; none of
        // them opens the point or stamp screens.
        home.findViewById(R.id.show_input).performClick();
        assertEquals(API + "coupon3/coupon_no_input.php?user_id=" + uuid, urlOf(started(WebCouponActivity.class)));
        home.findViewById(R.id.use_coupon).performClick();
        assertEquals(API + "coupon3/coupon_shop_list.php?user_id=" + uuid, urlOf(started(WebCouponActivity.class)));
        event.performClick();
        assertEquals(API + "coupon3/coupon_event_list.php?user_id=" + uuid, urlOf(started(WebCouponActivity.class)));
        home.findViewById(R.id.start_capture).performClick();
        started(QrActivity.class);
    }

    @Test
    public void tutorialStepsForwardAndBackAndCloses() {
        link(couponWebView(couponPage()), "in-app:return");
        CouponActivity home = open(started(CouponActivity.class));
        View tutorial = home.findViewById(R.id.tutorial);
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        // The tutorial shows only on a first visit; the second CouponActivity below proves the
        // visit is remembered across instances.
        assertEquals(View.VISIBLE, tutorial.getVisibility()); // shown on the first visit

        swipe(flipper, 100); // back on the first page: stays
        assertEquals(R.id.tutorial1, flipper.getCurrentView().getId());
        // From the first page, forward swipes reach pages two, three and four; the fourth swipe
        // has no page left and the flipper stays on the last.
        for (int i = 0; i < 4; i++) swipe(flipper, -100); // forward three pages, then stays on the last
        assertEquals(R.id.tutorial4, flipper.getCurrentView().getId());
        swipe(flipper, 100);
        assertEquals(R.id.tutorial3, flipper.getCurrentView().getId());

        home.findViewById(R.id.tutorial_close).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tutorial_bg).getVisibility());
        // The help button brings the closed tutorial back within the same screen.
        home.findViewById(R.id.show_tutorial).performClick();
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        CouponActivity again = open(new Intent(home, CouponActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.tutorial).getVisibility()); // first visit only
    }

    @Test
    public void pointStampAndEventCodesOpenTheirPages() {
        // point: the point page's scan link
        MainActivity main = startHome();
        String uuid = prefs().getString("rnb_id", "");
        // The bottom navigation's point item opens the point page; the home screen stays
        // underneath.
        main.findViewById(R.id.item_point).performClick();
        WebPointActivity point = open(started(WebPointActivity.class));
        assertFalse(point.isFinishing());
        assertTrue(link(point.findViewById(R.id.webView), "in-app://point-qr/"));
        // Worked case: "HtbGetPointNo:987" gives k_id=987 with the uuid. Point pages carry their
        // URL under "url", unlike coupon pages.
        Intent page = scan(open(started(QrPointActivity.class)), "HtbGetPointNo:987");
        assertEquals(WebPointActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(API + "point/code_check.php?uuid=" + uuid + "&k_id=987", page.getStringExtra("url"));

        // stamp: a push notification's link opens the home screen and its stamp rally page
        open(launcher().putExtra("target", "in-app://stamprally/"));
        // The push target first reopens the home screen, which then starts the stamp rally page
        // itself.
        open(started(MainActivity.class));
        WebView rallyWeb = ((WebStamprallyActivity) open(started(WebStamprallyActivity.class))).findViewById(R.id.webView);
        // the rally page stores the spot it expects, then asks for the scanner
        ((RnbJavascriptInterface) shadowOf(rallyWeb).getJavascriptInterface("htbapp")).getSpotId("S1");
        assertTrue(link(rallyWeb, "in-app://stamp_qr/"));
        page = scan(open(started(QrStamprallyActivity.class)), "HtbGetStamp:S1");
        assertEquals(WebStamprallyActivity.class.getName(), page.getComponent().getClassName());
        // user_name is empty because no point user was saved through the bridge in this test.
        assertEquals(API + "stamprally/stamp_get.php?uuid=" + uuid + "&user_name=&spot_id=S1", page.getStringExtra("url"));
        link(rallyWeb, "in-app://stamp_qr/");
        // S2 differs from the stored S1, so the rally screen opens the error page instead of
        // granting a stamp.
        page = scan(open(started(QrStamprallyActivity.class)), "HtbGetStamp:S2");
        assertEquals(API + "stamprally/stamp_error.php", page.getStringExtra("url"));

        // event: nothing in the app starts QrEventActivity, so it is started directly
        prefs().edit().putString("PREF_CODE", "01").putString("CITY_CODE", "0110000")
                .putString("SEX", "2").putString("BIRTHDATE", "19900101").commit();
        Intent event = new Intent(RuntimeEnvironment.getApplication(), QrEventActivity.class).putExtra("event_id", "5");
        page = scan(open(event), "HtbGetEventNo:42");
        assertEquals(WebEventActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(API + "event_entry.php?uuid=" + uuid + "&p=01&cc=0110000&cn=&s=2&b=19900101&id=5&type=2&number=42",
                page.getStringExtra("url"));
    }

    // ------------------------------------------------------------------------------------------

    /** Home screen, then its left-menu coupon button (menu data: in-app://coupon/); checks the page opens in the app. */
    private static WebCouponActivity couponPage() {
        MainActivity main = startHome();
        // leftBtn6 holds the coupon entry of the left menu served to these tests.
        main.findViewById(R.id.leftBtn6).performClick();
        Intent intent = started(WebCouponActivity.class);
        String url = API + "coupon3/coupon_top.php?user_id=" + prefs().getString("rnb_id", "");
        assertEquals(url, urlOf(intent));
        WebCouponActivity coupon = open(intent);
        // The page must load exactly the URL it was started with.
        assertEquals(url, shadowOf(couponWebView(coupon)).getLastLoadedUrl());
        assertFalse(coupon.isFinishing());
        return coupon;
    }

    private static WebView couponWebView(WebCouponActivity a) {
        // The WebView is reached by position, as the first child of contents_frame, not by id.
        return (WebView) ((FrameLayout) a.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    private static String urlOf(Intent coupon) {
        // Coupon pages carry their URL under this key, while point and stamp pages use "url".
        return coupon.getStringExtra("INTENT_ACTION_EXTRA_URL");
    }



    /** The scanner the QR screen started returns a code, as zxing's capture screen does; returns the page it opens. */
    private static Intent scan(Activity qr, String code) {
        // The QR screen must already have started the scanner; the started intent lets
        // receiveResult find the request code it was started with.
        Intent scanner = started(MyCaptureActivity.class);
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // The page is the next started intent, so any other start before it would fail the
        // caller's class check.
        Intent page = nextStarted();
        assertTrue(qr.isFinishing());
        return page;
    }

    /**
     * Sends a horizontal drag of dx pixels starting at x 300. For dx -100 it ends at x 200, a
     * leftward drag that moves the flipper forward; positive dx moves it back.
     */
    private static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 + dx, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
        // One second of idling lets the flip animation and any posted page change finish before
        // the caller reads the current view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anEventCheckFailingAfterTheCouponHomeWasLeftShowsNoDialog() {
        homeWith(null);   // the day's login point already given
        // Clears dialogs from the home screen start so only a dialog from the coupon home could be
        // found later.
        ShadowAlertDialog.reset();
        StubServer.set("down", "coupon3/check_coupon_event.php");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued here instead of run, so the back key can close the screen
        // before the event check finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        CouponActivity home = open(new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        held.forEach(Runnable::run);   // the event check fails
        // Runs what the failed check posted to the main thread, the point where an error dialog
        // would appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals(1, StubServer.received("coupon3/check_coupon_event.php").size());
        // A check that fails after the screen was left must not open a dialog on the finishing
        // activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
