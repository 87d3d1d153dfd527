/*
 * Carries one step reading: a step count, a latest value that starts at -1, device time text and a
 * numeric timestamp. clone returns a shallow copy that shares the deviceTime string.
 */
package jp.co.velsafen.htbapp.bean;

public class StepInfo implements Cloneable {
    private int id;
    public int latestValue = -1;
    public int stepcount = 0;
    public String deviceTime;
    public long timestamp = 0;

    public int getId() {
        return id;
    }

    @Override
    public StepInfo clone() {
        StepInfo clonedStepInfo = null;
        try {
            clonedStepInfo = (StepInfo) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clonedStepInfo;
    }
}
