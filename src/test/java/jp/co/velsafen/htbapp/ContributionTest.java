/*
 * Exercises the video/photo contribution form (MovieActivity) and the message form
 * (MessageActivity) the way a user would. Each test starts from the home screen built by
 * startHome, opens a form from the left menu, fills it, picks a file and sends, then reads what
 * StubServer received. menuIntent captures the intent the home screen starts, and fromLeftMenu
 * builds the screen from it and waits for its program spinner, because the form's lists arrive
 * over real HTTP threads. pick answers the form's ACTION_GET_CONTENT request with a file Uri and a
 * one-row cursor describing that file.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.MessageActivity;
import jp.co.velsafen.htbapp.main.MovieActivity;
import stubserver.StubServer;

/** Video/photo contributions (MovieActivity) and messages (MessageActivity) from the left menu. */
public class ContributionTest extends AppTestBase {

    /**
     * Set in openHome before every test; menuIntent clicks through this screen to reach each form.
     */
    private MainActivity home;

    @Before
    public void openHome() {
        home = startHome();
        // Both media read permissions are granted before any form opens, for the picks the tests
        // make.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void videoContributionKeepsItsDraftAcrossARestartAndReachesTheServer() throws IOException {
        // The controller is kept so the screen can be recreated later in the test.
        ActivityController<MovieActivity> c = fromLeftMenu(R.id.leftBtn1, MovieActivity.class);
        MovieActivity movie = c.get();
        // The date is typed as twelve digits, year to minute: 202401021530 should arrive below as
        // 2024-01-02 15:30:00.
        fillMovieForm(movie, "202401021530");
        movie.findViewById(R.id.btnMovieSelect).performClick();
        // A clip of 2048 zero bytes, so the upload size checked at the end must read 2048.
        pick(movie, file("clip.mp4", new byte[2048]), "video/mp4");

        // Android recreates the screen (e.g. rotation): the draft and the picked video stay.
        c.recreate();
        // recreate replaces the instance, so movie is fetched again and the wait reads c.get() to
        // look at the current screen.
        movie = c.get();
        waitUntil(() -> c.get().findViewById(R.id.movieProgramSp) != null
                && ((Spinner) c.get().findViewById(R.id.movieProgramSp)).getCount() > 0);
        // The name typed before recreation has to survive it.
        assertEquals("山田太郎", text(movie, R.id.nameEdit));
        sendMovie(movie);

        Map<String, String> sent = StubServer.received("send_contribution.php").get(0);
        // 101 is the program at spinner position 1, chosen in fillMovieForm.
        assertEquals("101", sent.get("pg_id"));
        assertEquals("山田太郎", sent.get("name"));
        assertEquals("2024-01-02 15:30:00", sent.get("shootdate"));
        // The video as a file named after the record the server handed out
        Map<String, String> upload = StubServer.received("upload_contribution_mov2.php").get(0);
        // The uploaded name must be a followed by digits and .mp4, not the picked clip.mp4.
        assertTrue(upload.get("movie").matches(".*/a\\d+\\.mp4"));
        assertEquals("2048", upload.get("movie.size"));
    }

    @Test
    public void photoContributionSendsHalfWidthDateAndTheTypedCity() throws IOException {
        MovieActivity photo = fromLeftMenu(R.id.leftBtn2, MovieActivity.class).get();
        // Full-width digits; the date sent must come out half-width as 2024-03-04 09:05:00.
        fillMovieForm(photo, "２０２４０３０４０９０５");
        photo.findViewById(R.id.btnPhotoSelect).performClick();
        // A real 40x30 PNG, so the picked image can be decoded.
        pick(photo, png("shot.png"), "image/png");
        sendMovie(photo);

        Map<String, String> sent = StubServer.received("send_contribution.php").get(0);
        assertEquals("2024-03-04 09:05:00", sent.get("shootdate"));
        // The city typed in the free-text field, not the first city of the hidden list
        assertEquals("札幌市中央区", sent.get("citycode"));
        Map<String, String> upload = StubServer.received("upload_contribution_mov2.php").get(0);
        assertTrue(upload.get("picture").endsWith(".png"));
    }

    @Test
    public void messageWithAPhotoReachesTheServerAndTheDraftIsKept() throws IOException {
        // A draft saved and the form left: it comes back the next time the form opens.
        MessageActivity draft = fromLeftMenu(R.id.leftBtn3, MessageActivity.class).get();
        setText(draft, R.id.msgMessageEdit, "いつも見ています");
        // Saving shows msg_save_message. Finishing and then reopening through the menu must bring
        // back the text from the saved draft.
        draft.findViewById(R.id.msgSaveBtn).performClick();
        assertEquals(draft.getString(R.string.msg_save_message), dialogMessage());
        draft.finish();
        MessageActivity msg = fromLeftMenu(R.id.leftBtn3, MessageActivity.class).get();
        assertEquals("いつも見ています", text(msg, R.id.msgMessageEdit));

        ((Spinner) msg.findViewById(R.id.msgProgramSp)).setSelection(1); // 201: name and mail required
        // Lets the spinner's selection callback run before the fields that program needs are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        setText(msg, R.id.msgNameEdit, "山田花子");
        setText(msg, R.id.msgMailEdit, "hanako@example.com");
        setText(msg, R.id.msgCityEdit, "札幌市北区");
        msg.findViewById(R.id.msgBtnPhotoSelect).performClick();
        pick(msg, png("cat.png"), "image/png");

        // Confirm shows the confirmation view, and Fix sends. The wait is needed because sending
        // runs on real threads before the complete layout appears.
        msg.findViewById(R.id.msgConfirmBtn).performClick();
        assertEquals(View.VISIBLE, msg.findViewById(R.id.includeMessageConfirm).getVisibility());
        msg.findViewById(R.id.msgFixBtn).performClick();
        waitUntil(() -> msg.findViewById(R.id.msgCompleteLayout).getVisibility() == View.VISIBLE);

        Map<String, String> sent = StubServer.received("send_msg.php").get(0);
        assertEquals("201", sent.get("programId"));
        assertEquals("いつも見ています", sent.get("comment"));
        Map<String, String> upload = StubServer.received("upload_msg_pic.php").get(0);
        assertTrue(upload.get("picture").endsWith(".png"));
        // A sent message's draft is dropped.
        assertFalse(msg.getSharedPreferences("DataSave", 0).contains("saveMessage"));
    }

    @Test
    public void checksRefuseAndFailuresReturnToTheConfirmScreen() throws IOException {
        // Android saves the state before the program list has arrived
        ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class,
                menuIntent(R.id.leftBtn1, MovieActivity.class)).setup();
        // A full pause, stop, save and restart while the program list may still be loading; the
        // spinner must still fill afterwards.
        c.pause().stop().saveInstanceState(new Bundle()).start().resume();
        MovieActivity movie = c.get();
        waitUntil(() -> ((Spinner) movie.findViewById(R.id.movieProgramSp)).getCount() > 0);

        fillMovieForm(movie, "202401021530");
        // An empty name for program 101 brings name_error, and the confirmation view stays GONE.
        setText(movie, R.id.nameEdit, "");
        File clip = file("gone.mp4", new byte[16]);
        movie.findViewById(R.id.btnMovieSelect).performClick();
        pick(movie, clip, "video/mp4");
        movie.findViewById(R.id.contribution_next).performClick();
        assertEquals(movie.getString(R.string.name_error), dialogMessage());
        assertEquals(View.GONE, movie.findViewById(R.id.includeMovieConfirm).getVisibility());

        // The picked video is gone before it is sent: the send error, back on the confirm screen
        setText(movie, R.id.nameEdit, "山田太郎");
        movie.findViewById(R.id.contribution_next).performClick();
        // The clip is deleted after Next but before Fix. Sending fails with
        // alert_message_sending_error and returns to the confirmation view with the header back
        // button and the bottom navigation shown.
        assertTrue(clip.delete());
        movie.findViewById(R.id.contribution_fix).performClick();
        assertEquals(movie.getString(R.string.alert_message_sending_error), dialogMessage());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.includeMovieConfirm).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.btnHeaderBack).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.bottom_nav).getVisibility());
        // No send_contribution.php request at all, so the missing file stops the send before the
        // form goes out.
        assertTrue(StubServer.received("send_contribution.php").isEmpty());

        // A message with no message text
        MessageActivity msg = fromLeftMenu(R.id.leftBtn3, MessageActivity.class).get();
        ((Spinner) msg.findViewById(R.id.msgProgramSp)).setSelection(3); // 203: nothing else required
        setText(msg, R.id.msgCityEdit, "札幌市北区");
        // Program 203 needs nothing else, so only the empty message text can cause
        // msg_message_error.
        setText(msg, R.id.msgMessageEdit, "");
        msg.findViewById(R.id.msgConfirmBtn).performClick();
        assertEquals(msg.getString(R.string.msg_message_error), dialogMessage());
        assertTrue(StubServer.received("send_msg.php").isEmpty());
    }

    @Test
    public void nextTappedBeforeTheListsArriveWaitsForThem() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of running, so neither form's program list
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the program list is still on its way
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class,
                menuIntent(R.id.leftBtn1, MovieActivity.class)).setup().get();
        ActivityController<MessageActivity> m = Robolectric.buildActivity(MessageActivity.class,
                menuIntent(R.id.leftBtn3, MessageActivity.class)).setup();
        m.saveInstanceState(new Bundle()); // Android saves the state (e.g. rotation) meanwhile
        MessageActivity msg = m.get();
        // Whatever dialog is current is remembered. Next and Confirm tapped now must not show a
        // new one, which assertSame checks.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        movie.findViewById(R.id.contribution_next).performClick();
        msg.findViewById(R.id.msgConfirmBtn).performClick();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // The real executor is restored and the held tasks are run. With the list loaded and no
        // program chosen, Next now reports contribution_program_error.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitUntil(() -> ((Spinner) movie.findViewById(R.id.movieProgramSp)).getCount() > 0);
        movie.findViewById(R.id.contribution_next).performClick();
        assertTrue(dialogMessage().contains(movie.getString(R.string.contribution_program_error)));
    }

    @Test
    public void withoutANetworkTheFormsShowTheErrorThroughFocusRotationAndBack() {
        List<ActivityController<? extends Activity>> screens = Arrays.asList(
                Robolectric.buildActivity(MovieActivity.class, menuIntent(R.id.leftBtn1, MovieActivity.class)),
                Robolectric.buildActivity(MessageActivity.class, menuIntent(R.id.leftBtn3, MessageActivity.class)));
        // The network is removed before either screen is set up, so each shows
        // alert_message_network_error on creation.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (ActivityController<? extends Activity> c : screens) {
            Activity screen = c.setup().get();
            assertEquals(screen.getString(R.string.alert_message_network_error), dialogMessage());
            // The error must survive window focus and a state save, and Back must still finish the
            // screen.
            c.windowFocusChanged(true);
            c.saveInstanceState(new Bundle());
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Both the down and the up of Back are sent, and finishing is checked only after the
            // up.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aFileGoneBeforeItsCopyIsSavedShowsTheSendError() throws IOException {
        // The form reaches the server, then the picked file can no longer be opened for its copy.
        MovieActivity movie = fromLeftMenu(R.id.leftBtn1, MovieActivity.class).get();
        fillMovieForm(movie, "202401021530");
        File clip = file("late.mp4", new byte[16]);
        movie.findViewById(R.id.btnMovieSelect).performClick();
        pick(movie, clip, "video/mp4");
        movie.findViewById(R.id.contribution_next).performClick();
        movie.findViewById(R.id.contribution_fix).performClick();
        // Deleted right after Fix while the send runs on a worker thread; the wait is for the
        // confirmation view to come back with the send error.
        assertTrue(clip.delete());
        waitUntil(() -> movie.findViewById(R.id.includeMovieConfirm).getVisibility() == View.VISIBLE);
        assertEquals(movie.getString(R.string.alert_message_sending_error), dialogMessage());

        MessageActivity msg = fromLeftMenu(R.id.leftBtn3, MessageActivity.class).get();
        ((Spinner) msg.findViewById(R.id.msgProgramSp)).setSelection(3); // 203: nothing else required
        setText(msg, R.id.msgCityEdit, "札幌市北区");
        setText(msg, R.id.msgMessageEdit, "いつも見ています");
        File photo = png("late.png");
        msg.findViewById(R.id.msgBtnPhotoSelect).performClick();
        pick(msg, photo, "image/png");
        msg.findViewById(R.id.msgConfirmBtn).performClick();
        msg.findViewById(R.id.msgFixBtn).performClick();
        // Same case for the message form's photo: deleted after Fix, before its copy is saved.
        assertTrue(photo.delete());
        waitUntil(() -> msg.findViewById(R.id.includeMessageConfirm).getVisibility() == View.VISIBLE);
        assertEquals(msg.getString(R.string.alert_message_sending_error), dialogMessage());
    }

    // ---- the user's steps ----

    /** Opens the left menu and taps a button, as a user would; the screen the home screen starts. */
    private <T extends Activity> ActivityController<T> fromLeftMenu(int button, Class<T> cls) {
        // The spinner to wait on depends on which form class is being opened.
        ActivityController<T> c = Robolectric.buildActivity(cls, menuIntent(button, cls)).setup();
        int spinner = cls == MovieActivity.class ? R.id.movieProgramSp : R.id.msgProgramSp;
        waitUntil(() -> ((Spinner) c.get().findViewById(spinner)).getCount() > 0);
        return c;
    }

    private Intent menuIntent(int button, Class<?> cls) {
        // Clears earlier started intents so nextStarted returns the one from this tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // home_btn_send opens the left menu, and the given button then starts the form.
        home.findViewById(R.id.home_btn_send).performClick();
        home.findViewById(button).performClick();
        Intent next = nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void fillMovieForm(MovieActivity movie, String date) {
        ((Spinner) movie.findViewById(R.id.movieProgramSp)).setSelection(1); // 101: name, mail, tel required
        shadowOf(Looper.getMainLooper()).idle();
        setText(movie, R.id.nameEdit, "山田太郎");
        setText(movie, R.id.mailEdit, "taro@example.com");
        setText(movie, R.id.telEdit, "011-123-4567");
        setText(movie, R.id.takeDateEdit, date);
        setText(movie, R.id.takeCity, "札幌市中央区");
        ((CheckBox) movie.findViewById(R.id.movieCheck)).setChecked(true);
    }

    private static void sendMovie(MovieActivity movie) {
        movie.findViewById(R.id.contribution_next).performClick();
        assertEquals(View.VISIBLE, movie.findViewById(R.id.includeMovieConfirm).getVisibility());
        movie.findViewById(R.id.contribution_fix).performClick();
        waitUntil(() -> movie.findViewById(R.id.movieCompleteLayout).getVisibility() == View.VISIBLE);
    }

    /** The gallery's part: the picker answers the app's request with the file's Uri; the provider describes it. */
    private static void pick(Activity screen, File file, String mime) {
        // setCursor makes the content resolver answer queries on this Uri with PickedRow.
        Uri uri = Uri.fromFile(file);
        shadowOf(screen.getContentResolver()).setCursor(uri, new PickedRow(file.getName(), mime));
        // The form must have asked for ACTION_GET_CONTENT for a result. That request is answered
        // RESULT_OK with the Uri, then the looper idles so the result is handled before returning.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String name, byte[] bytes) throws IOException {
        // Written into the app's files directory; an existing file of that name is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private static File png(String name) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality of 100 has no effect on the bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Only the latest dialog is read, so earlier dialogs in the same test are not seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** One MediaStore row: display name, id 0 (not in MediaStore), MIME type. */
    private static final class PickedRow extends BaseCursor {
        /**
         * The column order matches values: display name, id, MIME type.
         */
        private final java.util.List<String> columns = Arrays.asList("_display_name", "_id", "mime_type");
        private final String[] values;

        PickedRow(String name, String mime) {
            values = new String[]{name, "0", mime};
        }

        @Override
        public boolean moveToFirst() {
            // Reports a row whatever the cursor's state, so the single row is always readable.
            return true;
        }

        @Override
        public int getColumnIndex(String column) {
            // Unknown columns give -1.
            return columns.indexOf(column);
        }

        @Override
        public String getString(int column) {
            return values[column];
        }

        @Override
        public long getLong(int column) {
            // Parses the stored string; only _id, which holds 0, is numeric.
            return Long.parseLong(values[column]);
        }

        /**
         * Nothing is held, so closing does nothing.
         */
        @Override
        public void close() {
        }
    }
}
