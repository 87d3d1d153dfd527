/*
 * Holds one day's step total keyed by a date string; clone gives a shallow field copy, so a caller
 * can change the copy's count without touching the original.
 */
package jp.co.velsafen.htbapp.bean;

public class DailyStepInfo implements Cloneable {
    public String date = "";
    public long count = 0;

    public DailyStepInfo(String date, long count) {
        super();
        this.date = date;
        this.count = count;
    }

    @Override
    public DailyStepInfo clone() {
        DailyStepInfo clonedDailyStepInfo = null;
        try {
            clonedDailyStepInfo = (DailyStepInfo) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clonedDailyStepInfo;
    }
}
