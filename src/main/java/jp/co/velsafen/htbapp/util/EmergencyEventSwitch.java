/*
 * Fetches the current emergency event from a fixed URL and decides whether the subclass should
 * open its link now or let it pass. run() performs the blocking request, and getRunnable parses
 * the JSON, reports the button link and text, then compares the event id and the stored
 * next-display time in the subclass's SharedPreferences. The chosen callback, onOpen or onThrough,
 * is posted to the given Handler so it runs on that Handler's thread. A failed request or an
 * unparsable body still posts onThrough, with null values.
 */
package jp.co.velsafen.htbapp.util;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.velsafen.htbapp.main.SpAppURL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EmergencyEventSwitch implements Runnable {
    /**
     * メインスレッドにメッセージ/Runnableを送付する
     */
    private final Handler mHandler;
    /**
     * When false, the preference check is skipped: every parsed response ends in onThrough, and
     * the stored event id and date are left untouched.
     */
    private boolean canMove;

    protected EmergencyEventSwitch(Handler handler) {
        mHandler = handler;
        canMove = true;
    }
    protected EmergencyEventSwitch(Handler handler, boolean canMove) {
        mHandler = handler;
        this.canMove = canMove;
    }

    @Override
    public final void run() {
        HttpManager httpManager = new HttpManager();
        String url = SpAppURL.EMERGE_EVENT;
        String resp = null;
        try {
            resp = httpManager.doGet(url);
        } catch (IOException e) {
        }
        mHandler.post(getRunnable(resp));
    }

    private Runnable getRunnable(String response) {
        if(response == null) {
            setEmergeButton("", "");
            return createRunnable(null, null);
        }

        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            setEmergeButton("", "");
            return createRunnable(null, null);
        }
        // Missing fields fall back to id -1, empty link and text, and an interval of zero.
        int id = json.optInt("id", -1);
        String linkUrl = json.optString("link_url", "");
        int dispInterval = json.optInt("disp_interval", 0);
        String btnText = json.optString("btn_text", "");
        setEmergeButton(linkUrl, btnText);

        if(!canMove) {
            return createRunnable(dispInterval, linkUrl);
        }

        int oldEventId;
        String nextStartDate;
        {
            SharedPreferences sharedPreferences = sharedPreferences();
            oldEventId = sharedPreferences.getInt("LAST_EMERGENCY_EVENT_ID", -2);
            nextStartDate = sharedPreferences.getString("NEXT_EMERGENCY_EVENT_DATE", "");
        }

        // A new id opens the link and saves the id and next-display time. The stored default -2
        // never equals a parsed id, whose own default is -1, so the first response always counts
        // as new.
        if(id != oldEventId) {
            updatePreferences(id, dispInterval);
            return createRunnable(linkUrl);
        }

        {//前回と同じeventである
            Date now = new Date();
            Date next = MyDateUtils.stringToDate(nextStartDate,"yyyy-MM-dd'T'HH:mm:ssZ");
            // A stored date that fails to parse gives null and is treated as expired, so the link
            // opens again and a fresh date is saved.
            if(next != null && !now.after(next)) {
                //もう出さない期限ではない
                return createRunnable(dispInterval, linkUrl);
            }
            updatePreferences(id, dispInterval);
            return createRunnable(linkUrl);
        }
    }

    /**
     * Saves the event id and the earliest time the same event may open again: now plus
     * dispInterval minutes, so 60 gives one hour ahead. Zero or a negative value saves a
     * far-future date, so that event does not open again.
     */
    private void updatePreferences(int id, int dispInterval) {
        String nextDate;
        if(dispInterval > 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, dispInterval);
            nextDate = MyDateUtils.dateToString(cal.getTime(), "yyyy-MM-dd'T'HH:mm:ssZ");
        }
        else {
            nextDate = "9999-12-31T23:59:59+0900";
        }
        SharedPreferences sharedPreferences = sharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("LAST_EMERGENCY_EVENT_ID", id);
        editor.putString("NEXT_EMERGENCY_EVENT_DATE", nextDate);
        editor.apply();
    }

    private Runnable createRunnable(final String linkUrl) {
        return new Runnable() {
            @Override
            public void run() {
                onOpen(linkUrl);
            }
        };
    }
    private Runnable createRunnable(final Integer dispInterval, final String linkUrl) {
        return new Runnable() {
            @Override
            public void run() {
                onThrough(dispInterval, linkUrl);
            }
        };
    }

    /**
     * Hook that does nothing by default; it is called before the callback is posted, with empty
     * strings meaning there is no event.
     */
    protected void setEmergeButton(String linkUrl, String btnText) {
    }

    protected abstract void onOpen(String linkUrl) ;
    protected abstract void onThrough(Integer dispInterval, String linkUrl) ;
    protected abstract SharedPreferences sharedPreferences();
}
