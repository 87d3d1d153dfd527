/*
 * FragmentActivity counterpart of the base screen: onCreate runs the same once-per-day login-point
 * request, keeping guest and signed-in dates under separate keys, and shows the server's message.
 * Its bottom bar has no confirmation dialog and no way to mark a tab; the home tap launches
 * nothing, and the other tabs start their web screens without finishing this one, so back returns
 * here. onCreate must run first, since it sets the preferences and dialog builder the request
 * uses.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.velsafen.htbapp.util.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RnbBaseFragmentActivity extends FragmentActivity {
    static final String TAG = "RnbBaseFragmentActivity";

    /**
     * Set in onCreate and read by the request and the tab helpers' callers; nothing here may use
     * it earlier.
     */
    SharedPreferences mSp;
    AlertDialog.Builder pointAlertDialog;

    /**
     * Sent as "type" so the server treats the request as the daily login bonus.
     */
    static final String ACTION_LOGIN = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True by default, so a missing saved date triggers the request.
        Boolean isNewDay = true;
        mSp = SpAppPref.getPref(this);
        String sharedDate;
        // Key chosen by sign-in state, matching the save in onPostExecute.
        if("".equals(mSp.getString("pointUserName", ""))){
            sharedDate = mSp.getString("pointDate", "");
        }else{
            sharedDate = mSp.getString("pointUserDate", "");
        }
        // ダイアログ
        pointAlertDialog = new AlertDialog.Builder(this);

        // 1日1回
        if(!"".equals(sharedDate)){
            Date date = new Date();
            // Must match the save format exactly, since the dates are compared as strings in the
            // device's local time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            String nowDateStr = sdf.format(date);

            if(sharedDate.equals(nowDateStr)){
                // 同じ日付の場合
                isNewDay = false;
            }
        }
        if(isNewDay){
            callLoginPointAddApi();
        }
    }

    /*
     プライベート処理
     */
    /**
     * ログインポイント取得APIをコール
     */
    private void callLoginPointAddApi(){

        // Missing id falls back to "" and is still sent.
        String param_uuid = mSp.getString("rnb_id", "");
        // Captured when the request starts and reused after it ends to pick the date key.
        final String user_name = mSp.getString("pointUserName", "");

        final HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("uuid",param_uuid);
        postParams.put("type", ACTION_LOGIN);
        if(!"".equals(user_name)){
            postParams.put("user_name",user_name);
        }

        // AsyncTaskの生成と実行
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String result = null;
                try {
                    result = hm.doPost(SpAppURL.URL_POINT_ADD, postParams, "UTF-8");

                } catch (IOException e) {
                    // On failure result stays null, nothing is saved and the next onCreate
                    // retries.
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (result == null) {
                    return ;
                }

                try {
                    final JSONObject json = new JSONObject(result);
                    final String message = json.optString("message", "");
                    // No dialog on a screen left or rotated meanwhile; the date is still saved.
                    if(!message.equals("") && !isFinishing() && !isDestroyed()){
                        pointAlertDialog.setTitle("ポイント");
                        pointAlertDialog.setMessage(message);
                        pointAlertDialog.setPositiveButton("OK", null);
                        pointAlertDialog.show();
                    }

                    // 今日の日付
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    String nowDateStr = sdf.format(date);
                    SharedPreferences.Editor editor = mSp.edit();
                    if("".equals(user_name)){
                        editor.putString("pointDate", nowDateStr);
                    }else{
                        editor.putString("pointUserDate", nowDateStr);
                    }
                    // Also skipped when the JSON fails to parse, which leads to a retry next time.
                    editor.apply();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        };

        // 実行！
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     外部処理
     */
    /**
     * フッターナビゲーションの生成
     */
    protected void initBottomNavigation(){
        // Layouts without a bottom_nav view are skipped silently.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        if(bottomNavigationView == null) return;
        bottomNavigationView.setItemIconTintList(null); // アイコンの色付けを無効にする

        // ナビゲーションメニュー設定
        bottomNavigationView.setOnItemSelectedListener(
                new NavigationBarView.OnItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        int id = item.getItemId();
                        if(id == R.id.item_home){
                            // Returning true lets the bar mark home as selected while staying on
                            // this screen.
                            return true;
                        }else if(id == R.id.item_point){
                            startPoint();
                        }else if(id == R.id.item_horoscope){
                            startHoroscope();
                        }else if(id == R.id.item_hosuu){
                            startStep();
                        }else if(id == R.id.item_hp){
                            startHp();
                        }
                        // false keeps the tapped item unselected, since the new screen opens on
                        // top of this one.
                        return false;
                    }
                });
    }

    /**
     * ポイントタブタップ時の画面遷移
     */
    private void startPoint(){
        // 解析ログ
        CustomApplication application = CustomApplication.getInstance();
        application.setFirebaseParameter("htb_navi_point");
        // ポイントタブ
        SharedPreferences sp = SpAppPref.getPref(this);
        String rnb_id = sp.getString("rnb_id", "");
        String user_name = sp.getString("pointUserName", "");

        // Id appended as stored; only user_name is encoded, and only when present.
        String pointUrl = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + rnb_id;
        if(!"".equals(user_name)){
            pointUrl += "&user_name=" + Uri.encode(user_name);
        }

        Intent intent_point = new Intent(this, WebPointActivity.class);
        intent_point.putExtra("url", pointUrl);
        // No finish here, unlike the AppCompat base, so this activity stays in the back stack.
        startActivity(intent_point);
    }

    /**
     * 星座タブタップ時の画面遷移
     */
    private void startHoroscope(){
        // 解析ログ
        CustomApplication application = CustomApplication.getInstance();
        application.setFirebaseParameter("htb_navi_horoscope");
        // 星座タブ
        SharedPreferences sp = SpAppPref.getPref(this);
        // "01" when no constellation code has been saved.
        String constellation_code = sp.getString("CONSTELLATION_CODE", "01");

        Intent intent_seiza = new Intent(this, WebViewActivity.class);
        String url = SpAppURL.HOROSCOPE + constellation_code;
        intent_seiza.putExtra("url", url);
        startActivity(intent_seiza);
    }

    /**
     * 歩数タブタップ時の画面遷移
     */
    private void startStep(){
        // 解析ログ
        CustomApplication application = CustomApplication.getInstance();
        application.setFirebaseParameter("htb_navi_pedometer");
        // 歩数タブ
        SharedPreferences sp = SpAppPref.getPref(this);
        String rnb_id = sp.getString("rnb_id", "");
        String user_name = sp.getString("pointUserName", "");

        Intent intent_step = new Intent(this, WebHosuuActivity.class);
        String stepUrl = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + rnb_id;
        if(!"".equals(user_name)){
            stepUrl += "&user_name=" + Uri.encode(user_name);
        }

        intent_step.putExtra("url", stepUrl);
        startActivity(intent_step);
    }

    /**
     * HPタブタップ時の画面遷移
     */
    private void startHp(){
        // 解析ログ
        CustomApplication application = CustomApplication.getInstance();
        application.setFirebaseParameter("htb_navi_hp");
        // HPタブ
        Intent intent_hp = new Intent(this, WebViewActivity.class);
        intent_hp.putExtra("url", SpAppURL.HOMEPAGE);
        startActivity(intent_hp);
    }
}
