/*
 * Reads this app's versionCode and versionName from PackageManager by its own package name. Both
 * getters go through getPackageInfo, which logs and returns null when the package is not found,
 * and each getter turns that null into 0 or an empty string so callers never get null.
 */
package jp.co.velsafen.htbapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * アプリのバージョン情報（マニフェストの versionCode / versionName）
 */
public class AppVersion {

    private static final String TAG = "AppVersion";

    /** バージョンコード。取得できない場合は0 */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** バージョン名。取得できない場合は空文字 */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
