/*
 * Hosts the point-program web pages in a WebView. A start URL outside SpAppURL.URL_FOR_APP is
 * handed to another app and the screen closes. onCreate configures the WebView, then one shared
 * router, commonShouldOverrideUrlLoading, decides for each navigation whether to open the
 * pedometer screen, the QR point screen or an external viewer, or to let the WebView load the page
 * itself. onPageStarted maps each newly reached page file name to an analytics screen parameter,
 * using currentPage to skip repeats. The header back button and the hardware back key share one
 * rule: step back in WebView history, else finish, first reopening MainActivity when the
 * start-link extra was set.
 */
package jp.co.velsafen.htbapp.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

/**
 * ポイントプログラムアクティビティ
 *
 */
public class WebPointActivity extends RnbBaseActivity {

    /**
     * Stays null when the network check fails in onCreate and is set to null again in onDestroy,
     * so every later use checks for null first.
     */
    WebView webView;
    /**
     * File name of the last page seen by onPageStarted; it starts empty so the first real page
     * never counts as a repeat.
     */
    String currentPage = "";
    /**
     * Filled from intent extras in onCreate. Either flag makes the close button just finish.
     * isFromHosuu also makes a pedometer_steps link finish instead of opening WebHosuuActivity.
     */
    Boolean isFromHosuu = false, isFromStamp = false;
    /**
     * Extra key for the URL to show, also reused to hand the built pedometer URL to
     * WebHosuuActivity.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";

    static final String INTENT_ACTION_FROM_HOSUU = "from_hosuu";

    static final String INTENT_ACTION_FROM_STAMPRALLY = "from_stamrally";

    /**
     * Boolean extra; when true, leaving with no WebView history starts MainActivity before
     * finishing.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean startLinkFlag = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must run before setContentView, or the platform rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_point);

        // フッター表示
        initBottomNavigation(1, false);

        // ネットワークチェック
        if (!AppModel.checkNetwork(this)) {
            // Returning here leaves webView null and the buttons unwired; the dialog's OK button
            // is the way out.
            showServerErrorDialog();
            return;
        }

        final ImageView  btnHeaderBack  = (ImageView) findViewById(R.id.btnHeaderBack);
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no history left, a screen opened from a start link brings MainActivity
                    // forward; CLEAR_TOP removes activities above an existing MainActivity
                    // instance.
                    if (startLinkFlag) {
                        Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });

        final View btn = findViewById(R.id.ic_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close
                if (isFromHosuu || isFromStamp) {
                    finish();
                } else {
                    // Otherwise return to MainActivity; CLEAR_TOP with SINGLE_TOP drops activities
                    // above an existing instance and hands it this intent instead of recreating
                    // it.
                    Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }

            }
        });

        Intent intent = getIntent();
        this.startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);

        // パラム取得
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

        // パラム取得
        isFromHosuu = intent.getBooleanExtra(INTENT_ACTION_FROM_HOSUU, false);
        // パラム取得
        isFromStamp = intent.getBooleanExtra(INTENT_ACTION_FROM_STAMPRALLY, false);

        // WebViewをセットします
        webView = (WebView) findViewById(R.id.webView);

        // Mixed content mode exists only from API 21; NEVER_ALLOW blocks HTTP resources inside
        // HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes RnbJavascriptInterface callable from page scripts under the name htbapp; this
        // relies on JavaScript being enabled just above.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "htbapp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // true also deletes disk-cached files, so pages are fetched fresh on each visit.
        webView.clearCache(true);

        // A start URL outside URL_FOR_APP is routed exactly like a tapped link (pedometer, QR or
        // external viewer), and the screen closes without loading anything. A null URL skips this
        // check.
        if (url != null && !url.startsWith(SpAppURL.URL_FOR_APP)) {
            // アプリ内表示対象外のURLは別アプリに渡す
            commonShouldOverrideUrlLoading(url);
            finish();
            return;
        }

        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
        });

        // Both overloads funnel into the same router: the String one serves older WebViews and the
        // WebResourceRequest one API 24 and later. Returning true stops the WebView from loading
        // the URL itself.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return commonShouldOverrideUrlLoading(req.getUrl().toString());
            }

            @Override
            // ページ読み込み開始時イベント
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // A URL that java.net.URL cannot parse, such as about:blank or a custom scheme,
                // throws and is ignored, leaving currentPage unchanged.
                try {
                    // Example: a path /point/mypage.php gives mypage.php; a path ending in a slash
                    // gives an empty name, which matches no branch.
                    String pageName = FilenameUtils.getName(new URL(url).getPath());
                    // Reports only when the file name differs from the last one, so a reload or a
                    // query-only change on the same page is not reported again.
                    if(currentPage.equals(pageName) == false && pageName != null) {

                        // Each known page file name maps to its own screen parameter stored
                        // through CustomApplication. Unknown names set nothing but still become
                        // currentPage.
                        if (pageName.equals("user_reg.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_reg_input");
                        } else if (pageName.equals("user_conf.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_reg_confirm");
                        }  else if (pageName.equals("user_comp.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_reg_complete");
                        } else if (pageName.equals("howto.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_howto");
                        } else if (pageName.equals("terms_of_service.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_terms");
                        } else if (pageName.equals("mypage.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_mypage");
                        } else if (pageName.equals("point_about.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_point_about");
                        } else if (pageName.equals("point_log.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_point_log");
                        } else if (pageName.equals("index.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_login");
                        } else if (pageName.equals("user_less.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_id_less");
                        } else if (pageName.equals("pass_less.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_pass_less");
                        } else if (pageName.equals("userinfo_ref.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_user_ref");
                        } else if (pageName.equals("userinfo_upd.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_user_upd");
                        } else if (pageName.equals("userinfo_conf.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_user_confirm");
                        } else if (pageName.equals("userinfo_comp.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_user_complete");
                        } else if (pageName.equals("pass_edit.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_pass_edit");
                        } else if (pageName.equals("pass_comp.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_pass_complete");
                        } else if (pageName.equals("ex_list.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_ex_list");
                        } else if (pageName.equals("ex_item.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_ex_item");
                        } else if (pageName.equals("ex_app.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_ex_app");
                        } else if (pageName.equals("ex_conf.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_ex_confirm");
                        } else if (pageName.equals("ex_comp.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_ex_complete");
                        } else if (pageName.equals("input_code.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_input_code");
                        } else if (pageName.equals("code_check.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_code_check");
                        } else if (pageName.equals("user_del_conf.php")) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_user_del_confirm");
                        }
                        currentPage = pageName;
                    }
                } catch (MalformedURLException e) {

                }
            }
        });

        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the URL was handled here, so the WebView must not load it, and false to
     * let the WebView load it. Checks run in order: pedometer_steps, pedometer_setting, the in-app
     * QR scheme, http/https, then anything else. Example: a link inside URL_FOR_APP returns false
     * and loads in place, while a mailto: link reaches the last branch and opens another app.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {

        if(url.startsWith("htbapp://pedometer_steps")){

            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_pedometer");

            // 歩数アクティビティにUUIDを渡す
            // shared preferencesからUUIDを取得

            if (isFromHosuu){
                // When the screen came from the pedometer flow, it only finishes and does not
                // start WebHosuuActivity again.
                finish();
            }else{
                final SharedPreferences prefs = SpAppPref.getPref(this);
                // Missing preferences fall back to empty strings: an empty rnb_id still goes out
                // as a bare uuid=, and an empty user name leaves user_name out entirely.
                final String pref_rnb_id = prefs.getString("rnb_id", "");
                final String username = prefs.getString("pointUserName","");

                // アクティビティ初期化
                Intent intent = new Intent(WebPointActivity.this, WebHosuuActivity.class);
                //URL加工
                String urlHosuu = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?" + "uuid="+pref_rnb_id;
                if(!"".equals(username)) {
                    // Uri.encode percent-escapes spaces, ampersands and non-ASCII characters, so
                    // the name stays a single query value.
                    urlHosuu = urlHosuu + "&user_name=" + Uri.encode(username);
                }
                // URLをWebViewに渡す
                intent.putExtra(INTENT_ACTION_EXTRA_URL, urlHosuu);
                // アクティビティ開始
                startActivity(intent);
            }

            // Handled on both paths, so the WebView never tries to load the custom-scheme URL.
            return true;
        } else if(url.startsWith("htbapp://pedometer_setting")){

            // 歩数アクティビティにUUIDを渡す
            // shared preferencesからUUIDを取得

            final SharedPreferences prefs = SpAppPref.getPref(this);
            // Same URL building as pedometer_steps, but this branch always opens WebHosuuActivity,
            // whatever isFromHosuu holds.
            final String pref_rnb_id = prefs.getString("rnb_id", "");
            final String username = prefs.getString("pointUserName","");

            // アクティビティ初期化
            Intent intent = new Intent(WebPointActivity.this, WebHosuuActivity.class);
            //URL加工
            String urlHosuu = "https://ap.broadcaster.example/api/pedometer/pedometer_setting.php?" + "uuid="+pref_rnb_id;
            if(!"".equals(username)) {
                urlHosuu = urlHosuu + "&user_name=" + Uri.encode(username);
            }
            // URLをWebViewに渡す
            intent.putExtra(INTENT_ACTION_EXTRA_URL, urlHosuu);
            // アクティビティ開始
            startActivity(intent);

            return true;
        } else if(url.startsWith("in-app://point-qr/")) {
            ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_point_qr");
            // QRのポイントを貯めるアクティビティ起動
            final Intent intent = new Intent(WebPointActivity.this, QrPointActivity.class);
            // The QR screen is opened without extras; a launch failure is only logged.
            startActivitySafely(intent);
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // http(s) links outside URL_FOR_APP leave the WebView. Own-host links first get the
            // app's link parameters, and the re-parse makes the intent carry the rewritten URL.
            if (!url.startsWith(SpAppURL.URL_FOR_APP)) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // ドメイン判定
                if (WebChoiceActivity.isOwnHost(host)) {
                    url = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
                    uri = Uri.parse(url);
                }
                // 外部リンクでインテントを投げる
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }else{
                // ポップアップ表示
                if(url.startsWith(SpAppURL.URL_POINT_LOGOUT_CHECK)){
                    // URL_FOR_APP pages still load in place through the final false. The
                    // logout-check URL additionally calls the base class's checkPointLogin.
                    super.checkPointLogin();
                }
            }
        }else{
            /*
             * 加工しないURLの場合の処理
             * 基本ありえないがmaito等が入るのを想定
             */
            Uri uri = Uri.parse(url);

            // 現在とは別のアプリにインテントを投げる
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }
        // Reached only for http(s) URLs inside URL_FOR_APP.
        return false;
    }

    // Catch context actions where no activity was found
    boolean startActivitySafely(Intent intent) {
        // Starts the intent and logs, rather than propagates, ActivityNotFoundException when no
        // app can handle it, so the screen stays open. It returns false on both paths.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.util.Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    /**
     * キーイベント登録
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the down event is acted on; everything else, including key-up, goes to the
        // superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // Menu key presses are consumed and do nothing.
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Same rule as the header back button: go back in history, else finish, reopening
                // MainActivity first for a start link.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    if (startLinkFlag) {
                        Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    /** サーバエラーダイアログ表示 */
    private void showServerErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(WebPointActivity.this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is null when the network check failed in onCreate or after onDestroy.
        if(webView != null){
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView != null){
            // Halts any load in progress before the WebView is paused.
            webView.stopLoading();
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(webView != null){
            // Tears the WebView down and nulls the field, so any later callback sees null instead
            // of a destroyed view.
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

}
