/*
 * Scans a point-card QR code with the ZXing scanner and then opens a point-check web page.
 * onCreate loads the user ID and user name from preferences and starts scanning. onActivityResult
 * repeats the scan until the text carries the point prefix, or closes on a cancelled scan.
 * showCheckPage then runs after one second, builds the check URL from the user ID, the scanned
 * number and the optional encoded user name, passes it to WebPointActivity and finishes.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * QRのポイントクラス.
 *
 */
public class QrPointActivity extends Activity {

    /**
     * タグ.
     */
    private static final String TAG = "QrPointActivity";

    /**
     * Set from the scanned text just before showCheckPage is posted, so it is filled whenever the
     * runnable runs.
     */
    private String mPointNo;        // 読み取ったポイントカードNo
    private String mUserId;         // RNB-ID or MNP-ID
    private String pointUserName;	// user_name

    private IntentIntegrator integrator;        // QR読み取り

    /**
     * ハンドラ.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_qr);

        // ユーザNoを取得
        SharedPreferences pref = SpAppPref.getPref(QrPointActivity.this);
        // Missing keys give an empty string, which is then sent as an empty uuid.
        mUserId = pref.getString("rnb_id", "");
        pointUserName = pref.getString("pointUserName","");

        // The integrator is kept so that a rejected scan can be restarted with the same settings.
        integrator = new IntentIntegrator(QrPointActivity.this);         // QR読み取り

        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);       // ビープ音無効
        integrator.setOrientationLocked(true);  // 端末の向きを維持するか
        integrator.setPrompt("");       // 読み取り画面の下に文字を表示しない

        integrator.initiateScan();
    }

    /**
     * QR読取後の処理.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // ZXing returns null for requests that are not its scan, and those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // QRコードが読み取れない
            if(result.getContents() == null) {
                // A scan that ends without a code closes this screen.
                finish();
            }
            else {
                String contents = result.getContents();

                // 「HtbGetPointNo」からのポイントのみ取得
                if(contents.startsWith("HtbGetPointNo") && contents.length() > 13) {
                    // "HtbGetPointNo" is 13 characters, and index 14 skips one more separator
                    // character. For example, "HtbGetPointNo-987" gives "987". The prefix alone
                    // is scanned again like any other code.
                    mPointNo = contents.substring(14);
                    // QR読取後、ポイントカードチェック結果画面に遷移
                    handler.postDelayed(showCheckPage, 1000);
                }
                else {
                    // QR読取続行（メッセージなし）
                    integrator.setBeepEnabled(false);       // ビープ音無効
                    integrator.setOrientationLocked(true);  // 端末の向きを維持するか
                    // Restarting the scan keeps the user on the scanner until a point code arrives
                    // or they cancel.
                    integrator.initiateScan();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * WebPointActivityの画面遷移
     */
    private final Runnable showCheckPage = new Runnable() {
        public void run() {

            // ポイントカードチェックWeb画面へのリンクを作成
            String _url = "https://ap.broadcaster.example/api/point/code_check.php?uuid="+mUserId;
            // The scanned number is appended without encoding, so "HtbGetPointNo-987" ends the
            // base URL with "&k_id=987".
            _url += "&k_id="+mPointNo;

            // Only a non-empty user name is added, escaped with Uri.encode.
            if( null != pointUserName && !("".equals(pointUserName)) ) {
				_url += "&user_name="+Uri.encode(pointUserName);
			}

            // Logs the whole URL at verbose level under the tag move.
            Log.v("move", _url);

            Intent _intent = new Intent(QrPointActivity.this, WebPointActivity.class);
            // WebPointActivity receives the URL under the extra key url.
            _intent.putExtra("url", _url);

            // Web画面へ遷移
            startActivity(_intent);
            // Finishing keeps this scanner host out of the back stack.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
    private FirebaseAnalytics mFirebaseAnalytics;
}
