/*
 * Shows coupon web pages inside the app and decides, for each URL, whether the embedded WebView
 * loads it or another screen or app handles it. onCreate builds the WebView, configures it in
 * initWebView and loads the URL from the intent. Every navigation, the first one included, goes
 * through commonShouldOverrideUrlLoading, which keeps only URLs under SpAppURL.URL_FOR_APP in the
 * WebView. onPageStarted stores per-shop visit times and sets an analytics label from the page
 * path. File-chooser callbacks wait in fields until onActivityResult answers them, and back
 * presses walk the WebView history before finishing the activity.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCouponActivity extends RnbBaseActivity {
    private FirebaseAnalytics mFirebaseAnalytics;

    private WebView mWv;
    static final boolean DEBUG = false;
    static final String TAG = "WebCouponActivity";
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";

    /**
     * Pending single-URI callback from the openFileChooser path, used below Lollipop;
     * onActivityResult answers it and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending URI-array callback from onShowFileChooser, used on Lollipop and later; it is cleared
     * after onActivityResult delivers the result.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private FrameLayout mMainContents;

    /**
     * True from onPageStarted until onPageFinished; onKeyDown and onPause stop the load while it
     * is set.
     */
    private boolean mLoadingPage = false;
    /**
     * Comes from the start_link intent extra; when it is true and there is no history to go back
     * through, leaving starts MainActivity with CLEAR_TOP before finishing.
     */
    private boolean startLinkFlag = false;
    /**
     * Holds the URL last passed to onPageStarted.
     */
    private String nowUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase Analytics
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        nowUrl = "";
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_coupon);
        initBottomNavigation(0,false);
        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);

        // The WebView is created in code and inserted at index 0, so the frame's other children
        // draw over it.
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // webviewの閉じるボタン
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // stacked above it, this one included.
                Intent i = new Intent(WebCouponActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        ImageView btnHeaderBack = (ImageView)findViewById(R.id.btnHeaderBack);
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //２つ前に戻る場合は２回戻るを連打
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    if (WebCouponActivity.this.startLinkFlag) {
                        Intent i = new Intent(WebCouponActivity.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                }
            }
        });

        Intent intent = getIntent();

        // Must run before loadUrl so the client, JavaScript setting and interface are in place for
        // the first page.
        initWebView();
        if(intent != null)
        {
            String activity_url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // The start URL goes through the same routing, so a custom scheme or external URL is
            // never loaded here; in-app:return even finishes the activity during onCreate.
            if (activity_url != null && !commonShouldOverrideUrlLoading(activity_url)) {
                mWv.loadUrl(activity_url);
            }

            // Read after loading because only the later back handling uses it.
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a page is loading, back stops the load instead of navigating; otherwise it steps
        // back in history, and with neither it falls to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if( mLoadingPage )
            {
                mWv.stopLoading();
                return true;
            }
            else if(mWv !=null && mWv.canGoBack())
            {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    // for webview stop Movies
    @Override
    public void onResume() {
        super.onResume();
        // Paired with mWv.onPause in onPause so paused page activity resumes.
        mWv.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A load left running while the activity is hidden is stopped, which also resets nothing
        // in mLoadingPage until onPageFinished fires.
        if( mLoadingPage )
        {
            if(mWv != null)
            {
                mWv.stopLoading();
            }
        }
        mWv.onPause();    // for webview stop Movies
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is detached from its parent before destroy, and the field is nulled so the null
        // checks in the back handlers skip it afterwards.
        if(mWv != null)
        {
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            // 結構重要
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView() {
        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String overload serves older API levels and the request overload newer ones;
                // returning true cancels the WebView's own load.
                return commonShouldOverrideUrlLoading(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 店舗ページを開いた日時を店舗IDごとに記録する
                if (url.startsWith(SpAppURL.COUPON_SHOP_CHECK) ||
                    url.startsWith(SpAppURL.COUPON_EVENT_CHECK)) {
                    // Example: a shop-check URL with shop_id=12 stores key "12" mapped to the
                    // current time as yyyy-MM-dd HH:mm:ss, so a later visit overwrites the earlier
                    // one and only the latest time per shop is kept.
                    Uri uri = Uri.parse(url);
                    String shop_id = uri.getQueryParameter("shop_id");
                    if (shop_id != null) {
                        Date now = new Date(System.currentTimeMillis());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                        String visit_date = sdf.format(now);

                        try {
                            SharedPreferences sp = SpAppPref.getPref(WebCouponActivity.this);
                            SharedPreferences.Editor editor = sp.edit();
                            // With no saved map, parsing starts from the default JSON object; a
                            // malformed stored value throws JSONException, which is caught, so the
                            // preference stays unchanged.
                            String shopListJson = sp.getString("coupon_shop_dic", "{\"\":\"\"}");
                            JSONObject shop_list = new JSONObject(shopListJson);
                            shop_list.put(shop_id, visit_date);
                            editor.putString("coupon_shop_dic", shop_list.toString());
                            // commit writes synchronously, so the map is saved before the page
                            // continues loading.
                            editor.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The first matching path wins; for example, a URL containing
                // /coupon_shop_check.php sets htb_coupon_shop_detail and skips the later checks.
                if( url.contains("/coupon_shop_list.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_shop_list");

                }else if( url.contains("/coupon_shop_check.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_shop_detail");

                }else if( url.contains("/coupon_no_input.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_no");

                }else if( url.contains("/new_coupon_get.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_get");

                }else if( url.contains("/new_coupon_check.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_use");

                }else if( url.contains("/coupon_event_list.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_event_list");

                }else if( url.contains("/coupon_event_check.php") )
                {
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_event_detail");
                }
                // Set after the analytics checks, on every page start, whatever the URL.
                mLoadingPage = true;
                nowUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }
        });

        WebSettings webSettings = mWv.getSettings();

        // Exposes RnbJavascriptInterface to page scripts under the name htbapp; scripts can reach
        // it only because JavaScript is enabled on the next line.
        mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "htbapp");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//ページ内のメタタグの値を反映させる
        webSettings.setBuiltInZoomControls(true);//ピンチインアウトの許可
        webSettings.setDisplayZoomControls(false);//ズームコントローラーを表示させない
        webSettings.setLoadWithOverviewMode(true);
        mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWv.setWebChromeClient(new WebChromeClient()
        {
            // These two methods carry no @Override; the two-argument form delegates with an empty
            // capture value.
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                openFileChooser( uploadMsg, acceptType, "" );
            }

            public void openFileChooser( ValueCallback<Uri> uploadMsg,String acceptType,String capture){
                // An earlier pending callback is answered with null before it is replaced, so that
                // page request still completes.
                if( mUploadMessage != null) {
                    mUploadMessage.onReceiveValue( null );
                }
                mUploadMessage = uploadMsg;
                // Both chooser paths ask for openable image content under the same request code;
                // onActivityResult picks the callback by SDK level.
                Intent i = new Intent( Intent.ACTION_GET_CONTENT );
                i.addCategory( Intent.CATEGORY_OPENABLE );
                i.setType( TYPE_IMAGE);
                startActivityForResult( i, FILECHOOSER_REQUEST_CODE );
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if( mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue( null );
                }
                mFilePathCallback = filePathCallback;
                Intent i = new Intent( Intent.ACTION_GET_CONTENT );
                i.addCategory( Intent.CATEGORY_OPENABLE );
                i.setType( TYPE_IMAGE);
                startActivityForResult( i, FILECHOOSER_REQUEST_CODE );
                // Returning true tells the WebView that filePathCallback will be called later.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        } );
    }
    /**
     * Returns true when the URL is handled outside the WebView and false to let it load. The
     * custom schemes are checked before the URL_FOR_APP prefix test; without that order they would
     * reach the ACTION_VIEW branch.
     */
    private boolean commonShouldOverrideUrlLoading(String url)
    {
        Log.v("webcouponurl", url);
        if( url.startsWith("in-app://qr-reader" ) )
        {
            ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_coupon_qr");
            // QRコードリーダーのカスタムスキーマがきたら処理を奪う
            Intent i = new Intent(WebCouponActivity.this, QrActivity.class);
            Uri uri = Uri.parse(url);
            // The coupon_no query value is passed on as the checkNo extra only when the URL has
            // it.
            String checkNo = uri.getQueryParameter("coupon_no");
            if (checkNo != null) {
                i.putExtra("checkNo", checkNo);
            }
            startActivitySafely(i);
            return true;
        }
        else if( url.startsWith("in-app:return" ) ) {
            Intent i = new Intent(WebCouponActivity.this, CouponActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivitySafely(i);
            finish();
            return true;
        }
        else if( url.startsWith("tel://") ) {
            Uri uri = Uri.parse(url);
            // ACTION_DIAL only fills in the dialer and places no call.
            Intent i = new Intent(Intent.ACTION_DIAL, uri);
            startActivitySafely(i);
            return true;
        }
        // クーポンAPIリンク以外を箱ブラで表示する
        else if( !url.startsWith(SpAppURL.URL_FOR_APP) )
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // For own hosts, setHTBLinkParameter returns a rewritten URL, which is parsed again
            // before the view intent is built.
            if( WebChoiceActivity.isOwnHost(host) )
            {
                url = ((CustomApplication)getApplicationContext()).setHTBLinkParameter(url);
                uri = Uri.parse(url);
            }
            Intent i=new Intent(Intent.ACTION_VIEW, uri);
            // The result of startActivitySafely is ignored and true is returned anyway, so a URL
            // no app can open is only logged.
            startActivitySafely(i);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch ( requestCode) {
            case FILECHOOSER_REQUEST_CODE:
                // On Lollipop and later only mFilePathCallback is answered, and below it only
                // mUploadMessage; if that callback is null, the result goes to super.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if( mFilePathCallback == null) {
                        super.onActivityResult( requestCode, resultCode, intent );
                        return;
                    }
                    Uri[] results = null;
                    // Check that the response is a good one
                    if( resultCode == Activity.RESULT_OK && intent != null) {
                        String dataString = intent.getDataString();
                        if( dataString != null) {
                            results = new Uri[]{ Uri.parse( dataString )};
                        }
                    }
                    mFilePathCallback.onReceiveValue( results );
                    // Cleared so the next chooser call does not answer an already-answered
                    // callback.
                    mFilePathCallback = null;
                } else {
                    if( mUploadMessage == null) {
                        super.onActivityResult( requestCode, resultCode, intent );
                        return;
                    }
                    // For example, a cancel with RESULT_CANCELED yields null even when an intent
                    // is returned.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                            : intent.getData();
                    mUploadMessage.onReceiveValue( result );
                    mUploadMessage = null;
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are acted on; menu presses are swallowed, back presses are handled
        // here and consumed, and key-up events go to super.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                return true;
            }
            if(event.getKeyCode()  == KeyEvent.KEYCODE_BACK) {
                //２つ前に戻る場合は２回戻るを連打
                if(mWv !=null && mWv.canGoBack())
                {
                    mWv.goBack();
                }
                else
                {
                    if (WebCouponActivity.this.startLinkFlag) {
                        Intent i = new Intent(WebCouponActivity.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Catches ActivityNotFoundException and logs the intent, so a missing handler does not crash
     * the activity; the return value is false in both cases.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

}
