/*
 * Runs the launch screen: it applies one-time settings migrations, starts the step-count service,
 * then chains network work before handing off to the first real screen. A version check runs
 * first; an outdated build gets an update dialog, otherwise a live-stream check leads to
 * registerUser, which registers or updates the device and then starts six loads (push token,
 * prefecture list, area list, weather area list, home menu icons and tab menu). Each load sets its
 * own completion flag and calls startMainActivityIfPrepared, which moves on only when all six
 * flags are set and the splash is not paused, keeping the splash up for about one second. Most
 * load failures share one error dialog whose OK button skips the remaining waits.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.service.StepSensorService;
import jp.co.velsafen.htbapp.util.AppVersion;
import jp.co.velsafen.htbapp.util.EmergencyEventSwitch;
import jp.co.velsafen.htbapp.util.FirebaseUserProperty;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.ImageDownloadTask;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.ServiceMng;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Intent extra key read in onCreate. When it is present, its value is forwarded unchanged to
     * MainActivity under the same key, and that start skips the emergency-event check.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    private final static String TAG = "SplashActivity"; // ログ用タグ
    /**
     * Zodiac positions 1 to 12 returned by calcZodiac and stored, zero-padded to two digits, as
     * CONSTELLATION_CODE; for example LEO_POS 5 is stored as "05".
     */
    static final int ZODIAC_AQUARIUS_POS = 11;
    static final int ZODIAC_ARIES_POS = 1;
    static final int ZODIAC_CANCER_POS = 4;
    static final int ZODIAC_CAPRICORN_POS = 10;
    static final int ZODIAC_GEMINI_POS = 3;
    static final int ZODIAC_LEO_POS = 5;
    static final int ZODIAC_LIBRA_POS = 7;
    static final int ZODIAC_PISCES_POS = 12;
    static final int ZODIAC_SAGITTARIUS_POS = 9;
    static final int ZODIAC_SCORPIO_POS = 8;
    static final int ZODIAC_TAURUS_POS = 2;
    static final int ZODIAC_VIRGO_POS = 6;
    // 約款バージョンUP
    private final boolean showVersionUp = false;
    //ログ表示 true
    private final boolean DEBUG = false;
    private Handler mHandler;   // ハンドラ
    private Runnable mRunnable; // ランナブル
    private long mStartTime; // スタートしたときの時間
    // インタラプト
    private boolean interruption = false;
    // ポーズ中
    private boolean mIsPausing = false;
    // 都道府県リスト取得済み
    private boolean mHasCompleted_pref = false;
    // 地域リスト取得済み
    private boolean mHasCompleted_city = false;
    // 行政区コードリスト取得済み
    private boolean mHasCompleted_weatherCity = false;
    // トークン処理済み
    private boolean mHasCompleted_token = false;

    /**
     * Set once the tab menu response is parsed and saved; it is one of the six flags
     * startMainActivityIfPrepared waits for.
     */
    private boolean mHasCompleted_tabmenu = false;
    /**
     * Set once all three menu positions count as done, either because they were unchanged or
     * because every icon for them was saved.
     */
    private boolean mHasCompleted_menu = false;
    /**
     * Number of menu positions (left, bottom, right) finished so far; the menu is complete when it
     * passes 2, that is, at 3. Each position adds one: in loadMenuData when it is unchanged, in
     * loadMenu when its list is empty, or in the icon listener when its last icon is saved.
     */
    private int mCompletedMenuCount = 0;
    /**
     * Icons saved so far for each position. When a count equals that position's list length, the
     * position's update time is stored and mCompletedMenuCount goes up by one.
     */
    private int mCompleteLeftImageCount = 0;
    private int mCompleteRightImageCount = 0;
    private int mCompleteBottomImageCount = 0;
    // スタート済み
    private Boolean mIsStarted = false;
    // 失敗
    private Boolean mHasFailed = false;
    // 遷移先
    private String mTarget = null;
    /**
     * Set by checkYouTube when the live check reports is_live 1; onThrough passes it to the next
     * screen as the is_youtube_live extra.
     */
    private boolean isYouTubeLive = false;
    /**
     * Becomes true once an icon download returns no bitmap. It limits the failure dialog to a
     * single showing and blocks every menu completion check, so that dialog's OK, which finishes
     * the splash, is the only way out.
     */
    private Boolean isShow = false;
    /**
     * Server-side update times for the left, right and bottom menu positions, parsed in
     * loadMenuData and handed to loadMenu.
     */
    Date mLeftDate, mRightDate, mBottomDate;
    /**
     * True for a position whose server time is later than the stored one, meaning its icons must
     * be downloaded again.
     */
    Boolean mUpdateLeft = false, mUpdateRight = false, mUpdateBottom = false;
    /**
     * Set only when first setup is done but the agree flag is missing; onThrough then adds the
     * versionup extra for the settings screen.
     */
    private boolean isSettingVersionUp = false; // 環境設定バージョンUPフラグ


    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        // Start time used by startMainActivityIfPrepared to enforce the minimum splash duration.
        mStartTime = System.currentTimeMillis();

        Intent intent = getIntent();
        // The ads SDK is started with an empty completion callback; nothing in this class waits
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        if (intent != null) {
            // Stays null when the extra is absent, which routes the later start through the
            // emergency-event check.
            mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        }

        SharedPreferences sp_sub = SpAppPref.getPref(this);

        //気象情報のバージョンアップ
        if (sp_sub.getBoolean("VERSION3_SETTING", true)) {
            // One-time migration guarded by VERSION3_SETTING, which defaults to true: the weather
            // point is reset to the default and the flag is cleared, so this runs on one launch
            // only.
            SharedPreferences.Editor editor = sp_sub.edit();
            editor.putString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);
            editor.putBoolean("VERSION3_SETTING", false);
            editor.commit();
        }

        //定時プッシュのバージョンアップ
        Boolean FIRST_RELEASE_2403 = SpAppPref.getPref(this).getBoolean("FIRST_RELEASE_2403", true);
        // This migration applies only to users who have already finished first setup
        // (FIRST_SETTING false) and have not run it yet.
        Boolean FIRST_SETTING = SpAppPref.getPref(this).getBoolean("FIRST_SETTING", true);
        if (!FIRST_SETTING && FIRST_RELEASE_2403) {
            SharedPreferences.Editor editor = sp_sub.edit();
            String pushStatus = sp_sub.getString("PUSH_STATUS", "1");
            // A stored push status of "0" turns off the daily push flag and every weekday flag, so
            // the token data built later in sendTokenData reports them as off.
            if ("0".equals(pushStatus)) {
                editor.putBoolean("PUSH_TEIJI", false);
                editor.putBoolean("TEIJI_SUN", false);
                editor.putBoolean("TEIJI_MON", false);
                editor.putBoolean("TEIJI_TUE", false);
                editor.putBoolean("TEIJI_WED", false);
                editor.putBoolean("TEIJI_THU", false);
                editor.putBoolean("TEIJI_FRI", false);
                editor.putBoolean("TEIJI_SAT", false);

                // ServiceMng receives the same editor, so anything it puts into that editor is
                // committed together with these values in the single commit below.
                ServiceMng serviceMng = new ServiceMng(SplashActivity.this, true);
                serviceMng.putEditorOFF(editor);
            }
            editor.putBoolean("FIRST_RELEASE_2403", false);
            editor.commit();
        }
        //星座を変更するバージョン
        if (sp_sub.getBoolean("RE_HOROSCOPE", true)) {
            // One-time rework of the stored zodiac code, run while RE_HOROSCOPE still holds its
            // default of true.
            SharedPreferences.Editor editor = sp_sub.edit();
            String regBirthDate = SpAppPref.getPref(this).getString("BIRTHDATE", "");
            // BIRTHDATE is read as yyyyMMdd: characters 0-4 are the year, 4-6 the month and 6-8
            // the day.
            if ( (!StringUtils.isEmptyTrm(regBirthDate)) && (regBirthDate.length() > 4) ) {
                int year = Integer.parseInt(regBirthDate.substring(0,4));
                int birthCode = calcZodiac(Integer.parseInt(regBirthDate.substring(4,6)),Integer.parseInt(regBirthDate.substring(6,8)));
                String reWorkCode = SpAppPref.getPref(this).getString("CONSTELLATION_CODE", "01");
                // For birth years up to 2020 the code is recomputed from the date. For example,
                // "19850321" gives month 3 and day 21, calcZodiac returns 1, and "01" is written
                // only if the stored code differs.
                if (year <= 2020){
                    String cCode = String.format(Locale.US, "%1$02d", birthCode);
                    if ( !reWorkCode.equals(cCode)){
                        editor.putString("CONSTELLATION_CODE", cCode);
                    }
                } else {
                    // For later years the stored code is shifted up by one instead, capped at 12:
                    // "05" becomes "06", "12" stays "12", and an empty or non-numeric code becomes
                    // 0 and then "01".
                    if ("".equals(reWorkCode)) {
                        reWorkCode = "0";
                    }
                    int i = 0;
                    try {
                        i = Integer.parseInt(reWorkCode);
                    }catch(NumberFormatException e){
                        i = 0;
                    }
                    if (i < 12){
                        i++;
                    }
                    String reCode = String.format(Locale.US, "%1$02d", i);
                    editor.putString("CONSTELLATION_CODE", reCode);
                }
            }
            // The flag is cleared even when no birth date is stored, so the rework never runs
            // again.
            editor.putBoolean("RE_HOROSCOPE", false);
            editor.commit();
        }

        // RE_HAS_AGREE_BUTTON
        if (SpAppPref.getPref(this).getBoolean("RE_HAS_AGREE_BUTTON", false)) {
            //既存ユーザーのイベント用
            FirebaseAnalytics firebaseAnalytics;
            // While the agree flag is set, the stored preferences are pushed to analytics as user
            // properties on every launch.
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseUserProperty fup = new FirebaseUserProperty();
            fup.setAppUserProperty(sp_sub, firebaseAnalytics);
        }
        //イニシャルユーザーのイベント用
        if (SpAppPref.getPref(this).getBoolean("FIRST_RELEASE", true)) {
            //編集画面の位置をリセット
            InitMenuKey("1");
            InitMenuKey("2");
            InitMenuKey("3");
            InitMenuKey("4");
            // Clearing FIRST_RELEASE makes the reset above run on one launch only. Because the
            // reset zeroes the stored menu dates, loadMenuData then downloads every position whose
            // server time parses.
            SharedPreferences.Editor editor = sp_sub.edit();
            editor.putBoolean("FIRST_RELEASE", false);
            editor.commit();
        }

        //エントリポイントとしてのApplicationの状態を「起動完了」に設定します。
        ((CustomApplication) getApplicationContext()).setLaunchedApp(true);
        // 歩数サービスの開始
        startStepService();
        // Pickup entries are removed on every launch, so afterwards they exist only if
        // loadTabMenuData receives a pickup object.
        SharedPreferences.Editor editor = sp_sub.edit();
        editor.remove("PickUpTitle");
        editor.remove("PickUpUrl");
        editor.apply();
        //アプリバージョンチェック
        new AsyncTask<Void, Void, String>() {
            // Runs off the main thread; an IOException becomes a null result, which onPostExecute
            // treats as a failed check.
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.VERSION_INFO);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // On a failed check the shared error dialog is shown but registration still goes
                // ahead. The live-stream check is skipped, so isYouTubeLive stays false.
                if (result == null) {
                    // 通信エラー
                    Log.e("SplashActivity", "App Version Failed");
                    // ダイアログ表示
                    showServerErrorDialog();
                    registerUser();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // ユーザのバージョンコードがサーバーで定義されたバージョンより低い場合に、アップデートさせます。
                    int required_version = json.optInt("required_version", -1);
                    // デフォルト引数で-1を指定しているので-1の場合は値をJSONから取得できなかったことを意味する。
                    if (required_version < 0) {
                        // JSONからバージョンコードが取得できないことは通信エラーと主旨が同じとする。
                        // ダイアログ表示
                        showServerErrorDialog();
                        registerUser();
                        return;
                    }
                    // 実行バージョンコードをサーバーからもらってきたバージョンコードと比較して低い場合。
                    if (AppVersion.getVersionCode(getApplication()) < required_version) {
                        // サーバー上で管理されているアップデート先URLを取得する。
                        String update_url = json.optString("update_url", "");
                        // Missing title, message or button text come back as null here;
                        // showUpdateAnnounce replaces them with fixed text.
                        String title = json.optString("title", null); // タイトルを取得。nullデフォルトとする
                        String message = json.optString("message", null); // 本文を取得。nullデフォルトとする
                        String btn_text = json.optString("btn_text", null); // ボタンテキストを取得。nullデフォルトとする
                        // An outdated build stops here: no registration and no data loads run, and
                        // the dialog's button ends the splash. For example, installed code 40
                        // against required_version 42 shows the dialog.
                        showUpdateAnnounce(update_url, title, message, btn_text);
                    } else {
                        // Equal or higher version codes go on to the live check; for example,
                        // installed 42 against required 42.
                        checkYouTube();
                    }
                } catch (JSONException e) {
                    Log.e("SplashActivity", e.getStackTrace().toString(), e);
                    // JSONからバージョンコードが取得できないことは通信エラーと主旨が同じとする。
                    // ダイアログ表示
                    showServerErrorDialog();
                    registerUser();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks whether a live stream is on, then always continues to registerUser. A failed fetch or
     * bad JSON only leaves isYouTubeLive false and shows no error dialog.
     */
    private void checkYouTube() {
        // Youtubeチェック
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.TOP_PAGE_YOUTUBE_JSON_DATA);
                } catch (IOException e) {
                    Log.e("SplashActivity", e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // 通信エラー
                    registerUser();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // ライブ配信中か確認
                    int is_live = json.optInt("is_live", 0);
                    if (is_live == 1) {
                        isYouTubeLive = true;
                    }
                } catch (JSONException e) {
                    Log.e("SplashActivity", e.getMessage(), e);
                }
                registerUser();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the update notice built from the server's texts. A missing value and the literal text
     * "null" both fall back to the fixed texts below.
     */
    private void showUpdateAnnounce(String update_url, String title, String message, String btn_text) {
        // 整合性を保つために「title」「message」は
        // サーバーサイドからnullがセットされる場合を想定
        if (title == null || title.equals("null")) {
            title = "アップデートのお知らせ";
        }
        if (message == null || message.equals("null")) {
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        }
        if (btn_text == null || btn_text.equals("null")) {
            btn_text = "OK";
        }
        // No dialog is attached to an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        final String update_url_finish = update_url;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        // OKボタンの追加
        alert.setPositiveButton(btn_text,
                (dialog, which) -> {
                    // サーバサイドにURLが登録されてなければ、
                    // アップデート先URLにジャンプしない。
                    if (!update_url_finish.equals("")) {
                        Uri uri = Uri.parse(update_url_finish);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // A missing handler for the link is absorbed inside startActivitySafely,
                        // so the finish() call below still runs.
                        startActivitySafely(i);
                    }
                    finish();
                });
        //ダイアログを表示
        alert.create().show();
    }

    /**
     * Starts the intent and absorbs ActivityNotFoundException so the caller can carry on either
     * way.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
    /**
     * サーバーへの通信に失敗した場合にユーザーへ通知します。
     * 「OK」ボタンが押された場合にメインアクティビティの起動処理へ進みます。
     */
    private void showServerErrorDialog() {
        // 2回失敗した場合はこの処理は実行をしないようにする
        if (mHasFailed) {
            return;
        }
        // mHasFailed is set before the finishing check, so once one failure has been seen no later
        // failure shows a dialog, even if the first dialog was skipped.
        mHasFailed = true;
        if (isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled. Its OK button calls startMainActivity directly and
        // bypasses the six completion flags, so the next screen opens with whatever data did load.
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        // キャンセルキーを無効化
        builder.setCancelable(false);
        // ダイアログ 表示内容
        builder.setTitle("エラー");
        builder.setMessage("通信に失敗しました");
        // OKボタン
        builder.setPositiveButton(
                R.string.ok,
                (dialog, which) -> startMainActivity());
        // Activity上に表示
        builder.create().show();
    }

    /**
     * サーバーへユーザーの登録を行う。
     */
    private void registerUser() {
        // ユーザーが持つべきidと鍵をプリファレンスから取得する。
        SharedPreferences pref = SpAppPref.getPref(this);
        // An empty id means the device was never registered. The id and key are saved only after a
        // successful register reply.
        final String uuid = pref.getString("rnb_id", "");
        final String userKey = pref.getString("rnb_key", "");
        // 未登録の場合は新規ユーザーと判断。
        if (uuid.equals("")) {
            // A fresh random UUID becomes the device id. It is kept only if the server accepts it,
            // so a failed attempt makes the next launch generate another one.
            final String newUuid = UUID.randomUUID().toString();
            final int appVersion = AppVersion.getVersionCode(getApplication());
            final String osVersion = android.os.Build.VERSION.RELEASE;
            // 新規ユーザーの登録
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... Param) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("id", newUuid);
                    param.put("type", "2");
                    param.put("app_version", String.valueOf(appVersion));
                    param.put("os_version", osVersion);
                    HttpManager manager = new HttpManager();
                    String result = null;
                    try {
                        // IOException is ignored and leaves result null.
                        result = manager.doPost(SpAppURL.ADD_DEVICE, param, "UTF-8");
                    } catch (IOException e) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // サーバーが返却してくる情報はキー・バリュー形式のJSON文字列を期待。
                    // JSONの書式の問題で読み取りに失敗するとJSONExceptionが発生するので、try-catchで監視する。
                    try {
                        // JSONを紐づけるオブジェクトを作成
                        JSONObject json = new JSONObject(result);
                        // 登録に問題が発生するとAPIはnegativeな値を返却してくる。
                        if (json.getInt("result") < 0) {
                            // サーバー登録に失敗するのはおかしいので発生した場合復旧できないので終了。
                            Log.e("SplashActivity", "device_add json result error");
                            // A negative result, a JSON error or no reply all end the splash here,
                            // and none of the loads below start.
                            finish();
                            return;
                        }
                        // サーバーが持っている鍵を取得。null回避のためデフォルトはnullとしない。
                        // 整合性を持たせるためデフォルトの値はnullでなく""とする。
                        String key = json.optString("key", "");
                        // optString is given a "" default, and an empty key is treated as a failed
                        // registration.
                        if (key == null || key.equals("")) {
                            // 鍵が理由不明で取得できない場合復旧できないので終了。
                            Log.e("SplashActivity", "device_add json key error");
                            finish();
                            return;
                        }
                        // サーバーに登録完了。
                        // サーバーで管理されているIDと鍵、現在のアプリバージョンコード、現在のOSバージョンをプリファレンスに保存する。
                        SharedPreferences.Editor editor = pref.edit();
                        // The id and key are stored together with the versions just sent. The next
                        // launch therefore takes the else branch and, unless a version changes,
                        // skips the update call.
                        editor.putString("rnb_id", newUuid);
                        editor.putString("rnb_key", key);
                        editor.putInt("APP_VERSION", appVersion);
                        editor.putString("OS_VERSION", osVersion);
                        editor.commit();
                    } catch (JSONException e) {
                        Log.e("SplashActivity", "device_add json error", e);
                        // 通信エラー
                        finish();
                        return;
                    } catch (NullPointerException e) {
                        interruption = true;
                        // 通信エラー (no reply): without a stored id and key the app cannot go on
                        finish();
                        return;
                    }
                    //fcmトークン
                    requestFCMToken();
                    // 都道府県読み込み
                    loadPrefData();
                    // 地域読み込み
                    loadCityData();
                    // 気象行政区画読み込み
                    loadWeatherCityData();
                    // メイン画面メニュー読み込み
                    loadMenuData();
                    // タブメニュー読み込み
                    loadTabMenuData();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // プリファレンスから前回のバージョン情報をロードする。
            int pref_appVersion = pref.getInt("APP_VERSION", -1);
            // Versions recorded at the last successful register or update; -1 and "-1.-1.-1" mark
            // values that were never stored.
            final int appVersion = AppVersion.getVersionCode(getApplication());
            String pref_osVersion = pref.getString("OS_VERSION", "-1.-1.-1");
            final String osVersion = android.os.Build.VERSION.RELEASE;
            // バージョン比較し、現在のバージョンと異なる場合、サーバーへ現在のバージョンを送信する。
            if (pref_appVersion == -1 ||
                    appVersion > pref_appVersion ||
                    "-1.-1.-1".equals(pref_osVersion) ||
                    !pref_osVersion.equals(osVersion)) {
                // ユーザーを現在のバージョン情報で更新する。
                new AsyncTask<String, Void, String>() {
                    // The update is sent when either version was never stored, the app version
                    // code has risen, or the OS release string has changed. For example, stored 40
                    // with running 41 sends, while stored 41 with running 40 does not.
                    @Override
                    protected String doInBackground(String... Param) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("id", uuid);
                        param.put("key", userKey);
                        param.put("app_version", Integer.toString(appVersion));
                        param.put("os_version", osVersion);
                        HttpManager manager = new HttpManager();
                        String result = null;
                        try {
                            result = manager.doPost(SpAppURL.UPD_DEVICE, param, "UTF-8");
                        } catch (IOException e) {
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // サーバーが返却してくる情報はキー・バリュー形式のJSON文字列を期待。
                        // JSONの書式の問題で読み取りに失敗するとJSONExceptionが発生するので、try-catchで監視する。
                        try {
                            // JSONを紐づけるオブジェクトを作成
                            JSONObject json = new JSONObject(result);
                            // 登録に問題が発生するとAPIはnegativeな値を返却してくる。
                            if (json.getInt("result") < 0) {
                                // サーバー登録に失敗するのはおかしいので発生した場合復旧できないので終了。
                                Log.e("SplashActivity", "device_upd json result error");
                                // A negative server result ends the splash, and no versions are
                                // saved.
                                finish();
                                return;
                            }
                            // 現在のアプリバージョンコード、現在のOSバージョンをプリファレンスに保存する。
                            SharedPreferences.Editor editor = pref.edit();
                            // The versions are saved only after a good reply, so a failed update
                            // is retried on the next launch.
                            editor.putInt("APP_VERSION", appVersion);
                            editor.putString("OS_VERSION", osVersion);
                            editor.commit();
                        } catch (JSONException e) {
                            Log.e("SplashActivity", "device_upd json error", e);
                            // 通信エラー
                            finish();
                            return;
                        } catch (NullPointerException e) {
                            // No reply lands in this branch: the versions are not saved and the
                            // update is tried again next launch, but the loads below still run.
                            interruption = true;
                        }
                        //fcmトークン
                        requestFCMToken();
                        // 都道府県読み込み
                        loadPrefData();
                        // 地域読み込み
                        loadCityData();
                        // 気象行政区画読み込み
                        loadWeatherCityData();
                        // メイン画面メニュー読み込み
                        loadMenuData();
                        // タブメニュー読み込み
                        loadTabMenuData();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                //fcmトークン
                requestFCMToken();
                // 都道府県読み込み
                loadPrefData();
                // 地域読み込み
                loadCityData();
                // 気象行政区画読み込み
                loadWeatherCityData();
                // メイン画面メニュー読み込み
                loadMenuData();
                // タブメニュー読み込み
                loadTabMenuData();
            }
        }
    }

    /**
     * FCMトークンを取得する
     */
    private void requestFCMToken() {
        // A stored PUSH_TOKEN means the token was already sent successfully, so the flag is set at
        // once without contacting Firebase.
        SharedPreferences pref = SpAppPref.getPref(this);
        String pref_token = pref.getString("PUSH_TOKEN", "");
        if (!"".equals(pref_token)) {
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token request is not treated as an error; the flag is set so
                        // the splash is not held up.
                        if (!task.isSuccessful()) {
                            // エラーとしない
                            mHasCompleted_token = true;
                            startMainActivityIfPrepared();
                            return;
                        }
                        String fcmToken = task.getResult().getToken();
                        // The token is saved only once the send has a reply (sendTokenData), so a
                        // failed send is tried again on a later launch.
                        sendTokenData(fcmToken);
                    }
                });
    }

    /**
     * APIサーバーにfcmTokenを送信
     *
     * @param fcmToken
     */
    private void sendTokenData(final String fcmToken) {
        // Reads the push settings sent with the token. The daily push flag and each weekday flag
        // default to true, the time defaults to 0 and the status to "1".
        SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", fcmToken);
            jsonObject.put("status", pref.getString("PUSH_STATUS", "1"));
            jsonObject.put("citycode", pref.getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT));
            jsonObject.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
            jsonObject.put("asaichi_sun", pref.getBoolean("TEIJI_SUN", true));
            jsonObject.put("asaichi_mon", pref.getBoolean("TEIJI_MON", true));
            jsonObject.put("asaichi_tue", pref.getBoolean("TEIJI_TUE", true));
            jsonObject.put("asaichi_wed", pref.getBoolean("TEIJI_WED", true));
            jsonObject.put("asaichi_thu", pref.getBoolean("TEIJI_THU", true));
            jsonObject.put("asaichi_fri", pref.getBoolean("TEIJI_FRI", true));
            jsonObject.put("asaichi_sat", pref.getBoolean("TEIJI_SAT", true));
            jsonObject.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));

        } catch (JSONException e) {
            // A failure to build the JSON also counts as done, and the token is not sent.
            e.printStackTrace();
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        }

        // The id and key saved by registerUser go with the token, which is why requestFCMToken is
        // only called after the register or update step.
        final String user_id = pref.getString("rnb_id", "");
        final String user_key = pref.getString("rnb_key", "");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("user_id", user_id);
                param.put("user_key", user_key);
                param.put("data", params[0]);
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doPost(SpAppURL.TOKEN, param, "UTF-8");
                } catch (IOException e) {
                    Log.e("SplashActivity", e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Any non-null reply counts as sent; its content is not checked.
                if (result != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("PUSH_TOKEN", fcmToken);
                    editor.commit();
                }
                // 結果に関わらず完了とする
                mHasCompleted_token = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.toString());
    }


    /**
     * サーバーから取得した都道府県リストを読み込み、モデルに設定する。
     */
    private void loadPrefData() {
        // Fetches the prefecture list. Entries with an empty or missing prefcode are skipped, and
        // the name defaults to "". For example, a two-element array where only the first element
        // has a prefcode yields one [code, name] pair.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.PREF);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // On failure the flag stays false, so the shared error dialog is the only way
                // forward.
                if (result == null) {
                    Log.e("SplashActivity", "Pref Data Error");
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsons = new JSONArray(result);
                    ArrayList<String[]> lstPref = new ArrayList<String[]>();
                    JSONObject json;
                    int count = jsons.length();
                    for (int index = 0; index < count; index++) {
                        json = (JSONObject) jsons.get(index);
                        String prefCode = JSONUtils.optString(json, "prefcode", "");
                        if (!prefCode.equals("")) {
                            lstPref.add(new String[]{prefCode, JSONUtils.optString(json, "prefname", "")});
                        }
                    }
                    ((CustomApplication) getApplicationContext()).
                            getModel().setPrefList(lstPref);
                } catch (JSONException e) {
                    Log.e("SplashActivity", StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_pref = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * サーバーから取得した地域リストを読み込み、モデルに設定する。
     */
    private void loadCityData() {
        // Same flow as loadPrefData, but for the area list: entries are keyed by citycode and
        // cityname, and the result goes to the model's city list.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.CITY);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.e("SplashActivity", "City Data Error");
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsons = new JSONArray(result);
                    ArrayList<String[]> lstCity = new ArrayList<String[]>();
                    JSONObject json;
                    int count = jsons.length();
                    for (int index = 0; index < count; index++) {
                        json = (JSONObject) jsons.get(index);
                        String cityCode = JSONUtils.optString(json, "citycode", "");
                        if (!cityCode.equals("")) {
                            lstCity.add(new String[]{cityCode, JSONUtils.optString(json, "cityname", "")});
                        }
                    }
                    ((CustomApplication) getApplicationContext()).
                            getModel().setCityList(lstCity);
                } catch (JSONException e) {
                    Log.e("SplashActivity", StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_city = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * サーバーから取得した気象行政区画リストを読み込み、モデルに設定する。
     */
    private void loadWeatherCityData() {
        // Uses the same citycode and cityname keys as loadCityData, but reads a different endpoint
        // and fills the model's weather city list.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
                } catch (IOException e) {
                    Log.e("SplashActivity", e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // ダイアログ表示
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsons = new JSONArray(result);
                    ArrayList<String[]> lstWeatherCity = new ArrayList<String[]>();
                    JSONObject json;
                    int count = jsons.length();
                    for (int index = 0; index < count; index++) {
                        json = (JSONObject) jsons.get(index);
                        String cityCode = JSONUtils.optString(json, "citycode", "");
                        if (!cityCode.equals("")) {
                            lstWeatherCity.add(new String[]{cityCode, JSONUtils.optString(json, "cityname", "")});
                        }
                    }
                    ((CustomApplication) getApplicationContext()).
                            getModel().setWeatherCityList(lstWeatherCity);
                } catch (JSONException e) {
                    // ダイアログ表示
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_weatherCity = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //新しいメニューボタン用
    private void loadMenuData() {
        // Fetches the latest update time for each menu position; keys "1", "2" and "3" are read as
        // left, bottom and right.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.HOME_MENU_CHECK);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.e("SplashActivity", "Menu Data Error");
                    showServerErrorDialog();
                    return;
                }
                SharedPreferences pref_sub;
                SharedPreferences.Editor editor;
                try {
                    JSONObject json = new JSONObject(result);
                    String strLeftDate = json.optString("1", "");
                    String strBottomDate = json.optString("2", "");
                    String strRightDate = json.optString("3", "");

                    CustomApplication application = CustomApplication.getInstance();
                    // SharedPreferenceの準備
                    pref_sub = SpAppPref.getPref(application);
                    // Times at which each position's icons were last fully saved; 0 when they were
                    // never saved or after InitMenuKey reset them.
                    Long storedLeftMillis = pref_sub.getLong("LeftMenuDate", 0l);
                    Long storedBottomMillis = pref_sub.getLong("BottomMenuDate", 0l);
                    Long storedRightMillis = pref_sub.getLong("RightMenuDate", 0l);
                    editor = pref_sub.edit();
                    //キーの更新
                    editor.putString("LeftNewMenuDate", strLeftDate);
                    // The raw server times are stored on every launch, whether or not any icons
                    // are downloaded.
                    editor.putString("BottomNewMenuDate", strBottomDate);
                    editor.putString("RightNewMenuDate", strRightDate);
                    editor.apply();
                    //iconのアップデート
                    if (!"".equals(strLeftDate) && !strLeftDate.equals("2023-03-20 10:00:41")) {
                        //更新あり
                        mLeftDate = AppModel.ConvertDateFromString(strLeftDate);
                        // A position counts as changed only if its time is non-empty, differs from
                        // a fixed timestamp literal, parses, and is later than the stored time.
                        // For example, a stored 0 (the epoch) against any parsed server time means
                        // a download, while a matching stored time means the position is done at
                        // once.
                        Date leftMenuDate = new Date(storedLeftMillis);
                        if (mLeftDate != null && leftMenuDate.before(mLeftDate)) {
                            mUpdateLeft = true;
                        } else {
                            mCompletedMenuCount++;
                        }
                    } else {
                        mCompletedMenuCount++;
                    }
                    if (!"".equals(strBottomDate) && !strBottomDate.equals("2023-03-20 10:03:49")) {
                        //更新あり
                        mBottomDate = AppModel.ConvertDateFromString(strBottomDate);
                        Date bottomMenuDate = new Date(storedBottomMillis);
                        if (mBottomDate != null && bottomMenuDate.before(mBottomDate)) {
                            mUpdateBottom = true;
                        } else {
                            mCompletedMenuCount++;
                        }
                    } else {
                        mCompletedMenuCount++;
                    }
                    if (!"".equals(strRightDate) && !strRightDate.equals("2023-03-20 10:07:58")) {
                        //更新あり
                        mRightDate = AppModel.ConvertDateFromString(strRightDate);
                        Date rightMenuDate = new Date(storedRightMillis);
                        if (mRightDate != null && rightMenuDate.before(mRightDate)) {
                            mUpdateRight= true;
                        } else {
                            mCompletedMenuCount++;
                        }
                    } else {
                        mCompletedMenuCount++;
                    }
                    // Each changed position starts its own download. The menu flag is then set
                    // later, by the listener or by loadMenu, once all three positions are counted.
                    if (mUpdateLeft || mUpdateBottom || mUpdateRight) {
                        if(mUpdateLeft){
                            loadMenu(mLeftDate, AppModel.LEFT_MENU);
                        }
                        if(mUpdateBottom){
                            loadMenu(mBottomDate, AppModel.BOTTOM_MENU);
                        }
                        if(mUpdateRight){
                            loadMenu(mRightDate, AppModel.RIGHT_MENU);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("SplashActivity", StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                } finally {
                    // Runs even after the JSON error return. The menu counts as done only when all
                    // three positions have been counted and no icon download has failed; for
                    // example, left and right unchanged gives 2 here, so the flag waits for the
                    // bottom icons.
                    if (mCompletedMenuCount > 2 && !isShow) {
                        mHasCompleted_menu = true;
                        startMainActivityIfPrepared();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads one position's item list, rewrites the stored link, event, image name and display
     * flag for each item, and starts one icon download per item. The position's update time is
     * written by the listener only after every icon is saved, so an interrupted update is redone
     * on the next launch.
     */
    private void loadMenu(Date date, String position_id) {
        // Captured now so that every listener for this position records the same update time.
        long updateMillis = date.getTime();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.HOME_MENU + position_id);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.e("SplashActivity", "Menu Data Error2");
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsons = new JSONArray(result);
                    int count = jsons.length();
                    // 空のリストは待つ画像がないため、この位置を完了とする
                    if (count == 0 && ++mCompletedMenuCount > 2 && !isShow) {
                        mHasCompleted_menu = true;
                        startMainActivityIfPrepared();
                    }
                    SharedPreferences pref_sub;
                    SharedPreferences.Editor editor;
                    String positionData;
                    // Maps the position id to its key prefix. An unknown id shows the error dialog
                    // and leaves that position uncounted.
                    if (AppModel.LEFT_MENU.equals(position_id)) {
                        positionData = "LeftMenu";
                    } else if (AppModel.BOTTOM_MENU.equals(position_id)) {
                        positionData = "BottomMenu";
                    } else if (AppModel.RIGHT_MENU.equals(position_id)) {
                        positionData = "RightMenu";
                    } else {
                        Log.e("SplashActivity", "Position Data Error");
                        showServerErrorDialog();
                        return;
                    }
                    // SharedPreferenceの準備
                    CustomApplication application = CustomApplication.getInstance();
                    pref_sub = SpAppPref.getPref(application);
                    editor = pref_sub.edit();
                    String oldImageName;
                    String newImageName;
                    // 旧画像の削除
                    for (int i = 0; i < count; ++i) {
                        // Deletes the image files named under keys 1 to count for this position,
                        // that is, only as many old slots as the new list has items.
                        String iconKey = String.valueOf(i + 1);
                        oldImageName = pref_sub.getString(positionData + "Image" + iconKey, "");
                        if(!"".equals(oldImageName)){
                            deleteFile(oldImageName);
                        }
                    }
                    JSONObject json;
                    for (int index = 0; index < count; index++) {
                        // Keys are 1-based; for example, the first left item writes LeftMenuLink1
                        // and LeftMenuImage1.
                        newImageName = String.valueOf((index + 1));
                        json = jsons.getJSONObject(index);
                        // JSONからデータを取得。取得できなかった場合、それぞれ空のデフォルト値をセットする。
                        String link = json.optString(
                                "link_url", "");
                        String event = json.optString(
                                "fb_event_name", "");
                        String strBtnFile = json.optString(
                                "button_file", "");
                        // is_disp is true only for the value 1; a missing value gives false.
                        boolean isDisp = (1 == json.optInt("is_disp", 0));
                        //ボタン画像の取得
                        ImageDownloadTask downloadTask = new ImageDownloadTask();
                        // Each listener receives the list length so it can tell when this
                        // position's last icon has been saved.
                        downloadTask.setListener(createListener(position_id, count, strBtnFile, updateMillis));
                        downloadTask.execute(SpAppURL.HOME_MENU_DIR + strBtnFile);
                        //コンフィグ
                        editor.putString(positionData + "Link" + newImageName, link);
                        editor.putString(positionData + "Event" + newImageName, event);
                        editor.putString(positionData + "Image" + newImageName, strBtnFile);
                        editor.putBoolean(positionData + "Disp" + newImageName, isDisp);
                        editor.apply();
                    }
                } catch (JSONException e) {
                    Log.e("SplashActivity", StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the callback for one icon. A null bitmap shows a network error dialog (once) whose OK
     * ends the splash. Otherwise the bitmap is written as a PNG to private storage under its
     * server file name, and the position's counter is advanced.
     */
    private ImageDownloadTask.Listener createListener(String position_id, int menuLen, String strBtnFile, long updateMillis) {
        return new ImageDownloadTask.Listener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // If the splash is already finishing, the icon is neither saved nor counted.
                if (isFinishing()) {
                    finish();
                } else {
                    if (bitmap == null) {
                        if (!isShow) {
                            // ネットワーク系のアラートダイアログを生成
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
                            // アラートダイアログのタイトル
                            alertDialog.setTitle(R.string.alert_title_error);
                            // アラートダイアログのメッセージ
                            alertDialog.setMessage(R.string.alert_message_network_error2);

                            // アラートダイアログのOKボタンがクリックされた時に呼び出されるコールバックリスナ
                            DialogInterface.OnClickListener onClickListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    };
                            // アラートダイアログにOKボタンを設定
                            alertDialog.setPositiveButton(R.string.ok, onClickListener);
                            // アラートダイアログを表示
                            alertDialog.create().show();
                        }
                        // Set even when the dialog was skipped, so this failure blocks the menu
                        // completion checks in loadMenuData, loadMenu and this listener.
                        isShow = true;
                    } else {
                        FileOutputStream fileOutputStream = null;
                        try {
                            // Writes under the same name stored as the position's Image key, which
                            // is the name deleted on the next update. A write failure is ignored,
                            // and the icon still counts.
                            fileOutputStream = openFileOutput(strBtnFile, MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                        Log.d(TAG, "SAVE NEW FILE position:" + position_id + ",file:" + strBtnFile);
                        if (AppModel.LEFT_MENU.equals(position_id)) {
                            mCompleteLeftImageCount++;
                            // Compares against the list length; for example, a four-item left list
                            // stores LeftMenuDate on the fourth saved icon and raises
                            // mCompletedMenuCount once.
                            if (mCompleteLeftImageCount == menuLen) {
                                String menuUpdatePrefName = "LeftMenuDate";
                                // 最終更新日時の保存
                                SharedPreferences pref_sub = SpAppPref.getPref((CustomApplication.getInstance()));
                                SharedPreferences.Editor editor = pref_sub.edit();
                                editor.putLong(menuUpdatePrefName, updateMillis);
                                editor.apply();
                                mCompletedMenuCount++;
                            }
                        } else if (AppModel.BOTTOM_MENU.equals(position_id)) {
                            mCompleteBottomImageCount++;
                            if (mCompleteBottomImageCount == menuLen) {
                                String menuUpdatePrefName = "BottomMenuDate";
                                // 最終更新日時の保存
                                SharedPreferences pref_sub = SpAppPref.getPref((CustomApplication.getInstance()));
                                SharedPreferences.Editor editor = pref_sub.edit();
                                editor.putLong(menuUpdatePrefName, updateMillis);
                                editor.apply();
                                mCompletedMenuCount++;
                            }
                        } else if (AppModel.RIGHT_MENU.equals(position_id)) {
                            mCompleteRightImageCount++;
                            if (mCompleteRightImageCount == menuLen) {
                                String menuUpdatePrefName = "RightMenuDate";
                                // 最終更新日時の保存
                                SharedPreferences pref_sub = SpAppPref.getPref((CustomApplication.getInstance()));
                                SharedPreferences.Editor editor = pref_sub.edit();
                                editor.putLong(menuUpdatePrefName, updateMillis);
                                editor.apply();
                                mCompletedMenuCount++;
                            }
                        }
                        // Checked after each saved icon; the third finished position sets the menu
                        // flag.
                        if (mCompletedMenuCount > 2 && !isShow) {
                            mHasCompleted_menu = true;
                            startMainActivityIfPrepared();
                        }
                    }

                }

            }
        };
    }

    /**
     * Fetches the tab menu. The optional pickup object's title and url are saved, and the fetch
     * time is stored as GetHomeTabDate. The editor is taken on the main thread before the request
     * and committed in onPostExecute.
     */
    private void loadTabMenuData() {
        final CustomApplication application = CustomApplication.getInstance();
        // SharedPreferenceの準備
        final SharedPreferences.Editor editor_pos = SpAppPref.getPref(application).edit();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... Param) {
                HttpManager manager = new HttpManager();
                String result = null;
                try {
                    result = manager.doGet(SpAppURL.TAB_MENU);
                } catch (IOException e) {
                    Log.e("SplashActivity", e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // ダイアログ表示
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject rootJson = new JSONObject(result);
                    JSONObject json = rootJson.optJSONObject("pickup");
                    if (json != null) {
                        // getString throws if title or url is missing, and that is handled as a
                        // server error.
                        editor_pos.putString("PickUpTitle", json.getString("title"));
                        editor_pos.putString("PickUpUrl", json.getString("url"));
                    }

                    Date date = new Date();
                    // Current time in milliseconds since the epoch.
                    editor_pos.putLong("GetHomeTabDate", date.getTime());
                    editor_pos.commit();
                } catch (JSONException e) {
                    // ダイアログ表示
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_tabmenu = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 必要な初期データがすべて読み込み済みの場合、メインアクティビティを起動する。
     */
    private void startMainActivityIfPrepared() {
        // While paused nothing starts. onResume calls this method again, so loads that finished in
        // the background are not lost.
        if (mIsPausing) {
            // 停止しているため何もしない
            return;
        }
        Log.i("SplashActivity", "" + mHasCompleted_pref + mHasCompleted_city + mHasCompleted_weatherCity + mHasCompleted_menu + mHasCompleted_token + mHasCompleted_tabmenu);
        if (mHasCompleted_pref && mHasCompleted_city &&
                mHasCompleted_weatherCity && mHasCompleted_menu && mHasCompleted_token && mHasCompleted_tabmenu) {
            // 開始したときからの経過時間をミリ秒単位で計算
            long elapsedTime = System.currentTimeMillis() - mStartTime;
            // 残りの待ち時間が100ms以下ならすぐ遷移、それ以外の場合は間隔を空けて遷移する。
            long delayedTime = 1000 - elapsedTime;
            // Keeps the splash up for about one second from onCreate. For example, 350 ms elapsed
            // gives a 650 ms delay, while 950 ms elapsed gives 50 ms, which is 100 or less, so the
            // start happens at once.
            if (delayedTime <= 100) {
                startMainActivity();
            } else {
                // The handler and runnable are kept in fields so that onDestroy can cancel a
                // pending start.
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    public void run() {
                        // 停止していなければメインアクティビティを起動する。
                        if (!mIsPausing) {
                            startMainActivity();
                        }
                    }
                };
                // 間隔を空けて遷移させる。
                mHandler.postDelayed(mRunnable, delayedTime);
            }
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The pause flag is cleared before the re-check, so a start held back by onPause happens
        // now.
        mIsPausing = false;
        startMainActivityIfPrepared();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Holds back both startMainActivityIfPrepared and the delayed runnable until the next
        // onResume.
        mIsPausing = true;
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops a delayed start from firing after the splash is destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * メインアクティビティを起動する。
     */
    private void startMainActivity() {
        // Picks the next screen in this order: pending first setup goes to the settings screen; a
        // missing agree flag also goes there, with the versionup extra; no target goes to the main
        // screen. Each of these passes through the emergency-event check, and only a target skips
        // it.
        Boolean FIRST_SETTING = SpAppPref.getPref(this).getBoolean("FIRST_SETTING", true);
        if (!mIsStarted) {
            if (FIRST_SETTING) {
                switchEmergencyEvent(SettingsFirstActivity.class);
                return;
            } else {
                Boolean HAS_AGREE_BTN = SpAppPref.getPref(this).getBoolean("RE_HAS_AGREE_BUTTON", false);
                if (!HAS_AGREE_BTN) {
                    // Read by onThrough to add the versionup extra.
                    isSettingVersionUp = true;
                    switchEmergencyEvent(SettingsFirstActivity.class);
                    return;
                }
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (mTarget == null) {
                    switchEmergencyEvent(MainActivity.class);
                    return;
                } else {
                    // The target is forwarded to MainActivity directly, and this intent carries no
                    // is_youtube_live extra.
                    intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                    startActivity(intent);
                    mIsStarted = true;
                }
            }
        }
        // This is reached after a direct start, or when a screen has already been started or is
        // being chosen by the emergency-event check, so the splash closes either way.
        finish();
    }

    /**
     * 緊急イベントのON、OFFを確認し、メイン画面に遷移する。
     */
    void switchEmergencyEvent(final Class<?> nextActivity) {
        // Set before the check answers, so a second trigger meanwhile starts no second check.
        mIsStarted = true;
        // Runs EmergencyEventSwitch on a new thread with a Handler created here. onOpen and
        // onThrough are the two outcomes overridden below, and each starts a screen and finishes
        // the splash.
        new Thread(new EmergencyEventSwitch(new Handler()) {
            protected void onOpen(String url) {
                // 緊急イベントアクティビティの起動
                Intent emgIntent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                // Opens the special web screen with the given url instead of nextActivity.
                emgIntent.putExtra("url", url);
                SplashActivity.this.startActivity(emgIntent);
                SplashActivity.this.mIsStarted = true;
                SplashActivity.this.finish();
            }

            // Starts the chosen screen with the YouTube flag and, when isSettingVersionUp is set,
            // the versionup extra.
            protected void onThrough(Integer dispInterval, String url) {
                // 表示済みの緊急イベントは開かずに次の画面へ
                {
                    // 初期表示すべきアクティビティの起動
                    Intent intent = new Intent(SplashActivity.this, nextActivity);
                    // 環境設定VersionUP
                    if (isSettingVersionUp) {
                        intent.putExtra("versionup", true);
                    }
                    intent.putExtra("is_youtube_live", isYouTubeLive);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    SplashActivity.this.startActivity(intent);
                }
                SplashActivity.this.mIsStarted = true;
                SplashActivity.this.finish();
            }

            // Gives EmergencyEventSwitch the same app preferences used everywhere else in this
            // class.
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(SplashActivity.this);
            }
        }).start();
    }


    /**
     * Maps a month and day to a zodiac position by encoding them as month*100+day and comparing
     * against upper bounds in calendar order. For example, 3/21 gives 321, which passes 320 and
     * stops at 419, so ARIES_POS 1 is returned. Days from 12/22 through 1/19 give CAPRICORN_POS
     * 10, and values above 1231 fall through to ARIES_POS.
     */
    private int calcZodiac(int month, int day) {
        int birthday = month * 100 + day;
        int zodiac = ZODIAC_CAPRICORN_POS;
        if (birthday <= 119) {
            zodiac = ZODIAC_CAPRICORN_POS;
        }else if (birthday <= 218) {
            zodiac = ZODIAC_AQUARIUS_POS;
        }else if (birthday <= 320) {
            zodiac = ZODIAC_PISCES_POS;
        }else if (birthday <= 419) {
            zodiac = ZODIAC_ARIES_POS;
        }else if (birthday <= 520) {
            zodiac = ZODIAC_TAURUS_POS;
        }else if (birthday <= 621) {
            zodiac = ZODIAC_GEMINI_POS;
        }else if (birthday <= 722) {
            zodiac = ZODIAC_CANCER_POS;
        }else if (birthday <= 822) {
            zodiac = ZODIAC_LEO_POS;
        }else if (birthday <= 922) {
            zodiac = ZODIAC_VIRGO_POS;
        }else if (birthday <= 1023) {
            zodiac = ZODIAC_LIBRA_POS;
        }else if (birthday <= 1122) {
            zodiac = ZODIAC_SCORPIO_POS;
        }else if (birthday <= 1221) {
            zodiac = ZODIAC_SAGITTARIUS_POS;
        }else if (birthday <= 1231) {
            zodiac = ZODIAC_CAPRICORN_POS;
        }else {
            zodiac = ZODIAC_ARIES_POS;
        }
        return zodiac;
    }

    /**
     * メニューキーを初期化する
     */
    void InitMenuKey(String position_id){
        String p_key;   // プリファレンス用キー
        SharedPreferences pref_sub;
        SharedPreferences.Editor editor;

        // Ids "1" to "4" map to 6, 8, 6 and 5 slots under their key prefixes; any other id returns
        // without changing anything.
        int counter=0;
        if ("1".equals(position_id)) {
            counter = 6;
            p_key = "LeftMenu";
        }else if ("2".equals(position_id)) {
            counter = 8;
            p_key = "TopMenu";
        } else if ("3".equals(position_id)) {
            counter = 6;
            p_key = "RightMenu";
        } else if ("4".equals(position_id)) {
            counter = 5;
            p_key = "BottomMenu";
        } else {
            return;
        }
        CustomApplication application = CustomApplication.getInstance();
        // SharedPreferenceの準備
        pref_sub = SpAppPref.getPref(application);
        // The image files named under the slot keys are deleted first, because the keys themselves
        // are blanked afterwards.
        editor = pref_sub.edit();
        String oldImageName;
        // 旧画像の削除
        for (int i = 0; i < counter; ++i) {
            String iconKey = String.valueOf(i + 1);
            oldImageName = pref_sub.getString(p_key + "Image" + iconKey, "");
            if(!"".equals(oldImageName)){
                deleteFile(oldImageName);
            }
        }
        //メニュー情報リセット
        editor.putLong(p_key + "Date", 0l);
        // Each slot gets an empty link, event and image and a false display flag. The date zeroed
        // above makes a later menu check treat any parsed server time as newer.
        for(int i = 0; i < counter; ++i){
            String menuNo;
            menuNo = String.valueOf((i + 1));
            editor.putString(p_key + "Link" + menuNo, "");
            editor.putString(p_key + "Event" + menuNo, "");
            editor.putString(p_key + "Image" + menuNo, "");
            editor.putBoolean(p_key + "Disp" + menuNo, false);
            editor.apply();
        }
    }

    /**
     * START < Stepシンセンサー処理  >
     **/
    private void startStepService() {

        // Starts the step service only when it is not already running, the device has both step
        // sensors, and the user has turned the feature on.
        ActivityManager activityManager = null;
        boolean isRunning = false;
        boolean hasStepSensorUseFlag = false;

        String serviceClassName = StepSensorService.class.getName();

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Lists the running services to find one whose class name matches StepSensorService.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        //サービスが起動しているか確認する
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }
        if (!isRunning) {
            SharedPreferences sp = SpAppPref.getPref(this);
            //ステップセンサーの利用可否フラグを取得
            hasStepSensorUseFlag = sp.getBoolean("sp.stepsensor.available", true);
            // The availability flag defaults to true until a launch finds the sensors missing; the
            // user flag defaults to false.
            boolean prefStepSensorUser = sp.getBoolean("sp.stepsensor.user.available", false);

            if (hasStepSensorUseFlag) {
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor stepDetectSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                Sensor stepCountSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

                if ((stepDetectSensor == null) || (stepCountSensor == null)) {
                    //ステップセンサー非対応
                    SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
                    // Stores the result so that later launches skip the sensor lookup and never
                    // start the service.
                    editor.putBoolean("sp.stepsensor.available", false);
                    editor.apply();

                    return;
                }
            }

            // The model's database is initialised before the service starts.
            if (hasStepSensorUseFlag && prefStepSensorUser) {
                //DB初期化
                ((CustomApplication)getApplicationContext()).getModel().initDB();

                //ステップセンサー開始
                StepSensorService.start(this);
            }
        }
    }
    /**
     * END < Stepシンセンサー処理  >
     **/
}
