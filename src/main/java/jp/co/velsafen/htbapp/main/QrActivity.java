/*
 * Opens the ZXing scanner at once, reading the user's stored ID and user name first. Each scan
 * result comes back through onActivityResult. Text with the coupon prefix ends the loop, and any
 * other text starts a new scan. After a match, the showGetPage runnable waits one second, then
 * builds a coupon URL from the scanned number, the user ID and the optional user name. It hands
 * that URL to WebCouponActivity and finishes, and a cancelled scan simply finishes.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * QR読み取りクラス.
 *
 */
public class QrActivity extends Activity {

    /**
     * タグ.
     */
    private static final String TAG = "QrActivity";

    /**
     * Kept in a field so that onActivityResult can reuse the same configured integrator to scan
     * again.
     */
    private IntentIntegrator integrator;  // QR読み取り
    private String mCouponNo;       // 読み取ったクーポン番号
    private String mUserId;         // RNB-ID or MNP-ID
    private String prefcode;
    private String citycode;
    private String sex;
    private String birthday;
    private String checkNo;          // チェックするか
    private String pointUserName;    // user_name

    /**
     * ハンドラ.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_qr);

        // チェックするかどうかを受け取る
        checkNo = getIntent().getStringExtra("checkNo");

        // ユーザNoを取得
        SharedPreferences pref = SpAppPref.getPref(QrActivity.this);
        // Each value falls back to an empty string when its key is missing.
        mUserId = pref.getString("rnb_id", "");
        prefcode = pref.getString("PREF_CODE","");
        citycode = pref.getString("CITY_CODE","");
        sex = pref.getString("SEX","");
        birthday = pref.getString("BIRTHDATE","");
        pointUserName = pref.getString("pointUserName","");

        integrator = new IntentIntegrator(QrActivity.this);         // QR読み取り

        // Points the integrator at this app's scanner subclass instead of the library's default
        // capture screen.
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);       // ビープ音無効
        integrator.setOrientationLocked(true);  // 端末の向きを維持するか
        integrator.setPrompt("");       // 読み取り画面の下に文字を表示しない

        // initiateScan starts the capture screen for a result, so control comes back through
        // onActivityResult rather than continuing here.
        integrator.initiateScan();
    }

    /**
     * QR読取後の処理.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // ZXing returns null when requestCode is not its own scan request, and such results go to
        // the superclass below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // QRコードが読み取れない
            if(result.getContents() == null) {
                // Null contents mean the scan ended without a code, for example after pressing
                // back, so the screen closes.
                finish();
            }
            else {
                String contents = result.getContents();

                // 「HtbGetCouponNo」からのクーポン番号のみ取得
                if(contents.startsWith("HtbGetCouponNo") && contents.length() > 14) {
                    // The prefix "HtbGetCouponNo" is 14 characters, and index 15 also skips the
                    // one character after it. For example, "HtbGetCouponNo:123" gives "123".
                    // The prefix alone is scanned again like any other code.
                    mCouponNo = contents.substring(15);
                    // QR読取後、クーポン取得結果画面に遷移
                    handler.postDelayed(showGetPage, 1000);
                }
                else {
                    // QR読取続行（メッセージなし）
                    integrator.setBeepEnabled(false);       // ビープ音無効
                    integrator.setOrientationLocked(true);  // 端末の向きを維持するか
                    // Each unrecognised code starts a fresh scan, so the loop ends only on a
                    // coupon code or a cancel.
                    integrator.initiateScan();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * WebCouponActivityの画面遷移
     */
    private final Runnable showGetPage = new Runnable() {
        // Runs on the main thread one second after a match, reading mCouponNo and mUserId as they
        // were set before the post.
        public void run() {
            // 新クーポンWeb画面へのリンクを作成
            String _url = "https://ap.broadcaster.example/api/coupon3/new_coupon_get.php?get_no="+mCouponNo+"&user_id="+mUserId;

            // The user name is added only when it is non-empty, and Uri.encode escapes it, so
            // "Taro Y" becomes "Taro%20Y".
            if( null != pointUserName && !("".equals(pointUserName)) ) {
                _url += "&user_name=" + Uri.encode(pointUserName);
            }

            Intent _intent = new Intent(QrActivity.this, WebCouponActivity.class);
            // The receiving screen must read the URL under this same extra key.
            _intent.putExtra("INTENT_ACTION_EXTRA_URL", _url);

            // Web画面へ遷移
            startActivity(_intent);
            // Finishing here keeps this screen off the back stack, so back from the web page skips
            // the scanner.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    private FirebaseAnalytics mFirebaseAnalytics;
}
