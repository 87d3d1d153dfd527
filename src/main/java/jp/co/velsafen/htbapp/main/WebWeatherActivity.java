package jp.co.velsafen.htbapp.main;

import android.content.Intent;

import java.util.Arrays;

/**
 * 天気詳細画面
 * Extras: "url" (weather_detail.php?citycode=..., from the top weather panel), "isToday" ("1"/"0",
 * handed on to the page as a query parameter) and "start_link". Without "url" the page of the stored weather point
 * is shown, with the same code mapping as TopWeatherFragment.
 */
public class WebWeatherActivity extends WebViewActivity {

    @Override
    protected String getStartUrl(Intent intent) {
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
        if (url != null) {
            String isToday = intent.getStringExtra("isToday");
            return isToday == null ? url : url + "&isToday=" + isToday;
        }
        String cityCode = SpAppPref.getPref(this).getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);
        // 道外の地点は送らず、デフォルト地点にする
        if (Arrays.asList(AppModel.DOUGAI_CODE).contains(cityCode)) {
            cityCode = AppModel.WEATHER_POINT_DEFAULT;
        }
        return SpAppURL.WEATHER_DETAIL_PAGE + cityCode;
    }
}
