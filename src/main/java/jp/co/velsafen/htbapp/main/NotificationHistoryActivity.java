package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.bean.SubscriptionPresentData;
import jp.co.velsafen.htbapp.util.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class supplies initBottomNavigation, called in onCreate. Every other screen started
 * from here gets the start_link extra set to true, so each one knows it was reached by a link.
 */
public class NotificationHistoryActivity extends RnbBaseActivity {

    /**
     * Log tag used by every error log in this class, including the AsyncTask callbacks and
     * startActivitySafely.
     */
    static final String TAG = "NotificationHistoryAct";

    static final boolean DEBUG = false;

    /**
     * Extra key that selects the tab to show. The in-app history and information branches write
     * the literal "tab" rather than this constant, so both must stay equal.
     */
    static final String INTENT_ACTION_EXTRA_TAB = "tab";
    /**
     * Extra key for the start_link flag. It is written as the literal "start_link" throughout this
     * class, so renaming the constant alone would change nothing that gets sent.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    /**
     * FirebaseAnalyticsのインスタンス
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /** ページ読み込み中判断フラグ */
    private boolean isLoading = false;

    /** コンテンツのFrameLayout */
    private FrameLayout mainFrame;

    /** WebView */
    private WebView webView;
    /**
     * Copied from the start_link extra in onCreate and false otherwise. When it is true and the
     * WebView has no history left, both back paths start MainActivity with CLEAR_TOP before
     * finishing, so the user lands on the main screen instead of whatever sat below this one.
     */
    private boolean startLinkFlag = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The layout must be set before any findViewById call below, or the header views would be
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history );

        initBottomNavigation(0,false);

        // Obtain the FirebaseAnalytics instance.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Check network.
        if (!AppModel.checkNetwork(this)) {
            // The dialog's OK button finishes the activity.
            showServerErrorDialog();
            // Returning here leaves webView null. That is why onResume, onPause, onDestroy and the
            // back handlers all null-check it.
            return;

        }

        // 戻るボタン
        ImageView btnHeaderBack = (ImageView) findViewById(R.id.btnHeaderBack);
        // Steps back through the WebView's own history first and leaves the screen only when none
        // is left. dispatchKeyEvent repeats this logic for the hardware back key, which first
        // stops a page still loading.
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //最後のWebページに戻る
                if (webView!= null &&
                        webView.canGoBack()) {
                    webView.goBack();

                } else {
                    // Reached only when there is no page to go back to; the stray semicolon after
                    // the block has no effect.
                    if( startLinkFlag ) {
                        Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } ;
                    finish();
                }
            }
        });

        // The close icon skips WebView history. It always returns to MainActivity and finishes
        // this screen. CLEAR_TOP closes any activities above an existing MainActivity in the task.
        View closeButton = findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        });



        // intent check
        String tabName = null;
        // Reads the tab and start_link extras. When there is no intent, the tab stays null and the
        // default below applies.
        Intent intent = getIntent();
        if (intent != null) {

            tabName = intent.getStringExtra(INTENT_ACTION_EXTRA_TAB);

            // Every tab value except "push" stamps the read time, including a missing one. For
            // example, tab "info" or no extra stores the current time, while tab "push" leaves the
            // stored time unchanged.
            if ((tabName == null) ||  // パラメータ未指定、赤バッジを消す
                    !("push".equals(tabName))) { // pushからは遷移していない。赤バッジを消す

                //クリ,踏み時間保持
                Date nowDate = new Date();
                // apply writes the preference asynchronously, so the stamp does not block
                // onCreate.
                SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
                editor.putLong("TapOshiraseDate",nowDate.getTime()); //既読のクリ時間を保持
                editor.apply();
            }


            // Defaults to false when the extra is absent.
            this.startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        }

        // Runs after the read-time decision, so a missing tab still counts as read even though
        // "info" is then sent to the server.
        if (tabName == null) {
            tabName = "info";
        }

        /////////////////////////Webview表示

        this.mainFrame = (FrameLayout) findViewById(R.id.contents_frame);

        //WebViewインスタンス生成 onDestroyでリリース
        this.webView = new WebView(this);

        //Activityのcontentとして設定
        mainFrame.addView(this.webView, 0,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));


        //WebViewの初期化
        initWebView();

        // An empty string is used when no token is stored. The token and the tab are appended to
        // the query as they are. initWebView has already installed the client, so link routing and
        // the isLoading tracking are active from this first load.
        String push_token = SpAppPref.getPref(this).getString("PUSH_TOKEN", "");

        //WebViewの初期データを読み込み
        webView.loadUrl(SpAppURL.NOTIFICATION_HISTORY+
                                push_token + "&tab="+tabName
                       );



    }

    /**
     * Hardware back while a page is loading only stops the load; pressing again then goes back in
     * history. The event is consumed in both cases; otherwise the base class handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isLoading is set and cleared by the WebViewClient callbacks in initWebView.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( isLoading ) {
                webView.stopLoading();
                return true;
            }else if( this.webView != null && webView.canGoBack() ) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Pairs with webView.onPause below, so the WebView resumes its paused work when the screen
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // webView is null when onCreate returned early on a network failure.
        if( this.webView != null ) webView.onResume();
    }

    /**
     * Stops any page still loading when the screen leaves the foreground, then pauses the WebView.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if( isLoading ) {
            if( this.webView != null ) webView.stopLoading();
        }

        if( this.webView != null ) webView.onPause();

    }

    /**
     * Tears the WebView down in order. It is first detached from its parent frame, then the
     * clients are cleared so no callback reaches this finished activity, and only then is it
     * destroyed. Nulling the field makes every later null check skip it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(  this.webView != null ) {

            mainFrame.removeView(this.webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    //---------------------------------WebView関連------------------------------------------------
    // WebViewの初期化
    private void initWebView() {
        // Both overloads route to commonShouldOverrideUrlLoading, so links behave alike whether
        // the system calls the String form or the WebResourceRequest form.
        webView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                return commonShouldOverrideUrlLoading( url );
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading( url );
            }

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                // Sets the isLoading flag that onKeyDown and onPause read to decide whether to
                // stop a load in progress.
                isLoading = true;
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                // Clears isLoading once the page has finished, so back goes to history navigation
                // again.
                isLoading = false;
            }
        } );

        WebSettings settings = webView.getSettings();
        // JavaScript is turned on for the history page. Wide viewport plus overview mode fit the
        // page to the screen width, and the built-in zoom controls stay off.
        settings.setJavaScriptEnabled( true );
        settings.setUseWideViewPort( true );
        settings.setBuiltInZoomControls( false );
        settings.setLoadWithOverviewMode( true );

        //スクロールバーの表示
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    }

    private boolean commonShouldOverrideUrlLoading( String url ) {

        ////////////////////////////////////////////////////////////////////
        //分岐
        ////////////////////////////////////////////////////////////////////
        if( url.startsWith( SpAppURL.URL_FOR_APP ) ) {

            // A non-empty id query parameter on an API link is sent through the application's
            // setFirebaseParameter as a badge-list selection event with that id. The page still
            // loads normally.
            Uri uri = Uri.parse(url);
            String badge_id = uri.getQueryParameter("id");

            //バッチリストからの遷移先firebase解析
            if((badge_id != null) && !"".equals(badge_id) ){

                Bundle params = new Bundle();
                params.putString("id",badge_id);

                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_badge_list_select",params);

            }

            return false;
        }
        if( url.startsWith( "in-app://" ) ) {
            if( url.startsWith( "in-app://web/" ) ) {
                // The remainder is opened inside WebViewActivity, not in an external browser.
                String movep = url.substring(13);
                Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("url", movep);
                startActivity(intent);
            }else if( url.startsWith( "in-app://movie/" ) ) {
                String movep = url.substring(15);
                // An empty remainder opens the movie screen without a program; otherwise the
                // remainder is a program id that is checked against the server list first.
                if( movep.isEmpty() ) {
                    startMovie();
                }else {
                    moveMoviePage(movep,false);
                }
            }else if( url.startsWith( "in-app://photo/" ) ) {
                String movep = url.substring(15);
                if( movep.isEmpty() ) {
                    startPhoto();
                }else {
                    // Photo links reuse the movie lookup with photo_flag set to true.
                    moveMoviePage(movep,true);
                }
            }else if( url.startsWith( "in-app://message/" ) ) {
                String movep = url.substring(17);
                if( movep.isEmpty() ) {
                    startMessage();
                }else {
                    // A non-empty remainder is looked up in the message program list before
                    // MessageActivity opens.
                    moveMessagePage(movep);
                }
            }else if( url.startsWith( "in-app://prize/" ) ) {
                String movep = url.substring(15);
                if( movep.isEmpty() ) {
                    startPrize();
                }else {
                    // A non-empty remainder is a prize id that goes through the server-side check
                    // in openSubscriptionFromTelop.
                    openSubscriptionFromTelop(movep);
                }
            }else if( url.startsWith( "in-app://douga/" ) ) {
                startDouga();
            }else if( url.startsWith( "in-app://contact" ) ) {
                startContact();
            }else if( url.startsWith( "in-app://enquete/" ) ) {
                String movep = url.substring(17);
                // An enquete link with an empty id does nothing but is still consumed.
                if( !movep.isEmpty() ) {
                    startChoice( movep );
                }
            }else if( url.startsWith( "in-app://point/" ) ) {
                startPoint();
            }else if( url.startsWith( "in-app://news/" ) ) {
                startNews();
            }else if( url.startsWith( "in-app://event/" ) ) {
                startEvent();
            }else if( url.startsWith( "in-app://event_list/" ) ) {
                startEventList();
            }else if( url.startsWith( "in-app://bousai/" ) ) {
                startBosai();
            }else if( url.startsWith( "in-app://traffic/" ) ) {
                startTraffic();
            }else if( url.startsWith( "in-app://sns/" ) ) {
                startSNS();
            }else if( url.startsWith( "in-app://weather/" ) ) {
                startWeather();
            }else if( url.startsWith( "in-app://horoscope/" ) ) {
                startHoroscope();
                //お知らせ画面
            }else if( url.startsWith( "in-app://history/" ) ) {

                // お知らせ画面をpushタブで起動
                Intent intent = new Intent(this, NotificationHistoryActivity.class);
                // Reopens this activity on the push tab. Because the tab is "push", the new
                // instance does not update the read time.
                intent.putExtra("start_link", true);
                intent.putExtra("tab", "push");
                startActivity(intent);

                //クーポン画面
            }else if( url.startsWith( "in-app://coupon/" ) ) {
                startCoupon();
                //ショップ(外部ブラウザ)
            }else if( url.startsWith( "in-app://shop/" ) ) {
                // The shop opens a fixed store page in an external browser, whatever the rest of
                // the link says.
                Uri uri = Uri.parse(SpAppURL.SHOP);
                Intent intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intentWeb);
            }else if( url.startsWith( "in-app://information/" ) ) {

                // Opening the info tab this way does update the read time in the new instance.
                Intent intent = new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra("start_link", true);
                intent.putExtra("tab", "info");
                startActivity(intent);

            }else if( url.startsWith( "in-app://home_youtube/" ) ) {
                startYouTube();
            }else if( url.startsWith( "in-app://pedometer/" ) ) {
                startStep();
            }else if( url.startsWith( "in-app://stamprally/" ) ) {
                startStamprally();
            }else if( url.startsWith( "in-app://setting_push/" ) ) {
                startSettingPUSH();
                }

       } else {
            //その他は外部ブラウザ(リンクの装飾)
            Uri uri = Uri.parse(url);

            // Links on either of the two own domains or their subdomains are rewritten by
            // setHTBLinkParameter before being handed to an external app. Other hosts open
            // unchanged.
            if(        !url.startsWith(SpAppURL.URL_FOR_APP)
                    && WebChoiceActivity.isOwnHost(uri.getHost())) {
                uri = Uri.parse(((CustomApplication)getApplicationContext()).setHTBLinkParameter(url));
            }


            // startActivitySafely guards against having no app that can handle the view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);

        }

     return true ;
    }

    ///////////////////////////////////////////////////////////////////
    //WebViewからの遷移後メソッド
    ///////////////////////////////////////////////////////////////////
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start. intent=" + intent, e);
            return false;
        }
        return true;
    }

    /**
     * サーバーエラー ダイアログ
     */
    private void showServerErrorDialog() {
        if (isFinishing()) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // The message says the network cannot be reached and asks the user to try again where the
        // signal is better.
        dialog.setMessage("ネットワークに接続出来ません。 電波の良いとこ" +
                "ろで再度試してください。");

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialog.create().show();
    }
    /**
     * エラーダイアログ(タイトル：エラー）
     */
    private void showErrorDialog( int msgId ) {
        if (isFinishing()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle( "エラー");
        dialog.setMessage( msgId);
        dialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        });
        dialog.create().show();
    }


    // 動画画面へ
    void startDouga() {
        // Opens a fixed video page inside WebViewActivity.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.DOUGA_POST);
        startActivity(intent);
    }

    // 動画情報画面へ
    void startMovie() {
        // Opens the movie screen with no program_id and photo_flag set to false.
        Intent intent = new Intent(NotificationHistoryActivity.this, MovieActivity.class);
        intent.putExtra( "start_link", true );
        intent.putExtra( "photo_flag", false );
        startActivity(intent);
    }

    // 動画情報画面へ
    private void moveMoviePage( String program_id, boolean flag ) {
        // Downloads the contribution program list on a worker thread and scans it in onPostExecute
        // for an entry whose sys_program_id equals program_id. The first match opens
        // MovieActivity. Example: with program_id "12" and entries "7" then "12", the second entry
        // opens. When nothing matches, a not-found dialog is shown.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground( Void... params ) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet( SpAppURL.PROGRAM_MOVIE);
                } catch ( IOException ex ) {
                    // HTTP通信例外判定
                    Log.e( TAG, ex.getMessage(), ex );
                }

                // A null result means the request threw an IOException, which has already been
                // logged.
                return result;
            }

            @Override
            protected void onPostExecute( String result ) {
                if ( result == null ) {
                    // http通信エラー
                    showErrorDialog( R.string.msg_program_error );
                } else {
                    JSONArray rootList;
                    try {
                        rootList = new JSONArray( result );
                        int cnt = rootList.length();
                        for (int i=0; i<cnt; i++) {
                            JSONObject data = (JSONObject)rootList.get(i);
                            // getString throws JSONException if any entry lacks sys_program_id.
                            // That ends the whole scan in the catch block below with the program
                            // error dialog.
                            String id = data.getString( "sys_program_id" );
                            if ( id.equals( program_id ) ) {
                                Intent intent = new Intent(NotificationHistoryActivity.this, MovieActivity.class);
                                intent.putExtra( "start_link", true );
                                intent.putExtra( "program_id", id );
                                intent.putExtra( "photo_flag", flag );
                                startActivity(intent);
                                // Returning here skips the not-found dialog after the loop.
                                return;
                            }
                        }
                        showErrorDialog( R.string.msg_progrm_not_found );
                    } catch ( JSONException ex ) {
                        // JSON解析例外判定
                        Log.e( TAG, ex.getMessage(), ex );
                        showErrorDialog( R.string.msg_program_error );
                    }
                }
            }
        };
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 写メール画面へ
    void startPhoto() {
        // Opens MovieActivity in photo mode with no program selected.
        Intent intent = new Intent(NotificationHistoryActivity.this, MovieActivity.class);
        intent.putExtra( "start_link", true );
        intent.putExtra( "photo_flag", true );
        startActivity(intent);
    }

    // 生ボタン画面へ
    void startMessage() {
        // Opens MessageActivity without a program.
        Intent intent = new Intent(NotificationHistoryActivity.this, MessageActivity.class);
        intent.putExtra("start_link", true);
        startActivity(intent);
    }

    // 生ボタン情報画面へ
    private void moveMessagePage( String program_id ) {
        // Same lookup as moveMoviePage but against the message program list. It opens
        // MessageActivity with the matching id and no photo_flag.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground( Void... params ) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet( SpAppURL.PROGRAM_MESSAGE);
                } catch ( IOException ex ) {
                    // HTTP通信例外判定
                    Log.e( TAG, ex.getMessage(), ex );
                }

                return result;
            }

            @Override
            protected void onPostExecute( String result ) {
                if ( result == null ) {
                    // http通信エラー
                    showErrorDialog( R.string.msg_program_error );
                } else {
                    JSONArray rootList;
                    try {
                        rootList = new JSONArray( result );
                        int cnt = rootList.length();
                        for (int i=0; i<cnt; i++) {
                            JSONObject data = (JSONObject)rootList.get(i);
                            String id = data.getString( "sys_program_id" );
                            if ( id.equals( program_id ) ) {
                                Intent intent = new Intent(NotificationHistoryActivity.this, MessageActivity.class);
                                intent.putExtra( "program_id", id );
                                intent.putExtra( "start_link", true );
                                startActivity(intent);
                                return;
                            }
                        }
                        // Shown only when the whole list was scanned without a match.
                        showErrorDialog( R.string.msg_progrm_not_found );
                    } catch ( JSONException ex ) {
                        // JSON解析例外判定
                        Log.e( TAG, ex.getMessage(), ex );
                        showErrorDialog( R.string.msg_program_error );
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 応募画面へ
    void startPrize() {
        // Opens the subscription list screen without a specific prize or URL.
        Intent intent = new Intent(NotificationHistoryActivity.this, SubscriptionListActivity.class);
        intent.putExtra("start_link", true);
        startActivity(intent);
    }
    // 応募画面へ
    public void openSubscriptionFromTelop(final String prize_id) {
        //RnbIDを取得
        final String uuid = SpAppPref.getPref(this).getString("rnb_id", "");

        // The rnb_id is read on the UI thread before the task starts and captured as final for the
        // inner class. The response is then handled in a fixed order: a failed request, then
        // status, then hook_url, then the ad-entry flags, and finally the regular entry form.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground( Void... params ) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    // 応募情報を取得
                    String url = "https://ap.broadcaster.example/api/interface/prize/get_prize_check.php?id=" + prize_id + "&uuid=" + uuid;
                    result = httpManager.doGet( url );
                } catch ( IOException ex ) {
                    // HTTP通信例外判定
                    Log.e( TAG, ex.getMessage(), ex );
                }

                return result;
            }

            @Override
            protected void onPostExecute( String result ) {
                // A failed request here uses the dialog that finishes this activity, unlike the
                // lookups above.
                if ( result == null ) {
                    // http通信エラー
                    showServerErrorDialog();
                } else {
                    JSONObject rootObj;
                    try {

                        rootObj = new JSONObject( result );
                       // optString defaults to "0", so a missing status is treated the same as an
                       // explicit failure.
                       if ("0".equals(rootObj.optString("status","0"))){
                           showErrorDialog(R.string.subscription_get_error_msg);
                           return;
                        }

                        // A non-empty hook_url wins over every other field in the response.
                        String hook_url = rootObj.optString("hook_url", "");

                        //hook_urlを持っている場合
                        if (!hook_url.equals("")) {
                            ///////////////////////////////////////////////////////////////////////////////////////
                            //分岐
                            ///////////////////////////////////////////////////////////////////////////////////////
                            //その他は外部ブラウザ(リンクの装飾)
                            Uri uri = Uri.parse(hook_url);

                            // Same host check and link decoration as the external-browser branch
                            // of commonShouldOverrideUrlLoading. Any change to one should be
                            // matched in the other.
                            if(        !hook_url.startsWith(SpAppURL.URL_FOR_APP)
                                    && WebChoiceActivity.isOwnHost(uri.getHost())
                                    ) {
                                uri = Uri.parse(((CustomApplication)getApplicationContext()).setHTBLinkParameter(hook_url));
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);

                        } else {
                            //広告応募が使えるかどうかチェック
                            String use_koukoku = rootObj.optString("use_koukoku", "");
                            // Both flags must be exactly "1" for the ad-entry path. Any other
                            // value, including a missing one, falls through to
                            // openSubscriptionForm.
                            String koukoku_timing = rootObj.optString("koukoku_timing", "");

                            //広告応募可能の場合
                            if( "1".equals(use_koukoku) && "1".equals(koukoku_timing) ){
                                Intent intent = new Intent(NotificationHistoryActivity.this, SubscriptionListActivity.class);

                                SharedPreferences sp = SpAppPref.getPref(NotificationHistoryActivity.this);
                                //利用ユーザーの性別を取得
                                String sex = sp.getString("SEX", "");
                                //利用ユーザーの年齢を取得
                                //負の場合は年齢を設定していない
                                int age = AppModel.getAge(NotificationHistoryActivity.this);
                                String ageStr = "";
                                // AppModel.getAge returns a negative value when no age is set;
                                // that sends an empty a parameter. For example, 34 becomes "34"
                                // and -1 becomes "".
                                if (age >= 0) {
                                    ageStr = String.valueOf(age);
                                }

                                //利用ユーザーの都道府県を取得
                                String pref = sp.getString("PREF_CODE", "");

                                //利用ユーザーの市区町村を取得
                                String shiku = sp.getString("CITY_CODE", "");

                                // Adds five values in order: prize id, sex, age, prefecture code
                                // and city code. Each is inserted as-is, and unset values become
                                // empty strings.
                                intent.putExtra( "url", SpAppURL.SUBSCRIPTION_KOUKOKU+String.format("?id=%s&s=%s&a=%s&p=%s&c=%s",prize_id,sex,ageStr,pref,shiku) );
                                intent.putExtra("start_link", true);
                                startActivity(intent);

                            }else{
                                // Starts a second request on its own AsyncTask. It fetches the
                                // full form definition for this prize.
                                openSubscriptionForm(prize_id);
                            }
                        }
                    } catch ( JSONException ex ) {
                        // JSON解析例外判定
                        Log.e( TAG, ex.getMessage(), ex );
                        showErrorDialog(R.string.subscription_get_error_msg);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



    }

    private void openSubscriptionForm( String prize_id) {
        // Built once outside the task, so doInBackground ignores its params.
        final String apiUrl = SpAppURL.SUBSCRIPTION_DATA + prize_id;

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground( String... params ) {
                // Fetches the form definition. A failed request shows the prize error dialog in
                // onPostExecute.
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet( apiUrl );
                } catch ( IOException ex ) {
                    // HTTP通信例外判定
                    Log.e( TAG, ex.getMessage(), ex );
                }

                return result;
            }

            @Override
            protected void onPostExecute( String result ) {
                // 応募フォーム情報取得完了
                if ( result == null ) {
                    // http通信エラー
                    showErrorDialog(R.string.subscription_get_error_msg);
                    return;
                }

                JSONObject jobj;
                try {
                    jobj = new JSONObject(result);
                    String hook_url = jobj.optString("hook_url", "");

                    // Only a hook_url longer than one character is used. It opens inside
                    // WebViewActivity, unlike the external browser used in
                    // openSubscriptionFromTelop.
                    if (hook_url != "" && hook_url.length() > 1) {
                        Log.d("hook_url", "URL : " + hook_url);

                        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
                        intent.putExtra("start_link", true);
                        intent.putExtra("url", jobj.optString("hook_url", ""));
                        startActivity(intent);
                        return;
                    }
                    // Every field below is read with getString, which throws if the key is
                    // missing. Any absent field stops building the object, and the catch block
                    // shows the prize error dialog instead of a screen.
                    SubscriptionInfoData mInfoData = new SubscriptionInfoData();

                    mInfoData.setId(Integer.parseInt(jobj.getString("id")));
                    mInfoData.setViewtext(jobj.getString("viewtext"));
                    mInfoData.setLink_label(jobj.getString("link_label"));
                    mInfoData.setLink_url(jobj.getString("link_url"));
                    mInfoData.setTitle(jobj.getString("title"));
                    mInfoData.setUse_address(jobj.getString("use_address"));
                    mInfoData.setUse_name(jobj.getString("use_name"));
                    mInfoData.setUse_pic(jobj.getString("use_pic"));
                    mInfoData.setUse_furigana(jobj.getString("use_furigana"));
                    mInfoData.setUse_nickname(jobj.getString("use_nickname"));
                    mInfoData.setUse_age(jobj.getString("use_age"));
                    mInfoData.setUse_sex(jobj.getString("use_sex"));
                    mInfoData.setUse_mailaddress(jobj.getString("use_mailaddress"));
                    mInfoData.setUse_tel(jobj.getString("use_tel"));
                    mInfoData.setUse_blood(jobj.getString("use_blood"));
                    mInfoData.setUse_keyword(jobj.getString("use_keyword"));
                    mInfoData.setUse_present(jobj.getString("use_present"));
                    mInfoData.setUse_impression(jobj.getString("use_impression"));
                    mInfoData.setUse_survey(jobj.getString("use_survey"));
                    mInfoData.setSurvey_title(jobj.getString("survey_title"));
                    mInfoData.setRequire_address(jobj.getString("require_address"));
                    mInfoData.setRequire_name(jobj.getString("require_name"));
                    mInfoData.setRequire_pic(jobj.getString("require_pic"));
                    mInfoData.setRequire_furigana(jobj.getString("require_furigana"));
                    mInfoData.setRequire_nickname(jobj.getString("require_nickname"));
                    mInfoData.setRequire_age(jobj.getString("require_age"));
                    mInfoData.setRequire_sex(jobj.getString("require_sex"));
                    mInfoData.setRequire_mailaddress(jobj.getString("require_mailaddress"));
                    mInfoData.setRequire_tel(jobj.getString("require_tel"));
                    mInfoData.setRequire_blood(jobj.getString("require_blood"));
                    mInfoData.setRequire_keyword(jobj.getString("require_keyword"));
                    mInfoData.setRequire_present(jobj.getString("require_present"));
                    mInfoData.setRequire_impression(jobj.getString("require_impression"));
                    mInfoData.setRequire_survey(jobj.getString("require_survey"));
                    mInfoData.setPresent_name(jobj.getString("present_name"));

                    List<SubscriptionPresentData> mPresentList = new ArrayList<SubscriptionPresentData>();
                    // A present field whose string form is "null" leaves the list empty. Otherwise
                    // that string is parsed again as an array of objects, each with present_no and
                    // present_name.
                    if (!"null".equals(jobj.getString("present"))) {
                        // presentをJSON配列として解析
                        JSONArray present = new JSONArray(jobj.getString("present"));

                        for (int i = 0; i < present.length(); i++) {
                            JSONObject presentJson = present.getJSONObject(i);
                            SubscriptionPresentData presentObj = new SubscriptionPresentData();
                            presentObj.setPresentNo(presentJson.getString("present_no"));
                            presentObj.setPresentName(presentJson.getString("present_name"));
                            mPresentList.add(presentObj);
                        }
                    }

                    mInfoData.setImpression_title(jobj.getString("impression_title"));
                    mInfoData.setPresent(mPresentList);
                    mInfoData.setSurvey1(jobj.getString("survey1"));
                    mInfoData.setSurvey2(jobj.getString("survey2"));
                    mInfoData.setSurvey3(jobj.getString("survey3"));
                    mInfoData.setSurvey4(jobj.getString("survey4"));
                    mInfoData.setSurvey5(jobj.getString("survey5"));
                    mInfoData.setSurvey6(jobj.getString("survey6"));
                    mInfoData.setSurvey7(jobj.getString("survey7"));
                    mInfoData.setSurvey8(jobj.getString("survey8"));
                    mInfoData.setSurvey9(jobj.getString("survey9"));
                    mInfoData.setSurvey10(jobj.getString("survey10"));
                    mInfoData.setUse_koukoku(jobj.getString("use_koukoku"));
                    mInfoData.setKoukoku_timing(jobj.getString("koukoku_timing"));//広告応募可能で広告応募が優先かどうかの判別フラグ
                    mInfoData.setLink_label(jobj.getString("link_label"));
                    mInfoData.setLink_url(jobj.getString("link_url"));
                    mInfoData.setTop_img(jobj.getString("app_img_filename1"));

                    //空メール受付フラグを保持
                    mInfoData.setUse_free_text(jobj.getString("use_free_text"));
                    //空メールアドレスを保持
                    mInfoData.setFree_text(jobj.getString("free_text"));


                    // Passes the filled SubscriptionInfoData under the "data" key, so
                    // SubscriptionActivity receives the whole form definition in one extra.
                    Intent intent = new Intent(NotificationHistoryActivity.this, SubscriptionActivity.class);
                    intent.putExtra("data", mInfoData);
                    intent.putExtra("start_link", true);
                    startActivity(intent);

                } catch (JSONException ex) {
                    // JSON解析例外判定
                    Log.e(TAG, ex.getMessage(), ex);
                    showErrorDialog(R.string.subscription_get_error_msg);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // ニュース画面へ
    void startNews() {
        // Opens a fixed news page in WebViewActivity.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.NEWS);
        startActivity(intent);
    }

    // イベント画面へ
    void startEvent() {
        // Opens the event screen, which chooses its own content.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebEventActivity.class);
        intent.putExtra("start_link", true);
        startActivity(intent);
    }

    // 主催枠一覧画面へ
    void startEventList() {
        // Each of these screens opens a fixed API page inside WebViewActivity.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.EVENT_LINK_LIST);
        startActivity(intent);
    }

    // 交通情報画面へ
    void startTraffic() {
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.TRAFFIC);
        startActivity(intent);
    }

    // ソーシャル情報画面へ
    void startSNS() {
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.SNS);
        startActivity(intent);
    }


    // 星占い画面へ
    void startHoroscope() {
        // The stored constellation code goes into the type parameter; it is empty when none has
        // been set.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        //星座の種類を取得
        String constellation_code = SpAppPref.getPref(this).getString("CONSTELLATION_CODE", "");
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.HOROSCOPE+constellation_code);
        startActivity(intent);
    }


    // 天気情報画面へ
    void startWeather() {
        // Opens the weather screen, which loads its own content.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebWeatherActivity.class);
        intent.putExtra("start_link", true);
        startActivity(intent);
    }

    // 防災情報画面へ
    void startBosai() {
        // Opens the disaster information page inside WebViewActivity.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url", SpAppURL.BOSAI);
        startActivity(intent);
    }

    // クーポン画面へ
    void startCoupon() {
        // WebCouponActivity reads its URL from the "INTENT_ACTION_EXTRA_URL" key rather than
        // "url", and the key must match what that screen reads. The user id sent is the stored
        // rnb_id, or empty when none is stored.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebCouponActivity.class);

        //RnbIDを取得
        String rnb_id = SpAppPref.getPref(this).getString("rnb_id", "");

        intent.putExtra("start_link", true);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON+rnb_id);
        startActivity(intent);
    }

    // ポイント画面へ
    void startPoint() {
        // Builds the point page URL from the stored rnb_id.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebPointActivity.class);

        //RnbIDを取得
        SharedPreferences sp = SpAppPref.getPref(this);
        String rnb_id = sp.getString("rnb_id", "");

        //ユーザー名を取得
        String userName = sp.getString("pointUserName","");

        String init_url = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + rnb_id;

        // user_name is appended only when a name is stored. For example, an empty name gives just
        // the uuid parameter.
        if (!"".equals(userName)) {
            init_url = init_url + "&user_name=" + Uri.encode(userName);
        }

        intent.putExtra( "start_link", true );
        intent.putExtra("url", init_url);
        startActivity(intent);
    }

    // 問合せ画面へ
    void startContact() {
        // Like the coupon screen, WebChoiceActivity takes its URL under the
        // "INTENT_ACTION_EXTRA_URL" key.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebChoiceActivity.class);

        //RnbIDを取得
        String rnb_id = SpAppPref.getPref( this ).getString("rnb_id","");

        intent.putExtra( "start_link", true );
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.CHOICE_CONTACT + rnb_id);
        startActivity(intent);
    }

    // アンケート画面へ
    void startChoice( String id ) {
        //RnbIDを取得
        String rnb_id = SpAppPref.getPref(this).getString("rnb_id", "");

        // The survey id goes into pid and the stored rnb_id into uuid, both through String.format.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebChoiceActivity.class);
        intent.putExtra( "start_link", true );
        intent.putExtra( "INTENT_ACTION_EXTRA_URL", String.format(SpAppURL.CHOICE_PARENT,id,rnb_id));
        startActivity(intent);
    }

    // youtube画面へ
    void startYouTube() {
        // Goes back to the existing MainActivity with CLEAR_TOP and a target extra, so
        // MainActivity picks the section itself.
        Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("target","in-app://home_youtube/");
        startActivity(intent);
    }

    // 歩数計画面へ
    void startStep() {
        // Same URL pattern as startPoint: the uuid is always sent and user_name only when it is
        // stored.
        Intent intent = new Intent(NotificationHistoryActivity.this, WebHosuuActivity.class);

        //RnbIDを取得
        SharedPreferences sp = SpAppPref.getPref(this);
        String rnb_id = sp.getString("rnb_id", "");

        //ユーザー名を取得
        String userName = sp.getString("pointUserName","");

        String init_url = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + rnb_id;

        if (!"".equals(userName)) {
            init_url = init_url + "&user_name=" + Uri.encode(userName);
        }

        intent.putExtra( "start_link", true );
        intent.putExtra("url", init_url);
        startActivity(intent);
    }

    // スタンプラリー
    void startStamprally() {
        // Opens the stamp rally list page in its own activity.
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        intent.putExtra("start_link", true);
        intent.putExtra("url",SpAppURL.URL_STAMPRALLY_TOP);
        startActivity(intent);
    }

    // PUSH設定のFirebase解析追加対応用
    void startSettingPUSH(){
       ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_notification");

        // The settings analytics event above is sent before the push settings screen opens.
        Intent intent = new Intent(NotificationHistoryActivity.this, SettingsPushActivity.class);
        intent.putExtra("start_link",true);
        startActivity(intent);
    }


    /**
     * Handles keys on ACTION_DOWN before normal dispatch. Menu is swallowed. Back stops a page
     * still loading; otherwise it mirrors the header back button: it goes back in WebView history
     * or leaves the screen, reopening MainActivity first when startLinkFlag is set. Both keys
     * return true, so the event stops here; ACTION_UP and other keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        //===============================================================
        //キー操作
        //===============================================================
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            //メニューボタン
            if( event.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
                // Consuming the menu key does nothing on this screen.
                return true;

            } else if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {

                // A page still loading is only stopped, as in onKeyDown.
                if( isLoading ) {
                    webView.stopLoading();

                //最後のWebページに戻る
                } else if (webView!= null &&
                        webView.canGoBack()) {
                    webView.goBack();

                } else {

                    if( startLinkFlag ) {
                        Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } ;
                    finish();
                }
                // Consumed whether the WebView went back or the activity finished.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }


}
