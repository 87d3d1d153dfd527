/*
 * Records step-counter readings into the step database while three conditions hold: the user's
 * step-sensor setting is on, the device has been found to have the step sensors, and on Android 10
 * and later ACTIVITY_RECOGNITION is granted. start() checks those conditions and launches the
 * service, as a foreground service on Android 8 and later; onCreate checks them again and posts
 * the notification. onStartCommand looks up both step sensors, saves whether they exist to
 * preferences and registers this listener. Each counter event is compared with the previous
 * reading kept in the utility table, and a plausible positive difference is stored as a step
 * record; onDestroy unregisters and, if the conditions still hold, starts the service again.
 */
package jp.co.velsafen.htbapp.service;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.util.EnpDb;
import jp.co.velsafen.htbapp.util.NotificationHelper;

public class StepSensorService extends Service implements SensorEventListener {
    /**
     * Returned from onBind to any client; onTransact only defers to the base Binder, so the
     * service exposes no calls of its own.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Assigned in initSensorService, so it stays null if the service is destroyed before
     * onStartCommand ran, which is why onDestroy checks it.
     */
    private SensorManager mSensorManager;
    /**
     * Either sensor can be null when the device lacks that type; initSensorService turns that into
     * the sp.stepsensor.available flag.
     */
    private Sensor mStepDetectorSensor;
    private Sensor mStepCounterSensor;

    private Context _context;

    /**
     * Static entry point, also used by onDestroy to restart. The user switch defaults to off while
     * the availability flag defaults to on, so a device that was never probed is started once and
     * initSensorService then writes the real answer.
     */
    public static void start(final Context context) {
        SharedPreferences sp = SpAppPref.getPref(context);
        boolean appSettingAvailable = sp.getBoolean("sp.stepsensor.user.available", false);
        boolean isAvailable = sp.getBoolean("sp.stepsensor.available", true);
        boolean hasPermission = true;
        // Q以降はACTIVITY_RECOGNITIONを許可されていなければだめ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission = checkSensorPermissions(context);
        }
        if(appSettingAvailable && isAvailable && hasPermission) {
            Intent intent = new Intent( context, StepSensorService.class );
            // With startForegroundService the service must call startForeground soon after
            // starting, which onCreate does with notification id 1.
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                //フォア
                context.startForegroundService( intent );
            } else {
                context.startService( intent );
            }
        }
    }

    /**
     * Repeats start()'s checks because a START_STICKY service can be recreated by the system
     * without going through start(); when a check fails the service stops itself instead of
     * entering the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sp = SpAppPref.getPref(getApplicationContext());
        boolean appSettingAvailable = sp.getBoolean("sp.stepsensor.user.available", false);
        boolean isAvailable = sp.getBoolean("sp.stepsensor.available", true);
        boolean hasPermission = true;
        // Q以降はACTIVITY_RECOGNITIONを許可されていなければだめ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission = checkSensorPermissions(this);
        }
        if(appSettingAvailable && isAvailable && hasPermission) {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            Notification.Builder stepSensorNotify = notificationHelper.getNotificationStepCount("歩数を記録", "歩数計機能を有効にしました");
            // On Android 12 and later startForeground throws
            // ForegroundServiceStartNotAllowedException when the app is in the background;
            // catching it lets onCreate return normally instead of crashing the process.
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                // android 12からバッググランドでforegroundService呼び出しを許可しない
                try {
                    startForeground( 1, stepSensorNotify.build() );
                } catch ( ForegroundServiceStartNotAllowedException e ) {
                }
            } else {
                startForeground( 1, stepSensorNotify.build() );
            }
        } else {
            // ユーザーの歩数計設定がONでない場合はサービスの停止
            stopResident();
        }
    }

    public void stopResident() {
        stopSelf();
    }

    /**
     * Runs on every onStartCommand with the application context. It writes to
     * sp.stepsensor.available whether both the step counter and the step detector exist, a flag
     * that start(), onCreate and onDestroy all read, and then registers this listener for both
     * sensors at the fastest rate.
     */
    protected void initSensorService(Context context) {
        _context = context;
        // センサマネージャの生成をリクエスト
        mSensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);

        // ステップカウンタとステップディテクタのセンサ情報を取得
        mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        boolean isAvailable = true;
        SharedPreferences sp = SpAppPref.getPref(context.getApplicationContext());
        SharedPreferences.Editor e = sp.edit();
        // Both sensor types are required; a device with only one of them counts as unavailable.
        if (mStepCounterSensor != null && mStepDetectorSensor != null) {
            isAvailable = true;
        } else {
            isAvailable = false;
        }
        e.putBoolean("sp.stepsensor.available", isAvailable);
        e.apply();
        if(!isAvailable) {
            stopResident();
        }

        SharedPreferences spPref = SpAppPref.getPref(this);
        if(!spPref.getBoolean("sp.stepsensor.user.available", false)) {
            // ユーザーの歩数計設定がONでない場合はサービスの停止
            stopResident();
        }

        mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only TYPE_STEP_COUNTER events are handled. Its values[0] is the cumulative step count
        // since the last reboot, so each stored step count is the difference from the previously
        // saved reading; step-detector events are ignored here.
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            long eventTimeMills = System.currentTimeMillis();
            CustomApplication app = CustomApplication.getInstance();
            app.getModel().initDB();
            EnpDb mDb = ((CustomApplication)getApplicationContext()).getModel().mDb;

            //取得した値を入れる
            int latestValue = (int) event.values[0];

            //ユーティリティテーブルに保存されている時間・歩数取得
            long oldStep = mDb.readUtilityTable("LATEST_STEP");
            // Both are -1 when the key is absent.
            long oldTime = mDb.readUtilityTable("LATEST_TIME");

            // The first reading after the utility keys are absent only seeds LATEST_STEP and
            // LATEST_TIME and records no steps.
            if( oldTime != -1 && oldStep != -1 ) {

                //直前の通算歩数との差分
                int subData = latestValue - (int) oldStep;
                //直前の時間からの時間差分
                long times = eventTimeMills - oldTime;

                //DBに保存する
                boolean isInsert = false;
                // Filters implausible differences. Zero or negative is dropped, for example a
                // counter that restarted at 120 after 5000. From 1 to 14 steps is always stored,
                // while 15 or more needs at least one second elapsed and fewer than 15 steps per
                // whole second. Example: 40 steps in 3500 ms gives times/1000 = 3 by integer
                // division and 40/3 ≈ 13.3, so it is stored; 40 steps in 2500 ms gives 40/2 = 20,
                // so it is dropped.
                if( subData > 0 ){
                    if( subData < 15 ){
                        isInsert = true;
                    } else if ( times >= 1000 &&
                                // 1秒あたりの歩数
                                ((double)subData/(double)(times/1000)) < 15 ) {
                        isInsert = true;
                    }
                }

                if( isInsert ){
                    mDb.insertAllStep( eventTimeMills, subData );
                }
            }

            //最新の値として、算出用DBに保存する
            mDb.writeUtilityTable("LATEST_STEP", latestValue);
            // The latest reading and time are saved even when the difference was rejected, so the
            // next event is measured from this one and a counter reset costs only one event.
            mDb.writeUtilityTable("LATEST_TIME", eventTimeMills);

        }
    }

    /**
     * 今日の日付
     */
    static public String getNowDate() {

        // Formats the current time in the device's default time zone as zero-padded
        // year-month-day; a new SimpleDateFormat is made per call because that class is not
        // thread-safe.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final Date date = new Date();
        return df.format(date);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Unregisters both sensors, then calls start() again if the setting, availability and
     * permission still allow it, so a stop by the system is followed by a new start. After
     * stopResident was called because a check failed, the same check fails here and no restart
     * happens.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( mSensorManager != null ) {
            mSensorManager.unregisterListener(this, mStepCounterSensor);
            mSensorManager.unregisterListener(this, mStepDetectorSensor);
        }

        SharedPreferences sp = SpAppPref.getPref(getApplicationContext());
        boolean appSettingAvailable = sp.getBoolean("sp.stepsensor.user.available", false);
        boolean isAvailable = sp.getBoolean("sp.stepsensor.available", true);
        boolean hasPermission = true;
        // Q以降はACTIVITY_RECOGNITIONを許可されていなければだめ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission = checkSensorPermissions(this);
        }
        if(appSettingAvailable && isAvailable && hasPermission) {
            // From Android 12, starting a foreground service from the background can throw; the
            // exception is swallowed and the service is simply not restarted.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                // android 12からバッググランドでforegroundService呼び出しを許可しない
                try {
                    StepSensorService.start( this );
                } catch ( ForegroundServiceStartNotAllowedException e ) {
                }
            } else {
                StepSensorService.start( this );
            }
        }
    }

    /**
     * Repeats the sensor lookup and registration on each start request; START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initSensorService(getApplicationContext());
        return START_STICKY;
    }

    /**
     * True only when ACTIVITY_RECOGNITION is granted; callers consult it only on Android 10 and
     * later, where that runtime permission gates the step sensors.
     */
    static private boolean checkSensorPermissions(Context context) {
        int pResult = ActivityCompat.checkSelfPermission( context, Manifest.permission.ACTIVITY_RECOGNITION );
        return pResult == PackageManager.PERMISSION_GRANTED;
    }
}
