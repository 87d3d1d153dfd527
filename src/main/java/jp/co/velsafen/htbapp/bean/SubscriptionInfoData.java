/*
 * Serializable holder for one subscription form's settings: a title, a use_ and a require_ string
 * for each input item, survey and impression labels, a list of presents, a link, and several
 * settings that default to "0". Every field is public and also reachable through a getter and
 * setter that read or write that same field directly, so both ways of access see the same state.
 * Nothing is validated or converted, so string flags stay as whatever text a caller stores.
 */
package jp.co.velsafen.htbapp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionInfoData implements Serializable {
    /**
     * Fixed stream version for Java serialization; once this value changes, instances serialized
     * under the old value fail to deserialize with InvalidClassException, so keep it unless the
     * stored form is meant to break.
     */
    private static final long serialVersionUID = -5405667881580492342L;

    /**
     * Starts at 0 until a caller assigns an id; it is an int, unlike the string settings below.
     */
    public int id = 0;
    public String title = "";
    /**
     * Each use_ field has a require_ partner with the same suffix further down, for address, name,
     * pic, movie, furigana, nickname, age, sex, mailaddress, tel, blood, keyword, present,
     * impression and survey; all start as the empty string, so an unset value reads as "" rather
     * than null.
     */
    public String use_address = "";
    public String use_name = "";
    public String use_pic = "";
    public String use_movie = "";
    public String use_furigana = "";
    public String use_nickname = "";
    public String use_age = "";
    public String use_sex = "";
    public String use_mailaddress = "";
    public String use_tel = "";
    public String use_blood = "";
    public String use_keyword = "";
    public String use_present = "";
    public String use_impression = "";
    public String use_survey = "";
    public String survey_title = "";
    /**
     * Partners of the use_ fields above with matching suffixes, also starting as "", so code can
     * read a use_ value and its require_ value through getters with matching names.
     */
    public String require_address = "";
    public String require_name = "";
    public String require_pic = "";
    public String require_movie = "";
    public String require_furigana = "";
    public String require_nickname = "";
    public String require_age = "";
    public String require_sex = "";
    public String require_mailaddress = "";
    public String require_tel = "";
    public String require_blood = "";
    public String require_keyword = "";
    public String require_present = "";
    public String require_impression = "";
    public String require_survey = "";
    /**
     * viewtext, present_name, impression_title and the link label and url are plain text that
     * default to "" and are kept exactly as set.
     */
    public String viewtext = "";
    public String present_name = "";
    /**
     * Starts as an empty ArrayList, so a new instance has no presents but not a null list; if
     * setPresent replaces it, serialization then needs the new list and its
     * SubscriptionPresentData entries to be serializable.
     */
    public List<SubscriptionPresentData> present = new ArrayList<>();
    public String impression_title = "";
    public String link_label = "";
    public String link_url = "";
    /**
     * The ten survey fields have no initializer, so unlike the other strings they start as null
     * and callers must check them before calling methods on them.
     */
    public String survey1;
    public String survey2;
    public String survey3;
    public String survey4;
    public String survey5;
    public String survey6;
    public String survey7;
    public String survey8;
    public String survey9;
    public String survey10;
    /**
     * use_koukoku, koukoku_timing and use_free_text start as the string "0" rather than "", so a
     * caller testing for empty text will not see them as unset.
     */
    public String use_koukoku = "0";
    public String koukoku_timing = "0";
    public String top_img = "";
    public String use_free_text = "0";
    public String free_text = "";

    /**
     * From here on, getters and setters pass values straight through without copying or checks; a
     * setter can store null even where the field starts as "".
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUse_address() {
        return use_address;
    }

    public void setUse_address(String use_address) {
        this.use_address = use_address;
    }

    public String getUse_name() {
        return use_name;
    }

    public void setUse_name(String use_name) {
        this.use_name = use_name;
    }

    public String getUse_pic() {
        return use_pic;
    }

    public void setUse_pic(String use_pic) {
        this.use_pic = use_pic;
    }

    public String getUse_movie() {
        return use_movie;
    }

    public void setUse_movie(String use_movie) {
        this.use_movie = use_movie;
    }

    public String getUse_furigana() {
        return use_furigana;
    }

    public void setUse_furigana(String use_furigana) {
        this.use_furigana = use_furigana;
    }

    public String getUse_nickname() {
        return use_nickname;
    }

    public void setUse_nickname(String use_nickname) {
        this.use_nickname = use_nickname;
    }

    public String getUse_age() {
        return use_age;
    }

    public void setUse_age(String use_age) {
        this.use_age = use_age;
    }

    public String getUse_sex() {
        return use_sex;
    }

    public void setUse_sex(String use_sex) {
        this.use_sex = use_sex;
    }

    public String getUse_mailaddress() {
        return use_mailaddress;
    }

    public void setUse_mailaddress(String use_mailaddress) {
        this.use_mailaddress = use_mailaddress;
    }

    public String getUse_tel() {
        return use_tel;
    }

    public void setUse_tel(String use_tel) {
        this.use_tel = use_tel;
    }

    public String getUse_blood() {
        return use_blood;
    }

    public void setUse_blood(String use_blood) {
        this.use_blood = use_blood;
    }

    public String getUse_keyword() {
        return use_keyword;
    }

    public void setUse_keyword(String use_keyword) {
        this.use_keyword = use_keyword;
    }

    public String getUse_present() {
        return use_present;
    }

    public void setUse_present(String use_present) {
        this.use_present = use_present;
    }

    public String getUse_impression() {
        return use_impression;
    }

    public void setUse_impression(String use_impression) {
        this.use_impression = use_impression;
    }

    public String getUse_survey() {
        return use_survey;
    }

    public void setUse_survey(String use_survey) {
        this.use_survey = use_survey;
    }

    public String getSurvey_title() {
        return survey_title;
    }

    public void setSurvey_title(String survey_title) {
        this.survey_title = survey_title;
    }

    /**
     * The require_ accessors mirror the use_ ones above; each field is set on its own, so nothing
     * keeps a require_ value consistent with its use_ partner.
     */
    public String getRequire_address() {
        return require_address;
    }

    public void setRequire_address(String require_address) {
        this.require_address = require_address;
    }

    public String getRequire_name() {
        return require_name;
    }

    public void setRequire_name(String require_name) {
        this.require_name = require_name;
    }

    public String getRequire_pic() {
        return require_pic;
    }

    public void setRequire_pic(String require_pic) {
        this.require_pic = require_pic;
    }

    public String getRequire_movie() {
        return require_movie;
    }

    public void setRequire_movie(String require_movie) {
        this.require_movie = require_movie;
    }

    public String getRequire_furigana() {
        return require_furigana;
    }

    public void setRequire_furigana(String require_furigana) {
        this.require_furigana = require_furigana;
    }

    public String getRequire_nickname() {
        return require_nickname;
    }

    public void setRequire_nickname(String require_nickname) {
        this.require_nickname = require_nickname;
    }

    public String getRequire_age() {
        return require_age;
    }

    public void setRequire_age(String require_age) {
        this.require_age = require_age;
    }

    public String getRequire_sex() {
        return require_sex;
    }

    public void setRequire_sex(String require_sex) {
        this.require_sex = require_sex;
    }

    public String getRequire_mailaddress() {
        return require_mailaddress;
    }

    public void setRequire_mailaddress(String require_mailaddress) {
        this.require_mailaddress = require_mailaddress;
    }

    public String getRequire_tel() {
        return require_tel;
    }

    public void setRequire_tel(String require_tel) {
        this.require_tel = require_tel;
    }

    public String getRequire_blood() {
        return require_blood;
    }

    public void setRequire_blood(String require_blood) {
        this.require_blood = require_blood;
    }

    public String getRequire_keyword() {
        return require_keyword;
    }

    public void setRequire_keyword(String require_keyword) {
        this.require_keyword = require_keyword;
    }

    public String getRequire_present() {
        return require_present;
    }

    public void setRequire_present(String require_present) {
        this.require_present = require_present;
    }

    public String getRequire_impression() {
        return require_impression;
    }

    public void setRequire_impression(String require_impression) {
        this.require_impression = require_impression;
    }

    public String getRequire_survey() {
        return require_survey;
    }

    public void setRequire_survey(String require_survey) {
        this.require_survey = require_survey;
    }

    public String getViewtext() {
        return viewtext;
    }

    public void setViewtext(String viewtext) {
        this.viewtext = viewtext;
    }

    public String getPresent_name() {
        return present_name;
    }

    public void setPresent_name(String present_name) {
        this.present_name = present_name;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing presents through it
     * changes this object.
     */
    public List<SubscriptionPresentData> getPresent() {
        return present;
    }

    /**
     * Stores the given reference as is: a null argument replaces the default empty list with null,
     * and later changes to the caller's list show up here.
     */
    public void setPresent(List<SubscriptionPresentData> present) {
        this.present = present;
    }

    public String getImpression_title() {
        return impression_title;
    }

    public void setImpression_title(String impression_title) {
        this.impression_title = impression_title;
    }

    public String getLink_label() {
        return link_label;
    }

    public void setLink_label(String link_label) {
        this.link_label = link_label;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    /**
     * Readers are getsurvey1 through getsurvey10 with a lower-case s, while writers are setSurvey1
     * through setSurvey10, so each getter and setter name differs in case; each getter returns
     * null until its survey is set.
     */
    public String getsurvey1() {
        return survey1;
    }

    /**
     * Accepts any string, null included; setting null puts the survey back in its initial state.
     */
    public void setSurvey1(String survey1) {
        this.survey1 = survey1;
    }

    public String getsurvey2() {
        return survey2;
    }

    public void setSurvey2(String survey2) {
        this.survey2 = survey2;
    }

    public String getsurvey3() {
        return survey3;
    }

    public void setSurvey3(String survey3) {
        this.survey3 = survey3;
    }

    public String getsurvey4() {
        return survey4;
    }

    public void setSurvey4(String survey4) {
        this.survey4 = survey4;
    }

    public String getsurvey5() {
        return survey5;
    }

    public void setSurvey5(String survey5) {
        this.survey5 = survey5;
    }

    public String getsurvey6() {
        return survey6;
    }

    public void setSurvey6(String survey6) {
        this.survey6 = survey6;
    }

    public String getsurvey7() {
        return survey7;
    }

    public void setSurvey7(String survey7) {
        this.survey7 = survey7;
    }

    public String getsurvey8() {
        return survey8;
    }

    public void setSurvey8(String survey8) {
        this.survey8 = survey8;
    }

    public String getsurvey9() {
        return survey9;
    }

    public void setSurvey9(String survey9) {
        this.survey9 = survey9;
    }

    public String getsurvey10() {
        return survey10;
    }

    public void setSurvey10(String survey10) {
        this.survey10 = survey10;
    }

    /**
     * Returns the text as stored, "0" by default; nothing here parses it as a number.
     */
    public String getUse_koukoku() {
        return use_koukoku;
    }

    public void setUse_koukoku(String use_koukoku) {
        this.use_koukoku = use_koukoku;
    }

    /**
     * Also "0" by default and returned as stored.
     */
    public String getKoukoku_timing() {
        return koukoku_timing;
    }

    public void setKoukoku_timing(String koukoku_timing) {
        this.koukoku_timing = koukoku_timing;
    }

    public String getTop_img() {
        return top_img;
    }

    public void setTop_img(String top_img) {
        this.top_img = top_img;
    }

    /**
     * use_free_text defaults to "0" and is separate from free_text, which defaults to ""; setting
     * one does not change the other.
     */
    public String getUse_free_text() {
        return use_free_text;
    }

    public void setUse_free_text(String use_free_text) {
        this.use_free_text = use_free_text;
    }

    public String getFree_text() {
        return free_text;
    }

    public void setFree_text(String free_text) {
        this.free_text = free_text;
    }
}
