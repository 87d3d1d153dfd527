/*
 * Shows a list page in a WebView and turns taps on special in-app links into native screens.
 * onCreate either loads a url passed in the intent or builds the list url from stored preferences
 * and the user's age. Every link navigation then goes through commonShouldOverrideUrlLoading,
 * which keeps URL_FOR_APP urls in the WebView, sends YouTube and other links to external viewers,
 * fetches prize details on a background task before opening SubscriptionActivity, or opens
 * WebChoiceActivity for enquete links. isKoukokuPage, set in onPageStarted, and isNewActivity, set
 * when another screen is launched, are read together in onStop to step the WebView back or close
 * the screen.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.bean.SubscriptionPresentData;
import jp.co.velsafen.htbapp.util.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListActivity extends RnbBaseActivity {

    private final boolean DEBUG = false;
    private final String TAG = "SubscriptionListAct";
    private WebView webView;
    /**
     * True while the most recently started page has a url beginning with
     * SpAppURL.SUBSCRIPTION_KOUKOKU; onStop reads it.
     */
    private boolean isKoukokuPage = false;
    /**
     * Set after SubscriptionActivity or an external link viewer is started; cleared in onResume
     * and after onStop steps the WebView back.
     */
    private boolean isNewActivity = false;
    /**
     * Boolean extra; when true, leaving this screen by back first starts MainActivity with
     * CLEAR_TOP. The same key is forwarded to SubscriptionActivity.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
    private boolean startLinkFlag = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subscription_list);

        initBottomNavigation(0, false);

        // Returning here leaves webView null, which is why the lifecycle and key methods below
        // check it before use.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        ImageView btnBack = (ImageView) findViewById(R.id.btnHeaderBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit rule as the back key in dispatchKeyEvent: return to MainActivity first
                // only when the screen was opened from a link.
                if (startLinkFlag) {
                    // メイン画面表示
                    Intent intent = new Intent(SubscriptionListActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_prize_select");

        webView = (WebView)findViewById(R.id.subscriptionWebView);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, so older devices keep their default
            // mixed-content behaviour.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                return commonShouldOverrideUrlLoading(webview, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(view, url);
            }

            // ページ開始時の処理
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recomputed on every page start, so the flag always reflects the page currently
                // loading, not one visited earlier.
                if(url.startsWith(SpAppURL.SUBSCRIPTION_KOUKOKU)) {
                    isKoukokuPage = true;
                }else{
                    isKoukokuPage = false;
                }
            }
        });

        String url = null;
        Intent intent = getIntent();
        if (intent != null) {
            // Read before the url check so the flag is set even when the early return below is
            // taken.
            startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
            url = intent.getStringExtra("url");
            // A url extra takes precedence; the return skips building the list url from
            // preferences.
            if (url != null){
                webView.loadUrl(url);
                return;
            }
        }

        SharedPreferences sharedPrefs = SpAppPref.getPref(this);
        // Missing preferences become empty strings, so the formatted url still has every
        // placeholder filled.
        String rnbId = sharedPrefs.getString("rnb_id", "");
        String sex = sharedPrefs.getString("SEX", "");
        String prefCode = sharedPrefs.getString("PREF_CODE", "");
        String cityCode = sharedPrefs.getString("CITY_CODE", "");
        int age = AppModel.getAge(this);
        // A negative age from AppModel.getAge is sent as an empty string instead of a number.
        String strAge = age >= 0 ? String.valueOf(age) : "";
        // Arguments fill the SUBSCRIPTION_LIST placeholders in this order: rnb_id, SEX, age,
        // PREF_CODE, CITY_CODE.
        url = String.format(SpAppURL.SUBSCRIPTION_LIST, rnbId, sex, strAge, prefCode, cityCode);
        webView.loadUrl(url);
    }//onCreate()


    /**
     * サーバーエラーダイアログを表示します。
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
     * Returns false only for URL_FOR_APP urls, letting the WebView load them; every other url is
     * handled here and true cancels the WebView's own load. The URL_FOR_APP test comes first, so
     * such urls never reach the branches below.
     */
    private boolean commonShouldOverrideUrlLoading(final WebView webview, final String url) {
        if(url.startsWith(SpAppURL.URL_FOR_APP)){
            return false;
        }

        // YouTube links go to whatever app handles ACTION_VIEW; isNewActivity is not set on this
        // path.
        if(url.startsWith("https://www.youtube.com/") || url.startsWith("https://youtu.be/")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        }

        if(url.startsWith("in-app://prize/")) {
            webview.stopLoading();
            final String prizeId = url.substring(url.lastIndexOf("/") + 1, url.length());

            // 通信開始
            new AsyncTask<String, Void, String>() {

                // Runs off the main thread; an IOException is logged and null is returned, which
                // onPostExecute turns into the error dialog.
                @Override
                protected String doInBackground(String... params) {

                    String response = null;
                    HttpManager httpMngr = new HttpManager();
                    try {
                        response = httpMngr.doGet(SpAppURL.SUBSCRIPTION_DATA + prizeId);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(String response) {

                    if (response == null) {
                        showPrizeErrorDialog();
                        return;
                    }

                    // Every field is read with getString, so any missing key throws JSONException
                    // and shows the error dialog instead of opening a screen with partial data.
                    try {
                        JSONObject json = new JSONObject(response);

                        SubscriptionInfoData subData = new SubscriptionInfoData();

                        subData.setId(Integer.parseInt(json.getString("id")));
                        subData.setViewtext(json.getString("viewtext"));
                        subData.setLink_label(json.getString("link_label"));
                        subData.setLink_url(json.getString("link_url"));

                        subData.setTitle(json.getString("title"));

                        subData.setUse_address(json.getString("use_address"));
                        subData.setUse_name(json.getString("use_name"));
                        subData.setUse_pic(json.getString("use_pic"));
                        subData.setUse_movie(json.getString("use_movie"));
                        subData.setUse_furigana(json.getString("use_furigana"));
                        subData.setUse_nickname(json.getString("use_nickname"));
                        subData.setUse_age(json.getString("use_age"));
                        subData.setUse_sex(json.getString("use_sex"));
                        subData.setUse_mailaddress(json.getString("use_mailaddress"));
                        subData.setUse_tel(json.getString("use_tel"));
                        subData.setUse_blood(json.getString("use_blood"));
                        subData.setUse_keyword(json.getString("use_keyword"));
                        subData.setUse_present(json.getString("use_present"));
                        subData.setUse_impression(json.getString("use_impression"));
                        subData.setUse_survey(json.getString("use_survey"));
                        subData.setSurvey_title(json.getString("survey_title"));

                        subData.setRequire_address(json.getString("require_address"));
                        subData.setRequire_name(json.getString("require_name"));
                        subData.setRequire_pic(json.getString("require_pic"));
                        subData.setRequire_movie(json.getString("require_movie"));
                        subData.setRequire_furigana(json.getString("require_furigana"));
                        subData.setRequire_nickname(json.getString("require_nickname"));
                        subData.setRequire_age(json.getString("require_age"));
                        subData.setRequire_sex(json.getString("require_sex"));
                        subData.setRequire_mailaddress(json.getString("require_mailaddress"));
                        subData.setRequire_tel(json.getString("require_tel"));
                        subData.setRequire_blood(json.getString("require_blood"));
                        subData.setRequire_keyword(json.getString("require_keyword"));
                        subData.setRequire_present(json.getString("require_present"));
                        subData.setRequire_impression(json.getString("require_impression"));
                        subData.setRequire_survey(json.getString("require_survey"));

                        subData.setPresent_name(json.getString("present_name"));

                        List<SubscriptionPresentData> presentList = new ArrayList<>();

                        // A JSON null reads back through getString as the text "null"; both that
                        // and an empty value leave the present list empty.
                        if("null".equals(json.getString("present")) || "".equals(json.getString("present"))) {
                        }else {

                            // getString returns the array's JSON text, which is parsed again into
                            // a JSONArray.
                            JSONArray presentArrayList = new JSONArray(json.getString("present"));

                            for (int i = 0; i < presentArrayList.length(); i++) {
                                JSONObject o = presentArrayList.getJSONObject(i);

                                SubscriptionPresentData subPresentData = new SubscriptionPresentData();

                                subPresentData.setPresentNo(o.getString("present_no"));
                                subPresentData.setPresentName(o.getString("present_name"));
                                presentList.add(subPresentData);
                            }
                        }

                        subData.setImpression_title(json.getString("impression_title"));

                        subData.setPresent(presentList);

                        subData.setSurvey1(json.getString("survey1"));
                        subData.setSurvey2(json.getString("survey2"));
                        subData.setSurvey3(json.getString("survey3"));
                        subData.setSurvey4(json.getString("survey4"));
                        subData.setSurvey5(json.getString("survey5"));
                        subData.setSurvey6(json.getString("survey6"));
                        subData.setSurvey7(json.getString("survey7"));
                        subData.setSurvey8(json.getString("survey8"));
                        subData.setSurvey9(json.getString("survey9"));
                        subData.setSurvey10(json.getString("survey10"));

                        subData.setUse_koukoku(json.getString("use_koukoku"));
                        subData.setKoukoku_timing(json.getString("koukoku_timing"));
                        subData.setTop_img(json.getString("app_img_filename1"));
                        subData.setUse_free_text(json.getString("use_free_text"));
                        subData.setFree_text(json.getString("free_text"));

                        Intent intent = new Intent(SubscriptionListActivity.this, SubscriptionActivity.class);
                        // The whole parsed record travels as the "data" extra, and the start-link
                        // flag is forwarded so SubscriptionActivity can apply the same exit rule.
                        intent.putExtra("data", subData);
                        intent.putExtra("start_link",startLinkFlag);
                        startActivity(intent);
                        // Marks that this screen was left for another one; onStop uses this
                        // together with isKoukokuPage.
                        isNewActivity = true;

                    } catch (JSONException e) {
                        showPrizeErrorDialog();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else if(url.startsWith("in-app://enquete/")) {
            // Everything after the prefix is the id; an empty id opens nothing, but the load is
            // still cancelled by the final return.
            final String enqueteId = url.substring("in-app://enquete/".length());
            if (!enqueteId.isEmpty()) {
                startChoice(enqueteId);
            }
        }else{

            Uri parseUri = Uri.parse(url);
            String host = parseUri.getHost();
            String addUrl = url;
            // Links to the app's own domains get extra parameters from setHTBLinkParameter before
            // being handed to an external viewer; other hosts are opened as they are.
            if(!url.startsWith(SpAppURL.URL_FOR_APP)) {
                if (isOwnHost(host)) {
                    addUrl = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
                }
            }

            parseUri = Uri.parse(addUrl);

            // インテントを発行する
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);
            // When no app can handle the url a toast is shown and isNewActivity stays false, so
            // onStop leaves the page alone.
            try {
                startActivity(intent);
                isNewActivity = true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "リンクが取得できませんでした", Toast.LENGTH_SHORT).show();
            }

            webview.stopLoading();
        }

        return true;
    }

    /**
     * Case-insensitive match of the host against either domain, or against a subdomain of it; the
     * dot in the suffix test means a host that merely ends with the domain text, without a dot
     * before it, does not match. A null host, as from a url without one, never matches.
     */
    private static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(SpAppURL.HTB_DOMAIN) || h.endsWith("." + SpAppURL.HTB_DOMAIN)
                || h.equals(SpAppURL.HTB_DOMAIN2) || h.endsWith("." + SpAppURL.HTB_DOMAIN2);
    }



    /**
     * サーバーエラーダイアログを表示します。
     */
    private void showPrizeErrorDialog(){

        // The prize response can arrive after the screen has begun finishing; no dialog is shown
        // then.
        if(isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_server_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // OK only dismisses the dialog; the screen stays open.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // 画面表示
        builder.create().show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key is consumed on key-down so it has no effect here.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }else {
            // Finishing happens on key-up, and only for a back press whose key-down was tracked,
            // which ties it to onKeyDown below.
            final int keyCode = event.getKeyCode();
            // 押下でページを戻った場合(onKeyDownが追跡を始めていない)は閉じない
            if(keyCode == KeyEvent.KEYCODE_BACK && getWindow().getDecorView().getKeyDispatcherState().isTracking(event)) {
                if (startLinkFlag) {
                    // メイン画面表示
                    Intent intent = new Intent(SubscriptionListActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                // Any page still loading is stopped before going back, so a half-loaded page does
                // not keep loading.
                webView.stopLoading();
            }
            // Returning true after goBack keeps the press untracked, so the matching key-up in
            // dispatchKeyEvent does not close the screen. With no history, super handles the press
            // and tracking starts.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to this screen means any launched screen is no longer in front.
        isNewActivity = false;
        if(webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(webView != null) {
            // Stops the current load and pauses the WebView while the screen is not in the
            // foreground.
            webView.stopLoading();
            webView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After another screen was opened from a page whose url begins with SUBSCRIPTION_KOUKOKU,
        // the WebView steps back so that page is not shown again on return. With no history to go
        // back to, the screen closes instead.
        if(isKoukokuPage && isNewActivity) {
            if (webView != null) {
                if(webView.canGoBack()) {
                    webView.goBack();
                    isNewActivity = false;
                }else{
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(webView != null) {
            // Child views are removed before destroy, and the field is nulled so the null checks
            // elsewhere skip the destroyed WebView.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Opens the choice flow for an enquete id. The url is CHOICE_PARENT filled with the id and the
     * stored rnb_id, which is empty if not stored. No start_link extra is passed, so
     * WebChoiceActivity's flag stays false.
     */
    void startChoice(String pid) {
        Intent intent = new Intent(this, WebChoiceActivity.class);
        // Argument order matters: the enquete id fills the first placeholder and rnb_id the
        // second.
        final String url = String.format(SpAppURL.CHOICE_PARENT, pid, SpAppPref.getPref(this).getString("rnb_id",""));
        intent.putExtra(WebChoiceActivity.INTENT_ACTION_EXTRA_URL, url);
        startActivity(intent);
    }
}//class
