/*
 * Shows the settings menu. onCreate sets a title-less layout and wires each menu row to log a
 * Firebase parameter through CustomApplication and then open its screen. The header back button is
 * the only control that logs nothing. The point and pedometer rows build their page URLs from the
 * rnb_id and pointUserName preferences. The notification, user-info and history rows open fixed
 * activities, and the terms row opens SpAppURL.TERMS_OF_USE in a WebViewActivity. The app's
 * version name is shown at the end of onCreate.
 */
package jp.co.velsafen.htbapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.velsafen.htbapp.util.AppVersion;

public class SettingsActivity extends RnbBaseActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_top);
        initBottomNavigation(0, false);

        // ヘッダー部ボタン
        ImageView btnHeaderBack = (ImageView) findViewById(R.id.btnHeaderBack);
        // Back only finishes this activity, returning to whatever started it.
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();

            }
        });

        // 通知設定
        FrameLayout mPushbtn = (FrameLayout) findViewById(R.id.pushBtn);
        mPushbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_notification");

                Intent intent = new Intent(SettingsActivity.this, SettingsPushActivity.class);
                startActivity(intent);

            }
        });

        // ユーザー情報
        FrameLayout mPrivatebtn = (FrameLayout) findViewById(R.id.privateBtn);
        mPrivatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_user_info");

                Intent intent = new Intent(SettingsActivity.this, SettingsPrivateActivity.class);
                startActivity(intent);

            }
        });

        // 所有ポイント
        FrameLayout mPointbtn = (FrameLayout) findViewById(R.id.pointBtn);
        mPointbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_point");

                Intent intent = new Intent(SettingsActivity.this, WebPointActivity.class);

                SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
                String uuid = pref.getString("rnb_id", "");
                String pointUserName = pref.getString("pointUserName", "");

                // uuid is appended as stored, while the user name goes through Uri.encode so
                // spaces or non-ASCII text stay valid in the query; with no saved name the
                // user_name parameter is left off.
                String ptUrl = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + uuid;
                if(!"".equals(pointUserName)) ptUrl += ("&user_name=" + Uri.encode(pointUserName));

                // The page address reaches the next screen only through the "url" extra.
                intent.putExtra("url", ptUrl);
                startActivity(intent);

            }
        });

        // 歩数計ボタン
        FrameLayout mHosuubtn = (FrameLayout) findViewById(R.id.hosuukeiBtn);
        mHosuubtn.setOnClickListener(new View.OnClickListener() {
            // checkPointLogin from the base class runs first, and the pedometer page opens right
            // after it, since nothing here checks a result.
            @Override
            public void onClick(View v) {
                // ポイント判定
                SettingsActivity.super.checkPointLogin();

                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_pedometer");

                SharedPreferences pref = SpAppPref.getPref(SettingsActivity.this);
                String uuid = pref.getString("rnb_id", "");
                String pointUserName = pref.getString("pointUserName", "");

                Intent intent = new Intent(SettingsActivity.this, WebHosuuActivity.class);

                // Built the same way as the point URL: raw uuid, and an encoded user_name only
                // when one is saved.
                String ptUrl = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + uuid;
                if(!"".equals(pointUserName)) ptUrl += ("&user_name=" + Uri.encode(pointUserName));

                intent.putExtra("url", ptUrl);
                startActivity(intent);
            }
        });

        // 通知ヒストリボタン
        FrameLayout mHistorybtn = (FrameLayout) findViewById(R.id.historyBtn);
        mHistorybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_notification_history");

                Intent intent = new Intent(SettingsActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "push");

                startActivity(intent);
            }
        });

        // 利用規約
        FrameLayout mPolicybtn = (FrameLayout) findViewById(R.id.policyBtn);
        mPolicybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_setting_terms");

                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                intent.putExtra("url", SpAppURL.TERMS_OF_USE);
                startActivity(intent);
            }
        });

        // Version設定
        String versionName = AppVersion.getVersionName(getApplication());
        // Shows the name returned by AppVersion.getVersionName as it is in version_no.
        TextView text = (TextView) findViewById(R.id.version_no);
        text.setText(versionName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
