/*
 * Starts SplashActivity from the launcher intent through AppTestBase and checks where each start
 * leads, using what the app sent to StubServer and what it stored in SharedPreferences.
 * StubServer.set changes one reply before a launch, and StubServer.received lists the parameters
 * of each request to a path. The cases covered are the first run into SettingsFirstActivity, later
 * runs into MainActivity, a forced update, an emergency event page and a registration that fails.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import jp.co.velsafen.htbapp.main.SplashActivity;
import jp.co.velsafen.htbapp.main.WebSpecialActivity;
import stubserver.StubServer;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstRunRegistersTheUserAndOpensFirstSetup() {
        open(launcher());
        Intent next = nextStarted();
        assertEquals(SettingsFirstActivity.class.getName(), next.getComponent().getClassName());
        // A first start sends exactly one registration, and its reply gives the rnb_id that the
        // next line expects to be stored.
        assertEquals(1, StubServer.received("reg_user.php").size());
        assertFalse(prefs().getString("rnb_id", "").isEmpty());
    }

    @Test
    public void completingSetupStoresTheProfileRegistersTheTokenAndOpensHome() throws Exception {
        open(launcher());
        SettingsFirstActivity setup = open(nextStarted());
        // The setup screen requests the notification permission as it opens, so that request is
        // the first started intent and is taken off the queue here.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction()); // POST_NOTIFICATIONS
        prefs().edit().putString("PUSH_TOKEN", "token-setup").commit(); // FCM has handed over a token
        setup.findViewById(R.id.settingFirstPushNext).performClick();
        // Next reveals the second page of the form, which holds the profile fields filled below.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.settingFirstLayou2).getVisibility());
        ((EditText) setup.findViewById(R.id.settingFirstNameEdit)).setText("山田太郎");
        ((EditText) setup.findViewById(R.id.settingFirstMailEdit)).setText("taro@example.com");
        ((CheckBox) setup.findViewById(R.id.termsCheck)).setChecked(true);
        setup.findViewById(R.id.settingFirstPushOK).performClick();

        // OK saves the profile and shows a confirmation dialog; MainActivity is started only after
        // its positive button is pressed.
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("設定情報を保存しました。", shadowOf(saved).getMessage().toString());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("山田太郎", prefs().getString("FULL_NAME", ""));
        assertEquals("taro@example.com", prefs().getString("MAIL_ADDRESS", ""));
        assertFalse(prefs().getBoolean("FIRST_SETTING", true));
        assertTrue(prefs().getBoolean("RE_HAS_AGREE_BUTTON", false));

        // The token registration runs on a real thread after the home screen is started, so the
        // test polls for it and then checks the last request in case more than one arrived.
        waitUntil(() -> !StubServer.received("reg_android_token.php").isEmpty());
        List<Map<String, String>> sent = StubServer.received("reg_android_token.php");
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals(prefs().getString("rnb_id", ""), last.get("user_id"));
        JSONObject data = new JSONObject(last.get("data"));
        assertEquals("token-setup", data.getString("token"));
        // The citycode sent with the token is the stored WEATHER point.
        assertEquals(prefs().getString("WEATHER", ""), data.getString("citycode"));
    }

    @Test
    public void setupRefusesUntickedTermsAndABadMailAndAsksBeforeLeaving() {
        open(launcher());
        SettingsFirstActivity setup = open(nextStarted());
        setup.findViewById(R.id.settingFirstPushNext).performClick();
        // With the terms box unticked, OK is refused with the terms message and nothing is saved.
        setup.findViewById(R.id.settingFirstPushOK).performClick();
        assertEquals("利用規約に同意してください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((CheckBox) setup.findViewById(R.id.termsCheck)).setChecked(true);
        ((EditText) setup.findViewById(R.id.settingFirstMailEdit)).setText("taro@example");
        // An address with no domain suffix is rejected with mail_error, and FIRST_SETTING stays
        // true.
        setup.findViewById(R.id.settingFirstPushOK).performClick();
        assertEquals(setup.getString(R.string.mail_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(prefs().getBoolean("FIRST_SETTING", true));

        // Back asks for confirmation. Confirming closes the screen but still leaves FIRST_SETTING
        // true.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setup.getString(R.string.backhome_alert_msg_settings), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(setup::isFinishing);
        assertTrue(prefs().getBoolean("FIRST_SETTING", true));
    }

    @Test
    public void laterStartUpdatesTheUserAndOpensTheHomeScreen() {
        // setupDone performs a first start. Writing APP_VERSION 26 then makes the stored version
        // older than the 27 this build reports, which should send upd_user.php with the new
        // version and raise the stored value to 27.
        setupDone().edit().putInt("APP_VERSION", 26).commit(); // set up under an older version
        open(launcher());
        MainActivity home = open(nextStarted());
        assertFalse(home.isFinishing());
        List<Map<String, String>> upd = StubServer.received("upd_user.php");
        assertEquals(1, upd.size());
        assertEquals(prefs().getString("rnb_id", ""), upd.get(0).get("id"));
        assertEquals("27", upd.get(0).get("app_version"));
        assertEquals(27, prefs().getInt("APP_VERSION", 0));
        // The one reg_user.php request is setupDone's first start; a later start does not register
        // again.
        assertEquals(1, StubServer.received("reg_user.php").size());
    }

    @Test
    public void serverRequiringANewerVersionShowsOnlyTheUpdateDialog() {
        // A required version of 28 is above this build's 27, so the splash shows the update dialog
        // and goes no further.
        StubServer.set("required_version", "28");
        SplashActivity splash = open(launcher());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アップデートのお知らせ", shadowOf(update).getTitle().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the store listing by package id through ACTION_VIEW and
        // finishes the splash, and no registration is ever sent.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=jp.co.velsafen.htbapp"));
        assertTrue(splash.isFinishing());
        assertTrue(StubServer.received("reg_user.php").isEmpty());
    }

    @Test
    public void openEmergencyEventComesFirstOnceThenNewTermsSetup() {
        // An open emergency event sends the first start to WebSpecialActivity with the event's
        // link_url, instead of to setup.
        StubServer.set("emergency_event",
                "{\"id\":7,\"link_url\":\"https://ap.broadcaster.example/api/special/7.php\",\"disp_interval\":0}");
        open(launcher());
        Intent special = nextStarted();
        assertEquals(WebSpecialActivity.class.getName(), special.getComponent().getClassName());
        assertEquals("https://ap.broadcaster.example/api/special/7.php", special.getStringExtra("url"));

        // a user of an older version: setup done, new terms not yet agreed; the same event was already shown
        prefs().edit().putBoolean("FIRST_SETTING", false).putString("PREF_CODE", "01").putString("CITY_CODE", "012041").commit();
        // The second launch gets the same event id, which is not shown again. Because the new
        // terms were never agreed, setup opens with versionup set.
        open(launcher());
        Intent next = nextStarted();
        assertEquals(SettingsFirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("versionup", false));
        // the new terms page keeps the stored address
        SettingsFirstActivity terms = open(next);
        // The city spinner is filled asynchronously, so the test waits for its adapter before
        // comparing the selection with the stored CITY_CODE.
        waitUntil(() -> ((Spinner) terms.findViewById(R.id.settingFirstAddrCitySp)).getAdapter() != null);
        assertEquals("012041", ((KeyValuePair) ((Spinner) terms.findViewById(R.id.settingFirstAddrCitySp)).getSelectedItem()).getKey());
    }

    @Test
    public void emptyMenuListForAPositionStillLeavesTheSplash() {
        // An empty JSON array for menu position 2 must not stop the splash; the last line confirms
        // that this list was actually requested.
        StubServer.set("menu_2", "[]");
        open(launcher());
        assertEquals(SettingsFirstActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(StubServer.received("get_menu_list.php").stream().anyMatch(p -> "2".equals(p.get("position_id"))));
    }

    @Test
    public void firstRunWhoseRegistrationGetsNoReplyStopsWithoutGoingOn() {
        // offline refuses connections only for reg_user.php, and the splash finishes by itself.
        offline("reg_user.php", () -> waitUntil(open(launcher())::isFinishing)); // the network fails for the registration only
        // Nothing reached StubServer, no screen was started and no rnb_id was stored, so the next
        // start is again a first run.
        assertTrue(StubServer.received("reg_user.php").isEmpty()); // the request never got through
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(prefs().getString("rnb_id", "").isEmpty());
    }
}
