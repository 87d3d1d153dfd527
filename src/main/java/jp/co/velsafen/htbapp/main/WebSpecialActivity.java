/*
 * Shows a special-feature page in a WebView and routes its navigation. Own-host links reload in
 * place with link parameters added, URL_FOR_APP links load unchanged, and every other link goes to
 * another app. Pages can also pick an image file: the WebView's callback is held until
 * onActivityResult delivers the chosen Uri. Back with no history, the close button and the
 * inflated footer back button all end in onClose. onClose returns to the first-run settings screen
 * while FIRST_SETTING is true, and to MainActivity otherwise.
 */
package jp.co.velsafen.htbapp.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 編集長スペシャルアクティビティ
 *
 */
public class WebSpecialActivity extends RnbBaseActivity {

	WebView webView;

    static final String INTENT_ACTION_EXTRA_URL = "url";

    /**
     * Request code shared by both chooser paths; onActivityResult ignores every other code.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Pending callback from onShowFileChooser (API 21 and later). It gets one value, then is
     * cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending callback from the pre-API 21 openFileChooser path; it follows the same one-answer
     * rule.
     */
    private ValueCallback<Uri> mUploadMessage;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // フッター表示
        initBottomNavigation(0, false);
    	
        // フッター非表示
        final SharedPreferences prefs = SpAppPref.getPref(this);
        // Defaults to true when the key is missing, so a fresh install counts as first run and the
        // bottom navigation is hidden.
        boolean isFirstLaunch = prefs.getBoolean("FIRST_SETTING", true);
        if(isFirstLaunch){
            super.hideBottomNavigation();
        }

        // ネットワークチェック
        if (!AppModel.checkNetwork(this)) {
            // Returning here leaves webView null and the buttons unwired; the dialog's OK button
            // finishes.
            showServerErrorDialog();
            return;
        }

        // ヘッダ
        // 戻るボタン設定
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onClose();
                }
            }
        });
        // 閉じるボタン設定
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClose();
            }
        });

        // フッタ
        // Get the FrameLayout for Web Views
        FrameLayout contentsFrame = (FrameLayout) findViewById(R.id.contents_frame);
        // Get a LayoutInflater for this device
        LayoutInflater inflater = this.getLayoutInflater();

        // Adds the footer back layout into contents_frame; the web_back lookup below depends on
        // this inflate.
        inflater.inflate(R.layout.inc_parts_back, contentsFrame);
        
        TextView btn_back = (TextView) findViewById(R.id.web_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClose();
            }
        });

        // URL取得
        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

        // WebViewセット
        webView = (WebView) findViewById(R.id.webView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);

        // Fetch the host name from the URL.
        Uri uri = Uri.parse(url);
        // A URL with no host yields a null host. Only own-host URLs outside URL_FOR_APP get the
        // link parameters; all others load unchanged.
        String host = uri.getHost();

        // ドメインか判定
        if(url.startsWith(SpAppURL.URL_FOR_APP) || !WebChoiceActivity.isOwnHost(host)) {

        } else {
            // 対象ドメインの場合はパラメータを追加する
            url = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
        }

        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
            // file upload callback (hidden method)
            @SuppressWarnings("unused")
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType) {
                // The two-argument form forwards with an empty capture value.
                openFileChooser(uploadMsg, acceptType, "");
            }

            // file upload callback (hidden method)
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // A callback still pending is answered with null first, cancelling that request
                // before the new one replaces it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
            }

            // file upload callback
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                // true tells the WebView the chooser is open and the callback will be answered
                // later, in onActivityResult.
                return true;
            }
        });

        // Both overloads use the same router; the WebResourceRequest one serves API 24 and later.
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
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setVisibility(View.VISIBLE);

    }

    /**
     * 編集長スペシャルクローズ
     */
    void onClose() {
        // FIRST_SETTING defaults to true, so with no stored value close goes to
        // SettingsFirstActivity.
        Intent intent;
        // 初回設定中なら初回設定画面へ戻る
        final SharedPreferences prefs = SpAppPref.getPref(this);
        Boolean isFirstLaunch = prefs.getBoolean("FIRST_SETTING", true);
        if(isFirstLaunch){
            intent = new Intent(WebSpecialActivity.this, SettingsFirstActivity.class);
        } else {
            intent = new Intent(WebSpecialActivity.this, MainActivity.class);
            // Marks the launch with from_specific; CLEAR_TOP drops activities above an existing
            // MainActivity.
            intent.putExtra("from_specific", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when the URL was handled here and false to let the WebView load it. Example: an
     * own-host https link outside URL_FOR_APP reloads here with parameters and returns true. A
     * URL_FOR_APP link returns false and loads as is. A tel: link opens another app.
     */
    private boolean commonShouldOverrideUrlLoading(final String url) {

        if (url.startsWith("http:") || url.startsWith("https:")) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // 外部リンクか判定
            if (WebChoiceActivity.isOwnHost(host) || url.startsWith(SpAppURL.URL_FOR_APP)) {
                // apドメインの場合は、対象外
                if(!url.startsWith(SpAppURL.URL_FOR_APP)) {
                    // 対象ドメインの場合はパラメータを追加する
                    String newUrl = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
                    // The rewritten URL is loaded in place of the original one, which returning
                    // true cancels.
                    webView.loadUrl(newUrl);
                    return true;
                }
            } else {
                // 現在とは別のアプリにインテントを投げる
                uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

        } else {
            Uri uri = Uri.parse(url);
            // 現在とは別のアプリにインテントを投げる
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        // Reached only for http(s) URLs inside URL_FOR_APP.
        return false;
    }

    // file chooser result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // From API 21 only the Uri[] callback is answered; earlier versions answer the single-Uri
        // one.
        if (requestCode== FILECHOOSER_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback == null){
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                Uri[] results = null;
                // A cancelled pick or a result with no data leaves results null, which the WebView
                // treats as no file chosen.
                if (resultCode == Activity.RESULT_OK) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{
                                Uri.parse(dataString)
                        };
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                // Cleared so the next chooser request does not answer a spent callback.
                mFilePathCallback = null;
            }else{
                if (mUploadMessage == null){
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                Uri results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        results = intent.getData();
                    }
                }
                mUploadMessage.onReceiveValue(results);
                mUploadMessage = null;
            }
        }
    }

    // Catch context actions where no activity was found
    boolean startActivitySafely(Intent intent) {
        // Starts the intent and logs, rather than propagates, ActivityNotFoundException when no
        // app handles it. It returns false on both paths.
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
        // Only the down event is acted on; the menu key is consumed.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // No history left: leave through the same path as the close button.
                    onClose();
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
        final AlertDialog.Builder builder = new AlertDialog.Builder(WebSpecialActivity.this);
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
        if(webView != null){
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Halts any load in progress before the WebView is paused.
        if(webView != null){
            webView.stopLoading();
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears the WebView down and nulls the field, so later callbacks see null.
        if(webView != null){
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

}
