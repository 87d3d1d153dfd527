/*
 * Bridges a WebView page to values stored in the SpAppPref preferences through
 * @JavascriptInterface methods. Most read methods copy a fixed set of keys into a JSONObject and
 * return its text, using "" for each unset key. setTapDataJson instead returns a stored string as
 * it is. The write methods take values from the page, edit through one editor per call and commit
 * with apply at the end. Saving a different point user also resets the model database and step
 * log, and removing it stops StepSensorService.
 */
package jp.co.velsafen.htbapp.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.velsafen.htbapp.service.StepSensorService;
import jp.co.velsafen.htbapp.util.EnpDb;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RnbJavascriptInterface {
    /**
     * Used only to open the SpAppPref preferences; the database and service calls go through
     * CustomApplication.getInstance() instead.
     */
    private final Context mContext;

    public RnbJavascriptInterface(Context c) {
        this.mContext = c;
    }

    /**
     * Returns address, name, mail, nickname and sex for a form; unlike setUserDataJson, the city
     * goes under commoncityname, and furigana, phone and birth data are left out.
     */
    @JavascriptInterface
    public String setFormDataJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("zip", pref.getString("ZIP_CODE", ""));
            jsonObj.put("prefname", pref.getString("PREF_NAME", ""));
            jsonObj.put("commoncityname", pref.getString("CITY_NAME", ""));
            jsonObj.put("townname", pref.getString("TOWN", ""));
            jsonObj.put("flatname", pref.getString("ROOM", ""));
            jsonObj.put("name", pref.getString("FULL_NAME", ""));
            jsonObj.put("mailaddress", pref.getString("MAIL_ADDRESS", ""));
            jsonObj.put("nickname", pref.getString("CONTRIBUTION_NAME", ""));
            jsonObj.put("sex", pref.getString("SEX", ""));
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the keys put so far are still returned
            // below.
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Returns the full profile, splitting BIRTHDATE into year, month and day and adding an age
     * computed against today's date.
     */
    @JavascriptInterface
    public String setUserDataJson() {
        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("zip", pref.getString("ZIP_CODE", ""));
            jsonObj.put("prefname", pref.getString("PREF_NAME", ""));
            jsonObj.put("cityname", pref.getString("CITY_NAME", ""));
            jsonObj.put("townname", pref.getString("TOWN", ""));
            jsonObj.put("flatname", pref.getString("ROOM", ""));
            jsonObj.put("name", pref.getString("FULL_NAME", ""));
            jsonObj.put("furigana", pref.getString("FURIGANA", ""));
            jsonObj.put("mailaddress", pref.getString("MAIL_ADDRESS", ""));
            jsonObj.put("nickname", pref.getString("CONTRIBUTION_NAME", ""));
            jsonObj.put("tel", pref.getString("TEL_NUMBER", ""));
            jsonObj.put("sex", pref.getString("SEX", ""));
            String birthdate = pref.getString("BIRTHDATE", "");
            // BIRTHDATE is expected as an eight-digit yyyyMMdd string; only the exact empty string
            // takes the blank branch, so a shorter or non-numeric value throws from substring or
            // parseInt, which the JSONException catch does not handle.
            if ( !"".equals(birthdate) ) {
                jsonObj.put("birthdate_y", birthdate.substring(0, 4));
                // parseInt drops the leading zero, so a month of "04" is sent as "4"; the day
                // below is treated the same way.
                jsonObj.put("birthdate_m", String.valueOf(Integer.parseInt(birthdate.substring(4, 6))));
                jsonObj.put("birthdate_d", String.valueOf(Integer.parseInt(birthdate.substring(6))));
                Date date = new Date();
                // Locale.US keeps the formatted digits ASCII so parseInt can read them.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
                String currentTime = sdf.format(date);
                // Subtracting the two yyyyMMdd numbers and dividing by 10000 gives whole years,
                // because the MMdd part only carries into the year once the birthday has passed; a
                // difference of 339895 gives 33.
                int age = (Integer.parseInt(currentTime) - Integer.parseInt(birthdate)) / 10000;
                jsonObj.put("age", String.valueOf(age));
            } else {
                // Without a birthdate the four keys are still sent, as empty strings.
                jsonObj.put("birthdate_y", "");
                jsonObj.put("birthdate_m", "");
                jsonObj.put("birthdate_d", "");
                jsonObj.put("age", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Stores the point user name passed from the page and, when it differs from the one saved
     * before, resets the step data.
     */
    @JavascriptInterface
    public void savePointUser(String pointUserName) {
        // SPにパスポートユーザーを保存
        SharedPreferences pref = SpAppPref.getPref(this.mContext);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("pointUserName", pointUserName);

        // The putString above is not visible through pref until apply, so this reads the
        // previously saved name, or "" if none was saved.
        String preName = pref.getString("pointUserName", "");
        // The same name again leaves the database alone, while a first save after no name counts
        // as a change.
        if(!preName.equals(pointUserName)) {
            // パスポートユーザーを入れ替えた場合はスマートステップログは削除する
            CustomApplication.getInstance().getModel().initDB();

            // ステップログ削除
            EnpDb db = CustomApplication.getInstance().getModel().mDb;
            // Builds yesterday's date; Calendar months are 0-based, hence the +1 below.
            Calendar nowCal = Calendar.getInstance();
            nowCal.add(Calendar.DATE, -1);
            db.deleteSmartStepLog(nowCal.get(Calendar.YEAR),nowCal.get(Calendar.MONTH)+1, nowCal.get(Calendar.DATE));
        }
        // Commits the new name after the reset, in memory at once and to disk asynchronously.
        editor.apply();
    }

    /**
     * Clears the point user, marks the step sensor unavailable and stops StepSensorService.
     */
    @JavascriptInterface
    public void removePointUser() {
        // SPからパスポートユーザーを削除
        SharedPreferences pref = SpAppPref.getPref(this.mContext);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("pointUserName");

        // 歩数計サービス停止
        editor.putBoolean("sp.stepsensor.user.available", false);
        Intent i = new Intent(CustomApplication.getInstance(), StepSensorService.class);
        CustomApplication.getInstance().stopService(i);

        // Both the removal and the false flag take effect only here, after the service has already
        // been told to stop.
        editor.apply();
    }

    /**
     * Returns city code, sex, the raw yyyyMMdd birthdate and the point user name for a coupon
     * form.
     */
    @JavascriptInterface
    public String setCouponFormDataJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("citycode", pref.getString("CITY_CODE", ""));
            jsonObj.put("sex", pref.getString("SEX", ""));
            jsonObj.put("birthday", pref.getString("BIRTHDATE", ""));
            jsonObj.put("user_name", pref.getString("pointUserName", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    @JavascriptInterface
    public String setTapDataJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        // Hands back the stored coupon_shop_dic text without parsing it; when the key is absent
        // the page gets a small JSON object literal instead of empty text.
        return pref.getString("coupon_shop_dic", "{\"\":\"\"}");
    }

    /**
     * Returns contact fields, point user name and city code, plus sex and an age band derived from
     * the birthdate.
     */
    @JavascriptInterface
    public String setQuestionFormDataJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("mailaddress", pref.getString("MAIL_ADDRESS", ""));
            jsonObj.put("nickname", pref.getString("CONTRIBUTION_NAME", ""));
            jsonObj.put("tel", pref.getString("TEL_NUMBER", ""));
            jsonObj.put("user_name", pref.getString("pointUserName", ""));
            // Unlike the other keys, a missing city code falls back to a fixed non-empty default.
            jsonObj.put("citycode", pref.getString("CITY_CODE", "9999999"));
            jsonObj.put("sex", pref.getString("SEX", ""));
            String birthdate = pref.getString("BIRTHDATE", "");
            // When StringUtils.isEmptyTrm reports the birthdate empty, sex is overwritten with ""
            // and no age key is added.
            if (!StringUtils.isEmptyTrm(birthdate)) {

                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
                String currentTime = sdf.format(date);
                int age = (Integer.parseInt(currentTime) - Integer.parseInt(birthdate)) / 10000;
                String age_str = "";
                // Age becomes a decade band: under 10 is "0", over 99 is "10", otherwise age
                // divided by 10, so 37 gives "3" and 99 gives "9".
                if (age < 10) {
                    age_str = "0";
                } else if (age > 99) {
                    age_str = "10";
                } else {
                    int round10age = (int) Math.floor(age / 10);
                    age_str = String.valueOf(round10age);
                }
                jsonObj.put("age", age_str);
            } else {
                // 誕生日が未入力の場合は性別を空に
                jsonObj.put("sex", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Returns postal address, full name and phone for a prize form, with no mail, nickname or
     * birth data.
     */
    @JavascriptInterface
    public String setQuestionPrizeFormDataJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("zip", pref.getString("ZIP_CODE", ""));
            jsonObj.put("prefname", pref.getString("PREF_NAME", ""));
            jsonObj.put("cityname", pref.getString("CITY_NAME", ""));
            jsonObj.put("townname", pref.getString("TOWN", ""));
            jsonObj.put("flatname", pref.getString("ROOM", ""));
            jsonObj.put("name", pref.getString("FULL_NAME", ""));
            jsonObj.put("tel", pref.getString("TEL_NUMBER", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Returns the rnb_id value as uuid together with the point user name.
     */
    @JavascriptInterface
    public String setUserIdJson() {

        SharedPreferences pref = SpAppPref.getPref(this.mContext);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("uuid", pref.getString("rnb_id", ""));
            jsonObj.put("user_name", pref.getString("pointUserName", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Stores the spot id the page passes under SR_SPOT_ID and returns nothing.
     */
    @JavascriptInterface
    public void getSpotId(String spot_id) {

        // スポットIDを保存
        SharedPreferences pref = SpAppPref.getPref(this.mContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SR_SPOT_ID", spot_id);
        editor.apply();
    }
}
