/*
 * Checks a stamp-rally QR code against the spot the user is expected to visit. onCreate loads the
 * user ID, the user name and the expected spot ID from preferences and starts the ZXing scanner.
 * Scans repeat until the text carries the stamp prefix or the user cancels. One second after a
 * match, showCheckPage compares the scanned spot with the expected one. A match builds the stamp
 * URL and a mismatch uses the error URL, and either way the result opens WebStamprallyActivity
 * before this screen finishes.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * QRのスタンプラリークラス.
 *
 */
public class QrStamprallyActivity extends Activity {

    /**
     * タグ.
     */
    private static final String TAG = "QrStamprallyActivity";

    private String qrSpotId;        // 読み取ったスポットNo
    /**
     * Compared for exact equality with qrSpotId, and an empty string when the preference is
     * missing.
     */
    private String requestSpotId;   // 期待しているスポット番号
    private String mUserId;         // RNB-ID or MNP-ID
    private String mPointUser;      // RNBユーザネーム

    private IntentIntegrator integrator;        // QR読み取り

    /**
     * ハンドラ.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        // ユーザ情報
        SharedPreferences pref = SpAppPref.getPref(QrStamprallyActivity.this);
        mUserId = pref.getString("rnb_id", "");
        mPointUser = pref.getString("pointUserName","");
        // If this is empty, only a scan that ends right after the separator, such as
        // "HtbGetStamp:", gives an equal spot ID.
        requestSpotId = pref.getString("SR_SPOT_ID", "");

        integrator = new IntentIntegrator(QrStamprallyActivity.this);         // QR読み取り

        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);       // ビープ音無効
        integrator.setOrientationLocked(true);  // 端末の向きを維持するか
        integrator.setPrompt("");               // 読み取り画面の下に文字を表示しない

        // The scan result comes back through onActivityResult below.
        integrator.initiateScan();
    }

    /**
     * QR読取後の処理.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A null result means the request was not this integrator's scan, and it is passed to the
        // superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // QRコードが読み取れない
            if(result.getContents() == null) {
                // A scan without a code, for example after pressing back, closes the screen.
                finish();
            }
            else {
                String contents = result.getContents();

                // 「HtbGetStamp」からのスポット番号のみ取得
                if(contents.startsWith("HtbGetStamp") && contents.length() > 11) {
                    // "HtbGetStamp" is 11 characters, and index 12 skips one more separator
                    // character. For example, "HtbGetStamp:7" gives "7". The prefix alone is
                    // scanned again like any other code.
                    qrSpotId = contents.substring(12);
                    // QR読取後、結果画面に遷移
                    handler.postDelayed(showCheckPage, 1000);
                }
                else {
                    // QR読取続行（メッセージなし）
                    integrator.setBeepEnabled(false);       // ビープ音無効
                    integrator.setOrientationLocked(true);  // 端末の向きを維持するか
                    // Any text without the stamp prefix restarts scanning, and nothing is shown to
                    // the user.
                    integrator.initiateScan();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * WebStamprallyActivityの画面遷移
     */
    private final Runnable showCheckPage = new Runnable() {
        // Runs one second after a match, when qrSpotId has already been set, so the equals call
        // below has a non-null receiver.
        public void run() {
        	String _url = "https://ap.broadcaster.example/api/stamprally/stamp_get.php?uuid="+mUserId;

            // The match is exact and case-sensitive, so a scanned "7" matches a stored "7" but not
            // "07".
            if(qrSpotId.equals(requestSpotId)){
            	// 比較が取れる場合スタンプ取得結果画面へのリンクを作成
                _url += "&user_name="+Uri.encode(mPointUser);
                _url += "&spot_id="+qrSpotId;
            }
            else{
            	// 比較が取れない場合エラー画面へのリンクを作成
                _url = SpAppURL.URL_STAMPRALLY_ERROR;
            }

            // Logs the chosen URL at verbose level under the tag move.
            Log.v("move", _url);

            Intent _intent = new Intent(QrStamprallyActivity.this, WebStamprallyActivity.class);
            // WebStamprallyActivity gets either URL under the same extra key url.
            _intent.putExtra("url", _url);

            // Web画面へ遷移
            startActivity(_intent);
            // Finishing keeps the scanner host out of the back stack whichever page was chosen.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
}
