/*
 * Process-wide Application that sets the static instance in onCreate, then creates
 * FirebaseAnalytics and the AppModel that other code reaches through getInstance().getModel(). It
 * logs analytics events stamped with the send time rounded down to ten minutes, and appends the
 * user's id, city, gender and age from preferences as query parameters to links. getInstance
 * returns null until onCreate has run.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomApplication extends Application {
    static final String TAG = "CustomApplication";

    static final boolean DEBUG = false;

    //back_key判断
    private Boolean launched_App  = false;

    private static CustomApplication instance = null;
    private AppModel mModel;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static CustomApplication getInstance() {
        return instance;
    }

    /**
     * モデルクラスの取得.
     *
     * @return モデルクラス
     */
    public AppModel getModel() {
        return mModel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mModel = new AppModel(this);
    }

    //back_key判定用
    public void setLaunchedApp(Boolean flag){
        launched_App = flag;
    }
    public Boolean getLaunched_App(){
        return launched_App;
    }

    //firebaseに保存する関数
    public void setFirebaseParameter(String eventName, Bundle bundle) {
        //送信時刻（10分単位）
        Date d = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HHmm", Locale.US);
        String str = format.format(d);
        // Replacing the last minute digit with 0 rounds down to ten minutes: "1437" becomes
        // "1430".
        String sendStr = str.substring(0, str.length() - 1) + "0";

        // The caller's bundle is changed in place, gaining output_time before it is logged.
        bundle.putString("output_time", sendStr);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void setFirebaseParameter(String eventName) {
        Bundle firebaseBundle = new Bundle();
        //送信時刻（10分単位）
        Date d = new Date();
        SimpleDateFormat format = new SimpleDateFormat("HHmm", Locale.US);
        String str = format.format(d);
        String sendStr = str.substring(0, str.length() - 1) + "0";

        firebaseBundle.putString("output_time", sendStr);

        mFirebaseAnalytics.logEvent(eventName, firebaseBundle);
    }

    public String setHTBLinkParameter(String url) {
        // URLs containing www3 are returned without parameters.
        if(url.contains("www3")) {
            return url;
        }
        SharedPreferences preferences = SpAppPref.getPref(CustomApplication.this);

        //誕生日
        String birthday = preferences.getString("BIRTHDATE", "");

        //年齢計算
        Date date = new Date();
        SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        int age = 0;
        if(!birthday.isEmpty()) {
            // Same yyyyMMdd subtraction as AppModel.getAge, but an empty birthday gives age 0
            // rather than -1 and a future date is not rejected.
            int birth_thisyear = Integer.parseInt(dformat.format(date)) - Integer.parseInt(birthday);
            age = birth_thisyear / 10000;
        }

        String cityName = preferences.getString("CITY_NAME", "");

        //性別
        String temp_gender = preferences.getString("SEX", "");
        if(!"".equals(temp_gender)) {
            String[] genderArray = new String[]{"", "男性", "女性", "その他", "未回答"};
            // SEX values "1" to "4", the KEY_ constants of AppModel, index the matching labels
            // directly; index 0 is only a placeholder.
            temp_gender = genderArray[Integer.parseInt(temp_gender)];
        }

        String gender = "";
        String encodecity = "";

        try {
            // UTF-8 is a standard charset, so the catch is not expected to run; the value would
            // then stay empty.
            encodecity = URLEncoder.encode(cityName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        try {
            gender = URLEncoder.encode(temp_gender, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String userId = SpAppPref.getPref(CustomApplication.this).getString("rnb_id", "");
        String ageStr = String.valueOf(age);

        if(!url.contains("?")) {
            //urlにパラメータ無し
            url = url + "?uuid=" + userId + "&city=" + encodecity + "&gender=" + gender + "&age=" + ageStr;
        }else {
            // The check on uuid=<id> stops the parameters being appended a second time to a URL
            // that already carries them.
            if(!url.contains("uuid=" + userId)) {
                url = url + "&uuid=" + userId + "&city=" + encodecity + "&gender=" + gender + "&age=" + ageStr;
            }
        }

        return url;
    }
}
