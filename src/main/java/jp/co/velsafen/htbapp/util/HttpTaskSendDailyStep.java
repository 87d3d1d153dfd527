/*
 * Posts the last seven days of step totals from the local database as JSON, unless a send already
 * succeeded today, and then acts on the server's result code. doInBackground reads the login ids
 * and the last-sent date from preferences, then builds one DailyStepInfo per day going back from
 * yesterday. onPostExecute parses the reply. On result 1 it records today as sent, deletes older
 * step logs and, if the server asks, starts a second task that posts detailed records. On -2, -3
 * or -4 it clears the stored user name and shows a login dialog. mDb is assigned in doInBackground
 * and read later by onPostExecute and sendDetail.
 */
package jp.co.velsafen.htbapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.velsafen.htbapp.bean.DailyStepInfo;
import jp.co.velsafen.htbapp.bean.StepInfo;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.SpAppURL;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import jp.co.velsafen.htbapp.service.StepSensorService;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTaskSendDailyStep extends AsyncTask<String, Void, String> {
    /**
     * Held weakly so a finished Activity can be collected; the dialog code returns early when it
     * is gone.
     */
    private WeakReference<Activity> parentActivityRef;

    /**
     * Assigned only after initDB in doInBackground; the success branch of onPostExecute and
     * sendDetail depend on that assignment.
     */
    private EnpDb mDb;
    private Context mContext;

    private String text;

    /**
     * Server result codes meaning the user must log in again. NOT_LOGGED_IN is also produced
     * locally when preferences lack an id or user name.
     */
    private static final String NOT_LOGGED_IN = "-2";
    private static final String OTHER_DEVICE_LOGGED_IN = "-3";
    private static final String USER_DELETED = "-4";

    public HttpTaskSendDailyStep(Context context, Activity parent) {
        this.mContext = context;
        this.parentActivityRef = new WeakReference<Activity>(parent);
    }

    @Override
    protected String doInBackground(String... strings) {

        String url = SpAppURL.URL_SEND_STEP_COUNT;

        SharedPreferences pref = SpAppPref.getPref(parentActivityRef.get());

        String rnb_id = pref.getString("rnb_id", "");
        String userName = pref.getString("pointUserName", "");
        // A missing id or name returns a built reply with result -2, so onPostExecute shows the
        // login dialog without any network call.
        if ("".equals(rnb_id) || "".equals(userName)) {
            return "{\"result\":\"" + NOT_LOGGED_IN + "\"}";
        }

        String nowDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // Holds the yyyy-MM-dd date of the last successful send. Returning null makes
        // onPostExecute do nothing, so there is at most one successful send per day.
        String previousDate = pref.getString("sp.sports.step.send", "");
        if (nowDateStr.equals(previousDate)) {
            return null;
        }

        List<DailyStepInfo> stepList = new ArrayList<DailyStepInfo>();

        Calendar cal = Calendar.getInstance();

        // mContext must be the CustomApplication instance, or this cast throws ClassCastException.
        CustomApplication app = (CustomApplication) mContext;
        app.getModel().initDB();
        mDb = app.getModel().mDb;

        // Starting at yesterday means today's partial count is never sent.
        cal.add(Calendar.DATE, -1);

        int count = 0;
        // count++ < 7 runs exactly seven times, and the calendar steps back after each date is
        // read. For example, a run on the 10th covers the 9th down to the 3rd.
        while (count ++ < 7) {
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            cal.add(Calendar.DATE, -1);

            // Sums each whole day, from 00:00:00 to 23:59:59.
            long totalStep = mDb.sumTotalStepSpan(year, month, day, 0, 0, 0, year, month, day, 23, 59, 59);
            String dateStr = String.format(Locale.US, "%04d%02d%02d", year, month, day);
            DailyStepInfo stepInfo = new DailyStepInfo(dateStr, totalStep);
            stepList.add(stepInfo);
        }

        String jsonStr = createJsonFromDailyStep(rnb_id, userName, stepList);

        HttpManager httpManager = new HttpManager();
        String ret = null;

        try {
            // An IOException leaves ret null. onPostExecute then ignores it and stores no send
            // date, so a later run retries.
            ret = httpManager.doPostJson(url, jsonStr, "UTF-8");
        } catch (IOException e) {
        }
        return ret;
    }

    @Override
    protected void onPostExecute(String result) {
        // Null means either already sent today or the request failed.
        if (result == null) return;

        String ret = "";
        int detailLogDays = 0;
        String isNeedDetail = "";
        try {
            JSONObject resJson = new JSONObject(result);
            ret = resJson.getString("result");
            // isNeedDetail is read only on success, and detailLogDays only when it is 1. A missing
            // key throws JSONException and turns the result into -1, which matches neither branch
            // below.
            if ("1".equals(ret)) {
                isNeedDetail = resJson.getString("isNeedDetail");
                if ("1".equals(isNeedDetail)) {
                    detailLogDays = resJson.getInt("detailLogDays");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = "-1";
        }

        if ("1".equals(ret)) {

            SharedPreferences pref = SpAppPref.getPref(CustomApplication.getInstance());
            SharedPreferences.Editor editor = pref.edit();

            String nowDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            editor.putString("sp.sports.step.send", nowDateStr);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -7);
            // Passes the date seven days before today to deleteSmartStepLog, once the seven-day
            // window has been accepted by the server.
            mDb.deleteSmartStepLog(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            editor.apply();

            // The detail upload runs as a separate task, and its result is not checked.
            if ("1".equals(isNeedDetail)) sendDetail(detailLogDays);

        } else if (OTHER_DEVICE_LOGGED_IN.equals(ret) || NOT_LOGGED_IN.equals(ret) || USER_DELETED.equals(ret)) {
            SharedPreferences pref = SpAppPref.getPref(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // Only the user name is removed; rnb_id stays so the login page URL below can include
            // it.
            editor.remove("pointUserName");
            editor.apply();

            Activity activity = parentActivityRef.get();
            // The user name is already cleared even when no activity remains to show the dialog.
            if (activity == null) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            // -3 gets its own message about another device; -2 and -4 share the other message.
            alertDialog.setMessage(
                    OTHER_DEVICE_LOGGED_IN.equals(ret) ?
                            "他の端末でログインしたため、歩数計が無効になっています。\n歩数計機能を使用する場合は、この端末でログインし直してください。" :
                            "歩数計機能を使用する場合は、ポイントユーザーでログインしてください。");

            alertDialog.setPositiveButton("ログインはこちら", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity activity = parentActivityRef.get();
                    if (activity == null) return;

                    Intent intent = new Intent(mContext, WebPointActivity.class);
                    intent.putExtra("url", "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + SpAppPref.getPref(mContext).getString("rnb_id", ""));
                    activity.startActivity(intent);
                }
            });

            alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences pref = SpAppPref.getPref(CustomApplication.getInstance());
                    SharedPreferences.Editor editor = pref.edit();
                    // Cancel turns the step sensor off in preferences and stops its service.
                    editor.putBoolean("sp.stepsensor.user.available", false);
                    editor.apply();

                    Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
                    CustomApplication.getInstance().stopService(intent);

                }
            });

            AlertDialog alert = alertDialog.create();
            // The dialog cannot be dismissed by touching outside it.
            alert.setCanceledOnTouchOutside(false);
            alert.show();

        }

    }

    /**
     * Builds {uuid, user_name, daily_steps}, where daily_steps maps each yyyyMMdd date string to
     * its count, and a repeated date overwrites the earlier entry. On JSONException it returns an
     * empty string, which doPostJson sends as no body.
     */
    public static String createJsonFromDailyStep(String rnb_id, String userName, List<DailyStepInfo> stepList) {
        String jsonStr = "";

        try {
            // Create JSON object
            JSONObject jsonObject = new JSONObject();

            JSONObject dailyStepObject = new JSONObject();

            for (DailyStepInfo stepInfo : stepList){
                dailyStepObject.put(stepInfo.date, stepInfo.count);
            }

            jsonObject.put("uuid", rnb_id);
            jsonObject.put("user_name", userName);
            jsonObject.put("daily_steps", dailyStepObject);

            // Result.
            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Has the same shape as createJsonFromDailyStep, but each key is a record's timestamp as a
     * string and each value its step count. Records sharing a timestamp keep the last one.
     */
    public static String createDetailJsonFromDailyStep(String rnb_id, String userName, ArrayList<StepInfo> stepList) {
        String jsonStr = "";

        try {
            // Create JSON object
            JSONObject jsonObject = new JSONObject();

            JSONObject dailyStepObject = new JSONObject();

            for (StepInfo stepInfo : stepList){
                dailyStepObject.put(String.valueOf(stepInfo.timestamp), stepInfo.stepcount);
            }

            jsonObject.put("uuid", rnb_id);
            jsonObject.put("user_name", userName);
            jsonObject.put("daily_steps", dailyStepObject);

            // Result.
            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    private void sendDetail(int detailLogDays) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... pVoid) {

                Calendar cal = Calendar.getInstance();
                // For example, detailLogDays 3 on the 10th passes the 7th at 00:00:00 to
                // getTodayStep.
                cal.add(Calendar.DATE, -detailLogDays);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);

                ArrayList<StepInfo> stepList = mDb.getTodayStep(year, month, day,0, 0, 0);

                Activity activity = parentActivityRef.get();
                SharedPreferences pref = SpAppPref.getPref(activity);

                String jsonStr = HttpTaskSendDailyStep.createDetailJsonFromDailyStep(pref.getString("rnb_id", ""), pref.getString("pointUserName", ""), stepList);

                String url = SpAppURL.URL_SEND_DETAIL_STEP_COUNT;

                HttpManager httpManager = new HttpManager();
                String ret = null;

                try {
                    ret = httpManager.doPostJson(url, jsonStr, "UTF-8");
                } catch (IOException e) {
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
            }

        };

        // THREAD_POOL_EXECUTOR lets this run alongside other tasks instead of queuing behind them
        // on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
