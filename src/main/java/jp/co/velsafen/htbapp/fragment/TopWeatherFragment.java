/*
 * Shows a two-day weather forecast for one chosen city, with a city spinner and a one-line strip
 * of alert labels. onCreateView binds the views, makes the today and tomorrow panels open a detail
 * page on tap, and calls checkCityList. checkCityList either builds the spinner from the city list
 * cached in the application model or downloads that list first. selectedFragment, which is called
 * from outside this class, fetches the forecast JSON for the city stored under "WEATHER" in shared
 * preferences and fills the texts, icons, accessibility descriptions, alert labels and background.
 * Choosing a spinner item stores its key and calls selectedFragment again; network work runs on
 * the AsyncTask thread pool and touches views only in onPostExecute.
 */
package jp.co.velsafen.htbapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.main.AppModel;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.SpAppURL;
import jp.co.velsafen.htbapp.main.WebWeatherActivity;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.RoundedBackgroundSpan;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopWeatherFragment extends Fragment {
    private final String TAG = "TopWeather";

    /**
     * False until the first forecast fetch succeeds. Setting it back to false forces
     * selectedFragment past its one-hour check.
     */
    private Boolean hasLoaded = false;

    /**
     * False until the first forecast fetch succeeds, and never cleared after that. While false,
     * the spinner listener ignores selections, so the setSelection call made while building the
     * spinner cannot start a fetch; a failed fetch for a new city does not lock the spinner.
     */
    private boolean hasShownForecast = false;

    /**
     * Emptied at the start of every forecast request; after a successful parse it holds exactly
     * one TextView carrying all alert labels as spans.
     */
    LinearLayout warningLabelParent;

    /**
     * Its background drawable is swapped in onPostExecute according to the highest alert level
     * present in the forecast.
     */
    FrameLayout homeWeather;
    LinearLayout todayWeatherParent;
    LinearLayout tomorrowWeatherParent;

    ImageView todayWeatherIcon;
    ImageView tomorrowWeatherIcon;

    /**
     * At most one of these two images is visible: spAlarmBg when special_alarm is non-empty,
     * alarmBg when only alarm is non-empty, neither otherwise.
     */
    ImageView alarmBg;
    ImageView spAlarmBg;

    TextView todayDateText;
    TextView todayWeatherText;
    TextView todayWeatherMaxTempText;
    TextView todayWeatherMaxC;
    TextView todayWeatherMaxDiffText;
    TextView todayWeatherMinTempText;
    TextView todayWeatherMinC;
    TextView todayWeatherMinDiffText;
    TextView todayWeatherRain;

    TextView tomorrowDateText;
    TextView tomorrowWeatherText;
    TextView tomorrowWeatherMaxTempText;
    TextView tomorrowWeatherMaxC;
    TextView tomorrowWeatherMaxDiffText;
    TextView tomorrowWeatherMinTempText;
    TextView tomorrowWeatherMinC;
    TextView tomorrowWeatherMinDiffText;
    TextView tomorrowWeatherRain;

    TextView todayText;
    TextView todayRain;
    TextView tomorrowText;
    TextView tomorrowRain;

    /**
     * Divider between the two day panels; setMinimumDisp hides it together with the tomorrow
     * panel.
     */
    View homeWeatherBorder;

    /**
     * Holds the downloaded cities followed by the AppModel.DOUGAI_CODE entries; the key of the
     * chosen item is persisted under "WEATHER", which every forecast and detail-page request
     * reads.
     */
    Spinner selectWeatherAreaSpinner;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_top_weather, null);

        homeWeather = (FrameLayout) view.findViewById(R.id.homeWeather);
        todayWeatherParent = (LinearLayout) view.findViewById(R.id.todayWeatherParent);
        tomorrowWeatherParent = (LinearLayout) view.findViewById(R.id.tomorrowWeatherParent);
        warningLabelParent = (LinearLayout) view.findViewById(R.id.warningLabelParent);
        todayDateText = (TextView) view.findViewById(R.id.todayDateText);
        todayWeatherText = (TextView) view.findViewById(R.id.todayWeatherText);
        todayWeatherMaxTempText = (TextView) view.findViewById(R.id.todayWeatherMaxTempText);
        todayWeatherMaxC = (TextView) view.findViewById(R.id.todayWeatherMaxC);
        todayWeatherMaxDiffText = (TextView) view.findViewById(R.id.todayWeatherMaxDiffText);
        todayWeatherMinTempText = (TextView) view.findViewById(R.id.todayWeatherMinTempText);
        todayWeatherMinC = (TextView) view.findViewById(R.id.todayWeatherMinC);
        todayWeatherMinDiffText = (TextView) view.findViewById(R.id.todayWeatherMinDiffText);
        todayWeatherRain = (TextView) view.findViewById(R.id.todayWeatherRain);

        tomorrowDateText = (TextView) view.findViewById(R.id.tomorrowDateText);
        tomorrowWeatherText = (TextView) view.findViewById(R.id.tomorrowWeatherText);
        tomorrowWeatherMaxTempText = (TextView) view.findViewById(R.id.tomorrowWeatherMaxTempText);
        tomorrowWeatherMaxC = (TextView) view.findViewById(R.id.tomorrowWeatherMaxC);
        tomorrowWeatherMaxDiffText = (TextView) view.findViewById(R.id.tomorrowWeatherMaxDiffText);
        tomorrowWeatherMinTempText = (TextView) view.findViewById(R.id.tomorrowWeatherMinTempText);
        tomorrowWeatherMinC = (TextView) view.findViewById(R.id.tomorrowWeatherMinC);
        tomorrowWeatherMinDiffText = (TextView) view.findViewById(R.id.tomorrowWeatherMinDiffText);
        tomorrowWeatherRain = (TextView) view.findViewById(R.id.tomorrowWeatherRain);

        todayText = (TextView) view.findViewById(R.id.todayText);
        todayRain = (TextView) view.findViewById(R.id.todayRain);
        tomorrowText = (TextView) view.findViewById(R.id.tomorrowText);
        tomorrowRain = (TextView) view.findViewById(R.id.tomorrowRain);

        todayWeatherIcon = (ImageView) view.findViewById(R.id.todayWeatherIcon);
        tomorrowWeatherIcon = (ImageView) view.findViewById(R.id.tomorrowWeatherIcon);

        alarmBg = (ImageView) view.findViewById(R.id.alarmBgImage);
        spAlarmBg = (ImageView) view.findViewById(R.id.spAlarmBgImage);

        homeWeatherBorder = view.findViewById(R.id.homeWeatherBorder);

        selectWeatherAreaSpinner = (Spinner) view.findViewById(R.id.fragmentWeatherArea);

        // Captured once here; the click handlers use it only to reach CustomApplication for the
        // analytics parameter, and they skip that step when it was null.
        final Context context = getActivity();
        // Reads the stored city code at tap time, so it follows the latest spinner choice. A code
        // found in DOUGAI_CODE is swapped for WEATHER_POINT_DEFAULT, the same substitution
        // selectedFragment makes, so the detail page matches the forecast that was shown. Example:
        // a stored code "X" that is not in DOUGAI_CODE opens WEATHER_DETAIL_PAGE + "X" with
        // isToday "1".
        todayWeatherParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), WebWeatherActivity.class);
                SharedPreferences sp = SpAppPref.getPref(getActivity());
                String cityCode = sp.getString("WEATHER", "");
                if (Arrays.asList(AppModel.DOUGAI_CODE).contains(cityCode)) {
                    cityCode = AppModel.WEATHER_POINT_DEFAULT;
                }
                intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + cityCode);
                intent.putExtra("isToday", "1");
                if (context != null) {
                    CustomApplication cu = (CustomApplication) context.getApplicationContext();
                    cu.setFirebaseParameter("htb_top_weather");
                }
                startActivity(intent);
            }
        });

        // Identical to the today handler except that isToday is "0", which asks WebWeatherActivity
        // for the next day.
        tomorrowWeatherParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), WebWeatherActivity.class);
                SharedPreferences sp = SpAppPref.getPref(getActivity());
                String cityCode = sp.getString("WEATHER", "");
                if (Arrays.asList(AppModel.DOUGAI_CODE).contains(cityCode)) {
                    cityCode = AppModel.WEATHER_POINT_DEFAULT;
                }
                intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + cityCode);
                intent.putExtra("isToday", "0");
                if (context != null) {
                    CustomApplication cu = (CustomApplication) context.getApplicationContext();
                    cu.setFirebaseParameter("htb_top_weather");
                }
                startActivity(intent);
            }
        });

        // Only the spinner is prepared here; no forecast is requested until selectedFragment is
        // called.
        checkCityList();

        return view;
    }

    /**
     * The city list lives in the application model, not in this fragment, so a list already stored
     * by an earlier fragment instance is reused without a network call.
     */
    private void checkCityList() {
        // 天気都市一覧データがあれば、Spinner作成
        Context context = getActivity();
        // Without an activity there is no application object to read the list from, so nothing is
        // built.
        if (context == null) return;

        ArrayList<String[]> cityList = ((CustomApplication) context.getApplicationContext()).getModel().getWeatherCityList();
        if (cityList == null || cityList.size() == 0) {
            // 天気都市一覧データ取得
            loadWeatherCityData();
        } else {
            // Spinner作成
            createWeatherAreaSpinner();
        }
    }

    /**
     * Fills a PairAdapter with each cached city as a (code, name) pair, then appends DOUGAI_NUM
     * fixed entries, and selects the entry whose code matches the stored one. Because the fixed
     * entries come after the cities, their position is offset by the city count. Example: 5 cities
     * and a stored code equal to DOUGAI_CODE[1] gives select = 5 + 1 = 6. A stored code found
     * nowhere leaves select at 0, the first city. If a code occurs twice, the later match wins
     * because it overwrites select.
     */
    private void createWeatherAreaSpinner() {
        Context context = getActivity();
        if (context == null) return;

        // 天気都市一覧データ取得
        ArrayList<String[]> cityList = ((CustomApplication) context.getApplicationContext()).getModel().getWeatherCityList();

        // 既に保存済みの都市を取得する
        final SharedPreferences sp = SpAppPref.getPref(context);
        // Reads the same preferences as sp; when no city is stored, the default is
        // WEATHER_POINT_DEFAULT.
        SharedPreferences disp = SpAppPref.getPref(context);
        String cityCode = disp.getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);

        // ArrayAdapter作成
        PairAdapter adapter = new PairAdapter(context,
                R.layout.rnb_spinner_blue);
        // ドロップダウンのレイアウト設定
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        // 都市をAdapterに追加し、保存済み都市の位置を求める
        int i, count = 0, select = 0, size;
        // count always equals i here, so select ends as the list index of the matching city.
        if (cityList != null) {
            size = cityList.size();
            for (i = 0; i < cityList.size(); i++) {
                adapter.add(new KeyValuePair(cityList.get(i)[0], cityList.get(i)[1]));
                if (cityCode.equals(cityList.get(i)[0])) {
                    select = count;
                }
                count++;
            }
        } else {
            size = 0;
        }
        // size is the city count, or 0 when the model holds no list, so the fixed entries then
        // start at position 0.
        for (int j = 0; j < AppModel.DOUGAI_NUM; j++) {
            adapter.add(new KeyValuePair(AppModel.DOUGAI_CODE[j], AppModel.DOUGAI_NAME[j]));
            if (cityCode.equals(AppModel.DOUGAI_CODE[j])) {
                select = size + j;
            }
        }

        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
        // Setting the adapter before the listener and the selection means the position computed
        // above is always valid: the adapter holds exactly size + DOUGAI_NUM items and select is
        // always below that.
        selectWeatherAreaSpinner.setAdapter(adapter);

        // Spinnerで選択が変更された場合の処理を定義
        selectWeatherAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Takes the key from getSelectedItem rather than from position. It is written to
            // preferences before selectedFragment runs, because selectedFragment reads the city
            // from preferences, not from the spinner.
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view,
                                       int position, long id) {
                // 画面が開いたときに、OnItemSelectedListenerが呼ばれるのを防ぐ
                if (!hasShownForecast) return;
                hasLoaded = false;

                // 選択された都市コードをSharedPreferencesに格納
                KeyValuePair item = (KeyValuePair) selectWeatherAreaSpinner.getSelectedItem();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("WEATHER", item.getKey());
                // commit writes synchronously on the main thread; the new key is already in memory
                // when selectedFragment reads it on the next line.
                editor.commit();

                // selectedFragmentを呼び出し、天気予報データを表示
                selectedFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }
        });

        // The spinner delivers this selection to the listener later; the hasShownForecast guard
        // keeps it from saving the key or fetching.
        selectWeatherAreaSpinner.setSelection(select);
    }

    /**
     * Recomputes the position of the stored city exactly as createWeatherAreaSpinner does, without
     * rebuilding the adapter, and moves the spinner there. Both methods assume the adapter holds
     * cities first and the fixed entries after them, so the two loops must stay in step.
     * selectedFragment calls this when no fetch time is stored.
     */
    private void resetWeatherCitySelect() {
        Context activity = getActivity();
        if (activity == null) return;

        // 天気都市一覧データ取得
        ArrayList<String[]> cityList =
                ((CustomApplication) activity.getApplicationContext()).getModel().getWeatherCityList();

        SharedPreferences disp = SpAppPref.getPref(activity);
        String cityCode = disp.getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);

        int i, count = 0, select = 0, size;
        // With no cached list, size is 0 and only a fixed-entry match can move select off 0.
        if (cityList != null) {
            size = cityList.size();
            for (i = 0; i < cityList.size(); i++) {
                if (cityCode.equals(cityList.get(i)[0])) {
                    select = count;
                }
                count++;
            }
        } else {
            size = 0;
        }
        for (int j = 0; j < AppModel.DOUGAI_NUM; j++) {
            if (cityCode.equals(AppModel.DOUGAI_CODE[j])) {
                select = size + j;
            }
        }

        // The field stays null until onCreateView has run.
        if (selectWeatherAreaSpinner != null) {
            // Spinnerの件数を比較して件数不足の場合は処理しない
            int cityCount = selectWeatherAreaSpinner.getAdapter().getCount();
            // Returns without moving the spinner when the adapter holds fewer items than the
            // computed position, e.g. 8 items and select 9. That can happen if the model's city
            // list grew after the spinner was built.
            if (cityCount < select) {
                return;
            }
            selectWeatherAreaSpinner.setSelection(select);
        }
    }

    /**
     * Downloads the city list on a pool thread. On the main thread it parses a JSON array, keeps
     * only entries with a non-empty citycode as {code, name} pairs (name defaults to ""), stores
     * the list in the model and builds the spinner. On a network failure, a detached fragment or a
     * JSONException, the model is left unchanged and the spinner gets no adapter.
     */
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String json = null;
                try {
                    json = http.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
                } catch (IOException e) {
                    // Any IOException turns into a null result, which onPostExecute treats as
                    // failure.
                    Log.e(TAG, e.getMessage(), e);
                }
                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                Context context = getActivity();
                // The activity check covers a fragment that was detached while the download ran.
                if (json == null || context == null) return;

                try {
                    JSONArray ja = new JSONArray(json);
                    // String[]{都市コード, 都市名}とする
                    ArrayList<String[]> cityList = new ArrayList<String[]>();
                    JSONObject jo;
                    String cityCode, cityName;
                    int jas = ja.length();
                    for (int i = 0; i < jas; i++) {
                        // Each array element is cast to JSONObject, so the response must be an
                        // array of objects.
                        jo = (JSONObject) ja.get(i);
                        cityCode = JSONUtils.optString(jo, "citycode", "");
                        // Entries with an empty or missing citycode are dropped, so the spinner
                        // never gets an item without a key.
                        if (!cityCode.equals("")) {
                            // 都市コードがある地点のみ利用する
                            cityName = JSONUtils.optString(jo, "cityname", "");
                            cityList.add(new String[]{cityCode, cityName});
                        }
                    }
                    ((CustomApplication) context.getApplicationContext()).getModel().setWeatherCityList(cityList);

                    createWeatherAreaSpinner();
                } catch (JSONException e) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a "month/day weekday" label. Calendar.MONTH is zero-based, hence the + 1, and
     * Locale.US keeps ASCII digits. Example: 5 March gives "3/5 " followed by
     * StringUtils.getWeekDay applied to the DAY_OF_WEEK value.
     */
    private String getDateString(Calendar calDate) {
        // 月日は0埋めしない
        String calMonth = String.format(Locale.US, "%d", calDate.get(Calendar.MONTH) + 1);
        String calDay = String.format(Locale.US, "%d", calDate.get(Calendar.DAY_OF_MONTH));

        String weekStr = StringUtils.getWeekDay(calDate.get(Calendar.DAY_OF_WEEK));
        return calMonth + "/" + calDay + " " + weekStr;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Used with the special-alarm and alarm backgrounds; every forecast text view is switched to
     * white.
     */
    private void setTextColorWhite() {
        int colorWhite = ContextCompat.getColor(getActivity(), R.color.white);
        todayDateText.setTextColor(colorWhite);
        todayWeatherText.setTextColor(colorWhite);
        todayWeatherMaxTempText.setTextColor(colorWhite);
        todayWeatherMaxC.setTextColor(colorWhite);
        todayWeatherMaxDiffText.setTextColor(colorWhite);
        todayWeatherMinTempText.setTextColor(colorWhite);
        todayWeatherMinC.setTextColor(colorWhite);
        todayWeatherMinDiffText.setTextColor(colorWhite);
        todayWeatherRain.setTextColor(colorWhite);
        tomorrowDateText.setTextColor(colorWhite);
        tomorrowWeatherText.setTextColor(colorWhite);
        tomorrowWeatherMaxTempText.setTextColor(colorWhite);
        tomorrowWeatherMaxC.setTextColor(colorWhite);
        tomorrowWeatherMaxDiffText.setTextColor(colorWhite);
        tomorrowWeatherMinTempText.setTextColor(colorWhite);
        tomorrowWeatherMinC.setTextColor(colorWhite);
        tomorrowWeatherMinDiffText.setTextColor(colorWhite);
        tomorrowWeatherRain.setTextColor(colorWhite);

        todayText.setTextColor(colorWhite);
        todayRain.setTextColor(colorWhite);
        tomorrowText.setTextColor(colorWhite);
        tomorrowRain.setTextColor(colorWhite);
    }

    /**
     * Used with the warning and no-alert backgrounds. Max-temperature texts get the max colour,
     * min-temperature texts get the min colour, and the rest get rnb_text_color.
     */
    private void setTextColorNormal() {
        int colorNormal = ContextCompat.getColor(getActivity(), R.color.rnb_text_blue);

        colorNormal = ContextCompat.getColor(getActivity(), R.color.rnb_text_color);
        int colorMaxTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_maxtemp);
        int colorMinTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_mintemp);
        todayDateText.setTextColor(colorNormal);
        todayWeatherText.setTextColor(colorNormal);
        todayWeatherMaxTempText.setTextColor(colorMaxTemp);
        todayWeatherMaxC.setTextColor(colorMaxTemp);
        todayWeatherMaxDiffText.setTextColor(colorMaxTemp);
        todayWeatherMinTempText.setTextColor(colorMinTemp);
        todayWeatherMinC.setTextColor(colorMinTemp);
        todayWeatherMinDiffText.setTextColor(colorMinTemp);
        todayWeatherRain.setTextColor(colorNormal);
        tomorrowDateText.setTextColor(colorNormal);
        tomorrowWeatherText.setTextColor(colorNormal);
        tomorrowWeatherMaxTempText.setTextColor(colorMaxTemp);
        tomorrowWeatherMaxC.setTextColor(colorMaxTemp);
        tomorrowWeatherMaxDiffText.setTextColor(colorMaxTemp);
        tomorrowWeatherMinTempText.setTextColor(colorMinTemp);
        tomorrowWeatherMinC.setTextColor(colorMinTemp);
        tomorrowWeatherMinDiffText.setTextColor(colorMinTemp);
        tomorrowWeatherRain.setTextColor(colorNormal);

        todayText.setTextColor(colorNormal);
        todayRain.setTextColor(colorNormal);
        tomorrowText.setTextColor(colorNormal);
        tomorrowRain.setTextColor(colorNormal);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Holds the most recent runnable that reveals the alert label; each layout pass replaces it.
     */
    private Runnable updateText;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Before the first successful fetch (hasLoaded false), every call fetches. After that, a call
     * fetches only if the time stored under "GetWeatherDate" is older than 60 minutes. That time
     * is kept in preferences, so it outlives this instance, but hasLoaded does not: a fresh
     * fragment always fetches once. The date labels and the alert strip are reset before the
     * request is sent.
     */
    public void selectedFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // 天気データ更新時間をSharedPreferencesから取得
        final SharedPreferences sp = SpAppPref.getPref(activity);
        // hasLoaded becomes true only together with a write of GetWeatherDate, so reading 0 means
        // the stored time has gone; the spinner position is then refreshed and no fetch is made.
        if (hasLoaded) {
            Long getWeatherDatetime = sp.getLong("GetWeatherDate", 0);
            // 0はないので初期値。
            if (getWeatherDatetime == 0) {
                // データ取得前はsetSelectionでスピナーを更新する
                resetWeatherCitySelect();

                return;
            }
            Date getWeatherDate = new Date(getWeatherDatetime);
            Date now = new Date();

            // 1時間の猶予時間を設ける
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.MINUTE, -60);
            // Example: last fetch at 10:15 and now 11:00 gives a cutoff of 10:00; 10:15 is after
            // it, so nothing happens. At 11:20 the cutoff is 10:20, so the forecast is fetched
            // again.
            if (getWeatherDate.after(cal.getTime())) {
                // 1時間猶予時間以内の場合は処理しない
                return;
            }
        }
        // 今日の日付、その翌日の日付を取得
        Calendar calDate = Calendar.getInstance();
        // 今日
        todayDateText.setText(getDateString(calDate));
        // 翌日
        calDate.add(Calendar.DATE, 1);
        // The date labels come from the device clock before the request, so they show current
        // dates even when the fetch fails.
        tomorrowDateText.setText(getDateString(calDate));

        // 注意報表示枠クリア
        warningLabelParent.removeAllViews();
        // Cleared before the request; if the fetch or the parse fails, the strip stays empty while
        // the other texts keep their previous values.
        warningLabelParent.setBackground(null);

        // 天気ヘッダS
        // 既に保存済みの都市を取得する
        SharedPreferences disp = SpAppPref.getPref(getActivity());
        String cityCode = disp.getString("WEATHER", "");
        // A DOUGAI_CODE city is fetched as the default point, matching the detail-page handlers.
        if (Arrays.asList(AppModel.DOUGAI_CODE).contains(cityCode)) {
            cityCode = AppModel.WEATHER_POINT_DEFAULT;
        }
        // Copied into a final local so the anonymous task can read it on the worker thread.
        final String weather = cityCode;
        // 天気ヘッダE
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String json = null;
                try {
                    json = http.doGet(SpAppURL.TOP_PAGE_WEATHER_JSON_DATA + weather);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                FragmentActivity activity = getActivity();
                // A failed request or a detached fragment leaves both flags and the stored time
                // untouched, so the next call tries again without waiting an hour.
                if (json == null || activity == null) return;

                // 天気データ取得成功の場合、SharedPreferencesにデータ取得時刻を格納
                hasLoaded = true;
                hasShownForecast = true;
                // The fetch time is recorded before parsing, so a response that later fails to
                // parse still starts the one-hour window.
                Date getWeatherDate = new Date();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetWeatherDate", getWeatherDate.getTime());
                editor.apply();

                try {
                    // Missing keys show "--" (rain shows "--%"), and the difference values are
                    // wrapped in brackets. Example: maxdiff "+2" shows "[+2]"; without maxdiff it
                    // shows "[--]".
                    JSONObject jo = new JSONObject(json);

                    todayWeatherText.setText(jo.optString("today", "--"));
                    todayWeatherMaxTempText.setText(jo.optString("today_max_t", "--"));
                    todayWeatherMaxDiffText.setText("[" + jo.optString("maxdiff", "--") + "]");
                    todayWeatherMinTempText.setText(jo.optString("today_min_t", "--"));
                    todayWeatherMinDiffText.setText("[" + jo.optString("mindiff", "--") + "]");
                    todayWeatherRain.setText(jo.optString("today_pp", "--%"));

                    tomorrowWeatherText.setText(jo.optString("tomorrow", "--"));
                    tomorrowWeatherMaxTempText.setText(jo.optString("tomorrow_max_t", "--"));
                    tomorrowWeatherMaxDiffText.setText("[" + jo.optString("tomorrow_maxdiff", "--") + "]");
                    tomorrowWeatherMinTempText.setText(jo.optString("tomorrow_min_t", "--"));
                    tomorrowWeatherMinDiffText.setText("[" + jo.optString("tomorrow_mindiff", "--") + "]");
                    tomorrowWeatherRain.setText(jo.optString("tomorrow_pp", "--%"));

                    // アイコン設定
                    String todayIconName = jo.optString("today_icon", null);
                    // The icon name is looked up as a drawable in the app package; when the key is
                    // absent, the image is cleared instead.
                    if (todayIconName != null) {
                        int todayIconId = getResources().getIdentifier(todayIconName, "drawable", getActivity().getPackageName());
                        todayWeatherIcon.setImageResource(todayIconId);
                    } else {
                        todayWeatherIcon.setImageDrawable(null);
                    }

                    String tomorrowIconName = jo.optString("tomorrow_icon", null);
                    if (tomorrowIconName != null) {
                        int tomorrowIconId = getResources().getIdentifier(tomorrowIconName, "drawable", getActivity().getPackageName());
                        tomorrowWeatherIcon.setImageResource(tomorrowIconId);
                    } else {
                        tomorrowWeatherIcon.setImageDrawable(null);
                    }

                    // アクセシビリティ用の文字列作成S
                    // 本日
                    String todayContents = String.format("本日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。", todayDateText.getText().toString(), todayWeatherText.getText().toString(),
                            todayWeatherMaxTempText.getText().toString(), todayWeatherMinTempText.getText().toString(), todayWeatherRain.getText().toString());
                    // Built from the texts just set, so a screen reader hears the same values as
                    // the panel, "--" placeholders included.
                    todayWeatherParent.setContentDescription(todayContents);
                    // 明日
                    String tomorrowContents = String.format("明日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。", tomorrowDateText.getText().toString(), tomorrowWeatherText.getText().toString(),
                            tomorrowWeatherMaxTempText.getText().toString(), tomorrowWeatherMinTempText.getText().toString(), tomorrowWeatherRain.getText().toString());
                    tomorrowWeatherParent.setContentDescription(tomorrowContents);
                    // アクセシビリティ用の文字列作成E

                    // 天気シートS

                    String specialAlarm = jo.optString("special_alarm", "");
                    // Each of these three fields is a space-separated list of labels; an empty
                    // string means that level has no labels.
                    String alarm = jo.optString("alarm", "");
                    final String warning = jo.optString("warning", "");

                    // Labels are appended in the order special alarm, alarm, warning, each
                    // followed by one space. padding tracks the start offset of the next label, so
                    // every span covers one label without its trailing space. Example:
                    // special_alarm "A BB" builds "A BB " with spans [0,1) and [2,4), and padding
                    // ends at 5 for the alarm labels.
                    SpannableStringBuilder builder = new SpannableStringBuilder();

                    final float ROUNDING_CORNER = 13;
                    int padding = 0;
                    // Multiplying by scaledDensity makes the corner radius follow the user's font
                    // scale.
                    float roundingCorner = ROUNDING_CORNER * getResources().getDisplayMetrics().scaledDensity;

                    // Inflated with warningLabelParent so its layout params resolve, but attached
                    // only later by addView.
                    final TextView weatherRoundTv = (TextView) LayoutInflater.from(getActivity())
                            .inflate(R.layout.weather_round_background_span_text, warningLabelParent, false);
                    // A final alias of builder, so the layout listener can shorten the same text
                    // after measuring.
                    final SpannableStringBuilder stringBuilder = builder;
                    if (!"".equals(specialAlarm)) {
                        String[] array = specialAlarm.split(" ");
                        for (String s : array) {
                            builder.append(s).append(" ");
                            RoundedBackgroundSpan span = new RoundedBackgroundSpan
                                    (Color.WHITE, ContextCompat.getColor(activity, R.color.weather_special_alarm_string_bg), roundingCorner);
                            builder.setSpan(span, padding, padding + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            padding += (s.length() + 1);
                        }
                    }
                    if (!"".equals(alarm)) {
                        String[] array = alarm.split(" ");
                        for (String s : array) {
                            builder.append(s).append(" ");
                            RoundedBackgroundSpan span = new RoundedBackgroundSpan
                                    (Color.WHITE, ContextCompat.getColor(activity, R.color.weather_alarm_string_bg), roundingCorner);
                            builder.setSpan(span, padding, padding + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            padding += (s.length() + 1);
                        }
                    }
                    if (!"".equals(warning)) {
                        String[] array = warning.split(" ");
                        for (String s : array) {
                            builder.append(s).append(" ");
                            RoundedBackgroundSpan span;
                            // Warning labels use a different colour pair when they are the only
                            // level present than when they appear beside special alarm or alarm
                            // labels.
                            if ("".equals(specialAlarm) && "".equals(alarm)) {
                                span = new RoundedBackgroundSpan
                                        (ContextCompat.getColor(activity, R.color.weather_warning_string_bg), Color.BLACK, roundingCorner);
                            } else {
                                span = new RoundedBackgroundSpan
                                        (Color.WHITE, ContextCompat.getColor(activity, R.color.weather_warning_string), roundingCorner);
                            }
                            builder.setSpan(span, padding, padding + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            padding += (s.length() + 1);
                        }
                    }

                    // Added invisible so the first layout can measure the line count before
                    // anything shows; the listener then shortens the text if needed and reveals
                    // it.
                    weatherRoundTv.setVisibility(View.INVISIBLE);
                    weatherRoundTv.setText(builder, TextView.BufferType.SPANNABLE);
                    warningLabelParent.addView(weatherRoundTv);
                    weatherRoundTv.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removed on the first call so the shortening runs only once
                                    // for this label view.
                                    weatherRoundTv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // 1行に収まらない場合は末尾を省略する
                                    if (weatherRoundTv.getLineCount() > 1) {
                                        // If the text wraps, it is cut two characters before the
                                        // end of the first line; the text from there up to, but
                                        // not including, its last character is deleted, and "…" is
                                        // appended. Example: a text of 30 characters whose first
                                        // line ends at 20 gives endNum 18; [18,29) is deleted,
                                        // leaving 18 characters, the final space and "…". With
                                        // endNum at 2 or less, the text is set again unchanged.
                                        int endNum = weatherRoundTv.getLayout().getLineEnd(0) - 2;
                                        if (endNum > 2) {
                                            stringBuilder.delete(endNum, stringBuilder.length() - 1);
                                            stringBuilder.append("…");
                                        }
                                        weatherRoundTv.setText(stringBuilder, TextView.BufferType.SPANNABLE);
                                    }
                                    updateText = new Runnable() {
                                        @Override
                                        public void run() {
                                            weatherRoundTv.setVisibility(View.VISIBLE);
                                        }
                                    };
                                    // The view is revealed 50 ms after the layout pass, on the
                                    // handler's thread.
                                    mHandler.postDelayed(updateText, 50);
                                }
                            });

                    // The background, alarm images and text colours follow the highest non-empty
                    // level: special_alarm, then alarm, then warning, then none. White text is
                    // used only on the two alarm backgrounds.
                    if (!"".equals(specialAlarm)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.home_weather_spalarm_bg));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.VISIBLE);
                        setTextColorWhite();
                    } else if (!"".equals(alarm)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.home_weather_alarm_bg));
                        alarmBg.setVisibility(View.VISIBLE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorWhite();
                    } else if (!"".equals(warning)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.home_weather_warning_bg));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                    } else {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.home_fragment_bg));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                    }
                    // 天気シートE
                } catch (JSONException e) {
                    // A parse error is logged. Views set before the failure keep their new values,
                    // but the labels, background and text colours are not updated.
                    Log.e(TAG, e.getMessage(), e);
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Switches to a compact today-only layout by hiding the tomorrow panel and the divider and
     * setting fixed sp sizes on today's texts. It needs the views bound by onCreateView, and
     * nothing in this class restores the full layout.
     */
    public void setMinimumDisp() {
        tomorrowWeatherParent.setVisibility(View.GONE);
        homeWeatherBorder.setVisibility(View.GONE);
        todayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        todayWeatherMaxTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMaxC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMaxDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        todayWeatherMinTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMinC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMinDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }
}
