/*
 * Robolectric tests for the home screen. They cover its menus and push targets, the ticker, the
 * menu ads, the notice badge, the emergency event, the update prompt, the bottom navigation and
 * the daily login point. Each test starts the home screen with startHome, then may change
 * preferences or StubServer answers and build a second home screen with again. That second screen
 * is created from the same intent, so the test sees how a fresh screen reacts to the changed
 * state. Push targets reach a running screen through ActivityController.newIntent, as an already
 * open screen would get them. StubServer.received returns the parameters of each request the app
 * sent, in order, which the tests use both to count calls and to read values.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import stubserver.StubServer;

public class HomeMenusTest extends AppTestBase {

    /**
     * Base of every expected server URL; comparisons are plain string equality, so parameter order
     * matters.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    /** The home screen the splash opened, started again by the same Intent, with its lifecycle in hand. */
    private static ActivityController<MainActivity> again(MainActivity home) {
        // setup runs the screen through create, start and resume; idling the main looper then runs
        // the work those steps posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String uuid() {
        return prefs().getString("rnb_id", "");
    }

    private static void assertStarted(String cls, String key, String value) {
        Intent i = nextStarted();
        // Strips everything up to the last dot. For example,
        // jp.co.velsafen.htbapp.main.WebViewActivity becomes WebViewActivity, so a table needs
        // only short names.
        assertEquals(cls, i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        // A null key skips the extra check. A null value with a key asserts the extra is absent,
        // as for the history tab.
        if (key != null) assertEquals(value, i.getStringExtra(key));
    }

    @Test
    public void menuButtonsOpenWhatTheirLinksName() {
        MainActivity home = startHome();
        // the stand-in serves all three positions: left 1-7 shown (8 hidden), right 1-6, bottom 1-5
        home.findViewById(R.id.home_btn_send).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.leftLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.leftBtn8).getVisibility());
        assertNotNull(((ImageView) home.findViewById(R.id.leftBtn1)).getDrawable());
        home.findViewById(R.id.leftBtn1).performClick(); // in-app://movie/
        Intent movie = nextStarted();
        assertEquals("jp.co.velsafen.htbapp.main.MovieActivity", movie.getComponent().getClassName());
        // photo_flag must be set explicitly to false, because the default passed here is true.
        assertFalse(movie.getBooleanExtra("photo_flag", true));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // After the movie screen starts, the left menu closes by itself within two seconds.
        assertEquals(View.GONE, home.findViewById(R.id.leftLayout).getVisibility());

        // right slots come in pairs: 7 and 8 are both unserved, so both are gone
        assertEquals(View.GONE, home.findViewById(R.id.rightBtn7).getVisibility());
        home.findViewById(R.id.rightBtn1).performClick();
        assertStarted("WebViewActivity", "url", "https://www.broadcaster.example/timetable/");
        home.findViewById(R.id.bottomBtn4).performClick(); // in-app://information/
        assertStarted("NotificationHistoryActivity", "tab", "info");

        // a server that answers the built-in menu's date: the default left menu
        prefs().edit().putString("LeftNewMenuDate", "2023-03-20 10:00:41").commit();
        MainActivity nextHome = again(home).get();
        // The default left menu has fewer entries, so its seventh slot is hidden.
        assertEquals(View.GONE, nextHome.findViewById(R.id.leftBtn7).getVisibility());
        nextHome.findViewById(R.id.leftBtn4).performClick();
        assertStarted("MessageActivity", null, null);
        nextHome.findViewById(R.id.leftBtn1).performClick();
        assertStarted("WebViewActivity", "url", "https://www3.broadcaster.example/douga/ichi/pc/");
    }

    @Test
    public void inAppTargetsRouteToTheirScreens() {
        MainActivity home = startHome();
        String id = uuid();
        // Horoscope URLs use the saved constellation code, with "01" when none is stored.
        String cc = prefs().getString("CONSTELLATION_CODE", "01");
        ActivityController<MainActivity> c = again(home);
        // Each row gives a push target, the short class name it must start, the extra key to check
        // and its expected value.
        String[][] routes = {
                {"in-app://web/https://www.broadcaster.example/lineup/", "WebViewActivity", "url", "https://www.broadcaster.example/lineup/"},
                {"in-app://message/", "MessageActivity", null, null},
                {"in-app://prize/", "SubscriptionListActivity", null, null},
                {"in-app://douga/", "WebViewActivity", "url", "https://www3.broadcaster.example/douga/ichi/pc/"},
                {"in-app://contact", "WebChoiceActivity", "INTENT_ACTION_EXTRA_URL", API + "question/contact.php?uuid=" + id},
                {"in-app://enquete/7", "WebChoiceActivity", "INTENT_ACTION_EXTRA_URL", API + "question/question_parent.php?pid=7&uuid=" + id},
                {"in-app://point/", "WebPointActivity", "url", API + "point/mypage.php?uuid=" + id},
                {"in-app://news/", "WebViewActivity", "url", "https://www.broadcaster.example/news/"},
                {"in-app://event/", "WebEventActivity", null, null},
                {"in-app://event_list/", "WebViewActivity", "url", API + "event_link_list.php"},
                {"in-app://bousai/", "WebViewActivity", "url", API + "disaster_info.php"},
                {"in-app://traffic/", "WebViewActivity", "url", API + "traffic_list.php"},
                {"in-app://sns/", "WebViewActivity", "url", API + "sns_list.php"},
                {"in-app://weather/", "WebWeatherActivity", null, null},
                {"in-app://history/", "NotificationHistoryActivity", "tab", null},
                {"in-app://information/", "NotificationHistoryActivity", "tab", "info"},
                {"in-app://coupon/", "WebCouponActivity", "INTENT_ACTION_EXTRA_URL", API + "coupon3/coupon_top.php?user_id=" + id},
                {"in-app://horoscope/", "WebViewActivity", "url", API + "horoscope.php?type=" + cc},
                {"in-app://pedometer/", "WebHosuuActivity", "url", API + "pedometer/pedometer_steps.php?uuid=" + id},
                {"in-app://stamprally/", "WebStamprallyActivity", "url", API + "stamprally/stamprally_list.php"},
                {"in-app://setting_push/", "SettingsPushActivity", null, null},
        };
        for (String[] r : routes) {
            // a push target reaching the open home screen
            c.newIntent(new Intent(home.getIntent()).putExtra("target", r[0]));
            assertStarted(r[1], r[2], r[3]);
        }
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "in-app://photo/"));
        assertTrue(nextStarted().getBooleanExtra("photo_flag", false));
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "in-app://shop/"));
        assertEquals("https://www.onlineshop.example/shop/", nextStarted().getDataString());
        // the YouTube panel is remembered until the panels are first laid out
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "in-app://home_youtube/"));
        // The YouTube target only records the panel; it is applied when window focus arrives and
        // the pager is laid out, selecting item 2.
        c.windowFocusChanged(true);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) c.get().findViewById(R.id.mainPager)).getCurrentItem());
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "in-app://unknown/"));
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown in-app target starts nothing, even after queued work has run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void outsideTargetsGetTheUserParametersOnlyOnOwnSites() {
        MainActivity home = startHome();
        String id = uuid();
        // a push target given when the home screen starts
        open(new Intent(home.getIntent()).putExtra("target", "https://www.broadcaster.example/lineup/"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://www.broadcaster.example/lineup/?uuid=" + id + "&city="));
        assertTrue(view.getDataString().contains("&gender=") && view.getDataString().contains("&age="));

        ActivityController<MainActivity> c = again(home);
        // Outside sites get the address unchanged.
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "https://www.youtube.com/@stationnews"));
        assertEquals("https://www.youtube.com/@stationnews", nextStarted().getDataString());
        // A page on the API host is also passed through unchanged, without the user parameters.
        c.newIntent(new Intent(home.getIntent()).putExtra("target", API + "traffic_list.php"));
        assertEquals(API + "traffic_list.php", nextStarted().getDataString());
        // a prize link checks the entry state, then opens the entry form
        c.newIntent(new Intent(home.getIntent()).putExtra("target", "in-app://prize/1"));
        assertStarted("SubscriptionActivity", null, null);
        // The prize check request must carry the user's uuid before the entry form opens.
        assertEquals(id, StubServer.received("get_prize_check.php").get(0).get("uuid"));
    }

    @Test
    public void tickerShowsTheServerMessagesAndCachesThumbnails() {
        MainActivity home = startHome();
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        // The ticker fills in the background, so the test waits for all three server messages.
        waitUntil(() -> flipper.getChildCount() == 3);
        View first = flipper.getChildAt(0);
        assertEquals("今夜7時から特別番組を放送します", ((TextView) first.findViewById(R.id.homeTelopText)).getText().toString());
        // A thumbnail-only message uses a layout with no text view.
        assertNull(flipper.getChildAt(1).findViewById(R.id.homeTelopText)); // thumbnail-only item
        assertEquals("ポイントを貯めて応募しよう", ((TextView) flipper.getChildAt(2).findViewById(R.id.homeTelopText)).getText().toString());
        SharedPreferences thumbs = home.getSharedPreferences("ThumbData", 0);
        // Thumbnails are cached as JSON in the ThumbData preferences; the test waits until both
        // image names are in it.
        waitUntil(() -> thumbs.getString("ThumbJSON", "").contains("telop_2.png")
                && thumbs.getString("ThumbJSON", "").contains("telop_1.png"));
        assertNotNull(((ImageView) first.findViewById(R.id.homeTelopThumb)).getDrawable());
        assertNotNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.homeTelopThumb)).getDrawable());

        // a tap opens the shown item's link
        flipper.performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://www.broadcaster.example/lineup/?uuid="));
        // a drag to the left shows the next item
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        // A drag of 100 pixels to the left advances the ticker as soon as the move arrives, with
        // no up event needed.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
        assertEquals(1, flipper.getDisplayedChild());

        // the next home screen takes the thumbnails from the cache
        MainActivity nextHome = again(home).get();
        ViewFlipper nextFlipper = nextHome.findViewById(R.id.flipper);
        waitUntil(() -> nextFlipper.getChildCount() == 3);
        assertNotNull(((ImageView) nextFlipper.getChildAt(0).findViewById(R.id.homeTelopThumb)).getDrawable());
        // The second home screen takes the image from the cache, so the server saw only one
        // download.
        assertEquals(1, StubServer.received("info_msg/telop_1.png").size());
    }

    @Test
    public void menuAdsShowImagesWithLinksAndAdMobWhereASideHasNone() {
        // The left ad has an image and link. The right ad's empty thumb_file counts as no ad, and
        // the bottom has no entry, so both of those sides get an AdMob view instead.
        StubServer.set("ad_list", "{\"left\": {\"id\": \"11\", \"thumb_file\": \"ad_left.png\", \"link_url\": \"https://www.broadcaster.example/event/\"},"
                + " \"right\": {\"thumb_file\": \"\"}}");
        MainActivity home = startHome();
        ImageView left = home.findViewById(R.id.leftAdImage);
        waitUntil(() -> left.getDrawable() != null);
        assertFalse(StubServer.received("uploads/ad/ad_left.png").isEmpty());
        ViewGroup rightAdmob = home.findViewById(R.id.rightAdmobParent);
        ViewGroup bottomAdmob = home.findViewById(R.id.bottomAdmobParent);
        waitUntil(() -> rightAdmob.getChildCount() == 1 && bottomAdmob.getChildCount() == 1);
        assertTrue(rightAdmob.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, home.findViewById(R.id.rightAdImage).getVisibility());
        // A side with an image ad gets no AdMob view.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.leftAdmobParent)).getChildCount());

        left.performClick();
        // Ad links to the station's own site get the user parameters, as push targets do.
        assertTrue(nextStarted().getDataString().startsWith("https://www.broadcaster.example/event/?uuid="));
    }

    @Test
    public void badgeCountsNoticesSinceTheLastTap() throws Exception {
        MainActivity home = startHome();
        TextView badge = home.findViewById(R.id.oshirase_badge);
        // With no stored tap date, all three served notices count.
        waitUntil(() -> "3".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The tap time is stored as epoch milliseconds and sent to get_count.php as a formatted
        // date. Both sides use the default time zone, so the text matches.
        prefs().edit().putLong("TapOshiraseDate", f.parse("2024-05-01 00:00:00").getTime()).commit();
        ActivityController<MainActivity> c = again(home);
        TextView nextBadge = c.get().findViewById(R.id.oshirase_badge);
        waitUntil(() -> "2".contentEquals(nextBadge.getText()));
        // Index 1 is the second home screen's request, the one made after the tap date was stored.
        assertEquals("2024-05-01 00:00:00", StubServer.received("get_count.php").get(1).get("date"));

        prefs().edit().putLong("TapOshiraseDate", new Date().getTime()).commit();
        // Resuming asks for the count again; with the tap time set to now nothing is newer, so the
        // badge hides.
        c.pause().resume();
        waitUntil(() -> nextBadge.getVisibility() == View.GONE);

        StringBuilder many = new StringBuilder("[");
        // A hundred notices dated far in the future all count as new.
        for (int i = 0; i < 100; i++) many.append(i == 0 ? "" : ",").append("{\"date\": \"2999-01-01 00:00:00\"}");
        StubServer.set("information", many.append("]").toString());
        c.pause().resume();
        // Counts above 99 show as "99+".
        waitUntil(() -> "99+".contentEquals(nextBadge.getText()));
    }

    @Test
    public void emergencyEventOpensTheSpecialPageOnce() {
        MainActivity home = startHome();
        // disp_interval 0 and id 5 describe the event the server announces to the next home
        // screen.
        StubServer.set("emergency_event",
                "{\"id\": 5, \"link_url\": \"https://www.broadcaster.example/emergency/\", \"disp_interval\": 0, \"btn_text\": \"緊急速報\"}");
        ActivityController<MainActivity> c = again(home);
        // The special page opens on its own when a home screen sees the event.
        assertStarted("WebSpecialActivity", "url", "https://www.broadcaster.example/emergency/");
        TextView button = c.get().findViewById(R.id.emerge_text_btn);
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("緊急速報", button.getText().toString());

        // back from the special page, then a later return: the button stays, nothing opens by itself
        int asked = StubServer.received("get_event.php").size();
        c.pause().resume();
        c.pause().resume();
        // Each resume asks get_event.php again; the test waits for both answers before checking
        // that nothing opened.
        waitUntil(() -> StubServer.received("get_event.php").size() == asked + 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The same event id does not open the special page a second time on its own.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        button.performClick();
        assertStarted("WebSpecialActivity", "url", "https://www.broadcaster.example/emergency/");
    }

    @Test
    public void anOutdatedAppIsToldToUpdate() {
        MainActivity home = startHome();
        // A required version of 999 is above the app's own version, so the check must ask for an
        // update.
        StubServer.set("required_version", "999");
        ActivityController<MainActivity> c = again(home);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "アップデートのお知らせ".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be dismissed; its positive button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nextStarted().getDataString().startsWith("https://play.google.com/"));
        // After sending the user to the Google Play page, the home screen finishes.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void bottomNavigationOpensItsPages() {
        MainActivity home = startHome();
        String id = uuid();
        home.findViewById(R.id.item_point).performClick();
        Intent point = nextStarted();
        assertEquals(API + "point/mypage.php?uuid=" + id, point.getStringExtra("url"));
        home.findViewById(R.id.item_horoscope).performClick();
        assertStarted("WebViewActivity", "url", API + "horoscope.php?type=" + prefs().getString("CONSTELLATION_CODE", "01"));
        home.findViewById(R.id.item_hosuu).performClick();
        assertStarted("WebHosuuActivity", "url", API + "pedometer/pedometer_steps.php?uuid=" + id);
        home.findViewById(R.id.item_hp).performClick();
        // The homepage item uses the app's HOMEPAGE constant unchanged, with no user parameters.
        assertStarted("WebViewActivity", "url", jp.co.velsafen.htbapp.main.SpAppURL.HOMEPAGE);
        assertFalse(home.isFinishing());

        // the point page's own navigation goes back home
        WebPointActivity page = open(point);
        page.findViewById(R.id.item_home).performClick();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the existing home screen instead of stacking a new one, and the
        // point page closes itself.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginPointIsPostedOnceADay() {
        MainActivity home = startHome();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ポイント", shadowOf(dialog).getTitle().toString());
        assertEquals("ログインボーナス 10ポイントを獲得しました", shadowOf(dialog).getMessage().toString());
        assertEquals(1, StubServer.received("add_point_history.php").size());
        // type "1" marks a login bonus entry in the point history request.
        assertEquals("1", StubServer.received("add_point_history.php").get(0).get("type"));
        assertEquals(uuid(), StubServer.received("add_point_history.php").get(0).get("uuid"));
        // pointDate is saved after the request; it is what stops a second bonus on the same day.
        waitUntil(() -> !prefs().getString("pointDate", "").isEmpty());

        // later screens the same day send nothing
        again(home);
        // Neither a new home screen nor the point page sends another bonus the same day.
        home.findViewById(R.id.item_point).performClick();
        open(nextStarted());
        assertEquals(1, StubServer.received("add_point_history.php").size());
    }

    @Test
    public void tickerThumbnailsThatAreNoImagesAreLeftOutAndTheCacheIsStillSaved() {
        StubServer.set("telop_thumb", "<html>no image</html>");
        // With invalid data disallowed, Robolectric decodes the HTML to null bitmaps, as a device
        // would.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // such data decodes to null, as on a device
        MainActivity home = startHome();
        SharedPreferences thumbs = home.getSharedPreferences("ThumbData", 0);
        waitUntil(() -> thumbs.contains("ThumbJSON"));
        // Images that fail to decode are left out, but the cache is still written, as an empty
        // object.
        assertEquals("{}", thumbs.getString("ThumbJSON", ""));
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        assertNull(((ImageView) flipper.getChildAt(0).findViewById(R.id.homeTelopThumb)).getDrawable());
    }
}
