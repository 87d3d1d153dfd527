/*
 * Base screen that, when created, asks the point server once per calendar day for a login bonus,
 * shows any message the server returns and saves today's date so later screens skip the request.
 * The saved date lives under "pointDate" while no user name is stored and under "pointUserDate"
 * once one is, so guest and signed-in bonuses are tracked apart. onCreate must run before the
 * other methods, because it sets the preferences and the dialog builder they use. Subclasses also
 * get typed point requests, a login-state check that drops a stale user name, window brightness
 * and a bottom bar whose taps open web screens and finish this one, optionally after a
 * confirmation dialog.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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

public class RnbBaseActivity extends AppCompatActivity {
    static final String TAG = "RnbBaseActivity";

    /**
     * Tab chosen while the confirmation dialog is open (0 home, 1 point, 2 horoscope, 3 step, 4
     * HP); the positive button reads it to decide where to go.
     */
    private int mSelectedNavi;
    /**
     * Set only by initBottomNavigation with isAlert true and never cleared here, so once set it
     * stays on for this screen even if the bar is set up again without the alert.
     */
    private boolean mNeedAlert = false;

    /**
     * Assigned in onCreate; every network and navigation helper reads it, so none may run before
     * onCreate.
     */
    SharedPreferences mSp;
    /**
     * One builder shared by both point requests; each response sets title, message and button
     * again before show, so a later response replaces what an earlier one set.
     */
    AlertDialog.Builder pointAlertDialog;
    private AlertDialog.Builder naviAlertDialog;

    /**
     * Values sent as "type" to the point-add API; only ACTION_LOGIN is used here, the rest are for
     * callers of callPointAddApiWithType.
     */
    static final String ACTION_LOGIN = "1";
    static final String ACTION_MESSAGE = "4";
    static final String ACTION_MOVIE = "3";
    static final String ACTION_PRIZE = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts true so that a missing saved date (first launch, or first launch after signing
        // in) triggers the request.
        Boolean isNewDay = true;
        mSp = SpAppPref.getPref(this);
        String sharedDate;
        // The key follows the current sign-in state: a user who signs in on a day the guest bonus
        // was taken finds "pointUserDate" empty and is asked again that day.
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
            // Same pattern and locale as the save in onPostExecute; the check is plain string
            // equality, so both must match exactly. Default time zone, so "today" is the device's
            // local day, e.g. "2024/03/05" saved today equals today's string and skips the call.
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

        // An unset id falls back to "" and is still sent.
        String param_uuid = mSp.getString("rnb_id", "");
        // Captured at request time; onPostExecute uses it to pick the date key, so a sign-in
        // during the request still saves under the old state's key.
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
                    // A failed post leaves result null, so nothing is shown or saved and the next
                    // onCreate tries again.
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (result == null) {
                    return ;
                }
                Log.i(TAG, result);

                try {
                    // Malformed JSON lands in the catch below, also before the date is saved, so
                    // it too is retried next time.
                    final JSONObject json = new JSONObject(result);
                    // The server decides whether to show the dialog: an absent or empty "message"
                    // shows nothing, nor does a screen already finishing (the date is still saved).
                    final String message = json.optString("message", "");
                    if(!message.equals("") && !isFinishing()){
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
                    // Mirrors the key choice in onCreate so the next check reads what is written
                    // here.
                    if("".equals(user_name)){
                        editor.putString("pointDate", nowDateStr);
                    }else {
                        editor.putString("pointUserDate", nowDateStr);
                    }
                    // apply writes asynchronously; the in-memory value is visible to the next read
                    // at once.
                    editor.apply();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        };

        // 実行！
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 種別を指定してポイント加算
     */
    protected void callPointAddApiWithType(String action, String k_id){
        // Posts a point event of the given type, with user_name and k_id only when non-empty.
        // Unlike the login call it saves no date, so there is no daily limit here; the response
        // only drives the dialog.
        Log.i(TAG, "callPointAddApiWithType");

        String param_uuid = mSp.getString("rnb_id", "");
        final String user_name = mSp.getString("pointUserName", "");

        final HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("uuid",param_uuid);
        postParams.put("type", action);
        if(!"".equals(user_name)){
            postParams.put("user_name",user_name);
        }
        // An empty k_id is left out of the request rather than sent blank.
        if(!"".equals(k_id)){
            postParams.put("k_id",k_id);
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
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (result == null) {
                    return ;
                }
                Log.i(TAG, result);

                try {
                    final JSONObject json = new JSONObject(result);
                    final String message = json.optString("message", "");
                    // Same rule as the login call: no dialog for an empty message or a finishing
                    // screen.
                    if(!message.equals("") && !isFinishing()){
                        pointAlertDialog.setTitle("ポイント");
                        pointAlertDialog.setMessage(message);
                        pointAlertDialog.setPositiveButton("OK", null);
                        pointAlertDialog.show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        };

        // 実行！
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ログイン状態確認
     */
    protected void checkPointLogin(){
        // Asks the server whether the stored user name is still logged in and forgets it if not;
        // without a stored name no request is made.
        Log.i(TAG, "checkPointLogin");

        String param_uuid = mSp.getString("rnb_id", "");
        final String user_name = mSp.getString("pointUserName", "");
        if("".equals(user_name)){
            // ログインデータなし
            return;
        }

        final HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("uuid",param_uuid);
        postParams.put("user_name",user_name);

        // AsyncTaskの生成と実行
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String result = null;
                try {
                    // Unlike the point calls, this posts to the logout-check endpoint and sends no
                    // type.
                    result = hm.doPost(SpAppURL.URL_POINT_LOGOUT_CHECK_API, postParams, "UTF-8");

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (result == null) {
                    return ;
                }
                Log.i(TAG, result);

                try {
                    final JSONObject json = new JSONObject(result);
                    // A response lacking "result" defaults to "-1" and so also clears the name;
                    // any other value keeps it, as does a network or JSON failure.
                    final String resultFlag = json.optString("result", "-1");
                    if("-1".equals(resultFlag)){
                        // ログイン状態じゃないのでユーザー名削除
                        SharedPreferences.Editor editor = mSp.edit();
                        // With the name gone, onCreate switches to the "pointDate" key and later
                        // requests and tab URLs leave out user_name.
                        editor.remove("pointUserName");
                        editor.apply();
                    }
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
     * 画面の明るさを設定する
     */
    protected void setScreenBrightness(final float brightness) {
        // Brightness is per window: 0 to 1 forces a level, a negative value returns to the system
        // setting. The attributes must be set back for the change to take effect.
        Window mainWindow = getWindow();
        WindowManager.LayoutParams mainParams = mainWindow.getAttributes();
        mainParams.screenBrightness = brightness;
        mainWindow.setAttributes(mainParams);
    }

    /**
     * フッターナビゲーションの生成
     */
    protected void initBottomNavigation(final int activeIdx, final boolean isAlert){
        // Layouts without a bottom_nav view are skipped silently.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        if(bottomNavigationView == null) return;
        bottomNavigationView.setItemIconTintList(null); // アイコンの色付けを無効にする
        // Builds the confirmation dialog only when asked; the listener below shows it instead of
        // navigating whenever mNeedAlert is set.
        if(isAlert){
            mNeedAlert = true;
            naviAlertDialog = new AlertDialog.Builder(this);
            naviAlertDialog.setTitle("確認");
            naviAlertDialog.setMessage("現在の画面を破棄して移動します。\nよろしいですか？");
            naviAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mSelectedNavi was set just before show, so OK opens the tab that was tapped.
                    if(mSelectedNavi == 0) {
                        startMain();
                    } else if(mSelectedNavi == 1) {
                        startPoint();
                    } else if(mSelectedNavi == 2) {
                        startHoroscope();
                    } else if(mSelectedNavi == 3) {
                        startStep();
                    } else if(mSelectedNavi == 4) {
                        startHp();
                    }
                }
            });
            // Cancel does nothing; because the listener returns false the bar's highlight stays
            // where it was.
            naviAlertDialog.setNegativeButton("キャンセル", null);
        }
        // Indices 1 to 5 mark that menu item as the current screen; any other value, such as 0,
        // leaves the selection as the view set it.
        if(activeIdx == 1) {
            bottomNavigationView.getMenu().getItem(1).setChecked(true);
        } else if(activeIdx == 2) {
            bottomNavigationView.getMenu().getItem(2).setChecked(true);
        } else if(activeIdx == 3) {
            bottomNavigationView.getMenu().getItem(3).setChecked(true);
        } else if(activeIdx == 4) {
            bottomNavigationView.getMenu().getItem(4).setChecked(true);
        } else if(activeIdx == 5) {
            bottomNavigationView.getMenu().getItem(5).setChecked(true);
        }

        // ナビゲーションメニュー設定
        bottomNavigationView.setOnItemSelectedListener(
                new NavigationBarView.OnItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        int id = item.getItemId();
                        if(id == R.id.item_home){
                            if(mNeedAlert){
                                mSelectedNavi = 0;
                                naviAlertDialog.show();
                            } else {
                                startMain();
                            }
                        }else if(id == R.id.item_point){
                            if(mNeedAlert){
                                mSelectedNavi = 1;
                                naviAlertDialog.show();
                            } else {
                                startPoint();
                            }
                        }else if(id == R.id.item_horoscope){
                            if(mNeedAlert){
                                mSelectedNavi = 2;
                                naviAlertDialog.show();
                            } else {
                                startHoroscope();
                            }
                        } else if(id == R.id.item_hosuu){
                            if(mNeedAlert){
                                mSelectedNavi = 3;
                                naviAlertDialog.show();
                            } else {
                                startStep();
                            }
                        } else if(id == R.id.item_hp){
                            if(mNeedAlert){
                                mSelectedNavi = 4;
                                naviAlertDialog.show();
                            } else {
                                startHp();
                            }
                        }
                        // Returning false keeps the tapped item from being shown selected, so the
                        // highlight stays on this screen's tab while it finishes or the dialog
                        // asks.
                        return false;
                    }
                });
    }

    /**
     * フッターナビゲーションを表示する
     */
    protected void showBottomNavigation(){
        // Unlike initBottomNavigation there is no null check, so the layout must contain
        // bottom_nav.
        findViewById(R.id.bottom_nav).setVisibility(View.VISIBLE);
    }

    /**
     * フッターナビゲーションを非表示にする
     */
    protected void hideBottomNavigation(){
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        findViewById(R.id.bottom_nav).setVisibility(View.INVISIBLE);
    }

    /**
     * ホームタブタップ時の画面遷移
     */
    private void startMain(){
        // 解析ログ
        CustomApplication application = CustomApplication.getInstance();
        // Passes the tab's event name to the application before moving on; each tab helper does
        // the same with its own name.
        application.setFirebaseParameter("htb_navi_home");

        Intent intent_tab = new Intent(this, MainActivity.class);
        // With both flags an existing MainActivity in the stack is reused and the screens above it
        // are cleared, instead of a new instance being stacked.
        intent_tab.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_tab.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent_tab);
        // Each tab helper finishes this screen, so tab switches replace it rather than piling up
        // in the back stack.
        finish();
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

        // The id is appended as stored, without encoding.
        String pointUrl = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + rnb_id;
        if(!"".equals(user_name)){
            // user_name is URL-encoded, as it may hold spaces, "&" or other reserved characters.
            pointUrl += "&user_name=" + Uri.encode(user_name);
        }

        Intent intent_point = new Intent(this, WebPointActivity.class);
        intent_point.putExtra("url", pointUrl);
        startActivity(intent_point);
        finish();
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
        // "01" is used when no constellation code has been saved.
        String constellation_code = sp.getString("CONSTELLATION_CODE", "01");

        Intent intent_seiza = new Intent(this, WebViewActivity.class);
        // The code is appended directly to the horoscope base URL.
        String url = SpAppURL.HOROSCOPE + constellation_code;
        intent_seiza.putExtra("url", url);
        startActivity(intent_seiza);
        finish();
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
        // Built like the point URL: id as stored, user_name encoded and added only when present.
        String stepUrl = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + rnb_id;
        if(!"".equals(user_name)){
            stepUrl += "&user_name=" + Uri.encode(user_name);
        }

        intent_step.putExtra("url", stepUrl);
        startActivity(intent_step);
        finish();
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
        // The only tab with a fixed URL and no stored values.
        intent_hp.putExtra("url", SpAppURL.HOMEPAGE);
        startActivity(intent_hp);
        finish();
    }
}
