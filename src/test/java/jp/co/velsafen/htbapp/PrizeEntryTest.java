/*
 * Drives the prize entry form against the stub server. Each test starts on the home screen and
 * opens the form through the home screen's send button and then leftBtn4. It fills the name and
 * mail fields and presses confirm. The first test sends an entry and then taps the same prize
 * again, expecting a refusal dialog and no new screen. The second test leaves the name empty, so
 * nothing is sent. The helpers click through the home field, so they need openHome to have run
 * first.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.SubscriptionActivity;
import stubserver.StubServer;

/** The prize entry form (SubscriptionActivity), opened by the left menu's in-app://prize/1 link. */
public class PrizeEntryTest extends AppTestBase {

    private MainActivity home;

    @Before
    public void openHome() {
        home = startHome();
    }

    @Test
    public void entryReachesTheServerAndASecondEntryIsRefused() {
        SubscriptionActivity form = openPrizeFromMenu();
        setText(form, R.id.subNameEdit, "山田太郎");
        setText(form, R.id.subMailEdit, "taro@example.com");
        form.findViewById(R.id.subConfirmBtn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.subConfirmLayout).getVisibility());
        form.findViewById(R.id.subFixBtn).performClick();
        // The send is asynchronous, so the test polls until the complete layout shows instead of
        // checking it at once.
        waitUntil(() -> form.findViewById(R.id.subCompleteLayout).getVisibility() == View.VISIBLE);

        Map<String, String> entry = StubServer.received("send_prize_entry.php").get(0);
        assertEquals("1", entry.get("id"));
        assertEquals("山田太郎", entry.get("name"));
        assertEquals("taro@example.com", entry.get("mailaddress"));
        assertEquals(prefs().getString("rnb_id", ""), entry.get("rnb_id"));

        // The same prize again: the prize check answers has_sent and no form opens.
        ShadowAlertDialog.reset();
        // The reset above clears earlier dialogs, so the dialog awaited below can only come from
        // this second tap's prize check.
        tapPrizeInMenu();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("既に応募済みです", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Still one request: the refusal stopped the flow before any form could send again.
        assertEquals(1, StubServer.received("send_prize_entry.php").size());
    }

    @Test
    public void requiredFieldLeftEmptyShowsItsErrorAndSendsNothing() {
        SubscriptionActivity form = openPrizeFromMenu();
        // Only the name is empty while the mail is valid, so the error shown can only be the name
        // error and the input layout stays visible.
        setText(form, R.id.subNameEdit, "");
        setText(form, R.id.subMailEdit, "taro@example.com");
        form.findViewById(R.id.subConfirmBtn).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.name_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.subInputLayout).getVisibility());
        assertTrue(StubServer.received("send_prize_entry.php").isEmpty());
    }

    private void tapPrizeInMenu() {
        // Cleared first so that the next started activity read afterwards is the one this tap
        // starts, not one left over from earlier steps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.home_btn_send).performClick();
        home.findViewById(R.id.leftBtn4).performClick(); // in-app://prize/1
    }

    private SubscriptionActivity openPrizeFromMenu() {
        tapPrizeInMenu();
        Intent next = nextStarted();
        // The class check fails early if the prize check refused or opened some other screen,
        // before open tries to drive it as a form.
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    private static void setText(SubscriptionActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
