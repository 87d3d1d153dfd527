package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SettingsFirstActivity;
import stubserver.StubServer;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstRunRegistersTheUserAndOpensFirstSetup() {
        open(launcher());
        Intent next = nextStarted();
        assertEquals(SettingsFirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, StubServer.received("reg_user.php").size());
        assertFalse(prefs().getString("rnb_id", "").isEmpty());
    }

    @Test
    public void laterStartOpensTheHomeScreen() {
        MainActivity home = startHome();
        assertFalse(home.isFinishing());
    }
}
