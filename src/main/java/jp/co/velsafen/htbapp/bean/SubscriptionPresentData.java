/*
 * Serializable number-and-name pair for one present, both strings defaulting to "", kept in
 * SubscriptionInfoData's present list.
 */
package jp.co.velsafen.htbapp.bean;

import java.io.Serializable;

public class SubscriptionPresentData implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 7623899867591903473L;

    public String present_no = "";
    public String present_name = "";


    public String getPresentNo() {
        return present_no;
    }

    public void setPresentNo(String present_no) {
        this.present_no = present_no;
    }

    public String getPresentName() {
        return present_name;
    }

    public void setPresentName(String present_name) {
        this.present_name = present_name;
    }
}
