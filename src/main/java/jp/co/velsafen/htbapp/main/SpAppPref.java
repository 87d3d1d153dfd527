/*
 * Opens one private SharedPreferences file under a fixed name and holds the string constants that
 * serve as names for its entries and for related JSON fields. Each call to getPref asks for the
 * same file name, so every key here shares one store, and two constants with equal text would
 * address the same entry. Most constants come in groups that share a prefix and repeat as numbered
 * slots, such as menu entries, draft forms, sent history and survey answers. A separate JSON_KEY
 * set has its own strings, which differ from the text of the matching SP_KEY constants. Public
 * members can be reached from any package, and package-private ones only from
 * jp.co.velsafen.htbapp.main.
 */
package jp.co.velsafen.htbapp.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Has only static members and no fields that change, so it keeps no state of its own; stored
 * values live in the preferences file, not in this class.
 */
public class SpAppPref {

    /**
     * Name of the preferences file that getPref opens. Changing this text makes getPref open a
     * different file, so values saved under the old name would no longer be seen through getPref.
     */
    private static final String sSharedPreferencesKey="jp.co.velsafen.htbapp.main.prefs";
    /**
     * Passes the fixed file name to Context.getSharedPreferences with MODE_PRIVATE, which limits
     * the file to this app. Android hands back one shared instance per file name within a process,
     * so an edit committed or applied through one caller's object is visible to every other
     * caller. A null context throws NullPointerException here.
     */
    public static SharedPreferences getPref(Context context){
        return  context.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
    }

    /**
     * Package-private accessor that returns the same constant getPref uses, so code in this
     * package can refer to the file by name without copying the string; it never returns null.
     */
    static String getsSharedPreferencesKey(){
        return sSharedPreferencesKey;
    }

    /**
     * The stored text differs from the constant name, so an entry written through SP_KEY_USER_ID
     * appears in the file as "rnb_id". Searching a saved preferences file means looking for the
     * string values, not the Java names.
     */
    public static final String SP_KEY_USER_ID = "rnb_id";
    public static final String SP_KEY_USER_KEY = "rnb_key";
    public static final String SP_KEY_PICKUP_TITLE = "PickUpTitle";
    public static final String SP_KEY_PICKUP_URL = "PickUpUrl";
    /**
     * The Get...Date keys form one group whose stored type is not fixed here. A SharedPreferences
     * getter of a different type than the one used to write the entry throws ClassCastException,
     * so every reader and writer of a key must agree on its type.
     */
    public static final String SP_KEY_GET_YOUTUBE_DATE = "GetYouTubeDate";
    /**
     * FIRST_RELEASE and FIRST_RELEASE_2403 further down are separate entries, so a value under one
     * says nothing about the other.
     */
    public static final String SP_KEY_FIRST_RELEASE = "FIRST_RELEASE";
    /**
     * Coupon keys, stored under lower-case text that does not match their constant names.
     */
    public static final String SP_KEY_VISIT_COUPON_FIRST = "coupon_first";
    public static final String SP_KEY_COUPON_SHOP_DIC = "coupon_shop_dic";
    /**
     * Three point-related entries; pointDate and pointUserDate are distinct keys, so writing one
     * leaves the other unchanged.
     */
    public static final String SP_KEY_POINT_DATE = "pointDate";
    public static final String SP_KEY_POINT_USER_DATE = "pointUserDate";
    public static final String SP_KEY_POINT_USER_NAME = "pointUserName";
    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";
    public static final String SP_KEY_GET_TELOP_DATE = "GetTelopDate";
    public static final String SP_KEY_GET_WEATHER_DATE = "GetWeatherDate";
    public static final String SP_KEY_GET_SODANE_DATE = "GetSodaneDate";
    public static final String SP_KEY_GET_PICKUP_DATE = "GetPickUpDate";
    public static final String SP_KEY_GET_NEWS_DATE = "GetNewsDate";
    public static final String SP_KEY_GET_HOME_TAB_DATE = "GetHomeTabDate";
    public static final String SP_KEY_GET_GALLERY_DATE = "GetGalleryDate";
    // このバージョンでアプリを一度開いているか
    public static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";
    /**
     * Right menu block: two date keys, then 14 numbered slots with four keys each (Image, Event,
     * Disp, Link), 2 + 14 × 4 = 58 constants. The slot number ends the string, so slot 3 of Image
     * is "RightMenuImage3". Names built by concatenation stay within the declared keys only for n
     * from 1 to 14.
     */
    static final String SP_KEY_RIGHT_MENU_DATE = "RightMenuDate";
    static final String SP_KEY_RIGHT_NEW_MENU_DATE = "RightNewMenuDate";
    static final String SP_KEY_RIGHT_MENU_IMAGE1 = "RightMenuImage1";
    static final String SP_KEY_RIGHT_MENU_EVENT1 = "RightMenuEvent1";
    static final String SP_KEY_RIGHT_MENU_DISP1 = "RightMenuDisp1";
    static final String SP_KEY_RIGHT_MENU_LINK1 = "RightMenuLink1";
    static final String SP_KEY_RIGHT_MENU_IMAGE2 = "RightMenuImage2";
    static final String SP_KEY_RIGHT_MENU_EVENT2 = "RightMenuEvent2";
    static final String SP_KEY_RIGHT_MENU_DISP2 = "RightMenuDisp2";
    static final String SP_KEY_RIGHT_MENU_LINK2 = "RightMenuLink2";
    static final String SP_KEY_RIGHT_MENU_IMAGE3 = "RightMenuImage3";
    static final String SP_KEY_RIGHT_MENU_EVENT3 = "RightMenuEvent3";
    static final String SP_KEY_RIGHT_MENU_DISP3 = "RightMenuDisp3";
    static final String SP_KEY_RIGHT_MENU_LINK3 = "RightMenuLink3";
    static final String SP_KEY_RIGHT_MENU_IMAGE4 = "RightMenuImage4";
    static final String SP_KEY_RIGHT_MENU_EVENT4 = "RightMenuEvent4";
    static final String SP_KEY_RIGHT_MENU_DISP4 = "RightMenuDisp4";
    static final String SP_KEY_RIGHT_MENU_LINK4 = "RightMenuLink4";
    static final String SP_KEY_RIGHT_MENU_IMAGE5 = "RightMenuImage5";
    static final String SP_KEY_RIGHT_MENU_EVENT5 = "RightMenuEvent5";
    static final String SP_KEY_RIGHT_MENU_DISP5 = "RightMenuDisp5";
    static final String SP_KEY_RIGHT_MENU_LINK5 = "RightMenuLink5";
    static final String SP_KEY_RIGHT_MENU_IMAGE6 = "RightMenuImage6";
    static final String SP_KEY_RIGHT_MENU_EVENT6 = "RightMenuEvent6";
    static final String SP_KEY_RIGHT_MENU_DISP6 = "RightMenuDisp6";
    static final String SP_KEY_RIGHT_MENU_LINK6 = "RightMenuLink6";
    static final String SP_KEY_RIGHT_MENU_IMAGE7 = "RightMenuImage7";
    static final String SP_KEY_RIGHT_MENU_EVENT7 = "RightMenuEvent7";
    static final String SP_KEY_RIGHT_MENU_DISP7 = "RightMenuDisp7";
    static final String SP_KEY_RIGHT_MENU_LINK7 = "RightMenuLink7";
    static final String SP_KEY_RIGHT_MENU_IMAGE8 = "RightMenuImage8";
    static final String SP_KEY_RIGHT_MENU_EVENT8 = "RightMenuEvent8";
    static final String SP_KEY_RIGHT_MENU_DISP8 = "RightMenuDisp8";
    static final String SP_KEY_RIGHT_MENU_LINK8 = "RightMenuLink8";
    static final String SP_KEY_RIGHT_MENU_IMAGE9 = "RightMenuImage9";
    static final String SP_KEY_RIGHT_MENU_EVENT9 = "RightMenuEvent9";
    static final String SP_KEY_RIGHT_MENU_DISP9 = "RightMenuDisp9";
    static final String SP_KEY_RIGHT_MENU_LINK9 = "RightMenuLink9";
    static final String SP_KEY_RIGHT_MENU_IMAGE10 = "RightMenuImage10";
    static final String SP_KEY_RIGHT_MENU_EVENT10 = "RightMenuEvent10";
    static final String SP_KEY_RIGHT_MENU_DISP10 = "RightMenuDisp10";
    static final String SP_KEY_RIGHT_MENU_LINK10 = "RightMenuLink10";
    static final String SP_KEY_RIGHT_MENU_IMAGE11 = "RightMenuImage11";
    static final String SP_KEY_RIGHT_MENU_EVENT11 = "RightMenuEvent11";
    static final String SP_KEY_RIGHT_MENU_DISP11 = "RightMenuDisp11";
    static final String SP_KEY_RIGHT_MENU_LINK11 = "RightMenuLink11";
    static final String SP_KEY_RIGHT_MENU_IMAGE12 = "RightMenuImage12";
    static final String SP_KEY_RIGHT_MENU_EVENT12 = "RightMenuEvent12";
    static final String SP_KEY_RIGHT_MENU_DISP12 = "RightMenuDisp12";
    static final String SP_KEY_RIGHT_MENU_LINK12 = "RightMenuLink12";
    static final String SP_KEY_RIGHT_MENU_IMAGE13 = "RightMenuImage13";
    static final String SP_KEY_RIGHT_MENU_EVENT13 = "RightMenuEvent13";
    static final String SP_KEY_RIGHT_MENU_DISP13 = "RightMenuDisp13";
    static final String SP_KEY_RIGHT_MENU_LINK13 = "RightMenuLink13";
    static final String SP_KEY_RIGHT_MENU_IMAGE14 = "RightMenuImage14";
    static final String SP_KEY_RIGHT_MENU_EVENT14 = "RightMenuEvent14";
    static final String SP_KEY_RIGHT_MENU_DISP14 = "RightMenuDisp14";
    static final String SP_KEY_RIGHT_MENU_LINK14 = "RightMenuLink14";
    /**
     * Left menu block with the same four-key layout but only 8 slots, 2 + 8 × 4 = 34 constants.
     * "LeftMenuImage9" has no constant here, although the right menu does have a slot 9.
     */
    static final String SP_KEY_LEFT_MENU_DATE = "LeftMenuDate";
    static final String SP_KEY_LEFT_NEW_MENU_DATE = "LeftNewMenuDate";
    static final String SP_KEY_LEFT_MENU_IMAGE1 = "LeftMenuImage1";
    static final String SP_KEY_LEFT_MENU_EVENT1 = "LeftMenuEvent1";
    static final String SP_KEY_LEFT_MENU_DISP1 = "LeftMenuDisp1";
    static final String SP_KEY_LEFT_MENU_LINK1 = "LeftMenuLink1";
    static final String SP_KEY_LEFT_MENU_IMAGE2 = "LeftMenuImage2";
    static final String SP_KEY_LEFT_MENU_EVENT2 = "LeftMenuEvent2";
    static final String SP_KEY_LEFT_MENU_DISP2 = "LeftMenuDisp2";
    static final String SP_KEY_LEFT_MENU_LINK2 = "LeftMenuLink2";
    static final String SP_KEY_LEFT_MENU_IMAGE3 = "LeftMenuImage3";
    static final String SP_KEY_LEFT_MENU_EVENT3 = "LeftMenuEvent3";
    static final String SP_KEY_LEFT_MENU_DISP3 = "LeftMenuDisp3";
    static final String SP_KEY_LEFT_MENU_LINK3 = "LeftMenuLink3";
    static final String SP_KEY_LEFT_MENU_IMAGE4 = "LeftMenuImage4";
    static final String SP_KEY_LEFT_MENU_EVENT4 = "LeftMenuEvent4";
    static final String SP_KEY_LEFT_MENU_DISP4 = "LeftMenuDisp4";
    static final String SP_KEY_LEFT_MENU_LINK4 = "LeftMenuLink4";
    static final String SP_KEY_LEFT_MENU_IMAGE5 = "LeftMenuImage5";
    static final String SP_KEY_LEFT_MENU_EVENT5 = "LeftMenuEvent5";
    static final String SP_KEY_LEFT_MENU_DISP5 = "LeftMenuDisp5";
    static final String SP_KEY_LEFT_MENU_LINK5 = "LeftMenuLink5";
    static final String SP_KEY_LEFT_MENU_IMAGE6 = "LeftMenuImage6";
    static final String SP_KEY_LEFT_MENU_EVENT6 = "LeftMenuEvent6";
    static final String SP_KEY_LEFT_MENU_DISP6 = "LeftMenuDisp6";
    static final String SP_KEY_LEFT_MENU_LINK6 = "LeftMenuLink6";
    static final String SP_KEY_LEFT_MENU_IMAGE7 = "LeftMenuImage7";
    static final String SP_KEY_LEFT_MENU_EVENT7 = "LeftMenuEvent7";
    static final String SP_KEY_LEFT_MENU_DISP7 = "LeftMenuDisp7";
    static final String SP_KEY_LEFT_MENU_LINK7 = "LeftMenuLink7";
    static final String SP_KEY_LEFT_MENU_IMAGE8 = "LeftMenuImage8";
    static final String SP_KEY_LEFT_MENU_EVENT8 = "LeftMenuEvent8";
    static final String SP_KEY_LEFT_MENU_DISP8 = "LeftMenuDisp8";
    static final String SP_KEY_LEFT_MENU_LINK8 = "LeftMenuLink8";
    /**
     * Bottom menu block, laid out like the left one: a date pair and 8 slots of Image, Event, Disp
     * and Link.
     */
    static final String SP_KEY_BOTTOM_MENU_DATE = "BottomMenuDate";
    static final String SP_KEY_BOTTOM_NEW_MENU_DATE = "BottomNewMenuDate";
    static final String SP_KEY_BOTTOM_MENU_IMAGE1 = "BottomMenuImage1";
    static final String SP_KEY_BOTTOM_MENU_EVENT1 = "BottomMenuEvent1";
    static final String SP_KEY_BOTTOM_MENU_DISP1 = "BottomMenuDisp1";
    static final String SP_KEY_BOTTOM_MENU_LINK1 = "BottomMenuLink1";
    static final String SP_KEY_BOTTOM_MENU_IMAGE2 = "BottomMenuImage2";
    static final String SP_KEY_BOTTOM_MENU_EVENT2 = "BottomMenuEvent2";
    static final String SP_KEY_BOTTOM_MENU_DISP2 = "BottomMenuDisp2";
    static final String SP_KEY_BOTTOM_MENU_LINK2 = "BottomMenuLink2";
    static final String SP_KEY_BOTTOM_MENU_IMAGE3 = "BottomMenuImage3";
    static final String SP_KEY_BOTTOM_MENU_EVENT3 = "BottomMenuEvent3";
    static final String SP_KEY_BOTTOM_MENU_DISP3 = "BottomMenuDisp3";
    static final String SP_KEY_BOTTOM_MENU_LINK3 = "BottomMenuLink3";
    static final String SP_KEY_BOTTOM_MENU_IMAGE4 = "BottomMenuImage4";
    static final String SP_KEY_BOTTOM_MENU_EVENT4 = "BottomMenuEvent4";
    static final String SP_KEY_BOTTOM_MENU_DISP4 = "BottomMenuDisp4";
    static final String SP_KEY_BOTTOM_MENU_LINK4 = "BottomMenuLink4";
    static final String SP_KEY_BOTTOM_MENU_IMAGE5 = "BottomMenuImage5";
    static final String SP_KEY_BOTTOM_MENU_EVENT5 = "BottomMenuEvent5";
    static final String SP_KEY_BOTTOM_MENU_DISP5 = "BottomMenuDisp5";
    static final String SP_KEY_BOTTOM_MENU_LINK5 = "BottomMenuLink5";
    static final String SP_KEY_BOTTOM_MENU_IMAGE6 = "BottomMenuImage6";
    static final String SP_KEY_BOTTOM_MENU_EVENT6 = "BottomMenuEvent6";
    static final String SP_KEY_BOTTOM_MENU_DISP6 = "BottomMenuDisp6";
    static final String SP_KEY_BOTTOM_MENU_LINK6 = "BottomMenuLink6";
    static final String SP_KEY_BOTTOM_MENU_IMAGE7 = "BottomMenuImage7";
    static final String SP_KEY_BOTTOM_MENU_EVENT7 = "BottomMenuEvent7";
    static final String SP_KEY_BOTTOM_MENU_DISP7 = "BottomMenuDisp7";
    static final String SP_KEY_BOTTOM_MENU_LINK7 = "BottomMenuLink7";
    static final String SP_KEY_BOTTOM_MENU_IMAGE8 = "BottomMenuImage8";
    static final String SP_KEY_BOTTOM_MENU_EVENT8 = "BottomMenuEvent8";
    static final String SP_KEY_BOTTOM_MENU_DISP8 = "BottomMenuDisp8";
    static final String SP_KEY_BOTTOM_MENU_LINK8 = "BottomMenuLink8";
    /**
     * Top menu block with 8 slots of the same four keys, but without the Date and NewDate pair
     * that the right, left and bottom blocks have.
     */
    static final String SP_KEY_TOP_MENU_IMAGE1 = "TopMenuImage1";
    static final String SP_KEY_TOP_MENU_EVENT1 = "TopMenuEvent1";
    static final String SP_KEY_TOP_MENU_DISP1 = "TopMenuDisp1";
    static final String SP_KEY_TOP_MENU_LINK1 = "TopMenuLink1";
    static final String SP_KEY_TOP_MENU_IMAGE2 = "TopMenuImage2";
    static final String SP_KEY_TOP_MENU_EVENT2 = "TopMenuEvent2";
    static final String SP_KEY_TOP_MENU_DISP2 = "TopMenuDisp2";
    static final String SP_KEY_TOP_MENU_LINK2 = "TopMenuLink2";
    static final String SP_KEY_TOP_MENU_IMAGE3 = "TopMenuImage3";
    static final String SP_KEY_TOP_MENU_EVENT3 = "TopMenuEvent3";
    static final String SP_KEY_TOP_MENU_DISP3 = "TopMenuDisp3";
    static final String SP_KEY_TOP_MENU_LINK3 = "TopMenuLink3";
    static final String SP_KEY_TOP_MENU_IMAGE4 = "TopMenuImage4";
    static final String SP_KEY_TOP_MENU_EVENT4 = "TopMenuEvent4";
    static final String SP_KEY_TOP_MENU_DISP4 = "TopMenuDisp4";
    static final String SP_KEY_TOP_MENU_LINK4 = "TopMenuLink4";
    static final String SP_KEY_TOP_MENU_IMAGE5 = "TopMenuImage5";
    static final String SP_KEY_TOP_MENU_EVENT5 = "TopMenuEvent5";
    static final String SP_KEY_TOP_MENU_DISP5 = "TopMenuDisp5";
    static final String SP_KEY_TOP_MENU_LINK5 = "TopMenuLink5";
    static final String SP_KEY_TOP_MENU_IMAGE6 = "TopMenuImage6";
    static final String SP_KEY_TOP_MENU_EVENT6 = "TopMenuEvent6";
    static final String SP_KEY_TOP_MENU_DISP6 = "TopMenuDisp6";
    static final String SP_KEY_TOP_MENU_LINK6 = "TopMenuLink6";
    static final String SP_KEY_TOP_MENU_IMAGE7 = "TopMenuImage7";
    static final String SP_KEY_TOP_MENU_EVENT7 = "TopMenuEvent7";
    static final String SP_KEY_TOP_MENU_DISP7 = "TopMenuDisp7";
    static final String SP_KEY_TOP_MENU_LINK7 = "TopMenuLink7";
    static final String SP_KEY_TOP_MENU_IMAGE8 = "TopMenuImage8";
    static final String SP_KEY_TOP_MENU_EVENT8 = "TopMenuEvent8";
    static final String SP_KEY_TOP_MENU_DISP8 = "TopMenuDisp8";
    static final String SP_KEY_TOP_MENU_LINK8 = "TopMenuLink8";
    /**
     * Single entry for the thumbnail data. Nothing here checks the format of what is stored under
     * it.
     */
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";
    /**
     * Public profile keys. Their text drops the SP_KEY_ prefix and, for SP_KEY_TEL, stores
     * "TEL_NUMBER" rather than "TEL", so the string value, not the constant name, identifies the
     * entry.
     */
    public static final String SP_KEY_MAIL_ADDRESS = "MAIL_ADDRESS";
    public static final String SP_KEY_TOWN = "TOWN";
    public static final String SP_KEY_CITY_NAME = "CITY_NAME";
    public static final String SP_KEY_CITY_CODE = "CITY_CODE";
    public static final String SP_KEY_PREF_NAME = "PREF_NAME";
    public static final String SP_KEY_PREF_CODE = "PREF_CODE";
    public static final String SP_KEY_ZIP_CODE = "ZIP_CODE";
    public static final String SP_KEY_TEL = "TEL_NUMBER";
    public static final String SP_KEY_WEATHER = "WEATHER";
    /**
     * Push token and push status are separate entries, so updating one leaves the other as it was.
     */
    public static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    public static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";
    /**
     * Package-private unlike its neighbours, so only code in this package can name the OS_VERSION
     * key through this constant.
     */
    static final String SP_KEY_OS_VERSION = "OS_VERSION";
    public static final String SP_KEY_FIRST_SETTING = "FIRST_SETTING";
    public static final String SP_KEY_FIRST_RELEASE_2403 = "FIRST_RELEASE_2403";
    /**
     * Each SP_KEY_PUSH_ constant here has a JSON_KEY_PUSH_ constant of matching name below whose
     * text differs. For example, SP_KEY_PUSH_WEATHER is "PUSH_WEATHER" while JSON_KEY_PUSH_WEATHER
     * is "weather_push", so using one in place of the other reaches a different entry or field.
     */
    public static final String SP_KEY_PUSH_WEATHER = "PUSH_WEATHER";
    public static final String SP_KEY_PUSH_DISASTER_SHINDO= "PUSH_DISASTER_SHINDO";
    public static final String SP_KEY_PUSH_NEWS = "PUSH_NEWS";
    public static final String SP_KEY_PUSH_ON_NOTICE = "PUSH_ON_NOTICE";
    public static final String SP_KEY_PUSH_HTB_NOTICE = "PUSH_HTB_NOTICE";
    /**
     * Further profile entries. SP_KEY_STAMPRALLY_SPOT_ID is stored as "SR_SPOT_ID", which is
     * shorter than its constant name.
     */
    public static final String SP_KEY_BIRTHDATE = "BIRTHDATE";
    public static final String SP_KEY_STAMPRALLY_SPOT_ID = "SR_SPOT_ID";
    public static final String SP_KEY_FULL_NAME= "FULL_NAME";
    public static final String SP_KEY_SEX = "SEX";
    public static final String SP_KEY_ROOM= "ROOM";
    /**
     * The RE_ keys and VERSION3_SETTING are flags and settings kept as independent entries next to
     * the profile fields.
     */
    public static final String SP_KEY_RE_HAS_AGREE_BUTTON = "RE_HAS_AGREE_BUTTON";
    public static final String SP_KEY_RE_HOROSCOPE = "RE_HOROSCOPE";
    public static final String SP_KEY_VERSION3_SETTING = "VERSION3_SETTING";
    /**
     * Constellation code, furigana and contribution name close the public profile group; each is
     * its own entry.
     */
    public static final String SP_KEY_CONSTELLATION_CODE = "CONSTELLATION_CODE";
    public static final String SP_KEY_FURIGANA = "FURIGANA";
    public static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";
    /**
     * Package-private JSON field names: one time key, seven day keys from SUN to SAT, and one push
     * key. Their text uses the "asaichi_" prefix, while the SP_KEY_TEIJI_ set below uses "TEIJI_".
     * For example, JSON_KEY_TEIJI_MON is "asaichi_mon" but SP_KEY_TEIJI_MON is "TEIJI_MON".
     */
    static final String JSON_KEY_TEIJI_TIME = "asaichi_time";
    static final String JSON_KEY_TEIJI_SUN = "asaichi_sun";
    static final String JSON_KEY_TEIJI_MON = "asaichi_mon";
    static final String JSON_KEY_TEIJI_TUE = "asaichi_tue";
    static final String JSON_KEY_TEIJI_WED = "asaichi_wed";
    static final String JSON_KEY_TEIJI_THU = "asaichi_thu";
    static final String JSON_KEY_TEIJI_FRI = "asaichi_fri";
    static final String JSON_KEY_TEIJI_SAT = "asaichi_sat";
    static final String JSON_KEY_PUSH_TEIJI = "asaichi_push";
    /**
     * Seven public JSON push field names. Unlike the package-private asaichi_push key above, code
     * outside this package can refer to them. JSON_KEY_PUSH_DISASTER_SHINDO is "shindo_flag" and
     * so does not follow the "_push" ending of the others.
     */
    public static final String JSON_KEY_PUSH_WEATHER = "weather_push";
    public static final String JSON_KEY_PUSH_DISASTER= "disaster_push";
    public static final String JSON_KEY_PUSH_DISASTER_SHINDO = "shindo_flag";
    public static final String JSON_KEY_PUSH_NEWS = "news_push";
    public static final String JSON_KEY_PUSH_HTB_NOTICE = "htb_notice_push";
    public static final String JSON_KEY_PUSH_ON_NOTICE = "on_notice_push";
    public static final String JSON_KEY_PUSH_DISASTER_PREVENTION = "disaster_prevention_push";
    /**
     * Package-private store keys for the same nine TEIJI settings. Their text matches their
     * constant names without the SP_KEY_ prefix.
     */
    static final String SP_KEY_TEIJI_TIME = "TEIJI_TIME";
    static final String SP_KEY_TEIJI_SUN = "TEIJI_SUN";
    static final String SP_KEY_TEIJI_MON = "TEIJI_MON";
    static final String SP_KEY_TEIJI_TUE = "TEIJI_TUE";
    static final String SP_KEY_TEIJI_WED = "TEIJI_WED";
    static final String SP_KEY_TEIJI_THU = "TEIJI_THU";
    static final String SP_KEY_TEIJI_FRI = "TEIJI_FRI";
    static final String SP_KEY_TEIJI_SAT = "TEIJI_SAT";
    static final String SP_KEY_PUSH_TEIJI = "PUSH_TEIJI";
    /**
     * SP_KEY_PUSH_DISASTER sits here, apart from the other SP_KEY_PUSH_ constants, and is paired
     * in name with JSON_KEY_PUSH_DISASTER ("disaster_push"). The start and end time keys are
     * separate entries, so each must be written on its own.
     */
    public static final String SP_KEY_PUSH_DISASTER = "PUSH_DISASTER";
    public static final String SP_KEY_PUSH_START_TIME = "PUSH_START_TIME";
    public static final String SP_KEY_PUSH_END_TIME = "PUSH_END_TIME";
    public static final String SP_KEY_PUSH_DISASTER_PREVENTION = "PUSH_DISASTER_PREVENTION";
    /**
     * Three public keys for the last emergency event id, the next emergency event date and the
     * last notification id. Each is read and written independently.
     */
    public static final String SP_KEY_LAST_EMERGENCY_EVENT_ID = "LAST_EMERGENCY_EVENT_ID";
    public static final String SP_KEY_NEXT_EMERGENCY_EVENT_DATE = "NEXT_EMERGENCY_EVENT_DATE";
    public static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    /**
     * APP_VERSION is a different entry from OPENED_APP_VERSION above, so the two can hold
     * different values at the same time.
     */
    static final String SP_KEY_APP_VERSION = "APP_VERSION";
    /**
     * MOVIE_ draft keys. Files use slots 1 to 3, but the first image URI key has no number: slot 1
     * is "MOVIE_IMG_URI", not "MOVIE_IMG_URI1", so appending n to the base name misses it. Layout
     * display keys exist only for 2 and 3.
     */
    static final String SP_KEY_MOVIE_NICKNAME = "MOVIE_NICKNAME";
    static final String SP_KEY_MOVIE_NAME = "MOVIE_NAME";
    static final String SP_KEY_MOVIE_FURIGANA = "MOVIE_FURIGANA";
    static final String SP_KEY_MOVIE_AGE = "MOVIE_AGE";
    static final String SP_KEY_MOVIE_SEX = "MOVIE_SEX";
    static final String SP_KEY_MOVIE_MAIL = "MOVIE_MAIL";
    static final String SP_KEY_MOVIE_TEL = "MOVIE_TEL";
    static final String SP_KEY_MOVIE_PREF = "MOVIE_PREF";
    static final String SP_KEY_MOVIE_TOWN_TEXT = "MOVIE_TOWN_TEXT";
    static final String SP_KEY_MOVIE_CITY_TEXT = "MOVIE_CITY_TEXT";
    static final String SP_KEY_MOVIE_CITY_CODE = "MOVIE_CITY_CODE";
    static final String SP_KEY_MOVIE_PROGRAM = "MOVIE_PROGRAM";
    static final String SP_KEY_MOVIE_DATE = "MOVIE_DATE";
    static final String SP_KEY_MOVIE_FILE1 = "MOVIE_FILE1";
    static final String SP_KEY_MOVIE_FILE2 = "MOVIE_FILE2";
    static final String SP_KEY_MOVIE_FILE3 = "MOVIE_FILE3";
    static final String SP_KEY_MOVIE_IMG_URI = "MOVIE_IMG_URI";
    static final String SP_KEY_MOVIE_IMG_URI2 = "MOVIE_IMG_URI2";
    static final String SP_KEY_MOVIE_IMG_URI3 = "MOVIE_IMG_URI3";
    static final String SP_KEY_MOVIE_COMMENT = "MOVIE_COMMENT";
    static final String SP_KEY_MOVIE_FILE_LAYOUT_DISP2 = "MOVIE_FILE_LAYOUT_DISP2";
    /**
     * MOVIE_ADDRESS_ keys are separate entries from MOVIE_CITY_CODE, MOVIE_PREF and the other
     * MOVIE_ address-like keys above, so the two sets can hold different values.
     */
    static final String SP_KEY_MOVIE_ADDRESS_CITY_CODE = "MOVIE_ADDRESS_CITY_CODE";
    static final String SP_KEY_MOVIE_ADDRESS_POST_CODE = "MOVIE_ADDRESS_POST_CODE";
    static final String SP_KEY_MOVIE_ADDRESS_PREF = "MOVIE_ADDRESS_PREF";
    static final String SP_KEY_MOVIE_ADDRESS_CITY_TEXT = "MOVIE_ADDRESS_CITY_TEXT";
    static final String SP_KEY_MOVIE_ADDRESS_TOWN_TEXT = "MOVIE_ADDRESS_TOWN_TEXT";
    static final String SP_KEY_MOVIE_ADDRESS_FLAT_TEXT = "MOVIE_ADDRESS_FLAT_TEXT";
    static final String SP_KEY_MOVIE_SELECT_BTN_NO = "MOVIE_SELECT_BTN_NO";
    static final String SP_KEY_MOVIE_FILE_LAYOUT_DISP3 = "MOVIE_FILE_LAYOUT_DISP3";
    /**
     * MSG_ draft keys follow the MOVIE_ layout, but their URL keys are numbered 1 to 3 throughout
     * ("MSG_FILE1_URL" to "MSG_FILE3_URL"). They have no date or separate address keys.
     */
    static final String SP_KEY_MSG_NICKNAME = "MSG_NICKNAME";
    static final String SP_KEY_MSG_NAME = "MSG_NAME";
    static final String SP_KEY_MSG_FURIGANA = "MSG_FURIGANA";
    static final String SP_KEY_MSG_AGE = "MSG_AGE";
    static final String SP_KEY_MSG_SEX = "MSG_SEX";
    static final String SP_KEY_MSG_MAIL = "MSG_MAIL";
    static final String SP_KEY_MSG_TEL = "MSG_TEL";
    static final String SP_KEY_MSG_PREF = "MSG_PREF";
    static final String SP_KEY_MSG_TOWN_TEXT = "MSG_TOWN_TEXT";
    static final String SP_KEY_MSG_CITY_TEXT = "MSG_CITY_TEXT";
    static final String SP_KEY_MSG_CITY_CODE = "MSG_CITY_CODE";
    static final String SP_KEY_MSG_PROGRAM = "MSG_PROGRAM";
    static final String SP_KEY_MSG_FILE1 = "MSG_FILE1";
    static final String SP_KEY_MSG_FILE2 = "MSG_FILE2";
    static final String SP_KEY_MSG_FILE3 = "MSG_FILE3";
    static final String SP_KEY_MSG_FILE1_URL = "MSG_FILE1_URL";
    static final String SP_KEY_MSG_FILE2_URL = "MSG_FILE2_URL";
    static final String SP_KEY_MSG_FILE3_URL = "MSG_FILE3_URL";
    static final String SP_KEY_MSG_MESSAGE_TEXT = "MSG_MESSAGE_TEXT";
    static final String SP_KEY_MSG_FILE_LAYOUT_DISP2 = "MSG_FILE_LAYOUT_DISP2";
    static final String SP_KEY_MSG_SELECT_BTN_NO = "MSG_SELECT_BTN_NO";
    static final String SP_KEY_MSG_FILE_LAYOUT_DISP3 = "MSG_FILE_LAYOUT_DISP3";
    /**
     * Sent history held as three numbered triples of program, date and message, with lower-case
     * camel text such as "sentProgram1". Slot 4 has no constants.
     */
    static final String SP_KEY_SENT_PROGRAM1 = "sentProgram1";
    static final String SP_KEY_SENT_DATE1 = "sentDate1";
    static final String SP_KEY_SENT_MESSAGE1 = "sentMessage1";
    static final String SP_KEY_SENT_PROGRAM2 = "sentProgram2";
    static final String SP_KEY_SENT_DATE2 = "sentDate2";
    static final String SP_KEY_SENT_MESSAGE2 = "sentMessage2";
    static final String SP_KEY_SENT_PROGRAM3 = "sentProgram3";
    static final String SP_KEY_SENT_DATE3 = "sentDate3";
    static final String SP_KEY_SENT_MESSAGE3 = "sentMessage3";
    /**
     * Single entry whose text, "saveMessage", is separate from the MSG_MESSAGE_TEXT draft key.
     */
    static final String SP_KEY_SAVE_MESSAGE = "saveMessage";
    /**
     * Public key in dotted lower-case text, unlike the upper-case keys around it. It remains a
     * distinct entry in the same file.
     */
    public static final String SP_SPORTS_DAILY_STEP_SEND_DATE = "sp.sports.step.send";

    /**
     * PRIZE_ draft keys. Files and their URIs are numbered from 0 to 3, four slots, while the
     * MOVIE_ and MSG_ file slots start at 1.
     */
    static final String SP_KEY_PRIZE_MAIL = "PRIZE_MAIL";
    static final String SP_KEY_PRIZE_TEL = "PRIZE_TEL";
    static final String SP_KEY_PRIZE_POSTCODE = "PRIZE_POSTCODE";
    static final String SP_KEY_PRIZE_CITY_CODE = "PRIZE_CITY_CODE";
    static final String SP_KEY_PRIZE_CITY_TEXT = "PRIZE_CITY_TEXT";
    static final String SP_KEY_PRIZE_TOWN_TEXT = "PRIZE_TOWN_TEXT";
    static final String SP_KEY_PRIZE_ROOM_TEXT = "PRIZE_ROOM_TEXT";
    static final String SP_KEY_PRIZE_PREF = "PRIZE_PREF";
    static final String SP_KEY_PRIZE_FILE1_URI = "PRIZE_FILE1_URI";
    static final String SP_KEY_PRIZE_FILE2_URI = "PRIZE_FILE2_URI";
    static final String SP_KEY_PRIZE_FILE3_URI = "PRIZE_FILE3_URI";
    static final String SP_KEY_PRIZE_FILE0_URI = "PRIZE_FILE0_URI";
    static final String SP_KEY_PRIZE_KEYWORD = "PRIZE_KEYWORD";
    static final String SP_KEY_PRIZE_NICKNAME = "PRIZE_NICKNAME";
    static final String SP_KEY_PRIZE_BLOOD = "PRIZE_BLOOD";
    static final String SP_KEY_PRIZE_NAME = "PRIZE_NAME";
    static final String SP_KEY_PRIZE_AGE = "PRIZE_AGE";
    static final String SP_KEY_PRIZE_SEX = "PRIZE_SEX";
    static final String SP_KEY_PRIZE_FURIGANA = "PRIZE_FURIGANA";
    static final String SP_KEY_PRIZE_KANSOU = "PRIZE_KANSOU";
    static final String SP_KEY_PRIZE_FILE0 = "PRIZE_FILE0";
    static final String SP_KEY_PRIZE_FILE1 = "PRIZE_FILE1";
    static final String SP_KEY_PRIZE_FILE2 = "PRIZE_FILE2";
    static final String SP_KEY_PRIZE_FILE3 = "PRIZE_FILE3";
    static final String SP_KEY_PRIZE_PRESENT = "PRIZE_PRESENT";
    static final String SP_KEY_PRIZE_SELECT_BTN_NO = "PRIZE_SELECT_BTN_NO";
    /**
     * These PRIZE_ constants drop the SP_KEY_ prefix in their names, yet they are still keys in
     * the same file, and their text equals their names.
     */
    static final String PRIZE_HAS_KOUKOKU_FINISHED = "PRIZE_HAS_KOUKOKU_FINISHED";
    static final String PRIZE_FILE_LAYOUT_DISP2 = "PRIZE_FILE_LAYOUT_DISP2";
    static final String PRIZE_FILE_LAYOUT_DISP3 = "PRIZE_FILE_LAYOUT_DISP3";
    /**
     * Ten survey answer keys. "PRIZE_SURVEY_ANSWER" + n matches a constant only for n from 1 to
     * 10; for example, n = 10 gives "PRIZE_SURVEY_ANSWER10".
     */
    static final String PRIZE_SURVEY_ANSWER1 = "PRIZE_SURVEY_ANSWER1";
    static final String PRIZE_SURVEY_ANSWER2 = "PRIZE_SURVEY_ANSWER2";
    static final String PRIZE_SURVEY_ANSWER3 = "PRIZE_SURVEY_ANSWER3";
    static final String PRIZE_SURVEY_ANSWER4 = "PRIZE_SURVEY_ANSWER4";
    static final String PRIZE_SURVEY_ANSWER5 = "PRIZE_SURVEY_ANSWER5";
    static final String PRIZE_SURVEY_ANSWER6 = "PRIZE_SURVEY_ANSWER6";
    static final String PRIZE_SURVEY_ANSWER7 = "PRIZE_SURVEY_ANSWER7";
    static final String PRIZE_SURVEY_ANSWER8 = "PRIZE_SURVEY_ANSWER8";
    static final String PRIZE_SURVEY_ANSWER9 = "PRIZE_SURVEY_ANSWER9";
    static final String PRIZE_SURVEY_ANSWER10 = "PRIZE_SURVEY_ANSWER10";


    /**
     * Two public dotted keys. The ".user." one is a different entry from the one without it, so a
     * value stored under one key is not seen under the other.
     */
    public static final String SP_STEPSENSOR_AVAILABLE = "sp.stepsensor.available";
    public static final String SP_STEPSENSOR_USER_AVAILABLE = "sp.stepsensor.user.available";

}
