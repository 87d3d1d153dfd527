/*
 * Asks, in a dialog that cannot be cancelled, whether to watch a video in the app, carrying along
 * the target extra it was started with. Yes relaunches the app at SplashActivity in a fresh task
 * with the same target; No closes this screen.
 */
package jp.co.velsafen.htbapp.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CallPushDialogActivity extends RnbBaseActivity {
    /**
     * The same key reads the incoming extra and writes it onto the SplashActivity intent, so the
     * value passes through unchanged, null included.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";

    private String mTarget = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("動画配信");
        builder.setMessage("onちゃんアプリで動画を視聴しますか？");
        builder.setPositiveButton(R.string.youtube_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CallPushDialogActivity.this, SplashActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task before SplashActivity
                // starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.youtube_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAndRemoveTask exists only from API 21, so older devices just finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
        });
        builder.create().show();
    }

}
