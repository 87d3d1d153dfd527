/*
 * Bridge object whose annotated methods JavaScript in a WebView page can call once it is added to
 * that view. It forwards analytics events and reports step-sensor settings, today's step total and
 * activity-recognition permission; yes/no answers come back as 1 or 0.
 */
package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import jp.co.velsafen.htbapp.util.EnpDb;

public class RnbHosuuJavascriptInterface {

    private final Context mContext;

    public RnbHosuuJavascriptInterface(Context context) {
        this.mContext = context;
    }

    @JavascriptInterface
    public void webLogEvent(String eventName, String pageName) {
        // The returned instance is discarded; the event goes through CustomApplication with the
        // page name under "url".
        FirebaseAnalytics.getInstance(this.mContext);
        Bundle bundle = new Bundle();
        bundle.putString("url", pageName);
        CustomApplication application = CustomApplication.getInstance();
        application.setFirebaseParameter(eventName, bundle);
    }

    @JavascriptInterface
    public int getIsPedometerSensorAvailable() {
        SharedPreferences sp = SpAppPref.getPref(this.mContext);

        // Sensor availability defaults to 1 when unset, while the user's opt-in below defaults to
        // 0.
        return sp.getBoolean("sp.stepsensor.available", true) ? 1 : 0;
    }

    @JavascriptInterface
    public int getIsPedometerEnabled() {
        SharedPreferences sp = SpAppPref.getPref(this.mContext);

        return sp.getBoolean("sp.stepsensor.user.available", false) ? 1 : 0;
    }

    @JavascriptInterface
    public int getTodayStep() {
        // Opens the database before mDb is read.
        CustomApplication.getInstance().getModel().initDB();
        EnpDb helper = CustomApplication.getInstance().getModel().mDb;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day_of_month = now.get(Calendar.DAY_OF_MONTH);

        // Sums from 00:00:00 to 23:59:59 of the device's current local day; the total is narrowed
        // to int.
        return (int) helper.sumTotalStepSpan(
                year, month, day_of_month, 0, 0, 0,
                year, month, day_of_month, 23, 59, 59);
    }

    @JavascriptInterface
    public int checkSensorPermission() {
        // ACTIVITY_RECOGNITION became a runtime permission in Android 10 (API 29); older versions
        // always report 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }
}
