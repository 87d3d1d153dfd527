package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import jp.co.velsafen.htbapp.main.SplashActivity;
import stubserver.StubServer;

public class AppStartTest extends AppTestBase {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    @Test
    public void firstRunRegistersTheUserAndOpensFirstSetup() {
        open(launcher());
        Intent next = nextStarted();
        assertEquals(SettingsFirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, StubServer.received("reg_user.php").size());
        assertFalse(prefs().getString("rnb_id", "").isEmpty());
    }
}
