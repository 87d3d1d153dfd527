/*
 * Robolectric tests drive the settings menu, the push-notification settings, the profile form and
 * the notification-history screen. Each check looks at which screen a tap starts, what lands in
 * shared preferences and what StubServer receives. Each test begins with home(), which waits for
 * the daily login-point answer and then clears the started-activity queue, so later started(...)
 * checks only see screens the test itself caused. openPush, openPrivate and history reach their
 * screens through the real buttons and wait for the asynchronously filled spinner adapters. link
 * replays a tap inside the history WebView through its WebViewClient. Two tests park AsyncTask
 * work in a list to check what happens when server answers come late or never.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.MessageActivity;
import jp.co.velsafen.htbapp.main.MovieActivity;
import jp.co.velsafen.htbapp.main.NotificationHistoryActivity;
import jp.co.velsafen.htbapp.main.SettingsActivity;
import jp.co.velsafen.htbapp.main.SettingsPrivateActivity;
import jp.co.velsafen.htbapp.main.SettingsPushActivity;
import jp.co.velsafen.htbapp.main.SpAppMessagingService;
import jp.co.velsafen.htbapp.main.SubscriptionActivity;
import jp.co.velsafen.htbapp.main.SubscriptionListActivity;
import jp.co.velsafen.htbapp.main.WebChoiceActivity;
import jp.co.velsafen.htbapp.main.WebEventActivity;
import jp.co.velsafen.htbapp.main.WebHosuuActivity;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import jp.co.velsafen.htbapp.main.WebViewActivity;
import jp.co.velsafen.htbapp.main.WebWeatherActivity;
import stubserver.StubServer;

/** Settings menu, push settings, profile, notification history. */
public class SettingsTest extends AppTestBase {

    /**
     * Base address that every expected server URL in this class is built from; the assertions
     * compare whole strings, so it has to equal the app's own base exactly.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    @Test
    public void settingsButtonOpensTheMenuAndEachOfItsPages() {
        MainActivity home = home();
        // With a point user name stored, the point and pedometer pages get user_name appended
        // after the uuid; rnb_id is read back so the expected URLs use the same uuid the app
        // sends.
        prefs().edit().putString("pointUserName", "taro").commit();
        String uuid = prefs().getString("rnb_id", "");
        SettingsActivity s = open(started(click(home, R.id.mainSettings), SettingsActivity.class));
        assertEquals("2.0.5", ((TextView) s.findViewById(R.id.version_no)).getText().toString());

        started(click(s, R.id.pushBtn), SettingsPushActivity.class);
        started(click(s, R.id.privateBtn), SettingsPrivateActivity.class);
        // Expected form is base + "point/mypage.php?uuid=<rnb_id>&user_name=taro", in that
        // parameter order.
        assertEquals(API + "point/mypage.php?uuid=" + uuid + "&user_name=taro",
                started(click(s, R.id.pointBtn), WebPointActivity.class).getStringExtra("url"));
        // the pedometer asks the server whether the point user is still logged in
        assertEquals(API + "pedometer/pedometer_steps.php?uuid=" + uuid + "&user_name=taro",
                started(click(s, R.id.hosuukeiBtn), WebHosuuActivity.class).getStringExtra("url"));
        // The login check is sent off the main thread, so the count is polled; exactly one request
        // shows the pedometer tap sent it once and nothing else did.
        waitUntil(() -> StubServer.received("check_point_login.php").size() == 1);
        assertEquals("taro", StubServer.received("check_point_login.php").get(0).get("user_name"));
        // Opened from settings, the history screen starts on the push tab; the bell on the home
        // screen opens the info tab instead (see the bell test).
        assertEquals("push", started(click(s, R.id.historyBtn), NotificationHistoryActivity.class).getStringExtra("tab"));
        assertEquals(API + "terms_of_service.php",
                started(click(s, R.id.policyBtn), WebViewActivity.class).getStringExtra("url"));
        // Header back only finishes the settings screen; it starts nothing.
        click(s, R.id.btnHeaderBack);
        assertTrue(s.isFinishing());
    }

    @Test
    public void pushSettingsAreSavedRestoredAndRegisteredWithTheServer() {
        MainActivity home = home();
        // Firebase hands the app its token (the service uploads it once)
        Robolectric.buildService(SpAppMessagingService.class).create().get().onNewToken("tok-1");
        // The token upload is the first reg_android_token.php request, which is why the settings
        // save below is expected as request index 1.
        waitUntil(() -> StubServer.received("reg_android_token.php").size() == 1);

        SettingsPushActivity p = openPush(home);
        Spinner city = p.findViewById(R.id.settingCity);
        // The city spinner opens on the entry whose KeyValuePair key equals the stored WEATHER
        // value.
        assertEquals(prefs().getString("WEATHER", ""), key(city));
        // Position 3 is the entry whose key the server is later expected to receive as "0180000".
        city.setSelection(3);
        // Sunday starts ticked, so one click unticks it; asaichi_sun false below confirms this.
        click(p, R.id.setting_teiji_sun_cb);
        ((Spinner) p.findViewById(R.id.setting_teiji_time_sp)).setSelection(2);
        // News push starts on; one click turns it off, giving news_push false.
        click(p, R.id.setting_push_news_cb);
        ((Spinner) p.findViewById(R.id.setting_disaster_shindo_sp)).setSelection(3);
        // Unticking a single weekday leaves the master time-signal box ticked.
        assertTrue(((CheckBox) p.findViewById(R.id.setting_push_teiji_cb)).isChecked());
        // A token is stored, so OK both saves and registers with the server.
        click(p, R.id.settingPushOK);

        waitUntil(() -> StubServer.received("reg_android_token.php").size() == 2);
        // Request 1 carries user_id (the rnb_id) and a JSON data field; spinner choices go as
        // positions (asaichi_time 2, shindo_flag 3), while the city goes as its key.
        Map<String, String> sent = StubServer.received("reg_android_token.php").get(1);
        assertEquals(prefs().getString("rnb_id", ""), sent.get("user_id"));
        JSONObject data = json(sent.get("data"));
        assertEquals("tok-1", data.optString("token"));
        assertEquals("0180000", data.optString("citycode"));
        // Each optBoolean default is the opposite of the expected value, so an absent key fails
        // the check instead of passing.
        assertFalse(data.optBoolean("asaichi_sun", true));
        assertTrue(data.optBoolean("asaichi_mon", false));
        assertEquals(2, data.optInt("asaichi_time"));
        assertFalse(data.optBoolean("news_push", true));
        assertEquals(3, data.optInt("shindo_flag"));
        assertEquals("1", data.optString("status"));
        // The confirmation dialog appears only once the server has answered, so the latest dialog
        // and its message are polled together.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "設定情報を保存しました。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // A freshly opened screen must rebuild every choice from the stored preferences.
        SettingsPushActivity again = openPush(home);
        assertEquals("0180000", key((Spinner) again.findViewById(R.id.settingCity)));
        assertFalse(((CheckBox) again.findViewById(R.id.setting_teiji_sun_cb)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.setting_teiji_time_sp)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.setting_push_news_cb)).isChecked());
        assertEquals(3, ((Spinner) again.findViewById(R.id.setting_disaster_shindo_sp)).getSelectedItemPosition());
    }

    @Test
    public void pushSettingsWithoutTokenOnlySaveAndCloseAndAnOutsidePointIsSentAsTheDefault() {
        // Without a token, OK only saves and closes. When a token arrives later, the stored
        // outside point is registered as the default city code.
        MainActivity home = home();
        SettingsPushActivity p = openPush(home);
        Spinner city = p.findViewById(R.id.settingCity);
        // Worked example: with 20 entries, 20 - 9 + 2 = 13, the third of the last nine entries,
        // whatever number of points the server supplied.
        int outside = city.getCount() - 9 + 2;   // the third 道外 entry after the server's points
        city.setSelection(outside);
        String outsideCode = key(city);
        // the weekday boxes follow the master box
        click(p, R.id.setting_push_teiji_cb);
        // Unticking the master box unticks the weekday boxes too, for example Wednesday.
        assertFalse(((CheckBox) p.findViewById(R.id.setting_teiji_wed_cb)).isChecked());
        // With no token stored, OK sends nothing and the screen finishes at once.
        click(p, R.id.settingPushOK);
        assertTrue(p.isFinishing());
        // Locally the outside point's own key is kept, not the default code.
        assertEquals(outsideCode, prefs().getString("WEATHER", ""));
        assertFalse(prefs().getBoolean("PUSH_TEIJI", true));

        Robolectric.buildService(SpAppMessagingService.class).create().get().onNewToken("tok-2");
        // A count of one here proves the earlier OK sent no request of its own.
        waitUntil(() -> StubServer.received("reg_android_token.php").size() == 1);
        SettingsPushActivity again = openPush(home);
        assertEquals(outside, ((Spinner) again.findViewById(R.id.settingCity)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.setting_teiji_sat_cb)).isChecked());
        click(again, R.id.settingPushOK);
        waitUntil(() -> StubServer.received("reg_android_token.php").size() == 2);
        // On registration the outside point is replaced by "0110000", although the stored WEATHER
        // still holds the original key.
        assertEquals("0110000", json(StubServer.received("reg_android_token.php").get(1).get("data")).optString("citycode"));
    }

    @Test
    public void profileIsSavedAndRestoredAndABadMailAddressIsRefused() {
        MainActivity home = home();
        SettingsPrivateActivity a = openPrivate(home);
        text(a, R.id.settingNameEdit, "山田花子");
        text(a, R.id.settingFuriganaEdit, "ヤマダハナコ");
        text(a, R.id.settingContributionNameEdit, "はなこ");
        text(a, R.id.settingZipcodeEdit, "0600001");
        text(a, R.id.settingAddrTownEdit, "北1条西1丁目");
        text(a, R.id.settingAddrRoomEdit, "101");
        text(a, R.id.settingTelEdit, "0111234567");
        ((Spinner) a.findViewById(R.id.settingAddrPrefSp)).setSelection(0);
        ((Spinner) a.findViewById(R.id.settingAddrCitySp)).setSelection(2);
        ((Spinner) a.findViewById(R.id.settingSexSp)).setSelection(2);
        ((Spinner) a.findViewById(R.id.settingConstellation)).setSelection(4);
        // Tapping the birth-date field opens a DatePickerDialog, which becomes the latest shadow
        // dialog.
        click(a, R.id.birthDateEdit);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 2 is March, so the field shows "1985年3月7日" and
        // BIRTHDATE stores "19850307".
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date-set callback so the field text is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1985年3月7日", ((EditText) a.findViewById(R.id.birthDateEdit)).getText().toString());

        // A double "@" is refused. The save stops before writing anything, so FULL_NAME stays
        // empty.
        text(a, R.id.settingMailEdit, "hanako@@example");
        click(a, R.id.settingPrivateOK);
        assertEquals(a.getString(R.string.mail_error), latestDialogMessage());
        assertEquals("", prefs().getString("FULL_NAME", ""));

        text(a, R.id.settingMailEdit, "hanako@example.jp");
        click(a, R.id.settingPrivateOK);
        assertEquals("設定情報を保存しました。", latestDialogMessage());
        assertEquals("山田花子", prefs().getString("FULL_NAME", ""));
        // Observed mappings: prefecture position 0 gives "01", city position 2 gives "012033" and
        // "小樽市", sex position 2 gives "2", constellation position 4 gives "05".
        assertEquals("01", prefs().getString("PREF_CODE", ""));
        assertEquals("012033", prefs().getString("CITY_CODE", ""));
        assertEquals("小樽市", prefs().getString("CITY_NAME", ""));
        assertEquals("2", prefs().getString("SEX", ""));
        assertEquals("05", prefs().getString("CONSTELLATION_CODE", ""));
        assertEquals("19850307", prefs().getString("BIRTHDATE", ""));
        assertEquals("hanako@example.jp", prefs().getString("MAIL_ADDRESS", ""));

        // A new screen instance restores every field and spinner position from the preferences.
        SettingsPrivateActivity b = openPrivate(home);
        assertEquals("山田花子", textOf(b, R.id.settingNameEdit));
        assertEquals("ヤマダハナコ", textOf(b, R.id.settingFuriganaEdit));
        assertEquals("0111234567", textOf(b, R.id.settingTelEdit));
        assertEquals("hanako@example.jp", textOf(b, R.id.settingMailEdit));
        assertEquals("1985年3月7日", textOf(b, R.id.birthDateEdit));
        assertEquals(0, ((Spinner) b.findViewById(R.id.settingAddrPrefSp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) b.findViewById(R.id.settingAddrCitySp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) b.findViewById(R.id.settingSexSp)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) b.findViewById(R.id.settingConstellation)).getSelectedItemPosition());

        // another prefecture: the city is the free text
        ((Spinner) b.findViewById(R.id.settingAddrPrefSp)).setSelection(12);
        // Choosing prefecture position 12 replaces the city spinner with a free-text field; that
        // happens in the selection listener after layout, so visibility is polled.
        waitUntil(() -> b.findViewById(R.id.settingAddrCityText).getVisibility() == View.VISIBLE);
        text(b, R.id.settingAddrCityText, "新宿区");
        click(b, R.id.settingPrivateOK);
        // Position 12 is stored as prefecture code "13".
        assertEquals("13", prefs().getString("PREF_CODE", ""));
        // The default "x" tells a stored empty CITY_CODE apart from an absent key; free-text
        // cities store an empty code.
        assertEquals("", prefs().getString("CITY_CODE", "x"));
        assertEquals("新宿区", prefs().getString("CITY_NAME", ""));
        SettingsPrivateActivity c = openPrivate(home);
        assertEquals(12, ((Spinner) c.findViewById(R.id.settingAddrPrefSp)).getSelectedItemPosition());
        assertEquals("新宿区", textOf(c, R.id.settingAddrCityText));
    }

    @Test
    public void bellAndHistoryButtonOpenTheHistoryPageForTheStoredToken() {
        MainActivity home = home();
        // The stored token goes into the history URL. Removing TapOshiraseDate lets the test see
        // whether this path writes it.
        prefs().edit().putString("PUSH_TOKEN", "tok-9").remove("TapOshiraseDate").commit();
        // Start time for the tap-date check; 1000 ms of slack covers clock granularity.
        long before = System.currentTimeMillis();
        NotificationHistoryActivity info = open(started(click(home, R.id.mainOshirase), NotificationHistoryActivity.class));
        // The bell opens the info tab: push_history2.php with type=2, the stored token and
        // tab=info.
        assertEquals(API + "push_history2.php?type=2&token=tok-9&tab=info", shadowOf(historyWebView(info)).getLastLoadedUrl());
        // Only the bell path records when the notices were last tapped.
        assertTrue(prefs().getLong("TapOshiraseDate", 0) >= before - 1000);
        // Closing the history from the bell starts the home screen and finishes itself.
        started(click(info, R.id.ic_close), MainActivity.class);
        assertTrue(info.isFinishing());

        // Cleared again so the settings path cannot pass on the bell's earlier write.
        prefs().edit().remove("TapOshiraseDate").commit();
        SettingsActivity s = open(started(click(home, R.id.mainSettings), SettingsActivity.class));
        NotificationHistoryActivity push = open(started(click(s, R.id.historyBtn), NotificationHistoryActivity.class));
        assertEquals(API + "push_history2.php?type=2&token=tok-9&tab=push", shadowOf(historyWebView(push)).getLastLoadedUrl());
        // Opening the history from settings leaves TapOshiraseDate unset, so the default 0 comes
        // back.
        assertEquals(0, prefs().getLong("TapOshiraseDate", 0));
        // back with no page history and no start_link: only closes
        click(push, R.id.btnHeaderBack);
        assertTrue(push.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void historyLinksThatLookUpTheServerOpenTheirScreens() {
        NotificationHistoryActivity h = history(home());
        // Program ids are looked up in the server's list before the screen opens. A movie link
        // starts MovieActivity with photo_flag false and start_link true.
        Intent movie = started(link(h, "in-app://movie/102"), MovieActivity.class);
        assertEquals("102", movie.getStringExtra("program_id"));
        assertFalse(movie.getBooleanExtra("photo_flag", true));
        assertTrue(movie.getBooleanExtra("start_link", false));
        assertTrue(started(link(h, "in-app://photo/101"), MovieActivity.class).getBooleanExtra("photo_flag", false));
        assertEquals("202", started(link(h, "in-app://message/202"), MessageActivity.class).getStringExtra("program_id"));
        // Prize 1 is found in the server's prize data and handed over whole as a
        // SubscriptionInfoData extra.
        SubscriptionInfoData prize = (SubscriptionInfoData) started(link(h, "in-app://prize/1"), SubscriptionActivity.class)
                .getSerializableExtra("data");
        assertEquals("夏のプレゼントキャンペーン", prize.getTitle());
        // a prize with its own page opens outside with the user parameters
        Intent hook = started(link(h, "in-app://prize/2"), null);
        // Prize 2 has its own page, so it goes out as ACTION_VIEW with the uuid parameter
        // appended.
        assertEquals(Intent.ACTION_VIEW, hook.getAction());
        assertTrue(hook.getDataString().startsWith("https://www.broadcaster.example/present/2/?uuid=" + prefs().getString("rnb_id", "")));
        // Prize 3 opens the list screen on prize_koukoku.php with its id and an s parameter.
        assertTrue(started(link(h, "in-app://prize/3"), SubscriptionListActivity.class).getStringExtra("url")
                .startsWith(API + "prize_koukoku.php?id=3&s="));

        // a program the server does not list
        link(h, "in-app://message/999");
        // Program 999 is not in the server's list: the lookup answers asynchronously with a
        // not-found dialog and no screen.
        waitUntil(() -> h.getString(R.string.msg_progrm_not_found).equals(latestDialogMessage()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void historyLinksOpenTheirScreensOrOutsidePages() {
        MainActivity home = home();
        // The stored constellation code becomes the horoscope page's type parameter below
        // (type=03).
        prefs().edit().putString("CONSTELLATION_CODE", "03").commit();
        String uuid = prefs().getString("rnb_id", "");
        NotificationHistoryActivity h = history(home);
        WebView page = historyWebView(h);
        // the history's own pages stay in its WebView
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, API + "push_history2.php?id=5"));

        Intent web = started(link(h, "in-app://web/https://www.broadcaster.example/a/"), WebViewActivity.class);
        assertEquals("https://www.broadcaster.example/a/", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("start_link", false));
        assertTrue(started(link(h, "in-app://event/"), WebEventActivity.class).getBooleanExtra("start_link", false));
        assertTrue(started(link(h, "in-app://weather/"), WebWeatherActivity.class).getBooleanExtra("start_link", false));
        assertEquals(API + "horoscope.php?type=03", started(link(h, "in-app://horoscope/"), WebViewActivity.class).getStringExtra("url"));
        assertEquals(API + "question/contact.php?uuid=" + uuid,
                started(link(h, "in-app://contact"), WebChoiceActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertEquals(API + "question/question_parent.php?pid=7&uuid=" + uuid,
                started(link(h, "in-app://enquete/7"), WebChoiceActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertEquals(API + "point/mypage.php?uuid=" + uuid, started(link(h, "in-app://point/"), WebPointActivity.class).getStringExtra("url"));
        assertEquals("info", started(link(h, "in-app://information/"), NotificationHistoryActivity.class).getStringExtra("tab"));
        // home_youtube hands the whole link to MainActivity as its target extra.
        assertEquals("in-app://home_youtube/", started(link(h, "in-app://home_youtube/"), MainActivity.class).getStringExtra("target"));

        // outside pages: own sites get the user parameters, others go as they are
        assertEquals("https://www.broadcaster.example/b/?uuid=" + uuid,
                started(link(h, "https://www.broadcaster.example/b/"), null).getDataString().replaceAll("&city=.*", ""));
        assertEquals("https://example.org/x", started(link(h, "https://example.org/x"), null).getDataString());
        // An unknown in-app link is consumed but starts nothing.
        link(h, "in-app://unknown/");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // push settings from the history return to the home screen
        SettingsPushActivity p = open(started(link(h, "in-app://setting_push/"), SettingsPushActivity.class));
        // Back from push settings opened by the history starts the home screen; masking checks
        // only that FLAG_ACTIVITY_CLEAR_TOP is among the flags.
        Intent back = started(click(p, R.id.btnHeaderBack), MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(p.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    /** The home screen, after its daily login-point call has been answered. */
    private static MainActivity home() {
        // A non-empty pointDate shows the login-point answer was handled. Draining afterwards
        // stops the screens started so far from satisfying later started(...) checks.
        MainActivity home = startHome();
        waitUntil(() -> !prefs().getString("pointDate", "").isEmpty());
        drain();
        return home;
    }

    private static SettingsPushActivity openPush(MainActivity home) {
        SettingsActivity s = open(started(click(home, R.id.mainSettings), SettingsActivity.class));
        SettingsPushActivity p = open(started(click(s, R.id.pushBtn), SettingsPushActivity.class));
        // The city list is loaded asynchronously; until the adapter exists, key() and setSelection
        // would have nothing to work on.
        waitUntil(() -> ((Spinner) p.findViewById(R.id.settingCity)).getAdapter() != null);
        return p;
    }

    private static SettingsPrivateActivity openPrivate(MainActivity home) {
        SettingsActivity s = open(started(click(home, R.id.mainSettings), SettingsActivity.class));
        SettingsPrivateActivity a = open(started(click(s, R.id.privateBtn), SettingsPrivateActivity.class));
        // The city adapter is the last list filled, so its presence means the profile spinners are
        // ready to select.
        waitUntil(() -> ((Spinner) a.findViewById(R.id.settingAddrCitySp)).getAdapter() != null);
        return a;
    }

    private static NotificationHistoryActivity history(MainActivity home) {
        return open(started(click(home, R.id.mainOshirase), NotificationHistoryActivity.class));
    }

    private static WebView historyWebView(Activity a) {
        // The history and choice screens add their WebView as the first child of contents_frame.
        return (WebView) ((FrameLayout) a.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    /** A link tapped in the history page. */
    private static Activity link(NotificationHistoryActivity h, String url) {
        WebView page = historyWebView(h);
        // True means the app's WebViewClient handled the link itself. Idling the main looper then
        // runs what it posted. h is returned so started(...) can read the resulting intent.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, url));
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }



    private static void drain() {
        // getNextStartedActivity removes one intent per call, so looping until null empties the
        // queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // forget screens started so far
        }
    }

    private static String key(Spinner s) {
        // The spinner adapters hold KeyValuePair items; the key is the code the app stores and
        // sends.
        return ((KeyValuePair) s.getSelectedItem()).getKey();
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String textOf(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String latestDialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown; String.valueOf keeps a null message from
        // throwing.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void okBeforeTheListsHaveLoadedKeepsTheStoredSettings() {
        // the app restarted onto the screens (no start screen to load the lists), the lists still on their way
        prefs().edit().putString("PREF_CODE", "13").putString("CITY_NAME", "新宿区").putString("WEATHER", "0180000").commit();
        // Queued AsyncTask work is collected and never run here, so the lists never arrive.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Opened directly, with no home screen before it, as after a restart onto the screen.
        SettingsPrivateActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsPrivateActivity.class));
        // OK with empty lists must not replace the stored prefecture and city with nothing.
        click(a, R.id.settingPrivateOK);
        SettingsPushActivity p = open(new Intent(RuntimeEnvironment.getApplication(), SettingsPushActivity.class));
        click(p, R.id.settingPushOK);
        // All three stored values survive both OK taps unchanged.
        assertEquals("13", prefs().getString("PREF_CODE", ""));
        assertEquals("新宿区", prefs().getString("CITY_NAME", ""));
        assertEquals("0180000", prefs().getString("WEATHER", ""));
    }

    @Test
    public void aLookupAnsweredAfterTheHistoryWasLeftShowsNoDialog() {
        NotificationHistoryActivity h = history(home());
        // Clears dialogs from earlier tests so only one raised by this lookup would count.
        ShadowAlertDialog.reset();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The not-found lookup is queued, not run, while the screen is still open.
        link(h, "in-app://message/999");
        click(h, R.id.btnHeaderBack);
        // The held lookup runs only after back has finished the screen.
        held.forEach(Runnable::run);   // the server's answer: no such program
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.isFinishing());
        // A finished screen must not show the not-found dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
