package jp.co.velsafen.htbapp.main;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * イベント画面
 * Extras: "url" (event entry page from QrEventActivity) and "start_link". Without "url" the event
 * list is shown, with the user parameters filled as QrEventActivity fills them.
 */
public class WebEventActivity extends WebViewActivity {

    @Override
    protected String getStartUrl(Intent intent) {
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
        if (url != null) {
            return url;
        }
        SharedPreferences pref = SpAppPref.getPref(this);
        String prefCode = pref.getString("PREF_CODE", "");
        String cityCode = "";
        String cityName = "";
        // 北海道(01)は市町村コード、それ以外は市町村名を送る
        if ("01".equals(prefCode)) {
            cityCode = pref.getString("CITY_CODE", "");
        } else {
            try {
                cityName = URLEncoder.encode(pref.getString("CITY_NAME", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cityName = "";
            }
        }
        return String.format(SpAppURL.EVENT, pref.getString("rnb_id", ""), prefCode, cityCode,
                cityName, pref.getString("SEX", ""), pref.getString("BIRTHDATE", ""));
    }
}
