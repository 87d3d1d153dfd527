/*
 * Hosts a WebView that shows stamp-rally web pages and turns some page links into native actions:
 * QR scanning, prize applications, coupons and a login prompt. Links to other hosts and non-http
 * schemes are handed to other apps through ACTION_VIEW. Same-site links are rewritten and reloaded
 * in place. A page's geolocation prompt is answered from the platform location permission, and the
 * pending answer is held until onRequestPermissionsResult runs. Each page start records an
 * analytics parameter from the page file name. Before the user is sent to a login, registration or
 * hook page, reloadOnResume is set, and onResume then reloads the WebView once.
 */
package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.bean.SubscriptionPresentData;
import jp.co.velsafen.htbapp.util.HttpManager;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStamprallyActivity extends RnbBaseActivity {

    /**
     * Log tag used by the two background fetches when an IOException or JSONException is logged.
     */
    static final String TAG = "WebStamp";

    /**
     * Extra key for the first URL, which onCreate loads into the WebView; public so other screens
     * can build the intent.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";
    /**
     * Boolean extra. When true, leaving this screen with no WebView history first starts
     * MainActivity with CLEAR_TOP and then finishes.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    /**
     * Stays null when onCreate returns early for lack of network, and is set to null again in
     * onDestroy, which is why every handler below null-checks it.
     */
    WebView webView;
    /**
     * File name of the last page seen in onPageStarted. It starts empty, so the first page with a
     * non-empty file name is always treated as a change and logged.
     */
    String currentPage = "";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set just before this screen hands off to a hook URL or to the point-user pages; onResume
     * reloads the WebView once and clears it, so the page shows state changed elsewhere.
     */
    private boolean reloadOnResume = false;
    /**
     * Becomes true after the first permission result of any kind; from then on, a prompt made
     * while only coarse location is granted is answered at once instead of asking again.
     */
    private boolean hasPermissionRequired = false;

    // 位置情報パーミッションの要求結果を待つ間、保留しておくコールバックとorigin
    private GeolocationPermissions.Callback pendingGeolocationCallback;
    /**
     * Origin paired with pendingGeolocationCallback; both are overwritten by each new prompt, so
     * only the latest prompt gets an answer from the permission result.
     */
    private String pendingGeolocationOrigin;


    /**
     * Copied from the start_link extra in onCreate and read by both back-navigation paths.
     */
    private boolean startLinkFlag = false;


    /**
     * The layout and bottom navigation are set before the network check so the error dialog has a
     * screen behind it; when offline the method returns before the WebView is configured, leaving
     * webView null.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_stamp);
        initBottomNavigation(0, false);

        if (!AppModel.checkNetwork(this)) {
            // The dialog's OK button finishes the activity, so an offline start never reaches the
            // WebView setup below.
            showServerErrorDialog();
            return;
        }

        // ヘッダーボタン
        // 戻るボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no page to go back to, the screen closes, and when it was opened from a
                // start link it first brings MainActivity back to the top.
                if (webView == null || !webView.canGoBack()) {
                    if (startLinkFlag) {
                        Intent intent = new Intent(WebStamprallyActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    finish();

                    return;
                }
                // Otherwise the button walks back through the WebView's own history instead of
                // closing the screen.
                webView.goBack();
            }
        });

        // アクティビティを閉じるボタン
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button finishes at once, ignoring both WebView history and
                // startLinkFlag.
                finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
        // A missing extra reads as false, so by default the screen only finishes on back.
        startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);

        webView = findViewById(R.id.webView);
        // An https page will not load http sub-resources such as images or scripts.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true); //JavaScript実行を許可する
        // Page JavaScript can call RnbJavascriptInterface methods through a global object named
        // htbapp.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "htbapp");
        webView.getSettings().setBuiltInZoomControls(true); //Zoomボタン利用
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // Clears both memory and disk cache, so each opening of this screen fetches pages afresh.
        webView.clearCache(true);
        webView.loadUrl(url);
        // ページからの位置情報アクセス要求への対応
        webView.setWebChromeClient(new WebChromeClient() {
            // Three outcomes: fine location granted means allow now; coarse granted after an
            // earlier request means allow now without asking; otherwise request fine location with
            // code 0 and park the callback. Example: the first prompt asks; the user picks
            // approximate location; onRequestPermissionsResult allows; the next prompt is allowed
            // immediately. invoke(origin, true, false) allows the origin without keeping the
            // decision.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

                // ACCESS_FINE_LOCATIONへのパーミッションチェック
                if (ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // パーミッション未許諾
                    if (hasPermissionRequired && ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // 正確な位置情報は未許諾だけど、大雑把な位置情報は許諾されている場合
                        // 再度許可を促すダイアログ表示はせず、大雑把な位置情報でOK
                        callback.invoke(origin, true, false);
                    } else {
                        // ACCESS_FINE_LOCATIONへのパーミッション要求を行う
                        ActivityCompat.requestPermissions(WebStamprallyActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        // 許可/不許可はonRequestPermissionsResultの中で返すので、
                        // ここではコールバックの保持のみ行う
                        pendingGeolocationCallback = callback;
                        pendingGeolocationOrigin = origin;
                    }
                } else {
                    // ACCESS_FINE_LOCATIONパーミッション許諾されている場合
                    callback.invoke(origin, true, false);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // The String overload serves older API levels, while the WebResourceRequest overload
            // serves API 24 and later; both share one routing method so behaviour matches across
            // versions.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            // Maps the page's file name to an analytics parameter only when it differs from the
            // previous page. Example: loading .../stamp_list.php?p=1 gives the name stamp_list.php
            // and sets htb_stamp_list; reloading the same page logs nothing more.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                try {
                    // java.net.URL throws for schemes it does not know, such as about: or data:,
                    // and the catch simply skips logging for those pages.
                    URL page = new URL(url);
                    String filename = FilenameUtils.getName(page.getPath());
                    // currentPage.equals(null) is false, so a null name still passes the first
                    // test and is then excluded by the null check.
                    if (!currentPage.equals(filename) && filename != null) {
                        if (filename.equals("stamprally_list.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamprally_list");
                        } else if (filename.equals("stamprally_ref.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamprally_ref");
                        } else if (filename.equals("spot_list.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_spot_list");
                        } else if (filename.equals("spot_ref.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_spot_ref");
                        } else if (filename.equals("stamp_get.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamp_get");
                        } else if (filename.equals("stamp_list.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamp_list");
                        } else if (filename.equals("stamprally_entry_finish.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamprally_entry_finish");
                        } else if (filename.equals("stamp_present.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamp_present");
                        } else if (filename.equals("coupon_get.php")) {
                            CustomApplication application = (CustomApplication) getApplicationContext();
                            application.setFirebaseParameter("htb_stamp_coupon_get");
                        }
                        // Every changed name is recorded, including unlisted ones, so going from a
                        // listed page to another page and back logs the listed page again.
                        currentPage = filename;
                    }
                } catch (MalformedURLException e) {

                }
            }

        });

        webView.setVisibility(View.VISIBLE);

    }

    /*
     * 位置情報のパーミッションリクエスト結果取得
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is set for every result, whatever the request code or outcome, so later prompts
        // can take the coarse-only shortcut.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1度でもパーミッションの要求を行ったことを記録するフラグをtrueにする(2回目以降のonGeolocationPermissionsShowPromptの際に位置情報の精度を判定するため)
        hasPermissionRequired = true;
        // Code 0 matches the request made in onGeolocationPermissionsShowPrompt; an empty
        // grantResults, as when the request is interrupted, falls through to the coarse check.
        if (requestCode == 0 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // ACCESS_FINE_LOCATIONを要求して許可が下りた場合
            if (pendingGeolocationCallback != null) {
                // コールバックのnullチェック
                pendingGeolocationCallback.invoke(pendingGeolocationOrigin, true, false);
            }
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // ACCESS_FINE_LOCATIONが未許諾、ACCESS_COARSE_LOCATIONは許諾済みの場合

            if (pendingGeolocationCallback != null) {
                // コールバックのnullチェック
                pendingGeolocationCallback.invoke(pendingGeolocationOrigin, true, false);
            }
        }
    }

    /**
     * Returning true stops the WebView from loading the URL itself. The in-app and htbapp checks
     * come before the non-http branch, since that branch would otherwise pass these schemes to
     * other apps. The only false result is a URL starting with SpAppURL.URL_FOR_APP.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://stamp_qr/")) {
            // スタンプラリーQR読み取り
            CustomApplication application = (CustomApplication) getApplicationContext();
            application.setFirebaseParameter("htb_stamprally_qr");

            Intent intent = new Intent(this, QrStamprallyActivity.class);
            // Return value of startActivitySafely is ignored; the link is consumed either way.
            startActivitySafely(intent);
            return true;
        } else if (url.startsWith("in-app://prize/")) {
            // 懸賞応募
            String prize_id = url.substring(15);

            CustomApplication application = (CustomApplication) getApplicationContext();
            application.setFirebaseParameter("htb_stamprally_prize");

            WebStamprallyActivity.this.openSubscriptionFromTelop(prize_id);
            return true;
        } else if (url.startsWith("in-app://stamprally_coupon/")) {
            // クーポン利用
            CustomApplication application = (CustomApplication) getApplicationContext();
            application.setFirebaseParameter("htb_stamprally_coupon");

            // rnb_id is empty when the preference is unset and is appended to the coupon URL
            // either way.
            String rnb_id = SpAppPref.getPref(WebStamprallyActivity.this).getString("rnb_id", "");
            Intent intent = new Intent(WebStamprallyActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON + rnb_id);

            startActivity(intent);
            return true;
        } else if ("htbapp://point_user_login".equals(url)) {
            // ポイントユーザーでのログイン
            WebStamprallyActivity.this.showLoginDialog();
            // The page load is cancelled and replaced by the login dialog.
            return true;
        } else if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            // 通常のURL以外は他アプリ対応URLとしてみる
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        } else {
            // 通常のURL
            String host = Uri.parse(url).getHost();

            // Own-host and app URLs stay in the WebView. App URLs load as they are, while other
            // own-host URLs are rewritten by setHTBLinkParameter and loaded by hand, returning
            // true so the original load is dropped.
            if (WebChoiceActivity.isOwnHost(host) || url.startsWith(SpAppURL.URL_FOR_APP)) {
                if (url.startsWith(SpAppURL.URL_FOR_APP)) {
                    // APIのURLはWebView内でそのまま読み込む
                    return false;
                } else {
                    // 自社サイト内なので、引き継ぎコードを付けてリンク
                    url = ((CustomApplication) getApplicationContext()).setHTBLinkParameter(url);
                    webView.loadUrl(url);
                    return true;
                }
            } else {
                // 外部サイトは引き継ぎコードを付けずにそのまま
                // chooserで開いてみる
                Uri uri = Uri.parse(url);
                // Any other http or https host opens outside the app, without the link parameter.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }
        }
    }


    /* 懸賞詳細取得 */
    public void openSubscriptionFromTelop(String prize_id) {

        // Read before the task starts and captured by the background code as a final local.
        final String rnb_id = SpAppPref.getPref(this).getString("rnb_id", "");

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... param) {
                String res = null;
                HttpManager http = new HttpManager();
                try {
                    // An IOException is logged and leaves res null, which onPostExecute treats as
                    // a server error.
                    res = http.doGet("https://ap.broadcaster.example/api/interface/prize/get_prize_check.php?id=" + prize_id + "&uuid=" + rnb_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result);

                    // The optString defaults make a missing has_sent count as not yet applied and
                    // a missing status count as failure, so the response must carry a status other
                    // than 0.
                    if ("1".equals(response.optString("has_sent", "0"))) {
                        showErrorDialog("既に応募済みです");
                        return;
                    }
                    if ("0".equals(response.optString("status", "0"))) {
                        showErrorDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    String hook = response.optString("hook_url", "");
                    if (!hook.equals("")) {
                        // Set before leaving so the stamp-rally page reloads when the user returns
                        // from the hook page.
                        reloadOnResume = true;
                        Uri uri = Uri.parse(hook);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                    } else {
                        String use_koukoku = response.optString("use_koukoku", "");
                        String koukoku_timing = response.optString("koukoku_timing", "");

                        if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {

                            Intent intent = new Intent(WebStamprallyActivity.this, SubscriptionListActivity.class);
                            SharedPreferences pref = SpAppPref.getPref(WebStamprallyActivity.this);
                            String gender = pref.getString("SEX", "");

                            String age = "";
                            int ageInt = AppModel.getAge(WebStamprallyActivity.this);
                            // A negative age from AppModel.getAge leaves the a parameter empty.
                            // Example: prize 42, age 30, no stored sex or area gives
                            // ?id=42&s=&a=30&p=&c=.
                            if (ageInt >= 0) {
                                age = String.valueOf(ageInt);
                            }
                            String prefecture = pref.getString("PREF_CODE", "");
                            String city = pref.getString("CITY_CODE", "");
                            intent.putExtra("url", SpAppURL.SUBSCRIPTION_KOUKOKU + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", prize_id, gender, age, prefecture, city));
                            startActivity(intent);
                        } else {
                            openSubscriptionForm(prize_id);
                        }
                    }

                } catch (JSONException e) {
                    // Also reached when the body is not JSON at all, since the JSONObject
                    // constructor throws on it.
                    Log.e(TAG, e.getMessage(), e);
                    showErrorDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /* 懸賞応募画面の表示 */
    private void openSubscriptionForm(String prize_id) {


        new AsyncTask<String, Void, String>() {


            @Override
            protected String doInBackground(String... param) {
                String res = null;
                HttpManager http = new HttpManager();
                try {
                    // prize_id is appended to SpAppURL.SUBSCRIPTION_DATA with no separator, so
                    // that constant must end where the id belongs.
                    res = http.doGet(SpAppURL.SUBSCRIPTION_DATA + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);

                    String hook = json.optString("hook_url", "");
                    if (hook != "" && hook.length() > 1) {
                        Log.d("hook_url", "URL : " + hook);
                        Intent intent = new Intent(WebStamprallyActivity.this, WebViewActivity.class);
                        intent.putExtra("url", hook);
                        startActivity(intent);
                    } else {
                        SubscriptionInfoData infoData = new SubscriptionInfoData();

                        infoData.setId(Integer.parseInt(json.getString("id")));
                        infoData.setViewtext(json.getString("viewtext"));
                        infoData.setLink_label(json.getString("link_label"));
                        infoData.setLink_url(json.getString("link_url"));
                        infoData.setTitle(json.getString("title"));

                        infoData.setUse_address(json.getString("use_address"));
                        infoData.setUse_name(json.getString("use_name"));
                        infoData.setUse_pic(json.getString("use_pic"));
                        infoData.setUse_furigana(json.getString("use_furigana"));
                        infoData.setUse_nickname(json.getString("use_nickname"));
                        infoData.setUse_age(json.getString("use_age"));
                        infoData.setUse_sex(json.getString("use_sex"));
                        infoData.setUse_mailaddress(json.getString("use_mailaddress"));
                        infoData.setUse_tel(json.getString("use_tel"));
                        infoData.setUse_blood(json.getString("use_blood"));
                        infoData.setUse_keyword(json.getString("use_keyword"));
                        infoData.setUse_present(json.getString("use_present"));
                        infoData.setUse_impression(json.getString("use_impression"));
                        infoData.setUse_survey(json.getString("use_survey"));

                        infoData.setSurvey_title(json.getString("survey_title"));

                        infoData.setRequire_address(json.getString("require_address"));
                        infoData.setRequire_name(json.getString("require_name"));
                        infoData.setRequire_pic(json.getString("require_pic"));
                        infoData.setRequire_furigana(json.getString("require_furigana"));
                        infoData.setRequire_nickname(json.getString("require_nickname"));
                        infoData.setRequire_age(json.getString("require_age"));
                        infoData.setRequire_sex(json.getString("require_sex"));
                        infoData.setRequire_mailaddress(json.getString("require_mailaddress"));
                        infoData.setRequire_tel(json.getString("require_tel"));
                        infoData.setRequire_blood(json.getString("require_blood"));
                        infoData.setRequire_keyword(json.getString("require_keyword"));
                        infoData.setRequire_present(json.getString("require_present"));
                        infoData.setRequire_impression(json.getString("require_impression"));
                        infoData.setRequire_survey(json.getString("require_survey"));

                        infoData.setPresent_name(json.getString("present_name"));

                        List<SubscriptionPresentData> present = new ArrayList<>();
                        // getString returns the text null for a JSON null, meaning no presents and
                        // an empty list; otherwise the value's string form is parsed again as an
                        // array whose elements each need present_no and present_name.
                        if (!"null".equals(json.getString("present"))) {
                            JSONArray ja = new JSONArray(json.getString("present"));
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject object = ja.getJSONObject(i);
                                SubscriptionPresentData presentData = new SubscriptionPresentData();
                                presentData.setPresentNo(object.getString("present_no"));
                                presentData.setPresentName(object.getString("present_name"));
                                present.add(presentData);
                            }
                        }

                        infoData.setImpression_title(json.getString("impression_title"));
                        infoData.setPresent(present);
                        infoData.setSurvey1(json.getString("survey1"));
                        infoData.setSurvey2(json.getString("survey2"));
                        infoData.setSurvey3(json.getString("survey3"));
                        infoData.setSurvey4(json.getString("survey4"));
                        infoData.setSurvey5(json.getString("survey5"));
                        infoData.setSurvey6(json.getString("survey6"));
                        infoData.setSurvey7(json.getString("survey7"));
                        infoData.setSurvey8(json.getString("survey8"));
                        infoData.setSurvey9(json.getString("survey9"));
                        infoData.setSurvey10(json.getString("survey10"));
                        infoData.setUse_koukoku(json.getString("use_koukoku"));
                        infoData.setKoukoku_timing(json.getString("koukoku_timing"));
                        infoData.setLink_label(json.getString("link_label"));
                        infoData.setLink_url(json.getString("link_url"));
                        infoData.setTop_img(json.getString("app_img_filename1"));

                        infoData.setUse_free_text(json.getString("use_free_text"));
                        infoData.setFree_text(json.getString("free_text"));

                        Intent intent = new Intent(WebStamprallyActivity.this, SubscriptionActivity.class);
                        intent.putExtra("data", infoData);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Catches ActivityNotFoundException, thrown when no installed app handles the intent, and logs
     * the intent instead of crashing. It returns false in every case, and the callers in this
     * class ignore the value.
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
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return false;
                } else {
                    if (startLinkFlag) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    return super.dispatchKeyEvent(event);
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /* エラーダイアログの表示 */
    private void showErrorDialog(String msg) {
        // Network results can arrive after the screen starts closing, and this guard skips showing
        // a dialog then; OK only dismisses.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showServerErrorDialog() {
        // Same guard; unlike showErrorDialog, OK closes the screen, since nothing useful remains
        // after a network failure.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    // ログイン
    private void showLoginDialog() {
        // Register and login both open WebPointActivity with the stored rnb_id and a
        // from_stamrally flag, and set reloadOnResume so the page reflects the login on return.
        // Cancel reloads the current page at once. Touches outside are ignored, though the back
        // key can still dismiss the dialog.
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("ログインしてください").setMessage("このスタンプラリーはポイントユーザーでのログインが必要です。").setPositiveButton("登録はこちら", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ポイントユーザー登録はWebPointActivity
                String rnb_id = SpAppPref.getPref(CustomApplication.getInstance()).getString("rnb_id", "");
                reloadOnResume = true;
                Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                intent.putExtra("url", "https://ap.broadcaster.example/api/point/user_reg.php?uuid=" + rnb_id);
                intent.putExtra("from_stamrally", true);
                // This resolves to the activity's own startActivity, so the application-context
                // intent needs no new-task flag.
                startActivity(intent);

            }
        }).setNegativeButton("ログインはこちら", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ポイントユーザーログインはWebPointActivity
                String rnb_id = SpAppPref.getPref(CustomApplication.getInstance()).getString("rnb_id", "");
                reloadOnResume = true;
                Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                intent.putExtra("url", "https://ap.broadcaster.example/api/point/index.php?uuid=" + rnb_id);
                intent.putExtra("from_stamrally", true);
                startActivity(intent);

            }
        }).setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (webView != null) {
                    webView.reload();
                }
            }
        }

        ).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    @Override
    public void onResume() {
        // webView is null when onCreate returned early or after onDestroy, so only a live WebView
        // is resumed and reloaded.
        super.onResume();

        if (webView != null) {
            webView.onResume();

            if (reloadOnResume) {
                // The flag is cleared right after the reload so one return from a login or hook
                // page triggers exactly one reload.
                webView.reload();
                reloadOnResume = false;
            }
        }
    }

    @Override
    protected void onPause() {
        // Pausing the WebView stops its background work, such as timers and animations, while the
        // screen is hidden.
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Child views, history and cache are cleared before destroy, since the WebView may not be
        // used once destroyed; nulling the field makes any later handler skip it.
        super.onDestroy();

        if (webView != null) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

}
