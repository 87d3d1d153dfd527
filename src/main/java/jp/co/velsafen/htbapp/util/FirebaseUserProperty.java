/*
 * Copies the user's gender, age band and city from saved preferences into the analytics user
 * properties htb_gender, htb_age and htb_city, writing an empty string when the gender, birth date
 * or city is not set.
 */
package jp.co.velsafen.htbapp.util;

import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.velsafen.htbapp.main.AppModel;

public class FirebaseUserProperty {
    public void setAppUserProperty(SharedPreferences sharedPreferences, FirebaseAnalytics firebaseAnalytics) {

        //性別
        String gender = sharedPreferences.getString("SEX", "");
        if(!"".equals(gender)) {
            // SEX holds an index into genderLiteral, where 1 to 4 map to labels and 0 maps to an
            // empty label; a non-numeric or out-of-range value throws.
            int genderType = Integer.parseInt(gender);
            String[] genderLiteral = {"", "男性", "女性", "その他", "未回答"};
            firebaseAnalytics.setUserProperty("htb_gender", genderLiteral[genderType]);
        } else {
            firebaseAnalytics.setUserProperty("htb_gender", "");
        }
        // 年齢(year)に変換
        String birthdateLiteral = sharedPreferences.getString("BIRTHDATE", "");
        if (!StringUtils.isEmptyTrm(birthdateLiteral)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            int nowIntDate = Integer.parseInt(sdf.format(new Date()));
            int birthDate = Integer.parseInt(birthdateLiteral);
            // Today and the birth date are both yyyyMMdd integers, so dividing their difference by
            // 10000 gives completed years. Before this year's birthday, the month-day part of the
            // difference is negative, which lowers the quotient by one.
            int age = (nowIntDate - birthDate) / 10000;
            String ageCategory;
            if(age < 11)
                ageCategory = "0-10";
            else if(age < 18)
                ageCategory = "11-17";
            else if(age < 25)
                ageCategory = "18-24";
            else if(age < 35)
                ageCategory = "25-34";
            else if(age < 45)
                ageCategory = "35-44";
            else if(age < 55)
                ageCategory = "45-54";
            else if(age < 65)
                ageCategory = "55-64";
            else
                ageCategory = "65+";
            firebaseAnalytics.setUserProperty("htb_age", ageCategory);
        }
        else {
            firebaseAnalytics.setUserProperty("htb_age", "");
        }

        // 都市
        String prefectureCode = sharedPreferences.getString("PREF_CODE", "");
        String cityCode       = sharedPreferences.getString("CITY_CODE", "");
        String city           = sharedPreferences.getString("CITY_NAME", "");
        // Only the prefecture equal to AppModel.MAIN_PREF_CODE reports its city name, or an empty
        // string when the name is unset; any other prefecture code is reported as 県外.
        if(AppModel.MAIN_PREF_CODE.equals(prefectureCode)) {
            // 県コードが01の場合
            if("".equals(city)) {
                firebaseAnalytics.setUserProperty("htb_city", "");
            }
            else {
                firebaseAnalytics.setUserProperty("htb_city", city);
            }
        }
        else {
            // 県外
            firebaseAnalytics.setUserProperty("htb_city", "県外");
        }
    }
}
