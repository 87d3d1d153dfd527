/*
 * Static string helpers for blank checks, mail address format, full-width digit conversion,
 * Japanese weekday labels and stack-trace text.
 */
package jp.co.velsafen.htbapp.util;

import android.app.DialogFragment;

import java.util.regex.Pattern;

/**
 * 文字列関連のユーティリティクラス.
 *
 */
public class StringUtils extends DialogFragment {

    /**
     * 入力されたデータが空白か判断
     * */
    public static boolean isEmptyTrm(String text){
        // null and strings made only of characters up to U+0020 count as empty. A full-width space
        // is not removed by trim, so it counts as content.
        return (text == null || text.trim().length() == 0);
    }

    /**
     * 入力されたアドレスが不正な形式か判断
     * @return true :エラー false:問題なし
     * */
    public static boolean isInvalidMailAddress(String email){
        Pattern pattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
        // matches() must cover the whole string, so any text before or after the address makes it
        // invalid.
        return !(pattern.matcher(email)).matches();
    }

    /**
     * 全角数字を半角数字に変換（UTF-8）
     */
    public static String changeNumFullToHalf(String strVal){
        String strConvStr = null;

        if ( strVal != null )
        {
            StringBuilder builder = new StringBuilder(strVal);

            for ( int index=0; index<builder.length(); index++ )
            {
                char all = builder.charAt(index);
                // This range holds the full-width digits 0 to 9. Subtracting 65248 maps each to
                // ASCII, for example 65296 - 65248 = 48, the code of '0'.
                if ( ( all >= 65296 ) && ( all <= 65305 ) )
                {
                    all -= 65248;
                    builder.setCharAt(index, all );
                }
            }

            strConvStr = builder.toString();
        }

        return strConvStr;
    }

    /**
     * 日本語の曜日を取得する
     * @param dayOfWeek
     * @return
     */
    public static String getWeekDay(int dayOfWeek){
        final String[] weekLabel = {
            "(日)",
            "(月)",
            "(火)",
            "(水)",
            "(木)",
            "(金)",
            "(土)"
        };
        // dayOfWeek runs from 1 to 7: 1 gives (日) and 7 gives (土). Any other value throws
        // ArrayIndexOutOfBoundsException.
        return weekLabel[dayOfWeek -1];
    }

    /**
     * 例外のスタックトレースを文字列にして返す。
     * @param e
     * @return
     */
    public static String convertStackTrace(Exception e) {
        StackTraceElement[] steArray = e.getStackTrace();

        // The first line holds the exception class and message, followed by one line per stack
        // frame. Causes are not included.
        String errorReport = e.getClass() + ":" + e.getMessage() + "\n";
        for (int i = 0, len = steArray.length; i < len; i++) {
            errorReport += steArray[i].toString() + "\n";
        }

        return errorReport;
    }
}
