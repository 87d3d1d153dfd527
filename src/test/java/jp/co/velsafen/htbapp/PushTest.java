/*
 * Drives the app's Firebase messaging service directly. onNewToken is checked through what
 * reg_android_token.php receives and what the preferences keep. onMessageReceived is checked
 * through the notification it posts and the Intent its tap carries. The later tests follow a
 * tapped live-video notification on a set-up app and on a cold start, and press the dialog's
 * buttons. Server calls run in the background, so the tests poll with waitUntil or drain the
 * thread pool and the main looper before they assert.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.velsafen.htbapp.main.AppModel;
import jp.co.velsafen.htbapp.main.CallPushDialogActivity;
import jp.co.velsafen.htbapp.main.DialogMessagingActivity;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import jp.co.velsafen.htbapp.main.SpAppMessagingService;
import jp.co.velsafen.htbapp.main.SplashActivity;
import stubserver.StubServer;

public class PushTest extends AppTestBase {

    /**
     * The live-video link; a message carrying it under the url key gets a tap Intent for
     * DialogMessagingActivity rather than SplashActivity.
     */
    private static final String LIVE = "in-app://home_youtube/";

    /** Firebase delivering a message to the app's messaging service; returns the notification it posted (tap gives its Intent). */
    private static Notification receive(Bundle message, int id) {
        // A fresh service handles each message. The notification is looked up by the id the caller
        // expects, so a wrong id gives null and the test fails on its first use.
        Robolectric.buildService(SpAppMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * The body goes under "message" plus one more key: either "data" holding a JSON title and url,
     * or "url" holding the link directly.
     */
    private static Bundle message(String body, String key, String value) {
        Bundle b = new Bundle();
        b.putString("message", body);
        b.putString(key, value);
        return b;
    }

    /** The 動画配信 dialog (RnbBaseActivity's own point dialog may show beside it). */
    private static AlertDialog pushDialog() {
        // get() fails the test when no AlertDialog is shown; the message check confirms the first
        // one found is the video dialog and not the point dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).findFirst().get();
        assertEquals("onちゃんアプリで動画を視聴しますか？", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private static Intent tap(Notification n) {
        // The Intent saved in the PendingIntent is what tapping the notification would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithThePushSettings() throws Exception {
        open(launcher());
        // The first started screen is consumed here so later reads of started screens begin after
        // it.
        nextStarted(); // the first start registered the user
        prefs().edit().putString("WEATHER", AppModel.DOUGAI_CODE[0]).commit(); // a weather point outside Hokkaido
        Robolectric.buildService(SpAppMessagingService.class).create().get().onNewToken("token-new");

        waitUntil(() -> StubServer.received("reg_android_token.php").stream().anyMatch(p -> p.get("data").contains("token-new")));
        waitUntil(() -> "token-new".equals(prefs().getString("PUSH_TOKEN", ""))); // stored once its upload has a reply
        // The last recorded request is taken, since the launch may have added earlier ones to the
        // list.
        List<Map<String, String>> sent = StubServer.received("reg_android_token.php");
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals(prefs().getString("rnb_id", ""), last.get("user_id"));
        assertEquals(prefs().getString("rnb_key", ""), last.get("user_key"));
        JSONObject data = new JSONObject(last.get("data"));
        // These fields come from what the launch and the WEATHER change left in the preferences.
        assertEquals("1", data.getString("status"));
        assertEquals("0110000", data.getString("citycode"));
        assertTrue(data.getBoolean("asaichi_push"));
        assertTrue(data.getBoolean("weather_push"));
    }

    @Test
    public void newTokenRegisteredKeepsTheStoredPushHours() {
        open(launcher());
        nextStarted();
        // The hours are set before the token arrives; the test checks that handling the reply
        // leaves them as they are.
        prefs().edit().putString("PUSH_START_TIME", "07:00").putString("PUSH_END_TIME", "22:00").commit();
        Robolectric.buildService(SpAppMessagingService.class).create().get().onNewToken("token-hours");
        waitUntil(() -> StubServer.received("reg_android_token.php").stream().anyMatch(p -> p.get("data").contains("token-hours")));
        // the reply handled on the main thread
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:00", prefs().getString("PUSH_START_TIME", null));
        assertEquals("22:00", prefs().getString("PUSH_END_TIME", null));
    }

    @Test
    public void aTokenWhoseUploadFailsIsUploadedAgainOnItsNextDelivery() {
        open(launcher());
        nextStarted();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        // The first upload fails while offline. The test passes only if the same token, delivered
        // again, is still sent, so a failed upload must not count as done.
        offline("reg_android_token.php", () -> service.onNewToken("token-late"));
        service.onNewToken("token-late");
        waitUntil(() -> StubServer.received("reg_android_token.php").stream().anyMatch(p -> p.get("data").contains("token-late")));
    }

    @Test
    public void messagePostsANotificationWhoseTapCarriesTheTarget() {
        String body = "札幌で初雪を観測しました。今朝の街の様子をお伝えします。";
        Notification n = receive(message(body, "data", "{\"title\":\"初雪\",\"url\":\"in-app://weather/\"}"), 2);
        assertEquals("初雪", n.extras.getString(Notification.EXTRA_TITLE));
        // The body goes into the expanded big-text style; the untitled live message below has
        // none.
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("push_channel", n.getChannelId());
        Intent tap = tap(n);
        // A data message's tap goes straight to SplashActivity with the url as its target extra.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("in-app://weather/", tap.getStringExtra("target"));
    }

    @Test
    public void untitledLiveMessageUsesTheAppNameAndWrapsTheIdTo2() {
        // With LAST_NOTIFICATION_ID at 99, the next id wraps: the notification is found under 2,
        // and 2 is stored back.
        prefs().edit().putInt("LAST_NOTIFICATION_ID", 99).commit();
        Notification n = receive(message("ライブ配信中", "url", LIVE), 2);
        // With no title in the message, the app's name is used.
        assertEquals("onちゃんアプリ", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        Intent tap = tap(n);
        assertEquals(DialogMessagingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(LIVE, tap.getStringExtra("target"));
        assertEquals(2, prefs().getInt("LAST_NOTIFICATION_ID", 0));
    }

    @Test
    public void dialogYesOnARunningAppOpensTheHomeScreenAtTheTarget() {
        // After setup the app counts as running, so the tap leads to CallPushDialogActivity
        // instead of the splash.
        setupDone();
        open(tap(receive(message("ライブ配信中", "url", LIVE), 2)));
        Intent dialogScreen = nextStarted();
        assertEquals(CallPushDialogActivity.class.getName(), dialogScreen.getComponent().getClassName());
        open(dialogScreen);
        // Yes restarts through SplashActivity with the same target, and the splash passes that
        // target on to MainActivity.
        pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(LIVE, splash.getStringExtra("target"));
        open(splash);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(LIVE, home.getStringExtra("target"));
    }

    @Test
    public void coldStartGoesThroughTheSplashAndDialogNoCloses() {
        Intent tap = tap(receive(message("ライブ配信中", "url", LIVE), 2));
        open(tap); // the app is not running
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(LIVE, splash.getStringExtra("target"));
        open(splash);
        // Without setup the splash goes to the first-run settings screen rather than the home
        // screen.
        assertEquals(SettingsFirstActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The same tap again, now that the splash has run, opens the dialog screen.
        open(tap); // now running
        CallPushDialogActivity dialogScreen = open(nextStarted());
        pushDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Polled because finishing after No may come from a step posted after the click.
        waitUntil(dialogScreen::isFinishing);
    }
}
