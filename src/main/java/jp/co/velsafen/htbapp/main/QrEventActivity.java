/*
 * Runs the ZXing scanner for event codes. At creation it gathers the caller's event ID and the
 * user's profile values from preferences. Scans repeat until the text carries the event prefix or
 * the scan is cancelled. On a match, showCheckPage waits one second and then fills
 * SpAppURL.EVENT_CHECK_PAGE with the user ID, area, sex, birth date, event ID and scanned number,
 * in that order. It appends the encoded user name when present, opens WebEventActivity with that
 * URL and finishes.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * QRのイベントクラス.
 *
 */
public class QrEventActivity extends Activity {

    /**
     * IntentAction用のキー.
     */
    static final String INTENT_ACTION_EXTRA_ID = "event_id";

    /**
     * タグ.
     */
    private static final String TAG = "QrEventActivity";

    /**
     * Read from the launching intent, and null if the caller did not supply the extra.
     */
    private String mEventId;        // 呼び出し元から渡されたイベントID
    private String mEventNo;        // 読み取ったイベント番号
    private String mUserId;         // RNB-ID or MNP-ID
    private String mPrefCode;
    private String mCityCode;
    private String mCityName;
    private String mSex;
    private String mBirthDate;
    private String mPointUserName;	// user_name

    private IntentIntegrator integrator;        // QR読み取り

    /**
     * ハンドラ.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        // イベントID取得
        mEventId = getIntent().getStringExtra(INTENT_ACTION_EXTRA_ID);

        // ユーザ情報
        SharedPreferences pref = SpAppPref.getPref(QrEventActivity.this);
        mUserId = pref.getString("rnb_id", "");

        mPrefCode = pref.getString("PREF_CODE","");
        // Both area fields start empty, so the one not chosen below is sent as an empty value.
        mCityCode = "";
        mCityName = "";
        // Users whose prefecture code equals AppModel.MAIN_PREF_CODE send a city code, and all
        // others send the encoded city name, so at most one of the two is non-empty.
        if( AppModel.MAIN_PREF_CODE.equals(mPrefCode) ) {
            mCityCode = pref.getString("CITY_CODE","");
        }
        else {
            mCityName = pref.getString("CITY_NAME","");
            try {
            	// The city name is URL-encoded here and the user name where the URL is built. The
            	// other parameters go into the URL raw.
            	mCityName = URLEncoder.encode(mCityName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a standard charset on every Java platform, so this fallback is not
				// expected to run.
				mCityName = "";
			}
        }

        mSex = pref.getString("SEX","");
        mBirthDate = pref.getString("BIRTHDATE","");
        mPointUserName = pref.getString("pointUserName","");

        integrator = new IntentIntegrator(QrEventActivity.this);         // QR読み取り

        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);       // ビープ音無効
        integrator.setOrientationLocked(true);  // 端末の向きを維持するか
        integrator.setPrompt("");       // 読み取り画面の下に文字を表示しない

        // The capture screen returns its result through onActivityResult below.
        integrator.initiateScan();
    }

    /**
     * QR読取後の処理.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // A null result means the request was not this integrator's scan, and it goes to the
        // superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // QRコードが読み取れない
            if(result.getContents() == null) {
                // A scan that ends without a code, for example after pressing back, closes this
                // screen.
                finish();
            }
            else {
                String contents = result.getContents();

                // 「HtbGetEventNo」からの番号のみ取得
                if(contents.startsWith("HtbGetEventNo") && contents.length() > 13) {
                    // "HtbGetEventNo" is 13 characters, and index 14 also skips the separator
                    // after it. For example, "HtbGetEventNo_42" gives "42". The prefix alone is
                    // scanned again like any other code.
                    mEventNo = contents.substring(14);
                    // QR読取後、結果画面に遷移
                    handler.postDelayed(showCheckPage, 1000);
                }
                else {
                    // QR読取続行（メッセージなし）
                    integrator.setBeepEnabled(false);       // ビープ音無効
                    integrator.setOrientationLocked(true);  // 端末の向きを維持するか
                    // Any text without the event prefix restarts scanning with the same
                    // integrator.
                    integrator.initiateScan();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * WebEventActivityの画面遷移
     */
    private final Runnable showCheckPage = new Runnable() {
        // Runs one second after a match on the main thread, using the fields set in onCreate and
        // onActivityResult.
        public void run() {
        	String _url;

            // イベント参加Web画面へのリンクを作成
            _url = String.format(SpAppURL.EVENT_CHECK_PAGE,
                    mUserId, mPrefCode, mCityCode, mCityName, mSex, mBirthDate, mEventId, mEventNo);
            // The user name goes in under the parameter un, unlike the user_name used by the other
            // QR screens, and only when it is non-empty.
            if( null != mPointUserName && !("".equals(mPointUserName)) ) {
				_url += "&un="+Uri.encode(mPointUserName);
			}

            Intent _intent = new Intent(QrEventActivity.this, WebEventActivity.class);
            // WebEventActivity receives the finished URL under the extra key url.
            _intent.putExtra("url", _url);

            // Web画面へ遷移
            startActivity(_intent);
            // Finishing removes this scanner host from the back stack.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
}
