/*
 * Wraps a Context to provide notification builders for the sensor background service. On Android O
 * and later the constructor registers the "sensor" channel first, because builders made afterwards
 * post to that channel. Older versions build notifications without a channel.
 */
package jp.co.velsafen.htbapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import jp.co.velsafen.htbapp.R;

public class NotificationHelper extends ContextWrapper {
    public final static String SENSOR_CHANNEL = "sensor";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                  SENSOR_CHANNEL,"バックグラウンドサービス",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.GREEN);

            // Registering an id that already exists does not add a second channel, so constructing
            // this helper repeatedly keeps a single sensor channel.
            getManager().createNotificationChannel(channel);
        }
    }

    public Notification.Builder getNotificationStepCount(String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(getApplicationContext(), SENSOR_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        } else {
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        }
    }
    private NotificationManager getManager() {
        if( manager ==null) {
            // The manager is looked up once and cached in the field for later calls.
            manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
    private int getSmallIcon() {
        return R.mipmap.ic_push;
    }
}
