/*
 * Shows and saves the user's profile: name, furigana, posting name, zip code, prefecture and city,
 * town, room, birth date, constellation, sex, mail and phone, all kept in the SharedPreferences
 * returned by SpAppPref. onCreate finds the views and builds the sex spinner. It then builds the
 * prefecture and city spinners, either from lists cached in the application model or, if those are
 * empty, from prefecture and then city JSON fetched from the server on background tasks. After
 * that it builds the constellation spinner and restores the text fields with readData. The save
 * button checks only the mail address, then setSettingData writes every field, commits, and sends
 * user properties to Firebase Analytics. A network or parse failure shows a dialog whose OK button
 * closes the screen.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.util.FirebaseUserProperty;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPrivateActivity extends RnbBaseActivity {

    /**
     * A constant false, so the Log.i calls in onCreate and setSettingData never run.
     */
    private final boolean DEBUG = false;

    /**
     * Log tag for the debug messages and for the IOException logged by both loaders.
     */
    private final String TAG = SettingsPrivateActivity.class.getSimpleName();

    /**
     * Assigned in onCreate; setSettingData gets its own instance through
     * FirebaseAnalytics.getInstance instead of reading this field.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // 氏名
    EditText nameText;
    // フリガナ
    EditText furiganaText;
    // 投稿名
    EditText contributionNameText;
    // 郵便番号
    EditText zipcodeText;
    // 都道府県スピナー
    Spinner selectAddrPrefSpinner;
    //　区・市町村スピナー
    Spinner selectAddrCitySpinner;
    // 特別区以外住所名
    EditText cityText;
    // 町名・番地
    EditText townText;
    // 建物名・部屋番号
    EditText roomText;
    // 誕生日
    EditText birthDateText;
    // 星座スピナー
    Spinner selectConstellationSpinner;
    // 性別スピナー
    Spinner selectSexSpinner;
    // メールアドレス
    EditText mailText;
    // 電話番号
    EditText telText;

    // 都道府県リスト
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    // 区・市町村リスト
    private ArrayList<String[]> mCityList = new ArrayList<>();

    // 区・市町村スピナー用アダプタ
    PairAdapter addrCityAdapter;

    // 生年月日カレンダーダイアログ
    DatePickerDialog birthDateDialog;

    /**
     * Rebuilt on every failed save by createInputErrAlertDialog, which reads inputErrMsg at build
     * time.
     */
    AlertDialog.Builder inputErrDialog;
    /**
     * Must be set before createInputErrAlertDialog is called, because the builder copies the
     * message when it is built.
     */
    String inputErrMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.i(TAG, "onCreate");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        //　タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウト
        setContentView(R.layout.activity_settings_private);

        // 下部ナビゲーションを初期化
        // アクティブ画面のindex、プッシュ通知チェック有無
        initBottomNavigation(0, false);

        // Without a network, onCreate returns before any view is looked up or listener set, so
        // every field stays null. The dialog's OK button then finishes the activity.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // 戻るボタン
        final ImageView backBtn = (ImageView) findViewById(R.id.btnHeaderBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //　戻るボタン（元イベントへ）
                finish();

            }
        });

        // 氏名テキストボックス
        nameText = (EditText) findViewById(R.id.settingNameEdit);
        // フリガナテキストボックス
        furiganaText = (EditText) findViewById(R.id.settingFuriganaEdit);
        // 投稿名テキストボックス
        contributionNameText = (EditText) findViewById(R.id.settingContributionNameEdit);
        // 郵便番号 テキストボックス
        zipcodeText = (EditText) findViewById(R.id.settingZipcodeEdit);
        // 区・市町村名
        cityText = (EditText) findViewById(R.id.settingAddrCityText);
        // 町名・番地 テキストボックス
        townText = (EditText) findViewById(R.id.settingAddrTownEdit);
        // 建物名・部屋番号　テキストボックス
        roomText = (EditText) findViewById(R.id.settingAddrRoomEdit);
        // メールアドレス
        mailText = (EditText) findViewById(R.id.settingMailEdit);
        // 電話番号
        telText = (EditText) findViewById(R.id.settingTelEdit);

        // 誕生日
        birthDateText = (EditText) findViewById(R.id.birthDateEdit);
        // Today's date is the default for the picker and the label when no birth date is stored.
        Calendar calendar = Calendar.getInstance();
        //SharedPreferencesから取得
        SharedPreferences pref = SpAppPref.getPref(this);
        String birthDateStr = pref.getString("BIRTHDATE", "");
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Parses the yyyyMMdd form written by setSettingData. For example, "19850307" gives year
        // 1985, month 2 (zero-based, as Calendar and DatePicker expect) and day 7.
        if (!StringUtils.isEmptyTrm(birthDateStr) && birthDateStr.length() > 4) {
            year = Integer.parseInt(birthDateStr.substring(0, 4));
            month = Integer.parseInt(birthDateStr.substring(4,6)) - 1;
            day = Integer.parseInt(birthDateStr.substring(6, 8));
        }
        // Adds one back to the month for display, so 1985, 2, 7 shows as 1985年3月7日.
        birthDateText.setText(year + "年" + (month + 1) + "月" + day + "日");
        // カレンダーダイアログ
        birthDateDialog = new DatePickerDialog(this
                , android.R.style.Theme_Holo_Light
                , new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // The picker's month is zero-based, so it gets the same +1. Saving reads the date
                // back from the dialog's DatePicker, not from this text.
                birthDateText.setText(y + "年" + (m + 1) + "月" + d + "日");
            }
        }, year, month, day);
        // テキストボックスをクリックしたらカレンダーダイアログを開く
        birthDateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The same dialog is reused, so it reopens on the last date picked and not on the
                // stored one.
                birthDateDialog.show();
            }
        });

        // 保存ボタン
        ImageView alertOk = (ImageView) findViewById(R.id.settingPrivateOK);
        alertOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing is saved while the address lists are still loading.
                if (selectAddrPrefSpinner == null) return;

                // The only message ever appended is the mail error.
                StringBuilder errMsg = new StringBuilder();
                // An empty mail address is allowed. Only a non-empty address that fails the check
                // blocks the save.
                if (!StringUtils.isEmptyTrm(mailText.getText().toString())
                        && StringUtils.isInvalidMailAddress(mailText.getText().toString())) {
                    errMsg.append(getString(R.string.mail_error));
                    inputErrMsg = errMsg.toString();
                    createInputErrAlertDialog();
                    inputErrDialog.show();
                } else {
                    // Saves first, then confirms. The screen stays open afterwards.
                    setSettingData();
                    //完了アラート
                    showCompleteDialog();
                }

            }
        });

        // 性別スピナー生成
        createSexSpinner();

        // 都道府県・区市町村プルダウン作成
        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
        // Three paths. With no cached prefectures, it fetches prefectures and then cities. With
        // prefectures cached but no cities, it fetches only cities. With both cached, it builds
        // the spinners right away.
        if (mPrefList == null || mPrefList.size() == 0) {
            loadPrefData();
        } else {
            mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
            if (mCityList == null || mCityList.size() == 0) {
                loadCityData();
            } else {
                // Uses the cached lists as they are; they do not pass through the city filter in
                // loadCityData.
                createAddrAreaSpinner();
            }
        }

        // 星座リスト
        createConstellationList();

        // データの保持があれば取得
        readData();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Confirmation only; its OK button just dismisses the dialog.
     */
    private void showCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("設定情報を保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showServerErrorDialog() {
        // Stops a second dialog from appearing when the screen is already closing, for example
        // after one loader has already failed.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Webサーバーから都道府県データの読み込み
    private void loadPrefData() {
        // Fetches SpAppURL.PREF on the thread-pool executor. An IOException is logged and turned
        // into a null response, which onPostExecute treats as a server error.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    response = httpManager.doGet(SpAppURL.PREF);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    // Expects an array of objects with prefcode and prefname. Entries with an
                    // empty or missing prefcode are skipped. A missing prefname becomes an empty
                    // label.
                    JSONArray prefList = new JSONArray(response);
                    ArrayList<String[]> newList = new ArrayList<>();
                    int size = prefList.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject pref = (JSONObject) prefList.get(i);
                        String key = JSONUtils.optString(pref, "prefcode", "");
                        if (!key.equals("")) {
                            String value = JSONUtils.optString(pref, "prefname", "");
                            String[] array = new String[2];
                            array[0] = key;
                            array[1] = value;
                            newList.add(array);
                        }
                    }
                    // mPrefList is replaced only after a full parse succeeds. The city fetch is
                    // chained here, so cities are always requested after prefectures.
                    mPrefList = newList;
                    loadCityData();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //複数のAsyncTaskの並列処理が可能のバージョン
    }

    //Webサーバーから区・市町村データの読み込み
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    // Same request-and-error handling as loadPrefData, against SpAppURL.CITY.
                    response = httpManager.doGet(SpAppURL.CITY);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray cityList = new JSONArray(response);
                    ArrayList<String[]> newList = new ArrayList<>();
                    int size = cityList.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject city = (JSONObject) cityList.get(i);
                        String key = JSONUtils.optString(city, "citycode", "");
                        if (!key.equals("")) {
                            String value = JSONUtils.optString(city, "cityname", "");
                            // Keeps only cities whose code starts with the two characters of
                            // AppModel.MAIN_PREF_CODE, because the city spinner is offered for
                            // that prefecture only.
                            if (AppModel.MAIN_PREF_CODE.equals(key.substring(0,2))) {
                                String[] array = new String[2];
                                array[0] = key;
                                array[1] = value;
                                newList.add(array);
                            }
                        }
                    }
                    mCityList = newList;
                    // 都道府県・システム区・市町村スピナー生成
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                    } else {
                        createAddrAreaSpinner();
                    }
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //複数のAsyncTaskの並列処理が可能のバージョン
    }

    // 都道府県・システム区・市町村スピナー生成
    private void createAddrAreaSpinner() {
        // Adapter positions follow the order of mPrefList. The stored PREF_CODE is turned back
        // into a position by that order further down.
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        for (int i = 0; i < mPrefList.size(); i++) {
            adapter.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
        }
        final LinearLayout cityLayout = (LinearLayout) findViewById(R.id.settingAddrCitySpParent);
        //ドロップダウン表示
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        //エリアスピナー
        selectAddrPrefSpinner = (Spinner) findViewById(R.id.settingAddrPrefSp);
        selectAddrPrefSpinner.setAdapter(adapter);
        selectAddrPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first prefecture entry uses the city spinner, and the free-text city field
                // is hidden and cleared. Any other entry hides the spinner and shows the free-text
                // field.
                if (position == 0) {
                    cityText.setVisibility(View.GONE);
                    cityText.setText("");
                    cityLayout.setVisibility(View.VISIBLE);
                } else {
                    cityLayout.setVisibility(View.GONE);
                    // Resets the hidden city spinner to its first entry so a stale city is not
                    // left selected. This listener fires after the restore below, so for any
                    // prefecture other than the first, the restored city is replaced here.
                    selectAddrCitySpinner.setSelection(0);
                    cityText.setVisibility(View.VISIBLE);
                }
            }

            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //区・市町村スピナーの表示設定
        addrCityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        //ドロップダウン表示
        addrCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        // Each city becomes a code/name pair, so a stored CITY_CODE can be matched by key.
        for (int i = 0; i <  mCityList.size(); i++) {
            addrCityAdapter.add(new KeyValuePair(mCityList.get(i)[0], mCityList.get(i)[1]));
        }
        //エリアスピナー
        selectAddrCitySpinner = (Spinner) findViewById(R.id.settingAddrCitySp);
        selectAddrCitySpinner.setAdapter(addrCityAdapter);
        selectAddrCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //SharedPreferencesから取得
        SharedPreferences pref = SpAppPref.getPref(this);
        //区・市町村スピナーの選択時
        String selectCityCode = pref.getString("CITY_CODE", "");
        // Finds the stored city by comparing codes one by one. If nothing matches, the spinner
        // stays on its first entry.
        if (!StringUtils.isEmptyTrm(selectCityCode)) {
            for (int i = 0; i < addrCityAdapter.getCount(); i++) {
                if (selectCityCode.equals(addrCityAdapter.getItem(i).getKey())) {
                    selectAddrCitySpinner.setSelection(i);
                    break;
                }
            }
        }
        //都道府県スピナーの選択時
        String selectPrefCode = pref.getString("PREF_CODE", "");
        if (!StringUtils.isEmptyTrm(selectPrefCode)) {
            // Turns the code into a position by subtracting one: PREF_CODE "13" selects position
            // 12. This relies on the list holding codes 1, 2, 3… in order.
            int selectIdx = Integer.parseInt(selectPrefCode) - 1;
            selectAddrPrefSpinner.setSelection(selectIdx);
        } else {
            // With no stored prefecture, the first entry is selected, which shows the city
            // spinner.
            selectAddrPrefSpinner.setSelection(0);
        }
    }

    /**
     * Position 0 is a blank entry with key "" meaning unset, followed by keys "1" to "4".
     */
    private void createSexSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        adapter.add(new KeyValuePair("", ""));
        adapter.add(new KeyValuePair("1", "男性"));
        adapter.add(new KeyValuePair("2", "女性"));
        adapter.add(new KeyValuePair("3", "その他"));
        adapter.add(new KeyValuePair("4", "未回答"));
        //ドロップダウン表示
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectSexSpinner = (Spinner) findViewById(R.id.settingSexSp);
        selectSexSpinner.setAdapter(adapter);
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //SharedPreferencesから取得
        SharedPreferences pref = SpAppPref.getPref(this);
        String selectSex = pref.getString("SEX", "");
        if (StringUtils.isEmptyTrm(selectSex)){
            selectSexSpinner.setSelection(0);
        } else {
            // The stored key is used directly as the position. "2" selects position 2, 女性, which
            // works because keys 1–4 sit right after the blank entry.
            selectSexSpinner.setSelection(Integer.parseInt(selectSex));
        }
    }

    private void createConstellationList() {
        // Keys are "1" up to the array length, in array order. There is no blank entry, so some
        // constellation is always selected.
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        for (int i = 0; i < AppModel.CONSTELLATION.length; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i + 1), AppModel.CONSTELLATION[i]));
        }
        //ドロップダウン表示
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        selectConstellationSpinner = (Spinner) findViewById(R.id.settingConstellation);
        selectConstellationSpinner.setAdapter(adapter);
        // Starts on the first constellation; readData may then move it to the stored one.
        selectConstellationSpinner.setSelection(0);
        selectConstellationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            //アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Needs onCreate to have found the text views and built the constellation spinner first.
     */
    private void readData() {
        //SharedPreferencesから取得
        SharedPreferences pref = SpAppPref.getPref(this);
        nameText.setText(pref.getString("FULL_NAME", ""));
        furiganaText.setText(pref.getString("FURIGANA", ""));
        contributionNameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
        zipcodeText.setText(pref.getString("ZIP_CODE", ""));
        cityText.setText(pref.getString("CITY_NAME", ""));
        townText.setText(pref.getString("TOWN", ""));
        roomText.setText(pref.getString("ROOM", ""));
        mailText.setText(pref.getString("MAIL_ADDRESS", ""));
        telText.setText(pref.getString("TEL_NUMBER", ""));
        String selectConstellationCode = pref.getString("CONSTELLATION_CODE", "");
        if (!StringUtils.isEmptyTrm(selectConstellationCode)) {
            // setSettingData stores the code zero-padded, such as "03". parseInt gives 3, and
            // subtracting one gives position 2, whose key is "3".
            int selectIdx = Integer.parseInt(selectConstellationCode) - 1;
            selectConstellationSpinner.setSelection(selectIdx);
        }
    }

    /**
     * Builds a fresh dialog around the current inputErrMsg; the caller shows it through the
     * builder.
     */
    private void createInputErrAlertDialog() {
        inputErrDialog = new AlertDialog.Builder(this);
        //ダイアログに表示するメッセージ
        inputErrDialog.setMessage(inputErrMsg);
        //OKボタン
        inputErrDialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        inputErrDialog.create();
    }

    /**
     * Needs the address spinners to be built, which the save button's null check ensures.
     * Everything is written into one editor and committed together.
     */
    private void setSettingData() {
        SharedPreferences preferences = SpAppPref.getPref(this);
        SharedPreferences.Editor editor =  preferences.edit();

        // 郵便番号
        editor.putString("ZIP_CODE", zipcodeText.getText().toString());
        // 都道府県
        KeyValuePair selectPrefPair = (KeyValuePair)selectAddrPrefSpinner.getSelectedItem();
        // The prefecture spinner is only filled after the server or cache lists load; the save
        // button does nothing until then.
        String prefCode = selectPrefPair.getKey();
        // A blank prefecture key clears both the code and the name.
        if (StringUtils.isEmptyTrm(prefCode)) {
            editor.putString("PREF_CODE", "");
            editor.putString("PREF_NAME", "");
        } else {
            editor.putString("PREF_CODE", prefCode);
            editor.putString("PREF_NAME", selectPrefPair.getValue());
        }
        // 区・市区町村
        KeyValuePair selectCityPair = (KeyValuePair)selectAddrCitySpinner.getSelectedItem();
        String cityCode = selectCityPair.getKey();
        // A city code is kept only when the prefecture is AppModel.MAIN_PREF_CODE and the selected
        // city has a code. Otherwise the code is cleared and the free-text city field is saved as
        // CITY_NAME.
        if (prefCode.equals(AppModel.MAIN_PREF_CODE) && !StringUtils.isEmptyTrm(cityCode)) {
            editor.putString("CITY_CODE", cityCode);
            editor.putString("CITY_NAME", selectCityPair.getValue());
        } else {
            editor.putString("CITY_CODE", "");
            editor.putString("CITY_NAME", cityText.getText().toString());
        }
        // 町名・番地
        editor.putString("TOWN", townText.getText().toString());
        // 建物名・部屋番号
        editor.putString("ROOM", roomText.getText().toString());
        // 氏名
        editor.putString("FULL_NAME", nameText.getText().toString());
        // フリガナ
        editor.putString("FURIGANA", furiganaText.getText().toString());
        //投稿名
        editor.putString("CONTRIBUTION_NAME", contributionNameText.getText().toString());
        // メールアドレス
        editor.putString("MAIL_ADDRESS", mailText.getText().toString());
        // 電話番号
        editor.putString("TEL_NUMBER", telText.getText().toString());
        // 性別
        editor.putString("SEX", ((KeyValuePair)selectSexSpinner.getSelectedItem()).getKey());
        // 生年月日
        String birthDateStr;
        // Reads the dialog's DatePicker, which holds the starting date or the last date picked.
        // Year 1985, month index 2 and day 7 become "1985" + "03" + "07" = "19850307", the form
        // onCreate parses. Locale.US keeps the digits ASCII.
        DatePicker picker = birthDateDialog.getDatePicker();
        birthDateStr = String.valueOf(picker.getYear())
                + String.format(Locale.US, "%1$02d", picker.getMonth() + 1)
                + String.format(Locale.US, "%1$02d", picker.getDayOfMonth());
        editor.putString("BIRTHDATE", birthDateStr);
        // 星座
        String selectConstellationCode = ((KeyValuePair)selectConstellationSpinner.getSelectedItem()).getKey();
        // Zero-pads the constellation key to two digits, so "3" is stored as "03".
        if (StringUtils.isEmptyTrm(selectConstellationCode)) {
            editor.putString("CONSTELLATION_CODE", "");
        } else {
            editor.putString("CONSTELLATION_CODE",
                    String.format(Locale.US,  "%1$02d", Integer.parseInt(selectConstellationCode)));
        }

        //初回登録済を保存
        editor.putBoolean("FIRST_SETTING", false);
        // commit writes synchronously, so the preferences passed to FirebaseUserProperty below
        // already hold the new values.
        editor.commit();

        if(DEBUG) Log.i(TAG, "setSettingData finish");

        //　ユーザプロパティ送信
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
        // Sends user properties built from the preferences just saved.
        FirebaseUserProperty fup = new FirebaseUserProperty();
        fup.setAppUserProperty(preferences, fa);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes MENU key presses so no options menu opens. All other keys pass through to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
