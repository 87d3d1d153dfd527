/*
 * Shows a page in a WebView and decides, for each link the page follows, whether to keep it in the
 * WebView or hand it to another app. onCreate reads the flags from the Intent, stops early with an
 * error dialog when AppModel reports no network, wires the back and close buttons, configures the
 * WebView and loads the start URL from getStartUrl. Link taps go through
 * commonShouldOverrideUrlLoading, and the back key and header back button both use goBackOrClose.
 * The webView field is shared by these paths and is null until set up or after onDestroy.
 */
package jp.co.velsafen.htbapp.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリ内ブラウザ
 * Extras: "url" (page to show), "start_link" (opened from the notification history: closing
 * returns to MainActivity), "setting" (opened from the first-run setup: no bottom navigation and
 * the close button only finishes). Own-site pages get the user parameters, API pages stay in the
 * WebView, everything else goes to another app.
 */
public class WebViewActivity extends RnbBaseActivity {

    /**
     * Intent extra keys; WebEventActivity reads INTENT_ACTION_EXTRA_URL directly, so renaming
     * these changes what callers must send.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    static final String INTENT_ACTION_EXTRA_SETTING = "setting";

    WebView webView;
    /**
     * True when the caller asked for MainActivity to be shown once this screen runs out of
     * history.
     */
    private boolean startLinkFlag = false;
    private boolean isSetting = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // フッター表示
        initBottomNavigation(0, false);

        Intent intent = getIntent();
        startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        isSetting = intent.getBooleanExtra(INTENT_ACTION_EXTRA_SETTING, false);
        // 初回設定から開いた場合はフッター非表示
        if (isSetting) {
            hideBottomNavigation();
        }

        // ネットワークチェック
        if (!AppModel.checkNetwork(this)) {
            // Returning here leaves webView null, which is why the lifecycle methods below check
            // it before use.
            showServerErrorDialog();
            return;
        }

        // 戻るボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBackOrClose();
            }
        });
        // 閉じるボタン
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // From the first-run setup the close button only finishes, so control returns to
                // whatever started this screen.
                if (!isSetting) {
                    Intent main = new Intent(WebViewActivity.this, MainActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward through
                    // onNewIntent instead of recreating it.
                    main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(main);
                }
                finish();
            }
        });

        // WebViewセット
        webView = (WebView) findViewById(R.id.webView);
        // An https page may not load http subresources under this mode.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // Older devices call the String overload and API 24+ the request overload; both share one
        // routing method so behaviour matches.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return commonShouldOverrideUrlLoading(req.getUrl().toString());
            }
        });

        String url = getStartUrl(intent);
        // A subclass or caller with no URL yields null, and the screen closes without showing
        // anything.
        if (url == null) {
            finish();
            return;
        }
        // API pages under URL_FOR_APP are loaded unchanged; other own-site pages are rewritten
        // through setHTBLinkParameter first.
        if (isOwnSite(url) && !url.startsWith(SpAppURL.URL_FOR_APP)) {
            // 自社サイトの場合はパラメータを追加する
            url = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
        }
        webView.loadUrl(url);
    }

    /**
     * 表示するURL（サブクラスは"url"が無い場合に自分で組み立てる）
     */
    protected String getStartUrl(Intent intent) {
        return intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
    }

    private boolean isOwnSite(String url) {
        return WebChoiceActivity.isOwnHost(Uri.parse(url).getHost());
    }

    private boolean commonShouldOverrideUrlLoading(final String url) {
        // Returning false lets the WebView load the page itself; true means this method handled
        // it. Only http or https own-site URLs stay here, so a mailto: link or an https link to
        // another host falls through to ACTION_VIEW.
        if ((url.startsWith("http:") || url.startsWith("https:")) && isOwnSite(url)) {
            // APIのページはそのまま表示
            if (url.startsWith(SpAppURL.URL_FOR_APP)) {
                return false;
            }
            webView.loadUrl(((CustomApplication) getApplicationContext()).setHTBLinkParameter(url));
            return true;
        }
        // 現在とは別のアプリにインテントを投げる
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link it is only logged, and returning true keeps the current
            // page.
            android.util.Log.e("WebView", "Unable to launch. url=" + url, e);
        }
        return true;
    }

    /** WebViewの履歴を戻る。無ければ閉じる（通知履歴から開いた場合はトップへ） */
    private void goBackOrClose() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Without SINGLE_TOP, CLEAR_TOP on a standard-mode MainActivity finishes the existing
        // instance and starts a new one.
        if (startLinkFlag) {
            Intent main = new Intent(WebViewActivity.this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The menu key is consumed so it does nothing on this screen.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            // Back is handled on key-down, so it walks WebView history first instead of closing
            // straight away.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                goBackOrClose();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** サーバエラーダイアログ表示 */
    private void showServerErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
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
        // webView is null when onCreate stopped at the network check.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            // Clearing the field after destroy makes later null checks skip the released WebView.
            webView = null;
        }
    }
}
