package jp.co.velsafen.htbapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.SplashActivity;
import stubserver.StubServer;

/** Shared start for the tests: the stand-in API server, waiting on the app's background work, the started screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        StubServer.reset();
        // what Firebase's init provider does when Android starts the app
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and its clock) until the condition holds; the app's HTTP runs on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The next screen the app asked Android to start, waiting for it. */
    protected static Intent nextStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = app.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen an Intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /**
     * A user registered by a first start who then finished first-run setup (the two flags its OK stores),
     * started again from the launcher: the home screen SplashActivity opens.
     */
    protected static MainActivity startHome() {
        open(launcher());
        nextStarted();
        prefs().edit().putBoolean("FIRST_SETTING", false).putBoolean("RE_HAS_AGREE_BUTTON", true).commit();
        open(launcher());
        return open(nextStarted());
    }

    protected static SharedPreferences prefs() {
        return SpAppPref.getPref(RuntimeEnvironment.getApplication());
    }
}
