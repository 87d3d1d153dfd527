/*
 * Hosts a question-and-answer web flow in a WebView built at runtime, reports each page to
 * analytics, and routes links. onCreate checks the network, adds the WebView to contents_frame,
 * and configures it through initWebView. It then loads the url extra, with a JavaScript interface
 * attached and the cache cleared. onPageStarted maps each new page's file name through PAGES to a
 * Firebase parameter, while commonShouldOverrideUrlLoading keeps app and own-domain http(s) urls
 * in the WebView and sends everything else to external apps. Both the back key and the header back
 * button step through WebView history first and finish the screen once none is left.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class WebChoiceActivity extends RnbBaseActivity {
    static final String TAG = "WebChoiceActivity";
    static final boolean DEBUG = false;
    /**
     * Key of the string extra holding the first url to load; a missing extra leaves the WebView
     * blank.
     */
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    private FrameLayout mMainContents;
    private WebView mWv;
    private boolean mLoadingPage = false;
    private boolean startLinkFlag = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * File name of the last page seen by onPageStarted; it starts empty so the first page is
     * always checked.
     */
    private String currentPage = "";


    /**
     * Maps the last path segment of a page url to the parameter passed to setFirebaseParameter.
     * Pages not listed here update currentPage but are not reported.
     */
    private static final Map<String, String> PAGES;
    static
    {
        Map<String, String> pages = new HashMap<String, String>();
        pages.put("question_parent.php", "htb_choice_list");
        pages.put("question_question.php", "htb_choice_answer_select");
        pages.put("question_response_confirm.php", "htb_choice_answer_confirm");
        pages.put("question_response_entry.php", "htb_choice_answer_complete");
        pages.put("question_response.php", "htb_choice_result");
        pages.put("contact.php", "htb_choice_notice");
        pages.put("question_prize.php", "htb_choice_apply_input");
        pages.put("question_prize_confirm.php", "htb_choice_apply_confirm");
        pages.put("question_prize_entry.php", "htb_choice_apply_complete");
        PAGES = Collections.unmodifiableMap(pages);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_choice);

        initBottomNavigation(0, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Returning here leaves mWv null, which the later null checks rely on.
        if (!AppModel.checkNetwork(this)) {
            //No network.
            showServerErrorDialog();
            return;
        }

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);

        mWv = new WebView(this);
        // Index 0 puts the WebView first among the frame's children, so views already in the frame
        // are drawn over it.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // The interface is exposed to page scripts as the global object htbapp, and only
                // when a url is given.
                mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "htbapp");
                // Clears both memory and disk cache so the flow starts from freshly fetched pages.
                mWv.clearCache(true);
                mWv.loadUrl(url);
            }
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        }

        View btnBack = findViewById(R.id.btnHeaderBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the back key: step back in history when possible, otherwise leave,
                // returning to MainActivity first only when opened from a link.
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                }else{
                    if (startLinkFlag) {
                        // メイン画面表示
                        Intent intent = new Intent(WebChoiceActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    finish();
                }
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ignores the start-link flag. CLEAR_TOP with SINGLE_TOP returns to an
                // existing MainActivity instance, delivering the intent to it instead of creating
                // a new one.
                Intent intent = new Intent(WebChoiceActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWv != null) {
            mWv.stopLoading();
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the WebView and drops its history and cache; nulling the field makes later
        // checks skip it.
        if (mWv != null) {
            mWv.removeAllViews();
            mWv.clearHistory();
            mWv.clearCache(true);
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * WebViewの設定を行います。
     */
    private void initWebView() {
        setWebViewClient(mWv);
        initWebSettings(mWv.getSettings());

        mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        });
    }

    void setWebViewClient(WebView webview) {
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            // ページ開始時の処理
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                try {
                    URL pageUrl = new URL(url);
                    // Takes the last path segment; e.g. path "/q/question_parent.php" gives
                    // "question_parent.php", which maps to "htb_choice_list".
                    String pageName = FilenameUtils.getName(pageUrl.getPath());
                    // Reports only when the page name changes, so a reload of the same page is not
                    // reported twice. A url that cannot be parsed throws MalformedURLException,
                    // which is ignored, and nothing is reported.
                    if (!currentPage.equals(pageName) && null != pageName) {
                        if (PAGES.containsKey(pageName)) {
                            ((CustomApplication) getApplicationContext()).setFirebaseParameter(PAGES.get(pageName));
                        }
                        currentPage = pageName;
                    }
                } catch (MalformedURLException e) {
                }
            }
            // ページ終了時の処理
            @Override
            public void onPageFinished(WebView view, String url)
            {
            }
        });
    }

    void initWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        // DOM storage is enabled for the flow's pages, and zoom works by gesture without on-screen
        // buttons.
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * Starts the intent and logs instead of throwing when no app can handle it. The return value
     * is false in both cases.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is handled on key-down and consumed, so onKeyDown never sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_MENU) { // MENUボタンキーのみ
                return true; //処理終了
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    if (startLinkFlag) {
                        // メイン画面表示
                        Intent intent = new Intent(WebChoiceActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    finish();
                }
                return true; //処理終了
            }
        }

        //他のイベント処理
        return super.dispatchKeyEvent(event);
    }

    /**
     * サーバーエラーダイアログ
     */
    private void showServerErrorDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // 画面表示
        builder.create().show();
    }

    /**
     * Returns false only for URL_FOR_APP urls, letting the WebView load them itself; true means
     * the url was handled here and the WebView's own load is cancelled.
     */
    private boolean commonShouldOverrideUrlLoading(final String url) {
        //遷移処理
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (url.startsWith(SpAppURL.URL_FOR_APP)) {
                return false;
            }
            // 自社ドメインの場合、パラメータを付与してWebView内で読み込む

            Uri parseUri = Uri.parse(url);
            String host = parseUri.getHost();
            // Own-domain links are reloaded in this WebView with the extra parameters from
            // setHTBLinkParameter, instead of the original url.
            if(isOwnHost(host)){
                String addUrl = CustomApplication.getInstance().setHTBLinkParameter(url);
                mWv.loadUrl(addUrl);
                return true;
            }

            // インテントを発行する
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);
            startActivitySafely(intent);
            return true;
        } else {
            // インテントを発行する
            Uri parseUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);
            startActivitySafely(intent);
            return true;
        }
    }

    /**
     * Case-insensitive match of the host against either domain or a dotted subdomain of it. A null
     * host never matches, and a host that merely ends with the domain text does not match.
     */
    static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(SpAppURL.HTB_DOMAIN) || h.endsWith("." + SpAppURL.HTB_DOMAIN)
                || h.equals(SpAppURL.HTB_DOMAIN2) || h.endsWith("." + SpAppURL.HTB_DOMAIN2);
    }
}
