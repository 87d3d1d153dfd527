/*
 * Shows and saves push-notification settings: a weather city, a master scheduled-push box, seven
 * weekday boxes and a send time. onCreate fills each widget from SpAppPref preferences. The city
 * spinner is built from the list cached in the application model or, if there is none, from a
 * background GET. Click handlers keep the master box and the weekday boxes in step. OK commits
 * every value to preferences; if a push token is stored, it rebuilds a JSON payload from those
 * preferences and POSTs it with the user id and key, and otherwise closes the screen.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.ServiceMng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RnbBaseActivity, whose initBottomNavigation builds the footer; every widget field is
 * assigned during onCreate and stays null when onCreate returns early for lack of network.
 */
public class SettingsPushActivity extends RnbBaseActivity {

	/**
	 * Intent extra key read as a boolean; true means leaving this screen by back should reopen
	 * MainActivity instead of only finishing.
	 */
	static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

	/**
	 * Each element is a two-item array {citycode, cityname}; replaced in onCreate by the model's
	 * cached list, which may be null, or by the parsed server response.
	 */
	private ArrayList<String[]> mWeatherCityList;

	private final boolean DEBUG = false;
	private final String TAG = "SettingsPushActivity";
	
	Switch selectStatusSwitch;
	Spinner selectWeatherCitySpinner;
	private Spinner mSpinner_teiji_time;
	private CheckBox mCheckBox_status_push;
	private CheckBox mCheckBox_teiji_push;
	private CheckBox mCheckBox_teiji_sun;
	private CheckBox mCheckBox_teiji_mon;
	private CheckBox mCheckBox_teiji_tue;
	private CheckBox mCheckBox_teiji_wed;
	private CheckBox mCheckBox_teiji_thu;
	private CheckBox mCheckBox_teiji_fri;
	private CheckBox mCheckBox_teiji_sat;
	/**
	 * Created once in onCreate; createCitySpinner only appends to it, so running that method twice
	 * would list every city twice.
	 */
	PairAdapter cityAdapter;

	/**
	 * Set from the start_link extra; read by both the header back button and dispatchKeyEvent.
	 */
	private boolean startLinkFlag = false;
	
	/**
	 * Created last in onCreate; setSettingData asks it for the status decision and lets it add its
	 * own preference and JSON fields.
	 */
	private ServiceMng mServiceMng;
	
	public SettingsPushActivity() {
		mWeatherCityList = new ArrayList<String[]>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバー表示をキャンセル
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_push);
		
		//フッター
		initBottomNavigation(0, false);
		
		// ネットワークに接続されていない場合、サーバエラーダイアログを表示
		if (!AppModel.checkNetwork(SettingsPushActivity.this)) {
			// The dialog's OK finishes the activity; returning here skips all widget setup, so no
			// listeners, spinners or mServiceMng exist.
			showServerErrorDialog();
			return;
		}

		 Intent intent = getIntent();

		 // False when the extra is absent.
		 startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
		
		// スピナーのアダプタを作成
		cityAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
		
		// 戻るボタンクリック時
		ImageView btnHeaderBack = (ImageView) findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//start_link指定で起動された場合
				if(startLinkFlag){
					//トップ画面に戻る
					Intent intent = new Intent(SettingsPushActivity.this, MainActivity.class);
					// CLEAR_TOP reuses an existing MainActivity in the task and drops the
					// activities above it rather than stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		});
		
		// OKボタンクリック時
		ImageView settingPushOK = (ImageView) findViewById(R.id.settingPushOK);
		settingPushOK.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved while the weather city list is still loading.
				if (selectWeatherCitySpinner == null) return;
				// selectWeatherCitySpinner is assigned only in createCitySpinner, so after a
				// failed list load the OK button also does nothing.
				setSettingData();
			}
		});

		
		// 天気地域リストを取得
		mWeatherCityList = ((CustomApplication)this.getApplicationContext())
				.getModel().getWeatherCityList();

		// 既にレスポンスが保存されている場合、その内容で
		// スピナーを作成
		if (mWeatherCityList != null && mWeatherCityList.size() != 0) {
			// Cached list reused, so no request is made.
			createCitySpinner();
		}
		// レスポンスの保存がない場合、レスポンスを取得してスピナーを作成
		else {
			// 天気地域のリストを読み込み、スピナーを作成
			loadWeatherCityData();
		}
		
		// 定時PUSHチェックボックス初期化
		initCheckBox_push_teiji();
		// 日曜日チェックボックス初期化
		initCheckBox_teiji_sun();
		// 月曜日チェックボックス初期化
		initCheckBox_teiji_mon();
		// 火曜日チェックボックス初期化
		initCheckBox_teiji_tue();
		// 水曜日チェックボックス初期化
		initCheckBox_teiji_wed();
		// 木曜日チェックボックス初期化
		initCheckBox_teiji_thu();
		// 金曜日チェックボックス初期化
		initCheckBox_teiji_fri();
		// 土曜日チェックボックス初期化
		initCheckBox_teiji_sat();
		// 朝一時間スピナー初期化
		initSpinner_teiji_time();
		
		mServiceMng = new ServiceMng(SettingsPushActivity.this,false);
		
	}
	
	/**
	 * サーバエラーダイアログを表示します
	 */
	private void showServerErrorDialog() {
		// Guards against showing a dialog for an activity that is already finishing, which can
		// happen when the async load returns after the user left.
		if (isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);
		builder.setMessage(R.string.alert_message_network_error);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 天気地域のリストを読み込み、スピナーを作成します
	 */
	private void loadWeatherCityData() {
		// Runs on the thread pool executor, so it is not queued behind other AsyncTasks on the
		// default serial executor.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpManager http = new HttpManager();
				String result = null;
				try {
					result = http.doGet(SpAppURL.GET_WEATHER_CITY_LIST);
				} catch (IOException e) {
					// An IOException leaves result null, which onPostExecute turns into the server
					// error dialog.
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				
				if (result == null) {
					showServerErrorDialog();
					return;
				}
				
				try {
					// JSON定義
					JSONArray jsonArray = new JSONArray(result);

					
					// 渡されたデータをセット
					ArrayList<String[]> list = new ArrayList<String[]>();
					
					// Example: a response of three objects, one with an empty citycode, yields a
					// list of two {code, name} pairs.
					int cnt = jsonArray.length();

					for (int i = 0; i < cnt; i++) {
						JSONObject item = (JSONObject) jsonArray.get(i);

						String citycode = JSONUtils.optString(item, "citycode", "");

						// 空のcitycodeの場合はリストに含まない
						if(citycode.equals("") ){
							// Only citycode is checked; a kept entry may still carry an empty
							// cityname.
							continue;
						}
						
						String cityname = JSONUtils.optString(item, "cityname", "");

						String[] city = { citycode, cityname };
						list.add(city);
					}

					// 天気地域をリストに追加
					mWeatherCityList = list;

					// mWeatherCityList is replaced only after the whole array parses, so a
					// JSONException partway leaves it and the spinner untouched and shows the
					// error dialog instead.
					createCitySpinner();
				} catch (JSONException e) {
					showServerErrorDialog();
					return;
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * 天気地域選択スピナーを初期化します
	 */
	private void createCitySpinner() {
		
		// Falls back to AppModel.WEATHER_POINT_DEFAULT when no city has been saved.
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		// 保存されているPUSH設定の天気地域データを取得
		String citycode = prefs.getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);

		int matchPosition = 0;
		
		// Holds the number of server cities, which is where the extra regions from
		// AppModel.DOUGAI_CODE begin in the adapter.
		int citySpinerOffset = 0;	// 道外地域の選択位置の調整用カウンタ
		
		if (mWeatherCityList != null) {
			// mWeatherCityの中身を循環して、KeyValuePairを作成
			for (int i = 0; i < mWeatherCityList.size(); i++) {
				// 道外地域の選択位置の調整用カウンタをセット
				citySpinerOffset = mWeatherCityList.size();
				
				KeyValuePair kvp = new KeyValuePair(mWeatherCityList.get(i)[0], mWeatherCityList.get(i)[1]);
				cityAdapter.add(kvp);
				// If a code appears twice, the later index wins; with no match the selection stays
				// at position 0.
				if (citycode.equals(mWeatherCityList.get(i)[0])) {
					matchPosition = i;
				}
			}
		}
	
		// 天気地域の拡張
		KeyValuePair kvp;
		// Example: with 5 server cities the extra regions take positions 5 onward, so a saved code
		// equal to DOUGAI_CODE[1] gives matchPosition 1 + 5 = 6.
		for(int i=0; i<AppModel.DOUGAI_NUM ;i++) {
			kvp = new KeyValuePair(AppModel.DOUGAI_CODE[i], AppModel.DOUGAI_NAME[i]);
			cityAdapter.add(kvp);
			if (citycode.equals(AppModel.DOUGAI_CODE[i])) {
				matchPosition = i + citySpinerOffset;
			}
		}
		
		
		cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

		// スピナーを初期化
		selectWeatherCitySpinner = (Spinner) findViewById(R.id.settingCity);
		selectWeatherCitySpinner.setAdapter(cityAdapter);
		selectWeatherCitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		selectWeatherCitySpinner.setAdapter(cityAdapter);
		
		// Selection is positional, so it relies on the adapter order built above: server cities
		// first, then the extra regions.
		selectWeatherCitySpinner.setSelection(matchPosition);
	}

	/**
	 * PUSH通知の可/不可チェックボックスを初期化します
	 */
	private void initCheckBox_push_teiji() {
		// チェックボックスを初期化
		mCheckBox_teiji_push = (CheckBox) findViewById(R.id.setting_push_teiji_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		// Each checkbox preference defaults to true, so with nothing saved the master box and all
		// seven days start checked.
		boolean setting_push = prefs.getBoolean("PUSH_TEIJI", true);
		mCheckBox_teiji_push.setChecked(setting_push);
		
		mCheckBox_teiji_push.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// A click on the master box copies its new state to all seven day boxes.
        		CheckBox_teiji_check();
			}
		});
	}
	
	/**
	 * 日曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_sun() {
		// チェックボックスを初期化
		mCheckBox_teiji_sun = (CheckBox) findViewById(R.id.setting_teiji_sun_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_sun = prefs.getBoolean("TEIJI_SUN", true);
		mCheckBox_teiji_sun.setChecked(setting_sun);
		
		mCheckBox_teiji_sun.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Every day box uses this same handler, so any day click recomputes the master box
        		// from all seven days.
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 月曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_mon() {
		// チェックボックスを初期化
		mCheckBox_teiji_mon = (CheckBox) findViewById(R.id.setting_teiji_mon_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_mon = prefs.getBoolean("TEIJI_MON", true);
		mCheckBox_teiji_mon.setChecked(setting_mon);
		
		mCheckBox_teiji_mon.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 火曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_tue() {
		// チェックボックスを初期化
		mCheckBox_teiji_tue = (CheckBox) findViewById(R.id.setting_teiji_tue_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_tue = prefs.getBoolean("TEIJI_TUE", true);
		mCheckBox_teiji_tue.setChecked(setting_tue);
		
		mCheckBox_teiji_tue.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 水曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_wed() {
		// チェックボックスを初期化
		mCheckBox_teiji_wed = (CheckBox) findViewById(R.id.setting_teiji_wed_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_wed = prefs.getBoolean("TEIJI_WED", true);
		mCheckBox_teiji_wed.setChecked(setting_wed);
		
		mCheckBox_teiji_wed.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 木曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_thu() {
		// チェックボックスを初期化
		mCheckBox_teiji_thu = (CheckBox) findViewById(R.id.setting_teiji_thu_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_thu = prefs.getBoolean("TEIJI_THU", true);
		mCheckBox_teiji_thu.setChecked(setting_thu);
		
		mCheckBox_teiji_thu.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 金曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_fri() {
		// チェックボックスを初期化
		mCheckBox_teiji_fri = (CheckBox) findViewById(R.id.setting_teiji_fri_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_fri = prefs.getBoolean("TEIJI_FRI", true);
		mCheckBox_teiji_fri.setChecked(setting_fri);
		
		mCheckBox_teiji_fri.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 土曜日チェックボックスを初期化します
	 */
	private void initCheckBox_teiji_sat() {
		// チェックボックスを初期化
		mCheckBox_teiji_sat = (CheckBox) findViewById(R.id.setting_teiji_sat_cb);
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		boolean setting_sat = prefs.getBoolean("TEIJI_SAT", true);
		mCheckBox_teiji_sat.setChecked(setting_sat);
		
		mCheckBox_teiji_sat.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		CheckBox_teiji_weekday_check();
			}
		});
	}
	
	/**
	 * 朝一時間を初期化します
	 */
	private void initSpinner_teiji_time() {
		// スピナーのアダプタを作成
		PairAdapter adapter = new PairAdapter(SettingsPushActivity.this, R.layout.rnb_spinner_blue);

		// 設定するリストの作成
		KeyValuePair kvp0 = new KeyValuePair("0", "7:00");
		// Keys "0", "1" and "2" equal their adapter positions; setSettingData stores the key as
		// TEIJI_TIME and initSpinner_teiji_time restores it as a position, which works only while
		// key and index match.
		KeyValuePair kvp1 = new KeyValuePair("1", "7:30");
		KeyValuePair kvp2 = new KeyValuePair("2", "8:00");
		adapter.add(kvp0);
		adapter.add(kvp1);
		adapter.add(kvp2);

		adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

		// スピナーを初期化
		mSpinner_teiji_time = (Spinner) findViewById(R.id.setting_teiji_time_sp);
		mSpinner_teiji_time.setAdapter(adapter);
		mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		int setting_time = prefs.getInt("TEIJI_TIME", 0);
		// Example: a saved 1 selects "7:30", and the default 0 selects "7:00".
		mSpinner_teiji_time.setSelection(setting_time);
	}
	
	/**
	 * 定時PUSHチェックボックスの状態を各曜日チェックボックスに反映します
	 */
	private void CheckBox_teiji_check(){
		// setChecked does not fire OnClickListener, which reacts only to clicks, so these calls
		// never loop back into CheckBox_teiji_weekday_check.
		if(mCheckBox_teiji_push.isChecked()){
			mCheckBox_teiji_sun.setChecked(true);
			mCheckBox_teiji_mon.setChecked(true);
			mCheckBox_teiji_tue.setChecked(true);
			mCheckBox_teiji_wed.setChecked(true);
			mCheckBox_teiji_thu.setChecked(true);
			mCheckBox_teiji_fri.setChecked(true);
			mCheckBox_teiji_sat.setChecked(true);
		}else{
			mCheckBox_teiji_sun.setChecked(false);
			mCheckBox_teiji_mon.setChecked(false);
			mCheckBox_teiji_tue.setChecked(false);
			mCheckBox_teiji_wed.setChecked(false);
			mCheckBox_teiji_thu.setChecked(false);
			mCheckBox_teiji_fri.setChecked(false);
			mCheckBox_teiji_sat.setChecked(false);
		}
	}
	
	/**
	 * 各曜日チェックボックスの状態を定時PUSHチェックボックスに反映します
	 */
	private void CheckBox_teiji_weekday_check(){
		// The master box is cleared only when all seven days are off; checking any single day, for
		// example Sunday after clearing all, turns it back on.
		if(!mCheckBox_teiji_sun.isChecked()
		&& !mCheckBox_teiji_mon.isChecked()
		&& !mCheckBox_teiji_tue.isChecked()
		&& !mCheckBox_teiji_wed.isChecked()
		&& !mCheckBox_teiji_thu.isChecked()
		&& !mCheckBox_teiji_fri.isChecked()
		&& !mCheckBox_teiji_sat.isChecked()){
			mCheckBox_teiji_push.setChecked(false);
		}else{
			mCheckBox_teiji_push.setChecked(true);
		}
		
	}
	
	/**
	 * 設定したデータを取得、保存します
	 */
	private void setSettingData() {
		
		SharedPreferences prefs = SpAppPref.getPref(SettingsPushActivity.this);
		SharedPreferences.Editor editor = prefs.edit();
		
		// 定時PUSHもサービス設定も無効の場合は無効化する。
		String setting_status;
		// "0" only when scheduled push is unchecked and isServiseMngCheck() returns false; any
		// other combination gives "1".
		if (mCheckBox_teiji_push.isChecked() == false && mServiceMng.isServiseMngCheck() == false) {
			setting_status = "0";
		} else {
			setting_status = "1";
		}
		// 現Activityのプリファレンスにセット
		editor.putString("PUSH_STATUS", setting_status);

		// 天気地域データを取得
		KeyValuePair selectItem = (KeyValuePair) selectWeatherCitySpinner.getSelectedItem();
		// Not null here, because the OK handler returns early while selectWeatherCitySpinner is
		// null.
		String setting_weather = selectItem.getKey();

		editor.putString("WEATHER", setting_weather);

		// 天気の更新日を消す
		editor.remove("GetWeatherDate");
	
		// PUSH定時チェックボックスの値を取得

		editor.putBoolean("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
		editor.putBoolean("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
		editor.putBoolean("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
		editor.putBoolean("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
		editor.putBoolean("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
		editor.putBoolean("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
		editor.putBoolean("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
		editor.putBoolean("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
		
		
		// スピナーが選択している項目のデータを取得する
		KeyValuePair selectItem_time = (KeyValuePair) mSpinner_teiji_time.getSelectedItem();
		// Turns the selected key back into an int; the keys are "0" to "2", so the parse succeeds
		// for every listed item.
		int setting_time = Integer.valueOf(selectItem_time.getKey()).intValue();
		// 現Activityのプリファレンスにセット
		
		editor.putInt("TEIJI_TIME", setting_time);

		// mServiceMng adds its own entries to the same editor before the single commit.
		mServiceMng.putEditor(editor);
		
		
		// commit writes synchronously, so the preference reads below already see the values just
		// stored.
		editor.commit();

		// With no stored PUSH_TOKEN nothing is sent and the activity closes at once; with a token
		// it stays open after upload.
		String token = prefs.getString("PUSH_TOKEN", "");

		if(!token.equals(""))
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("status", prefs.getString("PUSH_STATUS", "1"));
				String code = prefs.getString("WEATHER", "");
				// 道外地域の場合は既定の地域コードを送る
				final boolean isDougai = Arrays.asList(AppModel.DOUGAI_CODE).contains(code);
				// The preference keeps the extra-region code; only the server payload gets
				// WEATHER_POINT_DEFAULT in its place.
				if(isDougai) {
					code = AppModel.WEATHER_POINT_DEFAULT;
				}
				data.put("citycode", code);

				data.put("asaichi_push", prefs.getBoolean("PUSH_TEIJI", true));
				data.put("asaichi_sun", prefs.getBoolean("TEIJI_SUN", true));
				data.put("asaichi_mon", prefs.getBoolean("TEIJI_MON", true));
				data.put("asaichi_tue", prefs.getBoolean("TEIJI_TUE", true));
				data.put("asaichi_wed", prefs.getBoolean("TEIJI_WED", true));
				data.put("asaichi_thu", prefs.getBoolean("TEIJI_THU", true));
				data.put("asaichi_fri", prefs.getBoolean("TEIJI_FRI", true));
				data.put("asaichi_sat", prefs.getBoolean("TEIJI_SAT", true));

				// A spinner position of 0 to 2, not a clock time.
				data.put("asaichi_time", prefs.getInt("TEIJI_TIME", 0));

				ServiceMng.putJson(data, prefs);
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
			// Still called after a JSONException, in which case the payload holds only the fields
			// put before the failure.
			uploadTokenData(data);

		}else{
			SettingsPushActivity.this.finish();
		}
	}

	/**
	 * 設定したデータをサーバーに転送します
	 */
	private void uploadTokenData(JSONObject data) {

		SharedPreferences prefs =SpAppPref.getPref(SettingsPushActivity.this);
		// Both default to "" when absent; the anonymous task captures them, so they must stay
		// effectively final.
		String user_id = prefs.getString("rnb_id", "");
		String user_key = prefs.getString("rnb_key", "");

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				HashMap<String, String> postMap = new HashMap<String, String>();
				postMap.put("user_id", user_id);
				postMap.put("user_key", user_key);

				// The whole settings JSON travels as one string form field, "data", beside user_id
				// and user_key.
				postMap.put("data", params[0]);

				HttpManager http = new HttpManager();
				String result = null;
				try {
					result = http.doPost( SpAppURL.TOKEN,
							postMap, "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result, as after an IOException, is dropped silently: no dialog appears,
				// and the settings stay saved locally.
				if (result == null) {
					return;
				}

				// The only success feedback; the dialog's OK just closes it and the activity
				// remains open.
				showCompleteDialog();
				return;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
	}
	
	/**
	 * 設定完了ダイアログを出力します
	 */
	private void showCompleteDialog() {
		// Same guard as in showServerErrorDialog, since this runs when the upload returns.
		if (isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);
		builder.setMessage("設定情報を保存しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	/*
	 * キーが押下されたときの処理
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			// Menu key-down is consumed so that it never reaches the base dispatch.
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Same rule as the header back button: when opened with start_link, go back to
				// MainActivity before finishing.
				if(startLinkFlag){
					//トップ画面に戻る
					Intent intent = new Intent(SettingsPushActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
			break;
		case KeyEvent.ACTION_UP:
			break;
		}
		// All other events, including every key-up, still reach the base dispatch.
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

}
