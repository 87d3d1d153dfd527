package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.SplashActivity;
import jp.co.velsafen.htbapp.util.MySQLiteOpenHelper;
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
        // a new process: the step database's helper is made again for this test's app
        try {
            Field helper = MySQLiteOpenHelper.class.getDeclaredField("sSingleton");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs step with the network down for the API paths ending in path (their connections are refused), until one is refused. */
    protected static void offline(String path, Runnable step) {
        boolean[] refused = new boolean[1];
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().endsWith(path)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                refused[0] = true;
            }
        });
        try {
            step.run();
            waitUntil(() -> refused[0]);
        } finally {
            ProxySelector.setDefault(online);
        }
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

    /** The next screen started, of the expected class (null: another app). */
    protected static Intent started(Class<?> cls) {
        Intent next = nextStarted();
        if (cls == null) assertNull(next.getComponent());
        else assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The same, after an action on the screen from (e.g. click(...)). */
    protected static Intent started(Activity from, Class<?> cls) {
        return started(cls);
    }

    protected static Activity click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A page link followed as the WebView would: true when the app handles it itself. */
    protected static boolean link(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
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
        setupDone();
        open(launcher());
        return open(nextStarted());
    }

    /** A registered user who finished first-run setup (a first start, then the two flags its OK stores). */
    protected static SharedPreferences setupDone() {
        open(launcher());
        nextStarted();
        prefs().edit().putBoolean("FIRST_SETTING", false).putBoolean("RE_HAS_AGREE_BUTTON", true).commit();
        return prefs();
    }

    /** The app started again, optionally from a notification link (target), after the day's login point. */
    protected static MainActivity homeWith(String target) {
        if (prefs().getString("rnb_id", "").isEmpty()) setupDone();
        Intent start = launcher();
        if (target != null) start.putExtra("target", target);
        open(start);
        MainActivity home = open(started(MainActivity.class));
        waitUntil(() -> !prefs().getString("pointDate", "").isEmpty());
        return home;
    }

    protected static SharedPreferences prefs() {
        return SpAppPref.getPref(RuntimeEnvironment.getApplication());
    }
}
