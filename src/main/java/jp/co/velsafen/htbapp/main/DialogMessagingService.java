/*
 * Relays a push target: each start command picks the dialog or splash activity by the
 * application's launched flag, starts it in a new task with the target, then stops itself.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DialogMessagingService extends Service {

    static final String INTENT_EXTRA_KEY_TARGET = "target";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notifyIntent;
        // Null when the extra is absent; the launched path forwards it unchanged.
        String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

        // Show the push dialog directly if the app is already running, otherwise go through the splash screen
        if(((CustomApplication)getApplicationContext()).getLaunched_App()){
            notifyIntent = new Intent(this, CallPushDialogActivity.class );
            // NEW_TASK is needed because a service, not an activity, starts this activity.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.putExtra(INTENT_EXTRA_KEY_TARGET,target);
        }else{
            notifyIntent = new Intent(this, SplashActivity.class );
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The splash path drops null, empty and one-character targets, forwarding only those
            // of two or more characters.
            if(target!=null&&target.length()>1){
                notifyIntent.putExtra(INTENT_EXTRA_KEY_TARGET,target);
            }

        }

        startActivity(notifyIntent);

        stopSelf();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
