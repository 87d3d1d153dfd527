/*
 * Runs the first-time setup screen, and the terms re-agreement screen shown after an app update.
 * It collects the push schedule, weather area, address, personal details and birthdate. The
 * prefecture, address-city and weather-city lists come from the app model's cache or are fetched
 * in background tasks, and each spinner is built when its data arrives. On send, it checks terms
 * agreement and the mail format, commits everything to shared preferences, refreshes the Firebase
 * user properties, posts the push-token settings when a token exists, and then opens MainActivity.
 * In version-up mode it skips the first page, prefills saved values, and leaves the saved weather,
 * schedule and constellation untouched.
 */
package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.util.AppVersion;
import jp.co.velsafen.htbapp.util.FirebaseUserProperty;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.ServiceMng;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A two-page form: settingFirstLayou1 leads through the next button to settingFirstLayou2, which
 * holds the profile fields and the send button.
 */
public class SettingsFirstActivity extends Activity {
    
	private final boolean DEBUG = false;
	private final String TAG = "SettingsFirstActivity";

	private FirebaseAnalytics mFirebaseAnalytics;
	PairAdapter addrCityAdapter;				//住所市区町村リスト
	PairAdapter weatherAreaAdapter;				//表示地域リスト
	PairAdapter cityAdapter;					//天気エリアコードリスト
	/**
	 * Each entry is {prefcode, prefname}, in server order; the entry at position 0 is the one
	 * whose cities are picked from a spinner.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<String[]>();			//都道府県リスト
	/**
	 * Holds only cities whose first two code characters equal AppModel.MAIN_PREF_CODE; each entry
	 * is {citycode, cityname}.
	 */
	private ArrayList<String[]> mCityList = new ArrayList<String[]>();			//住所市区町村プルダウン用リスト
	/**
	 * Each entry is {citycode, cityname}; the AppModel.DOUGAI entries are appended after these
	 * when the weather spinner is built.
	 */
	private ArrayList<String[]> mWeatherCityList	= new ArrayList<String[]>();	//天気用市区町村リスト
	private String[] mPointNames = null;
	private String[] mPointCodes = null;

	/**
	 * Created last in onCreate and used only by setSettingData, both for the push status and to
	 * add its own values to the preferences editor.
	 */
	private ServiceMng mServiceMng;

	private CheckBox mCheckBox_teiji_push;
	private CheckBox mCheckBox_teiji_sun;
	private CheckBox mCheckBox_teiji_mon;
	private CheckBox mCheckBox_teiji_tue;
	private CheckBox mCheckBox_teiji_wed;
	private CheckBox mCheckBox_teiji_thu;
	private CheckBox mCheckBox_teiji_fri;
	private CheckBox mCheckBox_teiji_sat;

	/**
	 * Delivery-time picker whose item keys equal their positions, so the saved int TEIJI_TIME
	 * doubles as a spinner position.
	 */
	private Spinner mSpinner_teiji_time;

	/**
	 * The weather and prefecture spinners stay null until their lists are loaded; the send button
	 * checks for this before it saves anything.
	 */
	Spinner selectCitySpinner;
	Spinner selectAddrPrefSpinner;
	Spinner selectAddrCitySpinner;
	Spinner selectSexSpinner;
	Spinner selectConstellationSpinner;
	boolean isFirstSetCity;

	EditText nameText;
	EditText furiganaText;
	EditText contributionNameText;
	EditText zipcodeText;
	EditText cityText;
	EditText townText;
	EditText roomText;
	EditText mailText;
	EditText telText;
	EditText birthDateText;

	/**
	 * Its DatePicker, not the birthdate text, is the value setSettingData saves.
	 */
	DatePickerDialog birthDateDialog;

	private CheckBox termsOfServiceCheck;
	private TextView termsOfServiceLink;
	
	/**
	 * Must be set before createInputErrAlertDialog runs, because the builder copies it at
	 * creation.
	 */
	String inputErrMsg;
	AlertDialog.Builder mSaveDialog;
	AlertDialog.Builder dispHomeDialog;
	AlertDialog.Builder termsDialog;	//利用規約Dialog
	AlertDialog.Builder inputErrDialog;	//エラーDialog
	public static final String INTENT_EXTRA_KEY_VERSIONUP = "versionup";
	/**
	 * True when the activity was started with the versionup extra, which means re-agreement for an
	 * existing user.
	 */
	boolean is_versionup = false;
	/**
	 * Passed through unchanged to MainActivity after saving.
	 */
	boolean isYouTubeLive = false;

    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_first);
		// When offline, the dialog's OK finishes the activity and every view field after this
		// point stays null; onKeyDown copes by falling back to default back handling while
		// dispHomeDialog is null.
		if(!AppModel.checkNetwork(this)){
			showServerErrorDialog();
			return;
		}

		Intent intent = getIntent();
		if(intent!=null){
			isYouTubeLive = intent.getBooleanExtra("is_youtube_live",false);
			is_versionup = intent.getBooleanExtra(INTENT_EXTRA_KEY_VERSIONUP,false);
			// Existing users go straight to the profile page and skip the push-setup page.
			if(is_versionup){
				findViewById(R.id.settingFirstLayou1).setVisibility(View.GONE);
				findViewById(R.id.settingFirstLayou2).setVisibility(View.VISIBLE);
			}
		}

		checkNotificationPermission();

		findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

		isFirstSetCity = true;
		// createCitySpinner appends to this adapter without clearing it, so it must be built once
		// before that method runs, and that method must run only once.
		cityAdapter = new PairAdapter( this, R.layout.rnb_spinner_blue );
		//region EditText
		nameText=(EditText)findViewById(R.id.settingFirstNameEdit);
		furiganaText=(EditText)findViewById(R.id.settingFirstFuriganaEdit);
		contributionNameText=(EditText)findViewById(R.id.settingFirstContributionNameEdit);
		zipcodeText=(EditText)findViewById(R.id.settingFirstZipcodeEdit);
		cityText=(EditText)findViewById(R.id.settingFirstAddrCity);
		townText=(EditText)findViewById(R.id.settingFirstAddrTownEdit);
		roomText=(EditText)findViewById(R.id.settingFirstAddrRoomEdit);
		mailText=(EditText)findViewById(R.id.settingFirstMailEdit);
		telText=(EditText)findViewById(R.id.settingFirstTelEdit);
		birthDateText=(EditText)findViewById(R.id.settingFirstBirthDateEdit);
		termsOfServiceLink = (TextView) findViewById(R.id.termsLink);
		termsOfServiceCheck = (CheckBox) findViewById(R.id.termsCheck);
		//endregion
		//利用規約リンク押下時の処理
		termsOfServiceLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// WebView表示
				Intent intent=new Intent(SettingsFirstActivity.this, WebViewActivity.class);
				// The setting flag is passed to WebViewActivity together with the terms URL.
				intent.putExtra("url", SpAppURL.TERMS_OF_USE);
				intent.putExtra("setting", true);
				startActivity(intent);

			}
		});


		//プッシュ通知初期設定_次へ
		ImageView nextBtn = (ImageView)findViewById(R.id.settingFirstPushNext);
		nextBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.settingFirstLayou1).setVisibility(View.GONE);
				findViewById(R.id.settingFirstLayou2).setVisibility(View.VISIBLE);
				((ScrollView) findViewById(R.id.settingFirstScrollView)).scrollTo(0, 0);
			}
		});
		// 送信ボタン
		ImageView sendBtn = (ImageView)findViewById(R.id.settingFirstPushOK);
		sendBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved while the address and weather lists are still loading.
				if (selectAddrPrefSpinner == null || selectCitySpinner == null) return;
				// Terms agreement is checked before any validation, so an invalid mail is reported
				// only after the box is ticked.
				if(!termsOfServiceCheck.isChecked()){
					createTermsDialog();
					termsDialog.show();

					return;
				}

				StringBuilder errMsg = new StringBuilder();
				//エラーチェック
				if(!StringUtils.isEmptyTrm(mailText.getText().toString())
						&& StringUtils.isInvalidMailAddress(mailText.getText().toString())){
					//エラーメッセージ
					errMsg.append(getString(R.string.mail_error));
					inputErrMsg = errMsg.toString();
					createInputErrAlertDialog();
					inputErrDialog.show();
				}else{
					// The data is committed before the completion dialog appears, so dismissing
					// the dialog does not undo the save.
					setSettingData();
					createSaveDialog();
					mSaveDialog.show();
				}
			}
		});


		// If the cached prefecture list is missing, loadPrefData fetches it and then chains both
		// other loads. Otherwise the address and weather lists are each reused from the cache or
		// fetched on their own.
		mPrefList	= ((CustomApplication) getApplicationContext()).getModel().getPrefList();
		if (mPrefList == null || mPrefList.size() == 0 ) {
			loadPrefData();
		}
		else{
			mCityList	= ((CustomApplication) getApplicationContext()).getModel().getCityList();
			if ( mCityList == null || mCityList.size() == 0 ){
				loadCityData();
			}else{
				createAddrAreaSpinner();
			}

			mWeatherCityList = ((CustomApplication) getApplicationContext()).getModel().getWeatherCityList();
			//発表市区町村一覧がなかったら再度データ取得をかける
			if ( mWeatherCityList == null || mWeatherCityList.size() == 0 ) {
				loadWeatherCityData();
			}else{
				createCitySpinner();
			}
		}

		// The birthdate defaults to today when nothing is saved.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		if(is_versionup) {
			//アップデート時は保存済みの生年月日を初期値にする
			String birthDate = SpAppPref.getPref(this).getString("BIRTHDATE", "");
			// The stored form is yyyyMMdd. For example, "19850312" gives year 1985, monthOfYear 2
			// (Calendar months start at 0) and day 12, which displays as 1985年3月12日.
			if(!StringUtils.isEmptyTrm(birthDate) && birthDate.length() > 4) {
				year = Integer.parseInt(birthDate.substring(0, 4));
				monthOfYear = Integer.parseInt(birthDate.substring(4, 6)) - 1;
				dayOfMonth = Integer.parseInt(birthDate.substring(6, 8));
			}
		}
		birthDateText.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");

		// The dialog starts on the same date shown in the text, and its listener keeps the text in
		// step with the picker that is later saved.
		birthDateDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						birthDateText.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
					}
				},
				year, monthOfYear, dayOfMonth);

		birthDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				birthDateDialog.show();
			}
		});

		//性別 spinner
		createSexSpinner();

		createConstellationList();

		//アラートDialog作成
		createHomeAlertDialog();

		// Runs after the sex and constellation spinners exist, because readData sets their
		// selections. The address spinners restore their own saved selections when they are built.
		if(is_versionup){
			readData();
		}

		// The master push box is set up before the weekday boxes, and each box starts from its
		// saved state, defaulting to checked.
		initCheckBox_push_teiji();

		initCheckBox_teiji_sun();
		initCheckBox_teiji_mon();
		initCheckBox_teiji_tue();
		initCheckBox_teiji_wed();
		initCheckBox_teiji_thu();
		initCheckBox_teiji_fri();
		initCheckBox_teiji_sat();

		initSpinner_teiji_time();
		// Built after all views, since setSettingData needs both this and the checkboxes.
		mServiceMng = new ServiceMng(this, false);
	}
	private void showServerErrorDialog(){
		// Several failed loads can each reach this method; once OK has run finish(), later calls
		// show nothing.
		if (isFinishing()) return;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.alert_message_network_error);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});
		dialog.create().show();
	}

	//都道府県リスト取得
	private void loadPrefData(){
		// Runs the GET on the thread pool. An IOException becomes a null response, which
		// onPostExecute turns into the error dialog on the UI thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String> (){
			@Override
			protected String doInBackground(Void... voids) {
					HttpManager httpManager = new HttpManager();
					String response = null;
					try{
						response = httpManager.doGet(SpAppURL.PREF);
					}catch (IOException e){
						Log.e(TAG, e.getMessage(), e);
						response=null;
					}
					return response;
			}

			@Override
			protected void onPostExecute(String response) {
				if (response == null){
					showServerErrorDialog();
				}else{
					JSONArray array;
					try {
						array = new JSONArray(response);
						ArrayList<String[]> prefList = new ArrayList<String[]>();
						int len = array.length();
						for (int i=0; i < len; i++){
							JSONObject object = (JSONObject) array.get(i);
							String prefcode = JSONUtils.optString(object,"prefcode","");
							// Entries without a prefcode are dropped; the order is kept, so the
							// first valid entry becomes spinner position 0.
							if (prefcode.equals("")) continue;
							String prefname = JSONUtils.optString(object,"prefname","");
							String[] pref = new String[]{prefcode,prefname};
							prefList.add(pref);
						}
						mPrefList = prefList;
						// Both follow-up loads start only after the prefecture list exists,
						// because both of their completion handlers refuse to build spinners
						// without it. They then run in parallel.
						loadCityData();
						loadWeatherCityData();

					}catch (JSONException e){
						showServerErrorDialog();
					}
				}
			}


		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	//住所の市区町村リスト読み込み
	private void loadCityData(){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... voids) {
				HttpManager http = new HttpManager();
				String response = null;
				try {
					response = http.doGet(SpAppURL.CITY);
				}catch(IOException e)
				{
					Log.e(TAG,e.getMessage(),e);
					response = null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				if(response == null)
				{
					showServerErrorDialog();
				}else{
					JSONArray array;
					try{
						array = new JSONArray(response);
						ArrayList<String[]> cityList = new ArrayList<String[]>();
						int len = array.length();
						for(int i=0; i<len; i++)
						{
							JSONObject object = (JSONObject) array.get(i);
							String citycode = JSONUtils.optString(object,"citycode","");
							if(citycode.equals("")) continue;
							String cityname = JSONUtils.optString(object,"cityname","");
							// Assumes each citycode has at least two characters. A code "AB123" is
							// kept only when MAIN_PREF_CODE is "AB".
							if(AppModel.MAIN_PREF_CODE.equals(citycode.substring(0, 2))) {
								String[] city = new String[]{citycode, cityname};
								cityList.add(city);
							}
						}

						mCityList = cityList;

						// When reached from the cached-prefecture branch of onCreate, mPrefList is
						// already non-empty here.
						if(mPrefList == null || mPrefList.size() == 0)
						{
							showServerErrorDialog();
						}else{
							createAddrAreaSpinner();
						}
					}catch(JSONException e)
					{
						showServerErrorDialog();
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//天気用市区町村リスト読み込み
	private void loadWeatherCityData()
    {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... voids){
				HttpManager http = new HttpManager();
				String response = null;

				try{
					response = http.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
				}catch(IOException e){
				Log.e(TAG,e.getMessage(),e);
				response = null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String response){
				if(response == null)
				{
					showServerErrorDialog();
				}else{
					JSONArray array;
					try{
						array = new JSONArray(response);
						ArrayList<String[]> weatherCityList = new ArrayList<String[]>();
						int len = array.length();
						for(int i= 0; i < len; i++)
						{
							JSONObject object = (JSONObject) array.get(i);
							String citycode = JSONUtils.optString(object,"citycode","");
							if(citycode.equals(""))	continue;
							String cityname = JSONUtils.optString(object,"cityname","");
							String[] weatherCity = new String[]{citycode, cityname};
							weatherCityList.add(weatherCity);
						}
						// Unlike the address list, this list is not filtered by prefecture.
						mWeatherCityList = weatherCityList;

						if(mPrefList == null || mPrefList.size() == 0)
						{
							showServerErrorDialog();
						}else{
							createCitySpinner();
						}
					}catch(JSONException e){
						showServerErrorDialog();
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Requires mPrefList and mCityList to be non-null. Builds the prefecture and address-city
	 * spinners, then restores the saved PREF_CODE and CITY_CODE selections.
	 */
	private void createAddrAreaSpinner(){
		PairAdapter adapter = new PairAdapter( this, R.layout.rnb_spinner );
		for(int i=0; i < mPrefList.size(); i++) {
			adapter.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
		}
		adapter.setDropDownViewResource( R.layout.rnb_spinner_dropdown );
		selectAddrPrefSpinner = ( Spinner ) findViewById( R.id.settingFirstAddrPrefSp );
		selectAddrPrefSpinner.setAdapter(adapter);
		selectAddrPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the position-0 prefecture uses the city spinner. Any other switches to free
				// text and resets the city spinner to 0, so a city code from the main prefecture
				// is not saved along with another prefecture. Choosing position 0 clears the typed
				// city text, including any text prefilled by readData.
				if (position == 0) {
					// 先頭の都道府県では市区町村をSpinnerで選択、それ以外は手入力
					cityText.setVisibility(View.GONE);
					cityText.setText("");
					findViewById(R.id.settingFirstAddrCitySpParent).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.settingFirstAddrCitySpParent).setVisibility(View.GONE);
					selectAddrCitySpinner.setSelection(0);
					cityText.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		addrCityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
		addrCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		weatherAreaAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
		weatherAreaAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

		for(int i=0; i < mCityList.size(); i++) {
			addrCityAdapter.add(new KeyValuePair( mCityList.get(i)[0] , mCityList.get(i)[1]));
			weatherAreaAdapter.add(new KeyValuePair(mCityList.get(i)[0] , mCityList.get(i)[1]));
		}

		selectAddrCitySpinner = ( Spinner ) findViewById( R.id.settingFirstAddrCitySp );
		selectAddrCitySpinner.setAdapter( addrCityAdapter );
		selectAddrCitySpinner.setSelection(0);
		selectAddrCitySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
		}
		@Override
		public void onNothingSelected( AdapterView<?> parent ) {
		}
		});

		// Starts at the first prefecture; the loops below move each spinner to the entry whose key
		// matches the saved code, and it stays at 0 when nothing matches.
		selectAddrPrefSpinner.setSelection(0);
		// 規約の再同意では保存済みの住所を選択しておく
		SharedPreferences pref = SpAppPref.getPref(this);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getKey().equals(pref.getString("PREF_CODE", ""))) selectAddrPrefSpinner.setSelection(i);
		}
		for (int i = 0; i < addrCityAdapter.getCount(); i++) {
			if (addrCityAdapter.getItem(i).getKey().equals(pref.getString("CITY_CODE", ""))) selectAddrCitySpinner.setSelection(i);
		}
	}

	//天気地域選択
	private void createCitySpinner(){
		// Server cities come first, followed by the AppModel.DOUGAI entries. DOUGAI_CODE and
		// DOUGAI_NAME must each hold at least DOUGAI_NUM items.
		ArrayList<String[]> city_list = mWeatherCityList;
		if(city_list != null) {
			for(int i=0; i < city_list.size(); i++) {
				cityAdapter.add(new KeyValuePair(city_list.get(i)[0], city_list.get(i)[1]));
			}
		}
		for ( int i = 0; i < AppModel.DOUGAI_NUM; i++ ) {
			cityAdapter.add( new KeyValuePair( AppModel.DOUGAI_CODE[ i ], AppModel.DOUGAI_NAME[ i ] ) );
		}
		cityAdapter.setDropDownViewResource( R.layout.rnb_spinner_dropdown_blue );
		selectCitySpinner = ( Spinner ) findViewById( R.id.settingFirstCity );
		selectCitySpinner.setAdapter( cityAdapter );
		selectCitySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
			}
		});
		selectCitySpinner.setAdapter( cityAdapter );
		// Position 0, the first server city, is the default; no saved weather selection is
		// restored here.
		selectCitySpinner.setSelection(0);
	}

	//性別
	private void createSexSpinner() {
		PairAdapter adapter = new PairAdapter( this, R.layout.rnb_spinner );
		// The blank entry at position 0 means unanswered. Keys 1 to 4 sit at positions 1 to 4, and
		// readData relies on this when it turns a saved SEX key straight into a position.
		adapter.add(new KeyValuePair("", ""));
		adapter.add(new KeyValuePair("1", "男性"));
		adapter.add(new KeyValuePair("2", "女性"));
		adapter.add(new KeyValuePair("3", "その他"));
		adapter.add(new KeyValuePair("4", "未回答"));
		adapter.setDropDownViewResource( R.layout.rnb_spinner_dropdown );
		selectSexSpinner = ( Spinner ) findViewById( R.id.settingFirstSexSp );
		selectSexSpinner.setAdapter(adapter);
		selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		selectSexSpinner.setSelection(0);
	}

	//星座リスト作成
	private void createConstellationList() {
		PairAdapter constellationAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
		for (int i = 0; i < AppModel.CONSTELLATION.length; ++i) {
			// Keys start at 1, so position p has key p+1. For example, position 4 has key "5",
			// which is saved as "05" and turned back into position 4 by readData.
			constellationAdapter.add(new KeyValuePair(String.valueOf(i + 1), AppModel.CONSTELLATION[i]));
		}
		constellationAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
		selectConstellationSpinner = (Spinner) findViewById(R.id.firstSettingConstellation);
		selectConstellationSpinner.setAdapter(constellationAdapter);

		selectConstellationSpinner.setSelection(0);

		selectConstellationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	//アラートDialog作成
	private void createHomeAlertDialog() {
		// Built once in onCreate and shown on each back press; OK leaves without saving anything.
		dispHomeDialog = new AlertDialog.Builder(this);
		dispHomeDialog.setTitle(R.string.alert_title_warning);
		dispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
		dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dispHomeDialog.create();
	}

	//登録完了ダイアログ作成
	private void createSaveDialog() {
		mSaveDialog = new AlertDialog.Builder(this);
		mSaveDialog.setMessage(R.string.setting_first_save_comp);
		mSaveDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// Finishing after starting MainActivity means back from the main screen does not
			// return to this setup screen.
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SettingsFirstActivity.this, MainActivity.class);
				intent.putExtra("is_youtube_live",isYouTubeLive);
				startActivity(intent);
				finish();
			}
		});
		mSaveDialog.create();
	}


	private void initCheckBox_push_teiji() {
		mCheckBox_teiji_push = (CheckBox)findViewById( R.id.setting_push_teiji_cb );
		// Defaults to enabled when nothing has been saved.
		boolean push_status = SpAppPref.getPref(this).getBoolean( "PUSH_TEIJI", true );
		mCheckBox_teiji_push.setChecked(push_status);

		mCheckBox_teiji_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_check();
			}
		});
	}

	//****↓↓↓*****プッシュ通知権限チェック*****↓↓↓****//
	private void checkNotificationPermission() {
		// POST_NOTIFICATIONS is a runtime permission only from Android 13. The request uses code 0
		// and its outcome does not change anything on this screen.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13以上
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				//パーミッションの状態が、許可されていない場合は権限リクエスト表示
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission
			, int[] grantResult) {
		// The grant result is passed to the superclass only; saving proceeds whatever the user
		// chose.
		super.onRequestPermissionsResult(requestCode, permission, grantResult);
	}
	//****↑↑↑*****プッシュ通知権限チェック*****↑↑↑****//

	private void initCheckBox_teiji_sun() {
		mCheckBox_teiji_sun = (CheckBox)findViewById( R.id.setting_teiji_sun_cb );
		boolean teiji_sun = SpAppPref.getPref(this).getBoolean( "TEIJI_SUN", true );
		mCheckBox_teiji_sun.setChecked(teiji_sun);

		mCheckBox_teiji_sun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each weekday box re-derives the master box from all seven days.
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_mon() {
		mCheckBox_teiji_mon = (CheckBox)findViewById( R.id.setting_teiji_mon_cb );
		boolean teiji_mon = SpAppPref.getPref(this).getBoolean( "TEIJI_MON", true );
		mCheckBox_teiji_mon.setChecked(teiji_mon);

		mCheckBox_teiji_mon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_tue() {
		mCheckBox_teiji_tue = (CheckBox)findViewById( R.id.setting_teiji_tue_cb );
		boolean teiji_tue = SpAppPref.getPref(this).getBoolean( "TEIJI_TUE", true );
		mCheckBox_teiji_tue.setChecked(teiji_tue);

		mCheckBox_teiji_tue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_wed() {
		mCheckBox_teiji_wed = (CheckBox)findViewById( R.id.setting_teiji_wed_cb );
		boolean teiji_wed = SpAppPref.getPref(this).getBoolean( "TEIJI_WED", true );
		mCheckBox_teiji_wed.setChecked(teiji_wed);

		mCheckBox_teiji_wed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_thu() {
		mCheckBox_teiji_thu = (CheckBox)findViewById( R.id.setting_teiji_thu_cb );
		boolean teiji_thu = SpAppPref.getPref(this).getBoolean( "TEIJI_THU", true );
		mCheckBox_teiji_thu.setChecked(teiji_thu);

		mCheckBox_teiji_thu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_fri() {
		mCheckBox_teiji_fri = (CheckBox)findViewById( R.id.setting_teiji_fri_cb );
		boolean teiji_fri = SpAppPref.getPref(this).getBoolean( "TEIJI_FRI", true );
		mCheckBox_teiji_fri.setChecked(teiji_fri);

		mCheckBox_teiji_fri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}
	private void initCheckBox_teiji_sat() {
		mCheckBox_teiji_sat = (CheckBox)findViewById( R.id.setting_teiji_sat_cb );
		boolean teiji_sat = SpAppPref.getPref(this).getBoolean( "TEIJI_SAT", true );
		mCheckBox_teiji_sat.setChecked(teiji_sat);

		mCheckBox_teiji_sat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox_teiji_weekday_check();
			}
		});
	}

	private void initSpinner_teiji_time() {
		//配信時間
		PairAdapter adapter = new PairAdapter( this, R.layout.rnb_spinner_blue );
		// Keys equal positions, so TEIJI_TIME 1 restores position 1 (7:30).
		adapter.add(new KeyValuePair("0", "7:00"));
		adapter.add(new KeyValuePair("1", "7:30"));
		adapter.add(new KeyValuePair("2", "8:00"));
		adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

		mSpinner_teiji_time = (Spinner)findViewById( R.id.setting_teiji_time_sp );
		mSpinner_teiji_time.setAdapter(adapter);

		mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Defaults to position 0 (7:00) when nothing has been saved.
		int time = SpAppPref.getPref(this).getInt("TEIJI_TIME", 0 );
		mSpinner_teiji_time.setSelection(time);

	}

	private void CheckBox_teiji_check() {
		// Ticking or clearing the master box ticks or clears all seven days together.
		if(mCheckBox_teiji_push.isChecked() == true) {
			mCheckBox_teiji_sun.setChecked(true);
			mCheckBox_teiji_mon.setChecked(true);
			mCheckBox_teiji_tue.setChecked(true);
			mCheckBox_teiji_wed.setChecked(true);
			mCheckBox_teiji_thu.setChecked(true);
			mCheckBox_teiji_fri.setChecked(true);
			mCheckBox_teiji_sat.setChecked(true);
		} else {
			mCheckBox_teiji_sun.setChecked(false);
			mCheckBox_teiji_mon.setChecked(false);
			mCheckBox_teiji_tue.setChecked(false);
			mCheckBox_teiji_wed.setChecked(false);
			mCheckBox_teiji_thu.setChecked(false);
			mCheckBox_teiji_fri.setChecked(false);
			mCheckBox_teiji_sat.setChecked(false);
		}
	}
	private void CheckBox_teiji_weekday_check() {
		// The master box follows the days: it is cleared only when all seven are unchecked. For
		// example, unchecking the last remaining day also unchecks the master box, and checking
		// any single day checks it again.
		if((mCheckBox_teiji_sun.isChecked() == false)
				&& (mCheckBox_teiji_mon.isChecked() == false)
				&& (mCheckBox_teiji_tue.isChecked() == false)
				&& (mCheckBox_teiji_wed.isChecked() == false)
				&& (mCheckBox_teiji_thu.isChecked() == false)
				&& (mCheckBox_teiji_fri.isChecked() == false)
				&& (mCheckBox_teiji_sat.isChecked() == false)) {
			mCheckBox_teiji_push.setChecked(false);
		} else {
			mCheckBox_teiji_push.setChecked(true);
		}
	}
	//利用規約チェック
	private void createTermsDialog() {
		termsDialog = new AlertDialog.Builder(this);
		termsDialog.setMessage("利用規約に同意してください。");
		termsDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		termsDialog.create();
	}

	//入力エラー
	private void createInputErrAlertDialog() {
		inputErrDialog = new AlertDialog.Builder(this);
		inputErrDialog.setMessage(inputErrMsg);
		inputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		inputErrDialog.create();
	}

	/**
	 * Requires the weather, prefecture and city spinners to exist, which the send button ensures.
	 * Everything is committed before the Firebase properties and the token JSON are built, because
	 * both read their values back from the preferences.
	 */
	private void setSettingData()
	{
		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor editor = pref.edit();

		// "1" if the master box is checked or mServiceMng reports its own check; otherwise "0".
		String pushStatus = (mCheckBox_teiji_push.isChecked()==true || mServiceMng.isServiseMngCheck()) ? "1" : "0";
		editor.putString("PUSH_STATUS", pushStatus);
		// In version-up mode the saved weather area, schedule and constellation are kept, but the
		// token JSON below still sends those saved values.
		if(!is_versionup) {
			editor.putString("WEATHER", ((KeyValuePair) selectCitySpinner.getSelectedItem()).getKey());

			editor.putBoolean("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
			editor.putBoolean("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
			editor.putBoolean("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
			editor.putBoolean("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
			editor.putBoolean("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
			editor.putBoolean("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
			editor.putBoolean("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
			editor.putBoolean("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
			editor.putInt("TEIJI_TIME", Integer.valueOf(((KeyValuePair) mSpinner_teiji_time.getSelectedItem()).getKey()));

			mServiceMng.putEditor(editor);

			String constellationCode = ((KeyValuePair) selectConstellationSpinner.getSelectedItem()).getKey();
			if (StringUtils.isEmptyTrm(constellationCode)) {
				editor.putString("CONSTELLATION_CODE", "");
			} else {
				// Zero-pads the key to two digits, for example "7" becomes "07"; Locale.US keeps
				// the digits ASCII.
				editor.putString("CONSTELLATION_CODE", String.format(Locale.US, "%1$02d", Integer.parseInt(constellationCode)));
			}
		}
		editor.putString("FULL_NAME",nameText.getText().toString());
		editor.putString("FURIGANA",furiganaText.getText().toString());
		editor.putString("CONTRIBUTION_NAME",contributionNameText.getText().toString());
		editor.putString("MAIL_ADDRESS", mailText.getText().toString());
		editor.putString("TEL_NUMBER", telText.getText().toString());
		editor.putString("ZIP_CODE",zipcodeText.getText().toString());
		KeyValuePair item = (KeyValuePair) selectAddrPrefSpinner.getSelectedItem();
		String code = item.getKey();
		// A blank prefecture key also saves a blank name rather than the item's label.
		if( StringUtils.isEmptyTrm(code) ) {
			editor.putString("PREF_CODE", "");
			editor.putString("PREF_NAME", "");
		} else {
			editor.putString("PREF_CODE", code);
			editor.putString("PREF_NAME", item.getValue());
		}

		KeyValuePair cityItem = (KeyValuePair) selectAddrCitySpinner.getSelectedItem();
		String cityCode = cityItem.getKey();
		// A city code is stored only for the main prefecture with a non-blank selection. In every
		// other case the code is blank and CITY_NAME takes the free-text field.
		if(code.equals(AppModel.MAIN_PREF_CODE) && !StringUtils.isEmptyTrm(cityCode)) {
			editor.putString("CITY_CODE", cityCode);
			editor.putString("CITY_NAME", cityItem.getValue());
		} else {
			editor.putString("CITY_CODE", "");
			editor.putString("CITY_NAME", cityText.getText().toString());
		}
		editor.putString("TOWN", townText.getText().toString());
		editor.putString("ROOM", roomText.getText().toString());

		KeyValuePair itemsex = (KeyValuePair) selectSexSpinner.getSelectedItem();
		editor.putString("SEX", itemsex.getKey());
		// Reads the picker, not the text. For example, year 2001, month 0 and day 5 become
		// "20010105".
		DatePicker picker = this.birthDateDialog.getDatePicker();
		int tYear = picker.getYear();
		int tMonth = picker.getMonth();
		int tDayOfMonth = picker.getDayOfMonth();
		editor.putString("BIRTHDATE", String.valueOf(tYear)+ String.format("%1$02d",tMonth+1)+String.format("%1$02d", tDayOfMonth));
		// Marks setup as done, records the current version code, and records the re-agreement.
		editor.putBoolean("FIRST_SETTING",false);
		editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));
		editor.putBoolean("RE_HAS_AGREE_BUTTON", true);
		// commit() writes synchronously, so the reads of pref just below see the new values.
		editor.commit();
		FirebaseUserProperty firebaseUserProperty = new FirebaseUserProperty();
		firebaseUserProperty.setAppUserProperty( pref, mFirebaseAnalytics );

		String token = pref.getString("PUSH_TOKEN", "");
		// Without a stored push token nothing is sent to the server.
		if(!token.equals("")) {
			JSONObject tokenJson = new JSONObject();
			try {
				tokenJson.put("token", token);
				tokenJson.put("status",pref.getString("PUSH_STATUS", "1"));
				String citycodeWeather = pref.getString("WEATHER", "");

				// Any weather code from the DOUGAI list is replaced by
				// AppModel.WEATHER_POINT_DEFAULT before sending.
				if (Arrays.asList(AppModel.DOUGAI_CODE).contains(citycodeWeather)) {
					//道外の地域は共通コードで送信
					citycodeWeather = AppModel.WEATHER_POINT_DEFAULT;
				}
				tokenJson.put("citycode", citycodeWeather);
				tokenJson.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
				tokenJson.put("asaichi_sun" , pref.getBoolean("TEIJI_SUN" , true));
				tokenJson.put("asaichi_mon" , pref.getBoolean("TEIJI_MON" , true));
				tokenJson.put("asaichi_tue" , pref.getBoolean("TEIJI_TUE" , true));
				tokenJson.put("asaichi_wed" , pref.getBoolean("TEIJI_WED" , true));
				tokenJson.put("asaichi_thu" , pref.getBoolean("TEIJI_THU" , true));
				tokenJson.put("asaichi_fri" , pref.getBoolean("TEIJI_FRI" , true));
				tokenJson.put("asaichi_sat" , pref.getBoolean("TEIJI_SAT" , true));
				tokenJson.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));
				ServiceMng.putJson(tokenJson, pref);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The upload still happens after a JSONException, carrying whichever fields were put
			// before it.
			uploadTokenData(tokenJson);
		}

	}

	/**
	 * Prefills only the text fields and the constellation and sex spinners. The address spinners
	 * and birthdate are restored elsewhere, and cityText can later be cleared if the first
	 * prefecture ends up selected.
	 */
	private void readData() {
		SharedPreferences pref = SpAppPref.getPref(this);

		nameText.setText(pref.getString("FULL_NAME",""));
		furiganaText.setText(pref.getString("FURIGANA",""));
		contributionNameText.setText(pref.getString("CONTRIBUTION_NAME",""));
		zipcodeText.setText(pref.getString("ZIP_CODE",""));
		cityText.setText(pref.getString("CITY_NAME",""));
		townText.setText(pref.getString("TOWN",""));
		roomText.setText(pref.getString("ROOM",""));

		mailText.setText(pref.getString("MAIL_ADDRESS",""));
		telText.setText(pref.getString("TEL_NUMBER",""));

		String sConstellationCode = pref.getString("CONSTELLATION_CODE", "");
		if (!StringUtils.isEmptyTrm(sConstellationCode)) {
			// Reverses the two-digit save format: "05" gives position 4.
			selectConstellationSpinner.setSelection(Integer.parseInt(sConstellationCode) - 1);
		}

		String sSex = SpAppPref.getPref(this).getString("SEX", "");
		if (!StringUtils.isEmptyTrm(sSex)) {
			// The saved key equals the spinner position, for example SEX "2" selects position 2.
			selectSexSpinner.setSelection(Integer.parseInt(sSex));
		}
	}

	/**
	 * The user id and key are read from preferences on the UI thread and captured for the
	 * background POST. The data field carries the JSON text, and the response is ignored; a
	 * failure is only logged.
	 */
	private void uploadTokenData(final JSONObject tokenJson) {
		final SharedPreferences pref = SpAppPref.getPref(this);
		final String user_id = pref.getString("rnb_id", "");
		final String user_key = pref.getString("rnb_key", "");

		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("user_id", user_id);
				map.put("user_key", user_key);
				map.put("data", params[0]);

				HttpManager httpManager = new HttpManager();
				String response = null;
				try {
					response = httpManager.doPost(SpAppURL.TOKEN, map, "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					response = null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(final String response) {
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tokenJson.toString());
	}

	//物理ボタン・ハードキーを押されている時の挙動変更
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation before leaving. If onCreate returned early for lack of
		// network, dispHomeDialog is null and the default back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(dispHomeDialog == null){
				return super.onKeyDown(keyCode, event);
			}
			dispHomeDialog.show();
			return true;
		}
		return false;
	}

	//メニューキーの押下を無効化する
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The menu key's down event is consumed here, so it never reaches the rest of the
			// activity.
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
