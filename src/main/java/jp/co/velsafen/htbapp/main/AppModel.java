/*
 * Keeps app-wide state: the prefecture, city and weather-city lists that other code stores and
 * reads back as the same list objects, and an EnpDb created on the first initDB call. It also
 * holds shared constants and static helpers for dates, age, mail-address checks and connectivity.
 * CustomApplication.onCreate builds the instance that getModel() returns. The date helpers work on
 * Calendar fields or on yyyyMMdd integers, and getAge reads the same BIRTHDATE preference as
 * CustomApplication.setHTBLinkParameter.
 */
package jp.co.velsafen.htbapp.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.velsafen.htbapp.util.EnpDb;
import jp.co.velsafen.htbapp.util.StringUtils;

/**
 * アプリの各種状態保持を担うクラス.
 *
 */
public class AppModel {

    private final CustomApplication mApp;

    AppModel(final CustomApplication app) {
        mApp = app;
    }

    /** public 定数、変数 */
    public static final String WEATHER_POINT_DEFAULT = "0110000";
    public static final String MAIN_PREF_CODE = "01";
    public static final int DOUGAI_NUM = 9;
    /**
     * DOUGAI_NAME and DOUGAI_CODE are parallel arrays of nine entries, matching DOUGAI_NUM, so
     * index i of one pairs with index i of the other.
     */
    public static final String[] DOUGAI_NAME = { "東北", "関東", "中部", "北陸", "関西", "中国",
            "四国", "九州", "沖縄", };
    public static final String[] DOUGAI_CODE = { "9999990", "9999991", "9999992",
            "9999993", "9999994", "9999995", "9999996", "9999997", "9999998", };

    /** 定数 * */
    static final String TAG = "AppModel";
    static final boolean DEBUG = false;
    static final String LEFT_MENU = "1";
    static final String BOTTOM_MENU = "2";
    static final String RIGHT_MENU = "3";
    static final int MAIN_PREF_POS = 0;
    static final int MAX_AGE_SPINNER = 126;
    public static final String[] CONSTELLATION = { "おひつじ座", "おうし座", "ふたご座",
            "かに座", "しし座", "おとめ座", "てんびん座", "さそり座", "いて座", "やぎ座", "みずがめ座", "うお座", };

    //　性別
    public static final String KEY_MALE = "1";
    public static final String KEY_FEMALE = "2";
    public static final String KEY_OTHER = "3";
    public static final String KEY_UNANSWERED = "4";
    /**
     * Each KEY_ value pairs with the VALUE_ label of the same suffix, and the keys "1" to "4" are
     * the indexes CustomApplication.setHTBLinkParameter uses to pick these labels.
     */
    public static final String VALUE_MALE = "男性";
    public static final String VALUE_FEMALE = "女性";
    public static final String VALUE_OTHER = "その他";
    public static final String VALUE_UNANSWERED = "未回答";

    /** private 変数 * */
    private ArrayList<String[]> mCityList;
    private ArrayList<String[]> mWeatherCityList;
    private ArrayList<String[]> mPrefList;

    public EnpDb mDb;

    //データベースを初期化メソッド
    public void initDB() {
        // Later calls keep the existing instance. The constructor gets the static application
        // instance, so CustomApplication.onCreate must have run first.
        if(mDb == null) {
            mDb = new EnpDb(CustomApplication.getInstance());
        }
    }

    /**
     * 天気の市区町村リスト
     *
     * @return 天気の市区町村リスト
     */
    public ArrayList<String[]> getWeatherCityList() {
        return mWeatherCityList;
    }

    /**
     * 天気の市区町村リスト
     * @param list 天気の市区町村リスト
     */
    public void setWeatherCityList(ArrayList<String[]> list) {
        mWeatherCityList = list;
    }


    /**
     * 都道府県リスト
     * @return 都道府県リスト
     */
    public ArrayList<String[]> getPrefList() {
        return mPrefList;
    }

    /**
     * 都道府県リスト
     * @param list 都道府県リスト
     */
    public void setPrefList(ArrayList<String[]> list) {
        mPrefList = list;
    }

    /**
     * 市区町村リスト
     * @return 市区町村リスト
     */
    public ArrayList<String[]> getCityList() {
        return mCityList;
    }

    /**
     * 市区町村リスト
     * @param list 市区町村リスト
     */
    public void setCityList(ArrayList<String[]> list) {
        mCityList = list;
    }

    /** メソッド * */

    //月/日(曜日)の形で日付を返す
    public static String formatMDW(Calendar cal) {
        // Calendar.MONTH is zero-based, hence the +1, and %02d pads to two digits, so month index
        // 2 and day 9 on a Monday give 03/09(月).
        return String.format("%1$02d",cal.get(Calendar.MONTH)+1) + "/" + String.format("%1$02d",cal.get(Calendar.DATE)) + getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
    }

    //曜日表記文字列
    public static String getWeekDay(int dow) {
        String[] week = {"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dow - 1 indexes the array; a
        // value outside 1 to 7 throws ArrayIndexOutOfBoundsException.
        return week[dow - 1];
    }

    //今日の日付を yyyyMMdd の数値で返す
    public static int getToday() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat date_df = new SimpleDateFormat("yyyyMMdd");
        return Integer.parseInt(date_df.format(cal.getTime()));
    }

    //生年月日から年齢を取得
    public static int getAge(Context context) {
        int today = AppModel.getToday();
        String birthDate = SpAppPref.getPref(context).getString("BIRTHDATE", "");
        if(StringUtils.isEmptyTrm(birthDate)) {
            return -1;
        }
        int birth = Integer.parseInt(birthDate);
        if (birth > today) {
            return -1;
        }
        // Subtracting two yyyyMMdd numbers and dividing by 10000 drops the month-day part with a
        // borrow: with years 34 apart but today's MMdd 0315 before the birth MMdd 0420, the
        // difference is 339895 and the age is 33.
        return (today - birth) / 10000;
    }

    //日時変換
    public static Date ConvertDateFromString(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Date ret = null;
        try {
            // Locale.US keeps parsing independent of the device locale; input not in yyyy-MM-dd
            // HH:mm:ss form yields null instead of an exception.
            ret = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            ret = null;
        }
        return ret;
    }

    //メール判定処理
    public static boolean isValidMailAddress(String mailAddress, String[] error) {
        // [ -~] is printable ASCII from space to tilde and matches() must cover the whole string,
        // so full-width characters and the empty string fail here. Callers pass an array of at
        // least one element to receive the message.
        if(mailAddress.matches("[ -~]+") == false){
            // メールアドレスに全角文字が含まれているかどうかを判定
            error[0] = "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。";
            return false;
        }

        // メールアドレスの長さと「@」の位置をチェックする
        int mailLen = mailAddress.length();
        if (mailLen < 3) {
            error[0] = "メールアドレスが短すぎます。";
            return false;
        }
        // Dropping the first and last character means @ must sit at an inner position: "a@b"
        // passes, while "@ab" and "ab@" fail. Only presence is checked.
        if (mailAddress.substring(1, mailLen-1).indexOf("@") == -1) {
            error[0] = "メールアドレスに@が含まれていないか正しい位置にありません。";
            return false;
        }
        return true;
    }

    // ネットワーク接続状況チェック
    public static boolean checkNetwork(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            result = activeNetwork.isConnected();
        }
        return result;
    }

    public static <T> T autoCast(Object obj) {
        // The target type is inferred from the call site; a mismatch surfaces as
        // ClassCastException where the result is used, not here.
        return (T)obj;
    }
}
