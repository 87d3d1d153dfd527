/*
 * Shared logic for the push-notification settings screens. It binds checkboxes and an intensity
 * spinner to SharedPreferences keys and writes their state back. The constructor reads each key
 * from the app preferences into its view. putEditor copies the views' state into an editor, and
 * the caller must commit or apply it. putJson copies the stored preferences into a JSON object,
 * using the same defaults. Views are looked up only when isSub is false, and the instance methods
 * read those views.
 */
package jp.co.velsafen.htbapp.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.main.SpAppPref;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービス通知画面で共通で使う処理
 *
 */
public class ServiceMng {

    // サービス
    private CheckBox mCheckBox_weather_push;
    private CheckBox mCheckBox_disaster_prevention_push;
    private CheckBox mCheckBox_disaster_push;
    private Spinner mSpinner_disasterShindo;
    private CheckBox mCheckBox_news_push;


    private CheckBox mCheckBox_htb_notice_push;
    private CheckBox mCheckBox_on_notice_push;


    public ServiceMng(Activity activity, boolean isSub) {
        if (isSub == false) {

            SharedPreferences pref = SpAppPref.getPref(activity);

            //天気通知
            mCheckBox_weather_push = activity.findViewById(R.id.setting_push_weather_cb);
            // A key that has never been saved defaults to true, so every notification type starts
            // enabled.
            mCheckBox_weather_push.setChecked(pref.getBoolean("PUSH_WEATHER", true));

            //防災通知
            mCheckBox_disaster_prevention_push = activity.findViewById(R.id.setting_push_disaster_prevention_cb);
            mCheckBox_disaster_prevention_push.setChecked(pref.getBoolean("PUSH_DISASTER_PREVENTION", true));

            //発達警報
            mCheckBox_disaster_push = activity.findViewById(R.id.setting_push_disaster_cb);
            mCheckBox_disaster_push.setChecked(pref.getBoolean("PUSH_DISASTER", true));

            PairAdapter spShindo = new PairAdapter(activity, R.layout.rnb_spinner_blue);
            // Each entry's key equals its position in the list. That lets the stored int be passed
            // straight to setSelection as a position, and putEditor can parse it back from the
            // key.
            spShindo.add(new KeyValuePair( "0", "震度1以上")); //震度１以上を示す、データ的には０で扱う
            spShindo.add(new KeyValuePair( "1", "震度2以上")); //震度２以上は１
            spShindo.add(new KeyValuePair( "2", "震度3以上")); //震度３以上は２
            spShindo.add(new KeyValuePair( "3", "震度4以上")); //震度4以上は３
            spShindo.add(new KeyValuePair( "4", "震度5弱以上")); //震度5弱以上は４
            spShindo.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
            mSpinner_disasterShindo = activity.findViewById(R.id.setting_disaster_shindo_sp);
            mSpinner_disasterShindo.setAdapter(spShindo);
            mSpinner_disasterShindo.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });

            // Example: saving 震度3以上 stores 2, and reopening the screen calls setSelection(2),
            // which selects that entry again. The default of 0 selects 震度1以上.
            mSpinner_disasterShindo.setSelection(SpAppPref.getPref(activity).getInt("PUSH_DISASTER_SHINDO", 0));

            //ニュース,行政,-------
            mCheckBox_news_push = activity.findViewById(R.id.setting_push_news_cb);
            mCheckBox_news_push.setChecked(pref.getBoolean("PUSH_NEWS", true));

            //HTB回局のお知らせ通知
            mCheckBox_htb_notice_push = activity.findViewById(R.id.setting_push_htb_notice_cb);
            mCheckBox_htb_notice_push.setChecked(pref.getBoolean("PUSH_HTB_NOTICE", true));

            mCheckBox_on_notice_push = activity.findViewById(R.id.setting_push_on_notice_cb);
            mCheckBox_on_notice_push.setChecked(pref.getBoolean("PUSH_ON_NOTICE", true));
        }
    }

    /**
     * サービス通知設定をSpEditorに保存
     * @param editor
     * @return
     */
    public boolean putEditor(SharedPreferences.Editor editor) {
        try {
            editor.putBoolean("PUSH_WEATHER", mCheckBox_weather_push.isChecked());
            editor.putBoolean("PUSH_DISASTER_PREVENTION", mCheckBox_disaster_prevention_push.isChecked());
            editor.putBoolean("PUSH_DISASTER", mCheckBox_disaster_push.isChecked());
            // Stores the key of the selected pair, not its position, so the saved value depends on
            // the keys assigned above.
            editor.putInt("PUSH_DISASTER_SHINDO", Integer.parseInt(((KeyValuePair)mSpinner_disasterShindo.getSelectedItem()).getKey()));

            editor.putBoolean("PUSH_NEWS", mCheckBox_news_push.isChecked());
            editor.putBoolean("PUSH_HTB_NOTICE", mCheckBox_htb_notice_push.isChecked());
            editor.putBoolean("PUSH_ON_NOTICE", mCheckBox_on_notice_push.isChecked());

            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads from stored preferences, not from views, so it needs no ServiceMng instance. It always
     * returns true, and a failed put surfaces as JSONException.
     */
    static public boolean putJson(JSONObject json,SharedPreferences pref) throws JSONException {
        json.put("weather_push", pref.getBoolean("PUSH_WEATHER", true));
        json.put("disaster_prevention_push", pref.getBoolean("PUSH_DISASTER_PREVENTION", true));
        json.put("disaster_push", pref.getBoolean("PUSH_DISASTER", true));
        // The shindo threshold is sent as the stored int from 0 to 4, not as the label text.
        json.put("shindo_flag", pref.getInt("PUSH_DISASTER_SHINDO", 0));
        json.put("news_push", pref.getBoolean("PUSH_NEWS", true));
        json.put("htb_notice_push", pref.getBoolean("PUSH_HTB_NOTICE", true));
        json.put("on_notice_push", pref.getBoolean("PUSH_ON_NOTICE", true));

        return true;
    }

    /**
     * サービス通知設定を全て解除してSpEditorに保存
     * @param editor
     * @return
     */
    public boolean putEditorOFF(SharedPreferences.Editor editor) {
        // The shindo threshold is not changed here, so turning notifications back on keeps the
        // earlier intensity choice.
        try {
            editor.putBoolean("PUSH_WEATHER", false);
            editor.putBoolean("PUSH_DISASTER_PREVENTION", false);
            editor.putBoolean("PUSH_DISASTER", false);
            editor.putBoolean("PUSH_NEWS", false);
            editor.putBoolean("PUSH_HTB_NOTICE", false);
            editor.putBoolean("PUSH_ON_NOTICE", false);

            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * サービス通知のいずれかが有効か
     * @return
     */
    public boolean isServiseMngCheck() {
        // Stops at the first checked box. The shindo spinner is not counted.
        return mCheckBox_weather_push.isChecked() ||
            mCheckBox_disaster_prevention_push.isChecked() ||
            mCheckBox_disaster_push.isChecked() ||
            mCheckBox_news_push.isChecked() ||
            mCheckBox_htb_notice_push.isChecked() ||
            mCheckBox_on_notice_push.isChecked() ;
    }
}
