/*
 * Shows pedometer web pages in a WebView and turns special links clicked inside them into native
 * actions. onCreate accepts only URLs under SpAppURL.URL_FOR_APP; anything else goes to an
 * external viewer and the activity finishes. Both shouldOverrideUrlLoading overloads hand every
 * link to commonShouldOverrideUrlLoading, which loads pages, opens other screens or system
 * settings, or switches step counting on or off. Switching writes the
 * "sp.stepsensor.user.available" preference, which startStepService reads before starting
 * StepSensorService. goBack, used by the header button and the hardware back key, relies on
 * firstPageUrl and backPageIndex to choose between going back in history, reloading the first page
 * and closing.
 */
package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import jp.co.velsafen.htbapp.service.StepSensorService;
import jp.co.velsafen.htbapp.util.EnpDb;

import org.apache.commons.io.FilenameUtils;

public class WebHosuuActivity extends RnbBaseActivity {
    /**
     * Stays null when onCreate returns early on a network error or a rejected URL, and is set to
     * null again in onDestroy, so every later use checks it for null first.
     */
    WebView webView;

    /**
     * The start URL taken from the intent; goBack closes the screen when the WebView is on this
     * URL and falls back to reloading it in the other cases.
     */
    private String firstPageUrl = "";

    /**
     * -1 means no saved position; goBack resets it to -1 after reading it, whether or not the jump
     * back works.
     */
    private int backPageIndex = -1;      // ランキングへ戻ルボタンの時はページのポジションを記録する

    /**
     * When true, leaving from the first page brings MainActivity to the front before this activity
     * finishes.
     */
    private boolean startLinkFlag = false;

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1;

    /**
     * Intent extra keys read in onCreate: the page to open and whether the screen was opened from
     * a start link.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバーを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_hosuu);

        initBottomNavigation(3, false);

        // On a network error the dialog's OK button finishes the activity; returning here leaves
        // webView null, and the null checks in goBack and the lifecycle methods cover that case.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        ((ImageView)findViewById(R.id.btnHeaderBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity in the
                // task instead of creating a new one.
                Intent intent = new Intent(WebHosuuActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        Intent intent = getIntent();
        firstPageUrl = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
        startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);

        // APIのURL以外はこのWebViewで表示せず、外部ブラウザを起動する
        if (firstPageUrl == null || !firstPageUrl.startsWith(SpAppURL.URL_FOR_APP)) {
            // A null URL simply finishes; only a non-null URL is handed to an external viewer.
            if (firstPageUrl != null) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(firstPageUrl)));
            }
            finish();
            return;
        }

        webView = findViewById(R.id.webView);

        // Lollipop以上の場合、HTTPSページ内のHTTPコンテンツは読み込まない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach this object under the name "jsIF", so that name must match what the
        // pages call.
        RnbHosuuJavascriptInterface jsInterface = new RnbHosuuJavascriptInterface(this);
        webView.addJavascriptInterface(jsInterface, "jsIF");

        //ピンチインピンチアウトを許可する
        webView.getSettings().setBuiltInZoomControls(true);
        //ズームの＋−ボタンを表示しない設定にする
        webView.getSettings().setDisplayZoomControls(false);

        // スクロールバーのスペースを削除（内部スクロールバーを使う）
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setDomStorageEnabled(true);
        // The cache-first mode is set, but clearCache right after empties both the memory and disk
        // caches, so the first load still goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.clearCache(true);   // true:ディスクキャッシュも含める

        webView.loadUrl(firstPageUrl);

        // Only the first matching prefix sets the analytics parameter, because the checks form an
        // else-if chain.
        if (firstPageUrl.startsWith(SpAppURL.URL_STEP_PAGE)) {
            CustomApplication app = (CustomApplication) getApplicationContext();
            app.setFirebaseParameter("htb_pedometer_steps");

        } else if (firstPageUrl.startsWith(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE)) {
            CustomApplication app = (CustomApplication) getApplicationContext();
            app.setFirebaseParameter("htb_pedometer_campaign_list");

        } else if (firstPageUrl.startsWith(SpAppURL.URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE)) {
            CustomApplication app = (CustomApplication) getApplicationContext();
            app.setFirebaseParameter("htb_pedometer_campaign_detail");
        }

        webView.setWebChromeClient(new WebChromeClient() {});

        // Returning true from either overload stops the WebView from loading the link itself; it
        // loads the link only when the shared handler returns false.
        webView.setWebViewClient(new WebViewClient() {
            // テキストリンク時の処理。API21前後で両方対応
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
        });

        webView.setVisibility(View.VISIBLE);

        // From Android 10 (Q), activity recognition is a runtime permission that step counting
        // needs, so it is requested only when it has not been granted yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!checkSensorPermissions()) {
                requestSensorPermissions();
            }
        }
    }

    /** 前の画面に戻る。webと閉じる */
    private void goBack() {
        // webView is null only on the early-return paths of onCreate, so there is nothing to
        // navigate and the screen just closes.
        if (webView == null) {
            finish();

        } else {
            // On the first page, or before any URL is loaded, back closes the screen instead of
            // going back in history.
            if (webView.getUrl() == null || webView.getUrl().equals(firstPageUrl)) {
                if (startLinkFlag) {

                    Intent intent = new Intent(WebHosuuActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();

            } else if (webView.getUrl().startsWith(SpAppURL.URL_PEDOMETER_RANKING_PAGE)) {
                if (backPageIndex >= 0) {
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    int index = backForwardList.getCurrentIndex();
                    int offset = backPageIndex - index;
                    if (webView.canGoBackOrForward(offset)) {
                        webView.goBackOrForward(offset);
                        backPageIndex = -1;
                        return;

                    } else {
                        backPageIndex = -1;
                    }
                }
                webView.loadUrl(firstPageUrl);

            } else {
                // Normal history back; at the start of the history the first page is reloaded
                // instead of closing the screen.
                if (webView.canGoBack()) {
                    webView.goBack();

                } else {
                    webView.loadUrl(firstPageUrl);
                }
            }
        }
    }

    /** Pedometer用のカスタムURLのリンク処理 */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if ("htbapp://pedometer_setting".equals(url)) {
            // The custom setting and campaign-list links become real page loads, with uuid and
            // user_name added by addQueryOnCustomUrl.
            webView.loadUrl(addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_SETTING_PAGE));
            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_pedometer_setting");

            return true;

        } else if ("htbapp://pedometer_campaign_list".equals(url)) {
            webView.loadUrl(addQueryOnCustomUrl(SpAppURL.URL_PEDOMETER_CAMPAIGN_LIST_PAGE));
            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_pedometer_campaign_list");

            return true;

        } else if (url.startsWith("htbapp://pedometer_ranking")) {

            // The index is saved before the load so that goBack can return to this exact entry
            // later.
            backPageIndex = webView.copyBackForwardList().getCurrentIndex();     // 現在の履歴を保存してからランキングを読む

            String query = Uri.parse(url).getQuery();
            String newUrl = "";
            if (query != null && query.length() != 0) {
                newUrl = "https://ap.broadcaster.example/api/pedometer/pedometer_ranking.php?" + query;

            } else {
                newUrl = SpAppURL.URL_PEDOMETER_RANKING_PAGE;
            }

            webView.loadUrl(newUrl);

            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_pedometer_ranking");

            return true;

        } else if ("htbapp://osSettingPrivacy".equals(url)) {
            final String scheme = "package";
            final String app_pkg = getPackageName();
            final String app_details = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            // Opens the system details screen of this app, found through its "package:" URI.
            final Intent intent = new Intent(app_details, Uri.parse(scheme + ":" + app_pkg));
            startActivity(intent);
            return true;

        } else if (url.startsWith("in-app://web/")) {
            String link = url.substring(13);
            Uri uri = null;
            if (link != null) {
                uri = Uri.parse(link);
                if (uri == null) {
                    return true;
                }

            } else {
                return true;
            }

            String host = uri.getHost();
            // Own-host and API links open in WebViewActivity; own-host links that are not API URLs
            // first get parameters from setHTBLinkParameter. All other hosts go to an external
            // viewer.
            if (WebChoiceActivity.isOwnHost(host) || link.startsWith(SpAppURL.URL_FOR_APP)) {
                // Webで開く
                if (!link.startsWith(SpAppURL.URL_FOR_APP)) {
                    link = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(link);
                }
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", link);
                startActivity(intent);
                return true;

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

        } else if (url.startsWith("out-app://web/")) {
            String link = url.substring(14);
            Uri uri = null;
            if (link != null) {
                uri = Uri.parse(link);
                if (uri == null) {
                    return true;
                }

            } else {
                return true;
            }

            // The URI is parsed again from the changed string so the intent carries the added
            // parameters.
            if (!link.startsWith(SpAppURL.URL_FOR_APP)) {
                link = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(link);
                uri = Uri.parse(link);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;

        } else if ("htbapp://isPedometerEnabled=true".equals(url)) {
            // 歩数計のON
            SharedPreferences pref = SpAppPref.getPref(this);
            SharedPreferences.Editor editor = pref.edit();
            // Turning step counting on deletes yesterday's step log and sets the LATEST_STEP and
            // LATEST_TIME markers to -1. One is added to the month because Calendar months count
            // from zero, so January is passed as 1.
            editor.putBoolean("sp.stepsensor.user.available", true);
            editor.apply();

            final AppModel appModel= CustomApplication.getInstance().getModel();
            appModel.initDB();
            EnpDb enpDb = appModel.mDb;

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            enpDb.deleteSmartStepLog(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));
            enpDb.writeUtilityTable("LATEST_STEP", -1L);
            enpDb.writeUtilityTable("LATEST_TIME", -1L);

            // An empty point user name means no login, so the service is not started; the login
            // dialog is shown instead.
            if ("".equals(pref.getString("pointUserName", ""))) {
                showLoginDialog();

            } else {
                startStepService();
            }
            return true;

        } else if ("htbapp://isPedometerEnabled=false".equals(url)) {
            // 歩数計のOFF
            SharedPreferences pref = SpAppPref.getPref(this);
            SharedPreferences.Editor editor = pref.edit();
            // Turning it off clears the user flag and stops the service through the application
            // context.
            editor.putBoolean("sp.stepsensor.user.available", false);
            editor.apply();

            Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
            CustomApplication.getInstance().stopService(intent);
            return true;

        } else {
            // Web links outside the API prefix open in an external viewer; links to own hosts get
            // extra parameters first.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (!url.startsWith(SpAppURL.URL_FOR_APP)) {
                    // 外部ブラウザを起動（HTBドメインはパラメーターを付ける）
                    String host = Uri.parse(url).getHost();
                    Uri uri;
                    if (WebChoiceActivity.isOwnHost(host)) {
                        uri = Uri.parse(((CustomApplication) getApplicationContext()).setHTBLinkParameter(url));
                    } else {
                        uri = Uri.parse(url);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    return true;
                }

                // APIのURLはfalseを返してこのWebViewで表示
                try {
                    // Only the file name at the end of the path is compared. Example:
                    // /api/pedometer/pedometer_campaign_detail.php gives
                    // pedometer_campaign_detail.php. A malformed URL is only logged, and the
                    // method still returns false.
                    URL pageUrl = new URL(url);
                    String fileName = FilenameUtils.getName(pageUrl.getPath());
                    if (fileName != null) {
                        if (fileName.equals("pedometer_campaign_detail.php")) {
                            CustomApplication app = (CustomApplication) getApplicationContext();
                            app.setFirebaseParameter("htb_pedometer_campaign_detail");
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                return false;

            } else {
                // Other schemes, such as tel: or mailto:, go to whatever app handles them; if no
                // app does, nothing happens.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

        }
    }

    /** カスタムのURLにクエリーを付ける処理 */
    private String addQueryOnCustomUrl(String url) {
        // The "?" assumes the URL has no query yet. uuid is added as stored, and only the user
        // name is encoded. Example: uuid "abc" and user name "a b" give
        // url?uuid=abc&user_name=a%20b.
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("rnb_id", "");
        String userName = pref.getString("pointUserName", "");
        String newUrl = url + "?" + "uuid=" + uuid;
        if (!"".equals(userName)) {
            newUrl += "&" + "user_name=" + Uri.encode(userName);
        }
        return newUrl;
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkSensorPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestSensorPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR);
    }

    /**
     * Both login buttons open WebPointActivity with the stored uuid and from_hosuu set to true.
     * Cancel turns step counting back off, stops the service and reloads the page.
     */
    private void showLoginDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("ログインしてください")
                .setMessage("歩数計を有効にするには、ポイントユーザーでのログインが必要です。")
                .setPositiveButton("登録はこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences pref = SpAppPref.getPref(CustomApplication.getInstance());
                        String uuid = pref.getString("rnb_id", "");
                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("url", "https://ap.broadcaster.example/api/point/user_reg.php?uuid=" + uuid);
                        intent.putExtra("from_hosuu", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("ログインはこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences pref = SpAppPref.getPref(CustomApplication.getInstance());
                        String uuid = pref.getString("rnb_id", "");
                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("url", "https://ap.broadcaster.example/api/point/index.php?uuid=" + uuid);
                        intent.putExtra("from_hosuu", true);
                        startActivity(intent);
                    }
                })
                .setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences pref = SpAppPref.getPref(CustomApplication.getInstance());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("sp.stepsensor.user.available", false);
                        editor.apply();

                        Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
                        CustomApplication.getInstance().stopService(intent);

                        if (webView != null) {
                            webView.reload();
                        }
                    }
                })
                .create();
        // Taps outside the dialog don't close it, so the user has to choose one of the buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * システムブラウザ等を起動するメソッド（起動対象がない場合は、なにもしない）
     */
    boolean startActivitySafely(Intent intent) {
        // Always returns false; callers ignore the result and return true on their own.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            // ActivityNotFoundException の時は何もしない
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are caught: menu presses are dropped, and back presses go to
        // goBack. The back press is consumed so the default handling does not finish the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }

            // ハードウェアのバックボタンはdispatchKeyEventで取得
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                goBack();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /** アラートを表示する処理(overrideメソッドじゃない) */
    private void showServerErrorDialog() {
        AlertDialog.Builder dialog;
        // The OK button finishes the activity, because the screen can't work without the network.
        dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.alert_message_network_error);
        dialog.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                }
        );
        dialog.create().show();
    }

    /** onResume */
    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the WebView was created. It tries to start the step service, which does
        // nothing if it is already running or not allowed, then reloads the current page.
        if (webView != null) {
            webView.onResume();
            startStepService();
            webView.reload();
        }
    }

    /** onPause */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Loading is stopped before the WebView pauses.
            webView.stopLoading();
            webView.onPause();
        }
    }

    /** onDestroy */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // History and cache are cleared and the WebView is destroyed; setting the field to null
        // makes callbacks after this see it as gone.
        if (webView != null) {
            webView.removeAllViews();

            // Webviewの既往履歴をクリア
            webView.clearHistory();

            // 廃棄時のキャッシュクリア
            webView.clearCache(true);

            webView.destroy();
            webView = null;
        }
    }

    /** 歩数計の構築に必要なリソースが有るかチェック→サービス構築 */
    private void startStepService() {
        // Only the class name is compared against the running services; on Android 8 and later
        // this list holds only the app's own services.
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        String serviceName = StepSensorService.class.getName();
        boolean serviceRunning = false;

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.getClassName().equals(serviceName)) {
                serviceRunning = true;
                break;
            }
        }
        if (!serviceRunning) {
            SharedPreferences pref = SpAppPref.getPref(this);
            String pointUserName = pref.getString("pointUserName", "");

            // A missing point user name also clears the user's pedometer flag, so it stays off
            // until the user enables it again while logged in.
            if ("".equals(pointUserName)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("sp.stepsensor.user.available", false);
                editor.apply();
                return;
            }

            // The service starts only when all three hold: the user is logged in, the sensor is
            // available (true by default) and the user has enabled step counting (false by
            // default).
            boolean stepSensorAvailable = pref.getBoolean("sp.stepsensor.available", true);
            boolean isStepSensorUserAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
            if (!"".equals(pointUserName) && stepSensorAvailable && isStepSensorUserAvailable) {

                final AppModel appModel = ((CustomApplication) getApplicationContext()).getModel();
                appModel.initDB();

                StepSensorService.start(this);
            }
        }
    }

}
