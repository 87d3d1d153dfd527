package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.RnbHosuuJavascriptInterface;
import jp.co.velsafen.htbapp.main.RnbJavascriptInterface;
import jp.co.velsafen.htbapp.main.SettingsActivity;
import jp.co.velsafen.htbapp.main.SubscriptionActivity;
import jp.co.velsafen.htbapp.main.WebCouponActivity;
import jp.co.velsafen.htbapp.main.WebHosuuActivity;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import jp.co.velsafen.htbapp.main.WebStamprallyActivity;
import jp.co.velsafen.htbapp.service.StepSensorService;
import jp.co.velsafen.htbapp.util.EnpDb;
import stubserver.StubServer;

/** Points, stamp rally and pedometer; pages open inside the app, same-site rally links stay in it. */
public class PointPedometerTest extends AppTestBase {

    private static final String API = "https://ap.broadcaster.example/api/";

    /** MySQLiteOpenHelper is a process-wide singleton, so its step log outlives a test's app: start empty. */
    @Before
    public void emptyStepLog() {
        db().deleteSmartStepLog(9999, 1, 1);
    }

    @Test
    public void pointTabOpensThePointPageAndALoginSavedByItsBridgeGoesWithTheNextPointCall() {
        MainActivity main = startHome();
        String uuid = prefs().getString("rnb_id", "");
        main.findViewById(R.id.item_point).performClick();
        Intent intent = started(WebPointActivity.class);
        assertEquals(API + "point/mypage.php?uuid=" + uuid, intent.getStringExtra("url"));
        WebPointActivity point = open(intent);
        WebView web = point.findViewById(R.id.webView);
        assertEquals(API + "point/mypage.php?uuid=" + uuid, shadowOf(web).getLastLoadedUrl());
        assertFalse(point.isFinishing());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode()); // no http content in https pages

        // the login page's script saves the point user; the login page link checks it with the server
        ((RnbJavascriptInterface) shadowOf(web).getJavascriptInterface("htbapp")).savePointUser("taro");
        assertFalse(link(web, API + "point/index.php?uuid=" + uuid));
        waitUntil(() -> StubServer.received("check_point_login.php").size() == 1);
        assertEquals("taro", StubServer.received("check_point_login.php").get(0).get("user_name"));
        assertEquals("taro", prefs().getString("pointUserName", "")); // the server knows the login

        assertFalse(link(web, API + "point/point_log.php")); // the service's pages stay in the app
        assertTrue(link(web, "https://www.example.com/"));
        assertEquals("https://www.example.com/", nextStarted().getDataString());
        assertTrue(link(web, "https://www.otherbroadcaster.example/")); // another site with the own domain in its name: no user parameters
        assertEquals("https://www.otherbroadcaster.example/", nextStarted().getDataString());
        assertTrue(link(web, "htbapp://pedometer_setting"));
        assertEquals(API + "pedometer/pedometer_setting.php?uuid=" + uuid + "&user_name=taro",
                started(WebHosuuActivity.class).getStringExtra("url"));

        // the point page's pedometer link: the next screen sends its daily login point with the user
        assertTrue(link(web, "htbapp://pedometer_steps"));
        WebHosuuActivity steps = open(started(WebHosuuActivity.class));
        assertEquals(API + "pedometer/pedometer_steps.php?uuid=" + uuid + "&user_name=taro",
                shadowOf((WebView) steps.findViewById(R.id.webView)).getLastLoadedUrl());
        waitUntil(() -> "taro".equals(last(StubServer.received("add_point_history.php")).get("user_name")));
        assertEquals(uuid, last(StubServer.received("add_point_history.php")).get("uuid"));
    }

    @Test
    public void enablingThePedometerNeedsAPointLoginThenItsServiceStoresSensorSteps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor counter = stepSensors();
        MainActivity main = startHome();
        String uuid = prefs().getString("rnb_id", "");
        main.findViewById(R.id.item_hosuu).performClick();
        WebHosuuActivity hosuu = open(started(WebHosuuActivity.class));
        WebView web = hosuu.findViewById(R.id.webView);
        assertEquals(API + "pedometer/pedometer_steps.php?uuid=" + uuid, shadowOf(web).getLastLoadedUrl());
        assertFalse(hosuu.isFinishing());
        RnbHosuuJavascriptInterface js = (RnbHosuuJavascriptInterface) shadowOf(web).getJavascriptInterface("jsIF");
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode()); // no http content in https pages
        // another site with the own domain in its name opens outside, without the user parameters
        assertTrue(link(web, "in-app://web/https://www.otherbroadcaster.example/"));
        assertEquals("https://www.otherbroadcaster.example/", started(null).getDataString());
        assertTrue(link(web, "https://www.otherbroadcaster.example/"));
        assertEquals("https://www.otherbroadcaster.example/", started(null).getDataString());

        // without a point user the page's switch asks for a login
        assertTrue(link(web, "htbapp://isPedometerEnabled=true"));
        AlertDialog login = dialog("歩数計を有効にするには、ポイントユーザーでのログインが必要です。");
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // ログインはこちら
        Intent loginPage = started(WebPointActivity.class);
        assertEquals(API + "point/index.php?uuid=" + uuid, loginPage.getStringExtra("url"));
        WebPointActivity point = open(loginPage);
        WebView pointWeb = point.findViewById(R.id.webView);
        ((RnbJavascriptInterface) shadowOf(pointWeb).getJavascriptInterface("htbapp")).savePointUser("taro");
        assertTrue(link(pointWeb, "htbapp://pedometer_steps")); // back to the pedometer page
        assertTrue(point.isFinishing());

        // logged in: the switch starts the step service
        assertTrue(link(web, "htbapp://isPedometerEnabled=true"));
        assertEquals(1, js.getIsPedometerEnabled());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepSensorService.class.getName(), started.getComponent().getClassName());

        // Android runs the service
        StepSensorService service = Robolectric.buildService(StepSensorService.class, started).create().startCommand(0, 1).get();
        assertEquals("歩数を記録", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        // counter values since boot: the first is the baseline, small steps count, a jump within a second
        // and a restarted counter do not
        for (int value : new int[]{1000, 1005, 1012, 1512, 3, 10}) {
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{value}).build());
        }
        assertEquals(5 + 7 + 7, js.getTodayStep());

        assertTrue(link(web, "htbapp://isPedometerEnabled=false"));
        assertEquals(0, js.getIsPedometerEnabled());
        assertEquals(StepSensorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void homeScreenUploadsTheLastSevenDaysOnceADayAndTheDetailLogWhenAsked() throws Exception {
        stepSensors();
        MainActivity main = startHome();
        String uuid = prefs().getString("rnb_id", "");
        // the pedometer is on for a point user and the service stored steps yesterday and today
        prefs().edit().putString("pointUserName", "taro").putBoolean("sp.stepsensor.user.available", true).commit();
        EnpDb db = db();
        Calendar day = Calendar.getInstance();
        long now = day.getTimeInMillis();
        db.insertAllStep(now, 12);
        day.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        db.insertAllStep(day.getTimeInMillis(), 30);
        day.add(Calendar.DATE, -9);
        db.insertAllStep(day.getTimeInMillis(), 99);

        // back on the home screen from the pedometer page
        main.findViewById(R.id.item_hosuu).performClick();
        WebHosuuActivity hosuu = open(started(WebHosuuActivity.class));
        hosuu.findViewById(R.id.ic_close).performClick();
        open(started(MainActivity.class));

        waitUntil(() -> StubServer.received("detail_step_log.php").size() == 1);
        Map<String, String> daily = StubServer.received("add_daily_step.php").get(0);
        assertEquals(uuid, daily.get("uuid"));
        assertEquals("taro", daily.get("user_name"));
        JSONObject days = new JSONObject(daily.get("daily_steps"));
        assertEquals(7, days.length());
        assertEquals(30, days.getLong(yesterday));
        JSONObject detail = new JSONObject(StubServer.received("detail_step_log.php").get(0).get("daily_steps"));
        assertEquals(12, detail.getInt(String.valueOf(now)));
        assertEquals(2, detail.length()); // today's and yesterday's rows
        assertEquals(0, db.sumTotalStepSpan(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 23, 59, 59)); // older than 7 days: gone

        // later the same day the home screen sends nothing more
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), prefs().getString("sp.sports.step.send", ""));
        open(new Intent(main, MainActivity.class));
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, StubServer.received("add_daily_step.php").size());
    }

    @Test
    public void uploadWithoutAPointLoginShowsTheLoginDialog() {
        stepSensors();
        startHome();
        String uuid = prefs().getString("rnb_id", "");
        prefs().edit().putBoolean("sp.stepsensor.user.available", true).commit(); // the point user was logged out
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        AlertDialog[] login = new AlertDialog[1];
        waitUntil(() -> (login[0] = dialog("歩数計機能を使用する場合は、ポイントユーザーでログインしてください。")) != null);
        login[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // ログインはこちら
        assertEquals(API + "point/mypage.php?uuid=" + uuid, started(WebPointActivity.class).getStringExtra("url"));
        assertTrue(StubServer.received("add_daily_step.php").isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void stampRallyPageKeepsSameSiteLinksAndOffersPointLogin() {
        setupDone();
        String uuid = prefs().getString("rnb_id", "");
        open(launcher().putExtra("target", "in-app://stamprally/")); // a push notification's link
        open(started(MainActivity.class));
        WebStamprallyActivity rally = open(started(WebStamprallyActivity.class));
        WebView web = rally.findViewById(R.id.webView);
        assertEquals(API + "stamprally/stamprally_list.php", shadowOf(web).getLastLoadedUrl());

        assertFalse(link(web, API + "stamprally/spot_list.php")); // the rally's pages load in place
        assertTrue(link(web, "https://www.broadcaster.example/event/")); // same site: loaded here with the user's parameters
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.broadcaster.example/event/?"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(link(web, "https://www.example.com/"));
        assertEquals("https://www.example.com/", nextStarted().getDataString());
        assertTrue(link(web, "https://www.otherbroadcaster.example/")); // another site with the own domain in its name: outside, no parameters
        assertEquals("https://www.otherbroadcaster.example/", nextStarted().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode()); // no http content in https pages

        assertTrue(link(web, "in-app://stamprally_coupon/"));
        assertEquals(API + "coupon3/coupon_top.php?user_id=" + uuid,
                started(WebCouponActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertTrue(link(web, "in-app://prize/1"));
        started(SubscriptionActivity.class);
        assertEquals("1", StubServer.received("get_prize_check.php").get(0).get("id"));

        assertTrue(link(web, "htbapp://point_user_login"));
        AlertDialog login = dialog("このスタンプラリーはポイントユーザーでのログインが必要です。");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 登録はこちら
        Intent reg = started(WebPointActivity.class);
        assertEquals(API + "point/user_reg.php?uuid=" + uuid, reg.getStringExtra("url"));
        WebPointActivity point = open(reg);
        point.findViewById(R.id.ic_close).performClick(); // back to the rally, not home
        assertTrue(point.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------------------------------

    /** The device's step counter and detector (the emulated device has none); returns the counter. */
    private static Sensor stepSensors() {
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager()).addSensor(counter);
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        return counter;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void loginPointDialogIsNotShownOnAScreenLeftBeforeItsReplyButTheDayIsSaved() {
        setupDone();
        // a tab tapped at once finishes the screen (RnbBaseActivity)
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        settings.findViewById(R.id.item_home).performClick();
        assertTrue(settings.isFinishing());
        waitUntil(() -> !prefs().getString("pointDate", "").isEmpty());
        assertNull(dialog("ログインボーナス 10ポイントを獲得しました"));

        // the home screen destroyed without finishing, as on rotation (RnbBaseFragmentActivity)
        prefs().edit().putString("pointUserName", "taro").commit(); // the point user's first login today
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        waitUntil(() -> !prefs().getString("pointUserDate", "").isEmpty());
        assertFalse(main.isFinishing());
        assertNull(dialog("ログインボーナス 10ポイントを獲得しました"));
    }

    /** A shown AlertDialog with this message, or null. */
    private static AlertDialog dialog(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private static EnpDb db() {
        CustomApplication.getInstance().getModel().initDB();
        return CustomApplication.getInstance().getModel().mDb;
    }

    private static Map<String, String> last(List<Map<String, String>> sent) {
        return sent.isEmpty() ? java.util.Collections.emptyMap() : sent.get(sent.size() - 1);
    }


}
