/*
 * Handles Firebase Cloud Messaging callbacks: a new registration token is stored, and when a user
 * id ("rnb_id") exists it is posted with the user's push settings to SpAppURL.TOKEN; an incoming
 * message is turned into a system notification. State is shared through the SharedPreferences from
 * SpAppPref.getPref: PUSH_TOKEN, PUSH_STATUS, the receive times and LAST_NOTIFICATION_ID. The
 * fields status, rcvstart and rcvend are filled in onNewToken and read again when the upload's
 * reply arrives, so they must be set before uploadTokenData is called.
 */
package jp.co.velsafen.htbapp.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.ServiceMng;

import org.json.JSONException;
import org.json.JSONObject;

public class SpAppMessagingService extends FirebaseMessagingService {
    static final String TAG = SpAppMessagingService.class.getSimpleName();
    static final boolean DEBUG = false;
    private String url;
    /**
     * status, citycode, rcvend and rcvstart are filled from preferences in onNewToken; status,
     * rcvstart and rcvend carry those values to onPostExecute, which saves them once the server
     * answers.
     */
    private String status;
    private String citycode;
    private String rcvend;
    private String rcvstart;

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String current_token = pref.getString("PUSH_TOKEN","");
        // A token equal to the stored one causes no upload at all; without a user id this matches
        // on the next delivery because the token is saved just below.
        if (current_token.equals(token)) {
            return;
        }
        // Without a user id the token is only kept locally and nothing is sent to the server.
        if (pref.getString("rnb_id","").equals("")) {
            /* SharedPreferences更新 */
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString("PUSH_TOKEN", token);
            // With a user id the token is saved once its upload has a reply (uploadTokenData), so
            // a failed upload is tried again with the same token.
            editor.commit();
        }
        final String rnb = pref.getString("rnb_id","");
        if (!rnb.equals("")) {
            // "1" is used when no status has ever been saved.
            status = pref.getString("PUSH_STATUS","1");
            // Written back unchanged once the upload succeeds.
            rcvstart = pref.getString("PUSH_START_TIME", null);
            rcvend = pref.getString("PUSH_END_TIME", null);
            citycode = pref.getString("WEATHER","");
            if(Arrays.asList(AppModel.DOUGAI_CODE).contains(citycode)){
                //道外コードは既定の地点コードに置き換える
                citycode = AppModel.WEATHER_POINT_DEFAULT;
            }
            // JSON
            JSONObject jo = new JSONObject();
            try {
                jo.put("token", token);
                jo.put("status", status);
                jo.put("citycode", citycode);
                // Each weekday flag defaults to true and TEIJI_TIME defaults to 0 when the user
                // never changed them.
                jo.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
                jo.put("asaichi_sun", pref.getBoolean("TEIJI_SUN", true));
                jo.put("asaichi_mon", pref.getBoolean("TEIJI_MON", true));
                jo.put("asaichi_tue", pref.getBoolean("TEIJI_TUE", true));
                jo.put("asaichi_wed", pref.getBoolean("TEIJI_WED", true));
                jo.put("asaichi_thu", pref.getBoolean("TEIJI_THU", true));
                jo.put("asaichi_fri", pref.getBoolean("TEIJI_FRI", true));
                jo.put("asaichi_sat", pref.getBoolean("TEIJI_SAT", true));
                jo.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));
                // ServiceMng.putJson is handed the same object and preferences before the object
                // is serialized in uploadTokenData.
                ServiceMng.putJson(jo,pref);
            } catch (JSONException e) {
                // If a put fails, the object is still uploaded with the entries added before the
                // failure.
                e.printStackTrace();
            }
            uploadTokenData(jo);
        }
    }

    /**
     * Reads the user id and key on the calling thread, posts them as the form fields user_id,
     * user_key and data (the JSON text) in the background, and saves the settings on the main
     * thread only after a reply.
     */
    private void uploadTokenData(final JSONObject jo) {
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String user_id = pref.getString("rnb_id", "");
        final String user_key = pref.getString("rnb_key", "");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String result = null;

                HashMap<String, String> param = new HashMap<>();
                param.put("user_id",user_id);
                param.put("user_key",user_key);
                param.put("data",params[0]);

                HttpManager httpManager = new HttpManager();
                try {
                    // An IOException is logged and leaves result null, which onPostExecute treats
                    // as failure.
                    result = httpManager.doPost(SpAppURL.TOKEN, param, "UTF-8");
                } catch (IOException e) {
                    Log.e("SpAppMessagingService", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Any non-null reply counts as success; its content is not checked. On null
                // nothing is saved, so PUSH_TOKEN keeps its old value and the same token is
                // uploaded again on the next onNewToken.
                if (result == null) {
                    return;
                }
                final SharedPreferences pref = SpAppPref.getPref(SpAppMessagingService.this);
                final SharedPreferences.Editor editor = pref.edit();
                // Saves the token taken from the JSON object; optString gives "" if the token was
                // never put.
                editor.putString("PUSH_TOKEN", jo.optString("token"));
                editor.putString("PUSH_STATUS", status);
                editor.putString("PUSH_START_TIME", rcvstart);
                editor.putString("PUSH_END_TIME", rcvend);
                editor.commit();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jo.toString());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        final SharedPreferences pref = SpAppPref.getPref(this);
        // Ids run from 2 to 99: the stored default 1 gives 2 for the first message, and a stored
        // 99 gives 100, which wraps to 2. A reused id replaces the older notification with that
        // id.
        int id = pref.getInt("LAST_NOTIFICATION_ID", 1) + 1;
        //idの上限値
        if(id >= 100){
            id = 2;
        }
        {
            /* SharedPreferences更新 */
            final SharedPreferences.Editor editor = pref.edit();
            // The id is saved before the notification is shown, so the next message gets the next
            // number.
            editor.putInt("LAST_NOTIFICATION_ID", id);
            editor.commit();
        }

        final String body = data.get("message");
        String title = "";
        String target = "";

        // A "data" entry holds JSON text with title and url; without it the flat keys "title" and
        // "url" are read, and either may be null.
        Object notificationData = data.get("data");
        if(notificationData == null) {
            title = data.get("title");
            target = data.get("url");
        }
        else {
            try {
                JSONObject jsonData = new JSONObject(data.get("data"));
                title = JSONUtils.optString(jsonData, "title", "");
                target = JSONUtils.optString(jsonData, "url", "");
            }
            catch (JSONException e) {
                // 解析できない場合はタイトル・URLなしで通知する
            }
        }

        // An absent or empty title falls back to the app name, e.g. a payload with only "message".
        if(title == null || "".equals(title)) {
            title = this.getString(R.string.app_name);
        }

        NotificationCompat.Builder builder;
        String channel_id = this.getString(R.string.push_channel_id);

        // From Android O a notification needs a channel; it is created once, and its importance
        // and badge setting cannot be changed by the app after creation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nmanager = getSystemService(NotificationManager.class);
            if(nmanager.getNotificationChannel(channel_id) == null) {
                String push_channel_name = this.getString(R.string.channel_name);
                NotificationChannel channel = new NotificationChannel(channel_id, push_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.setShowBadge(false);
                nmanager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(this, channel_id);
        }
        else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setContentTitle(title == null ? "" : title)
                .setContentText(body == null ? "" : body)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.bg_ic_push));
        builder.setSmallIcon(R.mipmap.ic_push);
        // Bodies longer than 18 characters get BigTextStyle, e.g. a 19-character body; 18
        // characters or fewer stay single-line.
        if(body != null && body.length() > 18) { //長文は展開表示する
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            builder.setStyle(bigTextStyle);
        }

        if(target != null && target.startsWith("in-app://home_youtube/")) {
            Intent dialogActivity = new Intent(this, DialogMessagingActivity.class);
            dialogActivity.putExtra("target", target);

            PendingIntent dialogIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The notification id is the request code, so each notification keeps its own
                // PendingIntent; intents differing only in extras would otherwise match and
                // FLAG_UPDATE_CURRENT would overwrite the older one's target.
                dialogIntent = PendingIntent.getActivity(this, id, dialogActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                dialogIntent = PendingIntent.getActivity(this, id, dialogActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentIntent(dialogIntent);
        }
        else {
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TOP removes activities above an existing SplashActivity so it receives the new
            // target.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("target", target);

            PendingIntent contentIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentIntent(contentIntent);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Posting with an id that is already showing replaces that notification.
        notificationManagerCompat.notify(id, builder.build());
    }
}
