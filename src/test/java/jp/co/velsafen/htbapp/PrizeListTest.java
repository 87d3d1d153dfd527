/*
 * Exercises the prize list screen and the prize links of other screens, starting each screen the
 * way a tapped push notification does through fromPush. Each screen is driven through the
 * Robolectric shadow of its WebView. URLs are fed to its WebViewClient's shouldOverrideUrlLoading,
 * where false means the page loads in place and true means the app handled the link itself. The
 * Intent the app then starts is read back. Server effects are checked through the requests
 * StubServer recorded. An entry sent from the list's form is therefore expected to be refused when
 * the stamp rally links to the same prize.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SubscriptionActivity;
import jp.co.velsafen.htbapp.main.SubscriptionListActivity;
import jp.co.velsafen.htbapp.main.WebStamprallyActivity;
import stubserver.StubServer;

/** The prize list (SubscriptionListActivity) and the prize checks of its callers, opened by push links. */
public class PrizeListTest extends AppTestBase {

    /**
     * Base of the stub server's API pages, from which the list's start URL and the in-place links
     * below are built.
     */
    private static final String API = "https://ap.broadcaster.example/api/";

    @Test
    public void theListOpensAPrizesFormAndTheEntryIsLaterRefused() {
        SubscriptionListActivity list = open(fromPush("in-app://prize/", SubscriptionListActivity.class));
        WebView page = list.findViewById(R.id.subscriptionWebView);
        // Only the prefix is checked, so anything that follows the user's id in the query is left
        // open.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                API + "prize_list.php?is_appli=2&user_id=" + prefs().getString("rnb_id", "")));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Own API pages stay in the list; YouTube opens outside.
        assertFalse(client.shouldOverrideUrlLoading(page, API + "prize_list.php?page=2"));
        // True means the app took over the link; the Intent read next is an ACTION_VIEW with the
        // same URL, handing the video to another app.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.youtube.com/watch?v=abc"));
        Intent youtube = nextStarted();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", youtube.getDataString());

        // A prize link: get_prize.php, then its form
        assertTrue(client.shouldOverrideUrlLoading(page, "in-app://prize/1"));
        Intent next = nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        SubscriptionActivity form = open(next);
        // The title is compared with a fixed campaign name, so this line depends on what the stub
        // server serves for prize 1.
        assertEquals("夏のプレゼントキャンペーン", ((TextView) form.findViewById(R.id.subTitleText)).getText().toString());
        ((EditText) form.findViewById(R.id.subNameEdit)).setText("山田太郎");
        ((EditText) form.findViewById(R.id.subMailEdit)).setText("taro@example.com");
        form.findViewById(R.id.subConfirmBtn).performClick();
        form.findViewById(R.id.subFixBtn).performClick();
        // The entry goes to the server in the background; polling for the complete layout waits
        // for its reply.
        waitUntil(() -> form.findViewById(R.id.subCompleteLayout).getVisibility() == View.VISIBLE);

        // The stamp rally's link to the same prize: the prize check says it was already sent.
        WebStamprallyActivity rally = open(fromPush("in-app://stamprally/", WebStamprallyActivity.class));
        WebView rallyPage = rally.findViewById(R.id.webView);
        // Earlier dialogs are cleared so the dialog awaited below can only come from the rally's
        // prize check.
        ShadowAlertDialog.reset();
        assertTrue(shadowOf(rallyPage).getWebViewClient().shouldOverrideUrlLoading(rallyPage, "in-app://prize/1"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("既に応募済みです", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // One recorded entry in total shows the rally's link stopped at the check instead of
        // opening a second form.
        assertEquals(1, StubServer.received("send_prize_entry.php").size());
    }

    @Test
    public void aKoukokuPrizeShowsTheAdPageFirstAndAHookPrizeOpensOutside() {
        Intent ad = fromPush("in-app://prize/3", SubscriptionListActivity.class);
        SubscriptionListActivity list = open(ad);
        WebView page = list.findViewById(R.id.subscriptionWebView);
        // Prize 3 opens the list screen on prize_koukoku.php for id 3, and no get_prize.php
        // request has been made yet.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(API + "prize_koukoku.php?id=3&"));
        assertTrue(StubServer.received("get_prize.php").isEmpty());

        // cls is null because this prize starts no app screen; the Intent is an ACTION_VIEW on the
        // broadcaster's present page for id 2.
        Intent hook = fromPush("in-app://prize/2", null);
        assertEquals(Intent.ACTION_VIEW, hook.getAction());
        assertTrue(hook.getDataString().startsWith("https://www.broadcaster.example/present/2/"));
    }

    @Test
    public void backInsideTheListGoesBackAPageBeforeClosing() {
        SubscriptionListActivity list = open(fromPush("in-app://prize/", SubscriptionListActivity.class));
        WebView page = list.findViewById(R.id.subscriptionWebView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode()); // no http content in https pages
        // The WebView's part: the list page, then a page the user followed inside it
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        // Two history entries give the WebView one earlier page to return to, so the first Back
        // has somewhere to go.
        shadowOf(page).pushEntryToHistory(API + "prize_detail.php?id=1");

        pressBack(list);
        // The first Back is spent on the WebView's goBack, and the screen stays open.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(list.isFinishing());

        pressBack(list);
        // With no earlier page left, the second Back falls through to the activity and closes the
        // screen.
        assertTrue(list.isFinishing());
    }

    /**
     * A push notification tapped after setup: SplashActivity with its target, then MainActivity,
     * which opens the link. The screen it starts (checked against cls when given).
     */
    private static Intent fromPush(String target, Class<? extends Activity> cls) {
        // Runs the first start only when no rnb_id is stored, so the push path below is the one
        // taken after setup.
        if (prefs().getString("rnb_id", "").isEmpty()) startHome();
        // Clearing queued starts makes each nextStarted below read only the screens this push path
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        open(launcher().putExtra("target", target));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        open(main);
        // The splash hands the target to MainActivity, and the screen MainActivity starts for it
        // is what this helper returns.
        Intent next = nextStarted();
        // With cls null the Intent is returned unchecked, which suits targets that open outside
        // the app.
        if (cls != null) assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void pressBack(Activity screen) {
        // Both the down and the up event are sent, as a real key press does; Activity's default
        // Back handling acts on the up event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
