/*
 * Wraps the step SQLite database, reached through the helper from MySQLiteOpenHelper.getInstance,
 * and provides the reads and writes for step data. daily_step_log keeps a running total per date
 * string together with the last cumulative counter value. smart_step_log holds timestamped step
 * increments, which are listed or summed over time ranges, while utility_table stores long values
 * under string keys and minute_step_log accumulates steps per whole minute. The increment and
 * write helpers read first and then update or insert; times are epoch milliseconds built in the
 * default time zone.
 */
package jp.co.velsafen.htbapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.co.velsafen.htbapp.bean.StepInfo;

/**
 * 歩数計
 *   通算歩数DB周りのObject群。
 *   OpenHelperを隠蔽している
 */
public class EnpDb {

    private MySQLiteOpenHelper mHelper;
    private Context mContext;

    public EnpDb(Context context){
        mContext = context;
        mHelper = MySQLiteOpenHelper.getInstance(context);
    }

    public void closeAll(){
        mHelper.close();
    }

    /**
     * Deletes the helper's database file together with its journal files, so the data in every
     * table is lost.
     */
    public void clearDatabaseAll() {
        SQLiteDatabase.deleteDatabase(mContext.getDatabasePath(mHelper.getDatabaseName()));
    }

    /*****************************************************************/
    //以降、通算（全歩数取得がうまく行かなかったときのバックアップ）の操作
    /*****************************************************************/

    /**
     * 特定日のバックアップのレコードを取得する
     */
    public StepInfo selectDailyTotal(String ymd ){
        // When no row matches or the query throws, the fields keep whatever StepInfo's constructor
        // set; incrementTotalStep reads a latestValue of -1 as meaning no record.
        StepInfo ret = new StepInfo();

        // クエリの実行
        final String[] project={"ymd", "total", "latestValue"};
        final String[] args = { ymd };
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = null;
        try{
             cursor = db.query("daily_step_log", project, "ymd = ?", args, null, null, null);

            // Reads only the first row for the date: total goes to stepcount and the last counter
            // value to latestValue.
            if (cursor.moveToNext()) {
                ret.stepcount       = cursor.getInt(1);
                ret.latestValue     = cursor.getInt(2);
            }

        } catch( java.lang.Exception e) {
        } finally {
            if( cursor != null ){
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 日別の歩数を入力する
     */
    public void insertTotalStep(String ymd, int total, int latestVal  ){
        // Inserts without checking for an existing row for the date; incrementTotalStep calls it
        // only after selectDailyTotal found none.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //INSERT
        final ContentValues val = new ContentValues();
        val.put("ymd", ymd);
        val.put("total", total);
        val.put("latestValue", latestVal);
        db.insert("daily_step_log", null, val);
    }

    /**
     * 日別歩数をUPDATE
     */
    private void updateTotalStep(String ymd, int total, int latestVal ){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //UPDATE
        ContentValues values = new ContentValues();
        values.put("total", total);
        values.put("latestValue", latestVal);
        db.update("daily_step_log", values, "ymd=?", new String[]{ymd});
    }

    /**
     *  歩数インクリメント（加算）
     */
    public void incrementTotalStep(String ymd, int latestVal ){

        //その日の歩数履歴読み込み
        StepInfo stepData = selectDailyTotal( ymd );
        // No row for this date: the day's first reading only sets the baseline with a total of 0,
        // so steps taken before it are not counted.
        if( stepData.latestValue == -1 ) {
            //レコードがなかった場合 => insert
            insertTotalStep(ymd, 0, latestVal);
            return;
        } else {
            //レコードを読み込めた場合 => update
            //そもそものlatestValueになにか記録されている
            if( stepData.latestValue == latestVal ){

                //引数と同じ値の場合、なにもしない
                return;

            } else {

                //差のが数加算
                int addVal = latestVal - stepData.latestValue;
                // A smaller value means the cumulative counter restarted, so the whole new value
                // is added. Example with total 100 and stored value 5000: a reading of 5030 gives
                // 130, and a reading of 20 gives 120.
                if( addVal < 0 ){
                    //再起動してしまった場合
                    updateTotalStep(ymd, stepData.stepcount + latestVal, latestVal);
                    return;
                } else {
                    updateTotalStep(ymd, stepData.stepcount + addVal, latestVal);
                }
            }
        }
    }

    /*****************************************************************/
    //以降、小刻み歩数の操作
    /*****************************************************************/

    public void insertAllStep(long timestamp, int stepcount ){
        // Appends one row per call with no duplicate check; StepSensorService passes the event
        // time in milliseconds and the accepted step difference.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //INSERT
        final ContentValues val = new ContentValues();
        val.put("timestamp", timestamp);
        val.put("stepcount", stepcount);
        db.insert("smart_step_log", null, val);
    }

    /**
     * 履歴をすべてもってくる
     */
    public ArrayList<StepInfo> selectAllAllStep() {
        // Returns every smart_step_log row in whatever order SQLite yields, since there is no
        // ORDER BY; an empty table gives an empty list. Query exceptions propagate to the caller
        // here, unlike selectDailyTotal.
        ArrayList<StepInfo> ret = new ArrayList<StepInfo>();

        // クエリの実行
        final String[] project={"timestamp", "stepcount"};
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = null;

        try{
            cursor = db.query("smart_step_log", project, null, null, null, null, null);

            while (cursor.moveToNext()) {
                StepInfo stepInfo = new StepInfo();
                stepInfo.timestamp = cursor.getLong(0);
                stepInfo.stepcount     = cursor.getInt(1);

                //カーソルが終わるまで結果を読み取り、ArrayListに行を設定する
                ret.add( stepInfo );
            }
        } finally {
            if( cursor != null ){
                //不要なクエリカーソルを閉じる
                cursor.close();
            }
        }


        return ret;
    }

    /**
     * 任意の範囲の通算歩数を集計する
     */
    public long sumTotalStepSpan(int startYear,
                                 int startMonth,
                                 int startDay,
                                 int startHour,
                                 int startMinutes,
                                 int startSecond,
                                 int endYear,
                                 int endMonth,
                                 int endDay,
                                 int endHour,
                                 int endMinutes,
                                 int endSecond){


        // Both bounds are inclusive and built by createEpochTime, so months are 1-based. Example:
        // an end of 23:59:59 is extended by 999 ms, covering every timestamp up to the last
        // millisecond of that day.
        long startTime = createEpochTime( startYear, startMonth, startDay, startHour, startMinutes, startSecond );
        // 終了秒の999ミリ秒までを範囲に含める
        long endTime = createEpochTime( endYear, endMonth, endDay, endHour, endMinutes, endSecond ) + 999;

        final String[] args      =   new String[]{String.valueOf(startTime), String.valueOf( endTime ) };
        long ret = 0L;
        Cursor cursor = null;

        try {
            SQLiteDatabase dbase = mHelper.getReadableDatabase();
            // SUM over no rows yields SQL NULL, which getLong reads as 0. A locked database or any
            // cursor error also leaves 0, so a 0 result does not tell "no steps" apart from a
            // failed read.
            cursor = dbase.rawQuery("SELECT SUM( stepcount ) FROM smart_step_log WHERE timestamp >= ? AND timestamp <= ?", args);
            try {
                if( cursor.moveToNext() ){
                    ret = cursor.getLong( 0 );
                }
            }
            catch( Exception ex ) {
            }
        }
        catch( SQLiteDatabaseLockedException ex ) {

        } finally {
            if( cursor != null ) {
                //不要なクエリカーソルを閉じる
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 開始時刻から現在時刻までの歩数を返す
     */
    public ArrayList<StepInfo> getTodayStep(int year,
                                                int month,
                                                int day,
                                                int hour,
                                                int minutes,
                                                int second ){

        ArrayList<StepInfo> ret = new ArrayList<StepInfo>();


        // Lists every increment at or after the given start (month is 1-based) with no upper
        // bound, so it covers the start up to now only as long as no row carries a later
        // timestamp.
        long todayTime      = createEpochTime(year, month, day, hour, minutes, second);

        // クエリの実行
        final String[] project={"timestamp", "stepcount"};
        SQLiteDatabase db = mHelper.getReadableDatabase();

        final String[] args = { String.valueOf( todayTime )  };

        Cursor cursor = null;
        try{
            cursor = db.query("smart_step_log", project, "timestamp >= ?", args, null, null, null);

            while (cursor.moveToNext()) {
                StepInfo stepInfo = new StepInfo();
                stepInfo.timestamp = cursor.getLong(0);
                stepInfo.stepcount     = cursor.getInt(1);

                //カーソルが終わるまで結果を読み取り、ArrayListに行を設定する
                ret.add( stepInfo );
            }
        } finally {
            if( cursor != null ){
                //不要なクエリカーソルを閉じる
                cursor.close();
            }
        }

        return ret;
    }


    /**
     *  歩数ログ削除
     */
    public int deleteSmartStepLog( int year,
                                   int month,
                                   int day ){
        // Removes smart_step_log rows strictly before local midnight at the start of the given
        // day, keeping that day's rows; returns the number of rows deleted, or 0 if the delete
        // throws.
        long todayTime = createEpochTime(year, month, day, 0, 0, 0);

        //DB開く
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //指定日より前のデータを削除
        int ret = 0;
        try{
            final String args = String.valueOf(todayTime);
            ret = db.delete("smart_step_log", "timestamp < ?", new String[]{args} );
        } catch ( Exception e ) {
        }

        return ret;
    }

    /**
     * エポック時間生成
     */
    private long createEpochTime( int year, int month, int day, int hour, int minutes, int second ){
        // GregorianCalendar takes a 0-based month, so callers pass 1 to 12 and one is subtracted
        // here. The default time zone is used and out-of-range fields roll over leniently, so day
        // 32 of January becomes February 1.
        return new GregorianCalendar( year, month - 1, day, hour, minutes, second ).getTimeInMillis();
    }


    /*****************************************************************/
    // 以降、色々なものの保存するためのテーブル
    /*****************************************************************/

    //挿入
    private void insertUtility(String key, long time ){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //INSERT
        final ContentValues val = new ContentValues();
        val.put("key", key);
        val.put("value", time);
        db.insert("utility_table", null, val);
    }

    //更新
    private void updateUtility( String key, long time ){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //UPDATE
        ContentValues values = new ContentValues();
        values.put("key", key );
        values.put("value", time);
        db.update( "utility_table", values, "key=?", new String[]{ key });
    }

    //存在チェック
    private boolean existUtilityKey(final String key ) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Counts matching rows instead of fetching them; any count above zero makes
        // writeUtilityTable update rather than insert.
        long totalNum = DatabaseUtils.queryNumEntries( db, "utility_table",
                "key = ?", new String[]{key} );
        return totalNum > 0;
    }

    //書き込み
    public void writeUtilityTable(final String key, long time){
        // Upsert by key: an existing key is updated, otherwise a row is inserted.
        // StepSensorService keeps the last counter value under LATEST_STEP and its time under
        // LATEST_TIME.
        if( existUtilityKey( key )) {
            updateUtility( key, time );
        } else {
            insertUtility( key, time );
        }
    }

    //読み込み
    public long readUtilityTable(final String key) {
        // -1 is returned when the key is absent or the query throws, so a stored value of -1
        // cannot be told apart from a missing key.
        long ret = -1;

        final String[] project = { "value" };
        final String[] args = { key };
        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = null;
        try{
            cursor = db.query("utility_table", project, "key = ?", args, null, null, null);

            if (cursor.moveToNext()) {
                ret = cursor.getLong(0);
            }
        } catch( java.lang.Exception e) {
        } finally {
            if( cursor != null ){
                cursor.close();
            }
        }

        return ret;
    }

    /*****************************************************************/
    // ここからminuteStepDetector（分ごとの歩数データ）のための処理
    /*****************************************************************/

    /**
     * ひとつの　タイムスタンプ　に対する歩数をとってくる
     * @return 歩数
     */
    private int selectMinuteStep(long timestamp){
        // -1 means there is no row for that minute; incrementMinuteStep uses it to choose insert
        // over update.
        int ret = -1;

        // クエリの実行
        final String[] project={"timestamp", "stepcount"};
        SQLiteDatabase db = mHelper.getReadableDatabase();

        final String[] args = { String.valueOf( timestamp ) };

        Cursor cursor = null;
        try{
            cursor = db.query("minute_step_log", project,  "timestamp = ?", args, null, null, null);

            if (cursor.moveToNext()) {
                ret = cursor.getInt(1);
            }
        } catch( java.lang.Exception e) {

        } finally {
            if( cursor != null ){
                //不要なクエリカーソルを閉じる
                cursor.close();
            }
        }

        return ret;
    }

    //挿入
    private void insertMinuteStep( long timestamp, int stepcount ){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //INSERT
        final ContentValues val = new ContentValues();
        val.put("timestamp", timestamp);
        val.put("stepcount", stepcount);
        db.insert("minute_step_log", null, val);
    }

    //更新
    private void updateMinuteStep( long timestamp, int stepcount ){
        SQLiteDatabase db = mHelper.getWritableDatabase();

        //UPDATE
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp );
        values.put("stepcount", stepcount);
        db.update( "minute_step_log", values, "timestamp=?", new String[]{ String.valueOf( timestamp ) });
    }

    //書き込み
    public void incrementMinuteStep(long timestamp, int addValue){

        // 60秒の倍数（1分）にタイムスタンプを補正
        long epochMinute = timestamp / (60 * 1000) * (60 * 1000);

        //その時間の歩数履歴読み込み
        int oldStep = selectMinuteStep( epochMinute );
        // The timestamp was floored to the start of its minute just above (125,000 ms becomes
        // 120,000), so every event within one minute lands on the same row. A missing row is
        // inserted with addValue; otherwise addValue is added to the stored count.
        if( oldStep == -1 ) {
            //レコードがなかった場合 => insert
            insertMinuteStep(epochMinute, addValue);
        } else {
            //レコードを読み込めた場合 => update
            updateMinuteStep(epochMinute, oldStep + addValue);
        }
    }
}
