/*
 * Converts between strings and Date objects using SimpleDateFormat patterns in the Japanese
 * locale, and checks that a string is an exact yyyyMMddHHmm timestamp. Each call builds its own
 * formatter.
 */
package jp.co.velsafen.htbapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {
    /**
     * 文字列をパターンに従いDate変換する
     * @param date_str 日付の文字列
     * @param pattern パターン例：yyyy/MM/dd
     * @return 日付オブジェクト
     */
    public static Date stringToDate(String date_str, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPAN);
        Date d = null;
        try {
            d = sdf.parse(date_str);
        } catch (ParseException e) {
        }
        // Returns null when date_str cannot be parsed, so callers must check the result before
        // using it.
        return d;
    }

    /**
     * 日付をパターンに従いString変換する
     * @param d 日付オブジェクト
     * @param pattern パターン例：yyyy/MM/dd
     * @return 文字列
     */
    public static String dateToString(Date d, String pattern) {
        String s = "";
        s = new SimpleDateFormat(pattern, Locale.JAPAN).format(d);
        return s;
    }
    /**
     * yyyyMMddHHmm 形式：観測日時
     * @param collect
     * @return
     */
    public static boolean checkCollectDateTime(String collect){
        boolean b =false;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmm" , Locale.ENGLISH) ;
            Date date = sdf.parse(collect) ;
            String str = sdf.format(date) ;
            // Formatting the parsed date back and comparing it rejects text that the lenient
            // parser accepts by rolling over, such as a minute of 60 or a day of 32, and text with
            // trailing characters.
            b = collect.equals(str) ;
        }catch(ParseException e){
        }
        return b;
    }
}
