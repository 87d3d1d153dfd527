/*
 * Forwards an incoming target string to another screen and closes itself without ever showing a
 * layout. When the application object reports the app as already launched, the target goes to
 * CallPushDialogActivity whatever its value. Otherwise it goes to SplashActivity, which gets the
 * target only when it has more than one character.
 */
package jp.co.velsafen.htbapp.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DialogMessagingActivity extends AppCompatActivity {
    //呼び出し側から対象のページを指定していい
    static final String INTENT_EXTRA_KEY_TARGET = "target";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インテントデータの状態を確認
        Intent intent = getIntent();
        if ( null == intent ){
            finish();
            return;
        }

        String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

        Intent nextIntent;
        // The cast requires the application context to be a CustomApplication, or it throws
        // ClassCastException.
        CustomApplication app = (CustomApplication) getApplicationContext();
        boolean launched = app.getLaunched_App();
        if (launched){
            nextIntent = new Intent(this, CallPushDialogActivity.class);
            // NEW_TASK with CLEAR_TOP clears any activities above an existing instance of the
            // target in its task, so the forwarded screen comes to the front.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.putExtra(INTENT_EXTRA_KEY_TARGET, target);
        }else{
            nextIntent = new Intent(this, SplashActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A null, empty or one-character target is dropped here; "a" is dropped, while "ab" is
            // passed on.
            if ( null != target && target.length() > 1){
                nextIntent.putExtra(INTENT_EXTRA_KEY_TARGET, target);
            }
        }
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
