/*
 * Runs a prize entry form in three panels inside one scroll view, input, confirm and end,
 * switching their visibility instead of opening new screens. onCreate builds the form from the
 * SubscriptionInfoData extra, prefills it from profile preferences and then from any saved state,
 * and wires the buttons. The confirm button runs checkInput and getConfirmText; the apply button
 * posts getEntryData through sendEntry, and a failure returns to the confirm panel. The four file
 * slots share fileUris, filePaths and selectedFileNo with the content-picker callback. The address
 * part gets its prefecture and city lists from the app model or the network.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.bean.SubscriptionPresentData;
import jp.co.velsafen.htbapp.util.ImageManager;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.MyMimeTypeUtils;
import jp.co.velsafen.htbapp.util.StringUtils;

/**
 * 懸賞応募フォーム。get_prize.php の内容を extra "data" (SubscriptionInfoData) で受け取り、
 * use_* が "1" の項目を表示し、require_* が "1" の項目を必須として入力→確認→送信する。
 * 送信は MessageActivity と同じく、フォームを JSON ファイル(CT)で send_prize_entry.php に送り、
 * 返された応募ID(detail)で名前を付けたファイルを upload_prize_pic.php に1件ずつ送る。
 * ファイル枠は 0 が動画(use_movie)、1〜3 が写真(use_pic)。
 */
public class SubscriptionActivity extends RnbBaseActivity {

    /**
     * Used only as the log tag for Log.e.
     */
    private final String TAG = "SubscriptionActivity";

    static final String INTENT_EXTRA_DATA = "data";
    /**
     * When true, leaving through the home dialog also opens MainActivity. The flag is passed on to
     * the ad screen in startKoukoku.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    // 一時ファイル名の先頭文字 (枠0=動画, 枠1〜3=写真)
    private static final String[] FILE_PREFIX = {"m", "a", "b", "c"};
    /**
     * FILE_KEYS and FILE_URI_KEYS are indexed by slot number 0–3, in parallel with filePaths and
     * fileUris, and are used only for the instance-state Bundle.
     */
    private static final String[] FILE_KEYS = {SpAppPref.SP_KEY_PRIZE_FILE0, SpAppPref.SP_KEY_PRIZE_FILE1,
            SpAppPref.SP_KEY_PRIZE_FILE2, SpAppPref.SP_KEY_PRIZE_FILE3};
    private static final String[] FILE_URI_KEYS = {SpAppPref.SP_KEY_PRIZE_FILE0_URI, SpAppPref.SP_KEY_PRIZE_FILE1_URI,
            SpAppPref.SP_KEY_PRIZE_FILE2_URI, SpAppPref.SP_KEY_PRIZE_FILE3_URI};
    /**
     * Index i holds the answer to question survey(i+1); there must be ten keys because every
     * survey loop runs to 10.
     */
    private static final String[] SURVEY_KEYS = {SpAppPref.PRIZE_SURVEY_ANSWER1, SpAppPref.PRIZE_SURVEY_ANSWER2,
            SpAppPref.PRIZE_SURVEY_ANSWER3, SpAppPref.PRIZE_SURVEY_ANSWER4, SpAppPref.PRIZE_SURVEY_ANSWER5,
            SpAppPref.PRIZE_SURVEY_ANSWER6, SpAppPref.PRIZE_SURVEY_ANSWER7, SpAppPref.PRIZE_SURVEY_ANSWER8,
            SpAppPref.PRIZE_SURVEY_ANSWER9, SpAppPref.PRIZE_SURVEY_ANSWER10};
    // onSaveInstanceState の保存キー。edits / spinners と同じ順
    private static final String[] EDIT_KEYS = {SpAppPref.SP_KEY_PRIZE_NAME, SpAppPref.SP_KEY_PRIZE_FURIGANA,
            SpAppPref.SP_KEY_PRIZE_NICKNAME, SpAppPref.SP_KEY_PRIZE_MAIL, SpAppPref.SP_KEY_PRIZE_TEL,
            SpAppPref.SP_KEY_PRIZE_KEYWORD, SpAppPref.SP_KEY_PRIZE_KANSOU, SpAppPref.SP_KEY_PRIZE_POSTCODE,
            SpAppPref.SP_KEY_PRIZE_CITY_TEXT, SpAppPref.SP_KEY_PRIZE_TOWN_TEXT, SpAppPref.SP_KEY_PRIZE_ROOM_TEXT};
    /**
     * The order matches the spinners array {age, sex, blood, present}. The prefecture and city
     * spinners are saved under their own keys because they are filled later by createAreaSpinner.
     */
    private static final String[] SPINNER_KEYS = {SpAppPref.SP_KEY_PRIZE_AGE, SpAppPref.SP_KEY_PRIZE_SEX,
            SpAppPref.SP_KEY_PRIZE_BLOOD, SpAppPref.SP_KEY_PRIZE_PRESENT};
    /**
     * The smallest side, in pixels, that showFile's sampling keeps when it shrinks a picture for a
     * thumbnail.
     */
    private static final int THUMB_SIZE = 300;

    /**
     * Stays null if the intent has no "data" extra; onCreate then returns early, and the other
     * form fields stay null as well.
     */
    private SubscriptionInfoData data;
    private boolean startLinkFlag = false;

    ScrollView scrollView;
    LinearLayout inputLayout;
    LinearLayout confirmLayout;
    LinearLayout endLayout;
    EditText nameEdit, furiganaEdit, nicknameEdit, mailEdit, telEdit, keywordEdit, impressionEdit;
    EditText postcodeEdit, cityEdit, townEdit, roomEdit;
    EditText[] edits;
    Spinner ageSp, sexSp, bloodSp, presentSp, prefSp, citySp;
    Spinner[] spinners;
    /**
     * Kept as a builder: each show() builds a fresh dialog from it, so it can be shown again after
     * being dismissed.
     */
    AlertDialog.Builder dispHomeDialog;

    // アンケート回答欄 (選択肢ありは Spinner、なしは EditText。未使用は null)
    private final View[] surveyViews = new View[10];
    /**
     * For each slot, the content Uri holds the picked file's data and filePaths holds its display
     * name. A slot counts as chosen only when its filePaths entry is not empty.
     */
    private final Uri[] fileUris = new Uri[4];
    private final String[] filePaths = new String[4];
    /**
     * The slot whose button was last tapped. The picker callback writes into this slot, and the
     * value is saved so a result arriving after recreation still lands in the right slot.
     */
    private int selectedFileNo;
    /**
     * isDispFileSelect2 and isDispFileSelect3 say whether photo slots 2 and 3 are revealed;
     * showFileLayouts turns them into view visibility.
     */
    private boolean isDispFileSelect2 = false;
    private boolean isDispFileSelect3 = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subscription);

        scrollView = (ScrollView) findViewById(R.id.subScrollView);
        inputLayout = (LinearLayout) findViewById(R.id.subInputLayout);
        confirmLayout = (LinearLayout) findViewById(R.id.subConfirmLayout);
        endLayout = (LinearLayout) findViewById(R.id.subEndLayout);
        // Built before the early return, so the back key still has a dialog to show even when the
        // form is never built.
        createHomeAlertDialog();

        data = (SubscriptionInfoData) getIntent().getSerializableExtra(INTENT_EXTRA_DATA);
        startLinkFlag = getIntent().getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        // Without a network (or without form data) the dialog's OK finishes the activity.
        if (!AppModel.checkNetwork(this) || data == null) {
            // finishOnOk is true, so OK closes the screen. Returning now leaves edits null, which
            // onSaveInstanceState checks for.
            showOkDialog(null, getString(R.string.alert_message_network_error), true);
            return;
        }

        // 懸賞の説明・画像・リンク・自由記述
        ((TextView) findViewById(R.id.subTitleText)).setText(data.title);
        ((TextView) findViewById(R.id.subViewText)).setText(data.viewtext);
        // The free text is shown only when enabled and when it is neither blank nor the literal
        // "null".
        if ("1".equals(data.use_free_text) && hasText(data.free_text)) showText(R.id.subFreeText, data.free_text);
        // The link row appears only when both label and URL have text. A URL that no app can open
        // is only logged.
        if (hasText(data.link_label) && hasText(data.link_url)) {
            showText(R.id.subLinkText, data.link_label).setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.link_url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no activity for " + data.link_url, e);
                }
            });
        }
        if (hasText(data.top_img)) {
            ImageView topImage = (ImageView) findViewById(R.id.subTopImage);
            topImage.setVisibility(View.VISIBLE);
            // The top image URL is the thumbnail base plus the file name, and ImageManager is
            // given the ImageView to fill.
            new ImageManager(topImage).execute(SpAppURL.SUBSCRIPTION_THUMB + data.top_img);
        }
        // 広告からの応募も可能 (広告優先 koukoku_timing=="1" の場合は呼び出し元が先に広告を開いている)
        if ("1".equals(data.use_koukoku) && !"1".equals(data.koukoku_timing)) {
            View koukokuBtn = findViewById(R.id.subKoukokuBtn);
            koukokuBtn.setVisibility(View.VISIBLE);
            koukokuBtn.setOnClickListener(v -> startKoukoku());
        }

        // 入力項目: use_* で表示、require_* で必須マーク
        showRow(R.id.subNameRow, R.id.subNameHissu, data.use_name, data.require_name);
        showRow(R.id.subFuriganaRow, R.id.subFuriganaHissu, data.use_furigana, data.require_furigana);
        showRow(R.id.subNicknameRow, R.id.subNicknameHissu, data.use_nickname, data.require_nickname);
        showRow(R.id.subAgeRow, R.id.subAgeHissu, data.use_age, data.require_age);
        showRow(R.id.subSexRow, R.id.subSexHissu, data.use_sex, data.require_sex);
        showRow(R.id.subMailRow, R.id.subMailHissu, data.use_mailaddress, data.require_mailaddress);
        showRow(R.id.subTelRow, R.id.subTelHissu, data.use_tel, data.require_tel);
        showRow(R.id.subBloodRow, R.id.subBloodHissu, data.use_blood, data.require_blood);
        showRow(R.id.subKeywordRow, R.id.subKeywordHissu, data.use_keyword, data.require_keyword);
        showRow(R.id.subAddressRow, R.id.subAddressHissu, data.use_address, data.require_address);
        showRow(R.id.subPresentRow, R.id.subPresentHissu, data.use_present, data.require_present);
        showRow(R.id.subImpressionRow, R.id.subImpressionHissu, data.use_impression, data.require_impression);
        showRow(R.id.subSurveyRow, R.id.subSurveyHissu, data.use_survey, data.require_survey);
        showRow(R.id.subMovieRow, R.id.subMovieHissu, data.use_movie, data.require_movie);
        showRow(R.id.subPicRow, R.id.subPicHissu, data.use_pic, data.require_pic);
        if (hasText(data.present_name)) ((TextView) findViewById(R.id.subPresentName)).setText(data.present_name);
        if (hasText(data.impression_title)) {
            ((TextView) findViewById(R.id.subImpressionTitle)).setText(data.impression_title);
        }
        if (hasText(data.survey_title)) ((TextView) findViewById(R.id.subSurveyTitle)).setText(data.survey_title);

        // プロフィールからの初期値 (MessageActivity / MovieActivity と同じキー)
        SharedPreferences pref = SpAppPref.getPref(this);
        nameEdit = edit(R.id.subNameEdit, pref.getString("FULL_NAME", ""));
        furiganaEdit = edit(R.id.subFuriganaEdit, pref.getString("FURIGANA", ""));
        nicknameEdit = edit(R.id.subNicknameEdit, pref.getString("CONTRIBUTION_NAME", ""));
        mailEdit = edit(R.id.subMailEdit, pref.getString("MAIL_ADDRESS", ""));
        telEdit = edit(R.id.subTelEdit, pref.getString("TEL_NUMBER", ""));
        keywordEdit = edit(R.id.subKeywordEdit, "");
        impressionEdit = edit(R.id.subImpressionEdit, "");
        postcodeEdit = edit(R.id.subPostcodeEdit, pref.getString("ZIP_CODE", ""));
        // City free text is prefilled only when no CITY_CODE is saved. A saved code is instead
        // selected in the city list by createAreaSpinner.
        cityEdit = edit(R.id.subCityEdit,
                StringUtils.isEmptyTrm(pref.getString("CITY_CODE", "")) ? pref.getString("CITY_NAME", "") : "");
        townEdit = edit(R.id.subTownEdit, pref.getString("TOWN", ""));
        roomEdit = edit(R.id.subRoomEdit, pref.getString("ROOM", ""));
        // Must stay in EDIT_KEYS order, because saving and restoring pair the two arrays by index.
        edits = new EditText[]{nameEdit, furiganaEdit, nicknameEdit, mailEdit, telEdit, keywordEdit,
                impressionEdit, postcodeEdit, cityEdit, townEdit, roomEdit};
        prefSp = (Spinner) findViewById(R.id.subPrefSp);
        citySp = (Spinner) findViewById(R.id.subCitySp);

        // 年齢・性別は MessageActivity と同じ選択肢と初期値
        List<KeyValuePair> items = emptyFirst();
        // Ages 0 to 125 follow the blank item, so an age's position is age + 1.
        for (int i = 0; i < 126; i++) {
            items.add(new KeyValuePair(String.valueOf(i), i + "歳"));
        }
        ageSp = pairSpinner(R.id.subAgeSp, items);
        int age = AppModel.getAge(this);
        // For example, age 30 selects position 31. A negative age or one of 126 or more selects
        // the blank item at 0.
        ageSp.setSelection(age >= 0 && age < 126 ? age + 1 : 0);

        items = emptyFirst();
        items.add(new KeyValuePair(AppModel.KEY_MALE, AppModel.VALUE_MALE));
        items.add(new KeyValuePair(AppModel.KEY_FEMALE, AppModel.VALUE_FEMALE));
        items.add(new KeyValuePair(AppModel.KEY_OTHER, AppModel.VALUE_OTHER));
        items.add(new KeyValuePair(AppModel.KEY_UNANSWERED, AppModel.VALUE_UNANSWERED));
        sexSp = pairSpinner(R.id.subSexSp, items);
        // If no item has the saved SEX key, selectKey leaves the blank item selected.
        selectKey(sexSp, pref.getString("SEX", ""));

        items = emptyFirst();
        for (String blood : new String[]{"A", "B", "O", "AB"}) {
            items.add(new KeyValuePair(blood, blood + "型"));
        }
        bloodSp = pairSpinner(R.id.subBloodSp, items);

        items = emptyFirst();
        // With no present list only the blank item exists, so requireKey reports an error whenever
        // the present choice is required.
        if (data.present != null) {
            for (SubscriptionPresentData present : data.present) {
                items.add(new KeyValuePair(present.getPresentNo(), present.getPresentName()));
            }
        }
        presentSp = pairSpinner(R.id.subPresentSp, items);
        // Must stay in SPINNER_KEYS order.
        spinners = new Spinner[]{ageSp, sexSp, bloodSp, presentSp};

        // The survey views must exist before the restore below, because setSurveyAnswer fills
        // them.
        createSurveyViews();

        // 入力内容の復元 (PRIZE_* キー)
        if (savedInstanceState != null) {
            for (int i = 0; i < edits.length; i++) {
                edits[i].setText(savedInstanceState.getString(EDIT_KEYS[i]));
            }
            for (int i = 0; i < spinners.length; i++) {
                spinners[i].setSelection(savedInstanceState.getInt(SPINNER_KEYS[i]));
            }
            for (int i = 0; i < 10; i++) {
                setSurveyAnswer(i, savedInstanceState.getString(SURVEY_KEYS[i]));
            }
            selectedFileNo = savedInstanceState.getInt(SpAppPref.SP_KEY_PRIZE_SELECT_BTN_NO);
            isDispFileSelect2 = savedInstanceState.getBoolean(SpAppPref.PRIZE_FILE_LAYOUT_DISP2, false);
            isDispFileSelect3 = savedInstanceState.getBoolean(SpAppPref.PRIZE_FILE_LAYOUT_DISP3, false);
            for (int no = 0; no < 4; no++) {
                filePaths[no] = savedInstanceState.getString(FILE_KEYS[no]);
                String uri = savedInstanceState.getString(FILE_URI_KEYS[no]);
                // A slot saved without a Uri comes back as null.
                fileUris[no] = (uri == null) ? null : Uri.parse(uri);
            }
        }
        // Runs after the restore, so showFile redraws restored slots and the extra photo rows show
        // as they were.
        createFileSlots();
        // Without address use, prefSp and citySp never get adapters, and selected() then yields
        // empty pairs for them.
        if ("1".equals(data.use_address)) loadAreaData(savedInstanceState);

        // 次へ: 入力チェックし、エラーがなければ確認画面へ
        findViewById(R.id.subConfirmBtn).setOnClickListener(v -> {
            hideKeyboard();
            String error = checkInput();
            // An empty error string means every check passed; otherwise all messages appear in one
            // dialog and the input panel stays.
            if (error.length() > 0) {
                showOkDialog(null, error, false);
                return;
            }
            ((TextView) findViewById(R.id.subConfirmText)).setText(getConfirmText());
            inputLayout.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, 0);
        });
        findViewById(R.id.subModifyBtn).setOnClickListener(v -> backToInput());
        // 応募する: 完了画面(送信中)に切り替えてから送信。失敗時は確認画面に戻る
        findViewById(R.id.subFixBtn).setOnClickListener(v -> {
            hideKeyboard();
            // The header back button is hidden while sending, and dispatchKeyEvent swallows keys
            // on the end panel, so the screen cannot be left mid-send.
            findViewById(R.id.btnHeaderBack).setVisibility(View.INVISIBLE);
            confirmLayout.setVisibility(View.GONE);
            endLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.subSendingLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.subCompleteLayout).setVisibility(View.GONE);
            try {
                // getEntryData reads the views here, on the UI thread; only the network work runs
                // in the background task.
                sendEntry(getEntryData());
            } catch (JSONException e) {
                Log.e(TAG, "entry data", e);
                // A JSON build error goes down the same path as a failed send, back to the confirm
                // panel.
                sendFailed();
            }
        });
        findViewById(R.id.subEndBtn).setOnClickListener(v -> finish());
        findViewById(R.id.btnHeaderBack).setOnClickListener(v -> onBackKey());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // edits is null when onCreate returned early, and none of the form exists to save.
        if (edits == null) return;
        for (int i = 0; i < edits.length; i++) {
            outState.putString(EDIT_KEYS[i], text(edits[i]));
        }
        for (int i = 0; i < spinners.length; i++) {
            outState.putInt(SPINNER_KEYS[i], spinners[i].getSelectedItemPosition());
        }
        // getSelectedItemPosition is -1 while the spinner has no adapter or items; Math.max stores
        // 0 instead.
        outState.putInt(SpAppPref.SP_KEY_PRIZE_PREF, Math.max(prefSp.getSelectedItemPosition(), 0));
        outState.putInt(SpAppPref.SP_KEY_PRIZE_CITY_CODE, Math.max(citySp.getSelectedItemPosition(), 0));
        for (int i = 0; i < 10; i++) {
            outState.putString(SURVEY_KEYS[i], surveyAnswer(i));
        }
        outState.putInt(SpAppPref.SP_KEY_PRIZE_SELECT_BTN_NO, selectedFileNo);
        for (int no = 0; no < 4; no++) {
            outState.putString(FILE_KEYS[no], filePaths[no]);
            // The Uri key is written only for a chosen slot, so on restore an unset slot reads
            // back as null.
            if (fileUris[no] != null) outState.putString(FILE_URI_KEYS[no], fileUris[no].toString());
        }
        outState.putBoolean(SpAppPref.PRIZE_FILE_LAYOUT_DISP2, isDispFileSelect2);
        outState.putBoolean(SpAppPref.PRIZE_FILE_LAYOUT_DISP3, isDispFileSelect3);
    }

    /**
     * The errors joined with "\r\n"; same checks and texts as MessageActivity/MovieActivity. Only
     * items shown (use_* "1") and required (require_* "1") are checked, plus the furigana format.
     */
    private String checkInput() {
        StringBuilder sb = new StringBuilder();
        // The movie requirement looks only at slot 0's name; the photo requirement below is met by
        // any one of slots 1–3.
        if (need(data.use_movie, data.require_movie) && StringUtils.isEmptyTrm(filePaths[0])) {
            addError(sb, R.string.subscription_movie_error);
        }
        if (need(data.use_pic, data.require_pic) && !hasPicture()) addError(sb, R.string.photograph_error);
        requireText(sb, data.use_name, data.require_name, nameEdit, R.string.name_error);
        String furigana = text(furiganaEdit);
        // The furigana format is checked whenever the field is shown and filled, even when it is
        // not required. The pattern allows the katakana block U+30A0–U+30FF, whitespace and the
        // ideographic space U+3000; for example, "ヤマダ タロウ" passes and "やまだ" fails.
        if (need(data.use_furigana, data.require_furigana) && StringUtils.isEmptyTrm(furigana)) {
            addError(sb, R.string.furigana_error);
        } else if ("1".equals(data.use_furigana) && !StringUtils.isEmptyTrm(furigana)
                && !furigana.matches("^[\\u30A0-\\u30FF\\s\u3000]+$")) {
            addError(sb, "フリガナは全角カタカナで入力してください。");
        }
        requireText(sb, data.use_nickname, data.require_nickname, nicknameEdit, R.string.nickname_error);
        requireKey(sb, data.use_age, data.require_age, ageSp, R.string.subscription_age_error);
        requireKey(sb, data.use_sex, data.require_sex, sexSp, R.string.subscription_sex_error);
        // Only one mail error is reported: the empty message comes first, the format check only
        // applies to a filled field.
        if (need(data.use_mailaddress, data.require_mailaddress)) {
            if (StringUtils.isEmptyTrm(text(mailEdit))) {
                addError(sb, R.string.not_input_mail_error);
            } else if (StringUtils.isInvalidMailAddress(text(mailEdit))) {
                addError(sb, R.string.mail_error);
            }
        }
        if (need(data.use_tel, data.require_tel)) {
            if (StringUtils.isEmptyTrm(text(telEdit))) {
                addError(sb, R.string.not_input_tel_error);
            } else if (!text(telEdit).matches("[0-9-]+")) {
                addError(sb, R.string.contribution_phone_error);
            }
        }
        requireKey(sb, data.use_blood, data.require_blood, bloodSp, R.string.subscription_blood_error);
        requireText(sb, data.use_keyword, data.require_keyword, keywordEdit, R.string.subscription_keyword_error);
        // Only the postcode and city are checked; once the list is loaded the prefecture spinner
        // always has a selection.
        if (need(data.use_address, data.require_address)) {
            // MovieActivity's mailing-address checks
            if (StringUtils.isEmptyTrm(text(postcodeEdit))) addError(sb, "郵便番号を入力してください。");
            if (StringUtils.isEmptyTrm(cityName())) addError(sb, R.string.not_input_address_city_error);
        }
        requireKey(sb, data.use_present, data.require_present, presentSp, R.string.subscription_present_error);
        requireText(sb, data.use_impression, data.require_impression, impressionEdit, R.string.subscription_impression_error);
        // At most one survey message is added however many questions are blank, and only questions
        // that have a view count.
        if (need(data.use_survey, data.require_survey)) {
            for (int i = 0; i < 10; i++) {
                if (surveyViews[i] != null && StringUtils.isEmptyTrm(surveyAnswer(i))) {
                    addError(sb, R.string.subscription_survey_error);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reports errorId only when the item is shown, required and its text is empty as judged by
     * isEmptyTrm.
     */
    private void requireText(StringBuilder sb, String use, String require, EditText edit, int errorId) {
        if (need(use, require) && StringUtils.isEmptyTrm(text(edit))) addError(sb, errorId);
    }

    /**
     * The blank first item has key "", and selected() also returns key "" for an empty spinner, so
     * both cases count as not chosen.
     */
    private void requireKey(StringBuilder sb, String use, String require, Spinner spinner, int errorId) {
        if (need(use, require) && "".equals(selected(spinner).getKey())) addError(sb, errorId);
    }

    private void addError(StringBuilder sb, int errorId) {
        addError(sb, getString(errorId));
    }

    /** 確認画面の文 (表示している項目だけ「項目：値」で1行ずつ) */
    private String getConfirmText() {
        // Counts the photo slots 1–3 that have a name; for example, two photos pass 2 to
        // subscription_pic_count.
        int pics = 0;
        for (int no = 1; no < 4; no++) {
            pics += StringUtils.isEmptyTrm(filePaths[no]) ? 0 : 1;
        }
        StringBuilder sb = new StringBuilder();
        addLine(sb, data.use_movie, R.string.subscription_label_movie, MovieActivity.nvl(filePaths[0], ""));
        addLine(sb, data.use_pic, R.string.subscription_label_pic, getString(R.string.subscription_pic_count, pics));
        addLine(sb, data.use_name, R.string.subscription_label_name, text(nameEdit));
        addLine(sb, data.use_furigana, R.string.subscription_label_furigana, text(furiganaEdit));
        addLine(sb, data.use_nickname, R.string.subscription_label_nickname, text(nicknameEdit));
        addLine(sb, data.use_age, R.string.subscription_label_age, selected(ageSp).getValue());
        addLine(sb, data.use_sex, R.string.subscription_label_sex, selected(sexSp).getValue());
        addLine(sb, data.use_mailaddress, R.string.subscription_label_mail, text(mailEdit));
        addLine(sb, data.use_tel, R.string.subscription_label_tel, text(telEdit));
        addLine(sb, data.use_blood, R.string.subscription_label_blood, selected(bloodSp).getValue());
        addLine(sb, data.use_keyword, R.string.subscription_label_keyword, text(keywordEdit));
        // The address line is built as "〒", postcode, space, prefecture name, city, town, space,
        // room. The city part is the list value or the free text, whichever is visible.
        addLine(sb, data.use_address, R.string.subscription_label_address, "〒" + text(postcodeEdit) + " "
                + selected(prefSp).getValue() + cityName() + text(townEdit) + " " + text(roomEdit));
        addLine(sb, data.use_present, R.string.subscription_label_present, selected(presentSp).getValue());
        addLine(sb, data.use_impression, R.string.subscription_label_impression, text(impressionEdit));
        String[] questions = surveys();
        for (int i = 0; i < 10; i++) {
            if (surveyViews[i] != null) {
                // The label is the question text before the first "|", and the line shows the
                // answer's key, which for a choice is the choice text itself.
                sb.append(questions[i].split("\\|")[0]).append("：").append(surveyAnswer(i)).append("\n");
            }
        }
        return sb.toString();
    }

    /** The JSON posted as the file part "CT" to send_prize_entry.php; items not shown are "". */
    private JSONObject getEntryData() throws JSONException {
        SharedPreferences pref = SpAppPref.getPref(this);
        JSONObject params = new JSONObject();
        params.put("id", String.valueOf(data.id));
        putIfUsed(params, data.use_name, "name", text(nameEdit));
        putIfUsed(params, data.use_furigana, "furigana", text(furiganaEdit));
        putIfUsed(params, data.use_nickname, "nickname", text(nicknameEdit));
        putIfUsed(params, data.use_age, "age", selected(ageSp).getKey());
        putIfUsed(params, data.use_sex, "sex", selected(sexSp).getKey());
        putIfUsed(params, data.use_mailaddress, "mailaddress", text(mailEdit));
        putIfUsed(params, data.use_tel, "tel", text(telEdit));
        putIfUsed(params, data.use_blood, "blood", selected(bloodSp).getKey());
        putIfUsed(params, data.use_keyword, "keyword", text(keywordEdit));
        putIfUsed(params, data.use_address, "address_postcode", text(postcodeEdit));
        putIfUsed(params, data.use_address, "address_prefcode", selected(prefSp).getKey());
        // As MovieActivity: the list key when the city list is shown, otherwise the free text
        putIfUsed(params, data.use_address, "address_citycode", isCityList() ? selected(citySp).getKey() : text(cityEdit));
        putIfUsed(params, data.use_address, "address_townname", text(townEdit));
        putIfUsed(params, data.use_address, "address_flatname", text(roomEdit));
        putIfUsed(params, data.use_present, "present", selected(presentSp).getKey());
        putIfUsed(params, data.use_impression, "impression", text(impressionEdit));
        for (int i = 0; i < 10; i++) {
            // Keys survey1 to survey10; an unused question sends "" because surveyAnswer returns
            // "" when it has no view.
            putIfUsed(params, data.use_survey, "survey" + (i + 1), surveyAnswer(i));
        }
        // These two flags report whether files were actually chosen, not the form's use_*
        // settings; for example, one photo in slot 2 sends use_pic "1".
        params.put("use_movie", StringUtils.isEmptyTrm(filePaths[0]) ? "0" : "1");
        params.put("use_pic", hasPicture() ? "1" : "0");
        params.put("rnb_id", pref.getString("rnb_id", ""));
        params.put("rnb_key", pref.getString("rnb_key", ""));
        return params;
    }

    /**
     * Posts the form, then each chosen file in slot order, in one background task.
     * send_prize_entry.php answers {"responseCode":"0","detail":"<entry id>"} (as send_msg.php);
     * each upload_prize_pic.php call answers [{"responseCode":"0"}] (as upload_msg_pic.php).
     */
    private void sendEntry(final JSONObject params) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                HttpManager httpManager = new HttpManager();
                try {
                    // The form travels as the multipart file part "CT", named prizeData.txt,
                    // holding the JSON in UTF-8.
                    JSONObject res = new JSONObject(httpManager.doFileUpload(SpAppURL.SUBSCRIPTION, "CT",
                            "prizeData.txt", params.toString().getBytes(StandardCharsets.UTF_8)));
                    // If responseCode is missing or not "0", no files are uploaded and the send
                    // fails.
                    if (!"0".equals(JSONUtils.optString(res, "responseCode", ""))) return false;
                    String detail = JSONUtils.optString(res, "detail", "");
                    // Slots are sent in order 0 to 3, skipping empty ones. The first failed upload
                    // ends the loop and reports failure for the whole send.
                    for (int no = 0; no < 4; no++) {
                        if (StringUtils.isEmptyTrm(filePaths[no])) continue;
                        // The entry id names the uploaded file, so it must be there when files follow.
                        if ("".equals(detail)) return false;
                        // The temp name is the slot prefix, then the entry id, then the extension
                        // of the slot's name. For example, slot 2 with entry id "123" and name
                        // "default.jpg" becomes "b123.jpg" in the cache directory.
                        File tmp = new File(getCacheDir(), FILE_PREFIX[no] + detail + "." + FilenameUtils.getExtension(filePaths[no]));
                        FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(fileUris[no]), tmp);
                        JSONArray up = new JSONArray(httpManager.doFileUpload(SpAppURL.SUBSCRIPTION_PICTURE,
                                no == 0 ? "movie" : "picture", tmp.getAbsolutePath()));
                        // An upload succeeds only when the reply array is non-empty and its first
                        // object has responseCode "0".
                        if (up.length() == 0 || !"0".equals(JSONUtils.optString(up.getJSONObject(0), "responseCode", ""))) {
                            return false;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    // IOException, JSONException, or HttpManager's NullPointerException on an empty reply
                    Log.e(TAG, "send failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    // The point award is requested only after the form and every file have been
                    // accepted.
                    callPointAddApiWithType(ACTION_PRIZE, String.valueOf(data.id));
                    findViewById(R.id.subSendingLayout).setVisibility(View.GONE);
                    findViewById(R.id.subCompleteLayout).setVisibility(View.VISIBLE);
                } else {
                    sendFailed();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns to the confirm panel with the entered values still in place, so tapping apply again
     * resends without retyping.
     */
    private void sendFailed() {
        endLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnHeaderBack).setVisibility(View.VISIBLE);
        showOkDialog(getString(R.string.alert_title_error), getString(R.string.alert_message_sending_error), false);
    }

    private void backToInput() {
        hideKeyboard();
        confirmLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
    }

    /** Header back and the BACK key: confirm screen → input, otherwise ask before leaving. */
    private void onBackKey() {
        if (confirmLayout.getVisibility() == View.VISIBLE) {
            backToInput();
        } else {
            dispHomeDialog.show();
        }
    }

    /** 広告ページ (prize_koukoku.php、パラメータは MainActivity と同じ) から応募する */
    private void startKoukoku() {
        SharedPreferences pref = SpAppPref.getPref(this);
        int age = AppModel.getAge(this);
        // Age is left blank when unknown (negative). For example, id 12 and age 30 give
        // ?id=12&s=<SEX>&a=30&p=<PREF_CODE>&c=<CITY_CODE>, with the bracketed parts taken from
        // preferences.
        String url = SpAppURL.SUBSCRIPTION_KOUKOKU + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", data.id,
                pref.getString("SEX", ""), age >= 0 ? String.valueOf(age) : "",
                pref.getString("PREF_CODE", ""), pref.getString("CITY_CODE", ""));
        Intent intent = new Intent(this, SubscriptionListActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("start_link", startLinkFlag);
        startActivity(intent);
        // This form is finished so that going back from the ad screen does not return here.
        finish();
    }

    // ---- アンケート ----

    private String[] surveys() {
        // Position i holds question survey(i+1), matching surveyViews and SURVEY_KEYS.
        return new String[]{data.survey1, data.survey2, data.survey3, data.survey4, data.survey5,
                data.survey6, data.survey7, data.survey8, data.survey9, data.survey10};
    }

    /**
     * surveyN is "question" (free answer, EditText) or "question|choice1|choice2|..." (one choice,
     * Spinner); null, "" and "null" mean that question is not used.
     */
    private void createSurveyViews() {
        // When surveys are off, no views are built and every surveyViews entry stays null.
        if (!"1".equals(data.use_survey)) return;
        LinearLayout list = (LinearLayout) findViewById(R.id.subSurveyList);
        String[] questions = surveys();
        for (int i = 0; i < 10; i++) {
            if (!hasText(questions[i])) continue;
            // For example, "Colour|Red|Blue" gives a label "Colour" and a Spinner with a blank
            // item, Red and Blue, where each choice is both key and value. "Colour|" splits to one
            // part, because split drops trailing empty strings, so it gets an EditText.
            String[] parts = questions[i].split("\\|");
            TextView label = new TextView(this);
            label.setText(parts[0]);
            list.addView(label);
            if (parts.length > 1) {
                List<KeyValuePair> items = emptyFirst();
                for (int j = 1; j < parts.length; j++) {
                    items.add(new KeyValuePair(parts[j], parts[j]));
                }
                Spinner spinner = new Spinner(this);
                spinner.setAdapter(pairAdapter(items));
                surveyViews[i] = spinner;
            } else {
                surveyViews[i] = new EditText(this);
            }
            list.addView(surveyViews[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Returns "" for an unused question, so callers can treat every index 0–9 alike.
     */
    private String surveyAnswer(int i) {
        if (surveyViews[i] instanceof Spinner) return selected((Spinner) surveyViews[i]).getKey();
        return (surveyViews[i] instanceof EditText) ? text((EditText) surveyViews[i]) : "";
    }

    /**
     * A null answer, such as a key missing from the Bundle, leaves the view as it is.
     */
    private void setSurveyAnswer(int i, String answer) {
        if (answer != null && surveyViews[i] instanceof Spinner) {
            selectKey((Spinner) surveyViews[i], answer);
        } else if (answer != null && surveyViews[i] instanceof EditText) {
            ((EditText) surveyViews[i]).setText(answer);
        }
    }

    // ---- ファイル (枠0=動画, 枠1〜3=写真) ----

    private void createFileSlots() {
        final int[] buttons = {R.id.subFileBtn0, R.id.subFileBtn1, R.id.subFileBtn2, R.id.subFileBtn3};
        for (int no = 0; no < 4; no++) {
            final int slot = no;
            findViewById(buttons[no]).setOnClickListener(v -> {
                selectedFileNo = slot;
                // Slot 0 asks the picker for video, slots 1–3 for images. The slot number is
                // stored first so the callback knows where the result goes.
                mGetContent.launch(slot == 0 ? "video/*" : "image/*");
            });
            // Only slots with a restored Uri are redrawn; on a fresh start every slot is still
            // empty.
            if (fileUris[no] != null) showFile(no);
        }
        // 写真枠2・3の追加ボタンの連鎖 (MessageActivity の addPhotoButton と同じ)
        findViewById(R.id.subAddFileBtn1).setOnClickListener(v -> {
            isDispFileSelect2 = true;
            showFileLayouts();
        });
        findViewById(R.id.subAddFileBtn2).setOnClickListener(v -> {
            isDispFileSelect3 = true;
            showFileLayouts();
        });
        showFileLayouts();
    }

    private void showFileLayouts() {
        findViewById(R.id.subFileLayout2).setVisibility(isDispFileSelect2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.subFileLayout3).setVisibility(isDispFileSelect3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.subAddFileBtn1).setVisibility(isDispFileSelect2 ? View.GONE : View.VISIBLE);
        // The second add button is shown only once slot 2 is visible and slot 3 is not.
        findViewById(R.id.subAddFileBtn2).setVisibility(isDispFileSelect2 && !isDispFileSelect3 ? View.VISIBLE : View.GONE);
    }

    /** Shows a chosen file: its name for the movie slot, a thumbnail for a picture slot. */
    private void showFile(int no) {
        if (no == 0) {
            ((TextView) findViewById(R.id.subFileName0)).setText(filePaths[0]);
            return;
        }
        // Index 0 is only a placeholder, because the movie slot has already returned above.
        final int[] images = {0, R.id.subFileImage1, R.id.subFileImage2, R.id.subFileImage3};
        ImageView image = (ImageView) findViewById(images[no]);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(fileUris[no]);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            // The largest power of two that keeps both sides at least THUMB_SIZE
            options.inSampleSize = 1;
            // For example, a 4000×3000 picture gives halves of 2000×1500 (size 2), then 1000×750
            // (4), then 500×375 (8). At 16 the width would be 250, below 300, so the loop stops at
            // inSampleSize 8.
            while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                    && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(fileUris[no]);
            image.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
            in.close();
            image.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "thumbnail", e);
            showOkDialog(getString(R.string.alert_title_error), getString(R.string.alert_message_loading_image_error), false);
        }
    }

    /**
     * Registered as a field so the launcher exists before the activity starts. The slot keeps the
     * content Uri and a name whose extension names the uploaded file: "default." plus the mapped
     * extension for a known MIME type (as MessageActivity), otherwise the Uri's last segment.
     */
    final ActivityResultLauncher<String> mGetContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
        // The Uri is null when the picker is cancelled, and the slot is left unchanged.
        if (uri == null) return;
        String mimeType = getContentResolver().getType(uri);
        Map map = (selectedFileNo == 0) ? MyMimeTypeUtils.VIDEO_MAP : MyMimeTypeUtils.IMAGE_MAP;
        fileUris[selectedFileNo] = uri;
        // When the map knows the type, the name becomes "default." plus the mapped extension; for
        // example, if IMAGE_MAP maps image/png to "png", the name is "default.png".
        filePaths[selectedFileNo] = (mimeType != null && map.containsKey(mimeType))
                ? "default." + map.get(mimeType) : MovieActivity.nvl(uri.getLastPathSegment(), "default");
        showFile(selectedFileNo);
    });

    // ---- 住所 (都道府県・市区町村。MessageActivity と同じリストと規則) ----

    private void loadAreaData(final Bundle savedInstanceState) {
        // Lists already cached in AppModel are reused only when both the prefecture and city lists
        // are non-empty; otherwise both are fetched again.
        AppModel model = ((CustomApplication) getApplicationContext()).getModel();
        if (model.getPrefList() != null && model.getPrefList().size() > 0
                && model.getCityList() != null && model.getCityList().size() > 0) {
            createAreaSpinner(model.getPrefList(), model.getCityList(), savedInstanceState);
            return;
        }
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                try {
                    // Both lists are fetched one after the other in the same task. An IOException
                    // from either returns null and leads to the closing error dialog.
                    return new String[]{httpManager.doGet(SpAppURL.PREF), httpManager.doGet(SpAppURL.CITY)};
                } catch (IOException e) {
                    Log.e(TAG, "area list", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String[] json) {
                try {
                    if (json != null) {
                        ArrayList<String[]> prefList = parseList(json[0], "prefcode", "prefname");
                        // An empty prefecture list also ends in the error dialog, but an empty
                        // city list is accepted.
                        if (prefList.size() > 0) {
                            createAreaSpinner(prefList, parseList(json[1], "citycode", "cityname"), savedInstanceState);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "area list", e);
                }
                // finishOnOk is true, so a form whose address cannot be built is closed.
                showOkDialog(null, getString(R.string.alert_message_network_error), true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Entries whose code is missing or empty are dropped, and a missing name becomes "". An
     * element that is not an object throws JSONException to the caller.
     */
    private static ArrayList<String[]> parseList(String json, String codeKey, String nameKey) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<String[]> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String code = JSONUtils.optString(array.getJSONObject(i), codeKey, "");
            if (!"".equals(code)) {
                list.add(new String[]{code, JSONUtils.optString(array.getJSONObject(i), nameKey, "")});
            }
        }
        return list;
    }

    /**
     * Prefecture position 0 (code "01") takes the city from the list of "01" cities; any other
     * prefecture takes it as free text. Initial position from PREF_CODE - 1 and CITY_CODE.
     */
    private void createAreaSpinner(ArrayList<String[]> prefList, ArrayList<String[]> cityList, Bundle savedInstanceState) {
        List<KeyValuePair> prefs = new ArrayList<>();
        for (String[] p : prefList) {
            prefs.add(new KeyValuePair(p[0], p[1]));
        }
        prefSp.setAdapter(pairAdapter(prefs));
        List<KeyValuePair> cities = new ArrayList<>();
        for (String[] c : cityList) {
            // Only cities whose code starts with MAIN_PREF_CODE are offered, because the list mode
            // is used only for the first prefecture.
            if (c[0].startsWith(AppModel.MAIN_PREF_CODE)) cities.add(new KeyValuePair(c[0], c[1]));
        }
        citySp.setAdapter(pairAdapter(cities));

        int prefPos = 0;
        if (savedInstanceState != null) {
            prefPos = savedInstanceState.getInt(SpAppPref.SP_KEY_PRIZE_PREF);
            int cityPos = savedInstanceState.getInt(SpAppPref.SP_KEY_PRIZE_CITY_CODE);
            // A saved city position beyond the list, for example after the list shrank, falls back
            // to 0.
            citySp.setSelection(cityPos < cities.size() ? cityPos : 0);
        } else {
            String prefCode = SpAppPref.getPref(this).getString("PREF_CODE", "");
            // For example, PREF_CODE "13" gives position 12, while an empty or non-numeric code
            // gives 0; out-of-range positions are then clamped to 0.
            prefPos = prefCode.matches("[0-9]+") ? Integer.parseInt(prefCode) - 1 : 0;
            selectKey(citySp, SpAppPref.getPref(this).getString("CITY_CODE", ""));
        }
        prefSp.setSelection(prefPos >= 0 && prefPos < prefs.size() ? prefPos : 0);
        // Sets the initial mode from the selection, and the listener keeps it in step with later
        // changes.
        setCityListMode(prefSp.getSelectedItemPosition() == 0);
        prefSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setCityListMode(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setCityListMode(boolean list) {
        findViewById(R.id.subCitySpParent).setVisibility(list ? View.VISIBLE : View.GONE);
        cityEdit.setVisibility(list ? View.GONE : View.VISIBLE);
    }

    /**
     * The visibility of the city-list parent serves as the list or free-text flag, so no separate
     * field has to be kept in sync.
     */
    private boolean isCityList() {
        return findViewById(R.id.subCitySpParent).getVisibility() == View.VISIBLE;
    }

    private String cityName() {
        return isCityList() ? selected(citySp).getValue() : text(cityEdit);
    }

    // ---- 小物 ----

    private EditText edit(int id, String initial) {
        EditText edit = (EditText) findViewById(id);
        edit.setText(initial);
        return edit;
    }

    private TextView showText(int id, String value) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(value);
        textView.setVisibility(View.VISIBLE);
        return textView;
    }

    private void showRow(int rowId, int hissuId, String use, String require) {
        findViewById(rowId).setVisibility("1".equals(use) ? View.VISIBLE : View.GONE);
        findViewById(hissuId).setVisibility("1".equals(require) ? View.VISIBLE : View.GONE);
    }

    private static boolean need(String use, String require) {
        // True only when the item is both shown and required, each given as the string "1".
        return "1".equals(use) && "1".equals(require);
    }

    private static boolean hasText(String s) {
        // Treats the literal string "null" like an empty value, since form fields can arrive with
        // that text.
        return !StringUtils.isEmptyTrm(s) && !"null".equals(s);
    }

    private boolean hasPicture() {
        return !StringUtils.isEmptyTrm(filePaths[1]) || !StringUtils.isEmptyTrm(filePaths[2])
                || !StringUtils.isEmptyTrm(filePaths[3]);
    }

    private static String text(EditText edit) {
        return edit.getText().toString();
    }

    private static void addError(StringBuilder sb, String message) {
        // The "\r\n" separator goes only between messages, so there is no leading or trailing
        // break.
        if (sb.length() > 0) sb.append("\r\n");
        sb.append(message);
    }

    private void addLine(StringBuilder sb, String use, int labelId, String value) {
        // Items not shown (use not "1") add no line to the confirm text.
        if ("1".equals(use)) sb.append(getString(labelId)).append("：").append(value).append("\n");
    }

    private static void putIfUsed(JSONObject params, String use, String key, String value) throws JSONException {
        // Hidden items still send their key with "", so the server always receives the same set of
        // keys.
        params.put(key, "1".equals(use) ? value : "");
    }

    private static List<KeyValuePair> emptyFirst() {
        List<KeyValuePair> items = new ArrayList<>();
        // This blank item at position 0 is the "nothing chosen" value that requireKey tests by its
        // empty key.
        items.add(new KeyValuePair("", ""));
        return items;
    }

    private PairAdapter pairAdapter(List<KeyValuePair> items) {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner, items);
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        return adapter;
    }

    private Spinner pairSpinner(int id, List<KeyValuePair> items) {
        Spinner spinner = (Spinner) findViewById(id);
        spinner.setAdapter(pairAdapter(items));
        return spinner;
    }

    /** The selected pair, or an empty pair while the spinner has no items. */
    private static KeyValuePair selected(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        return (item instanceof KeyValuePair) ? (KeyValuePair) item : new KeyValuePair("", "");
    }

    private static void selectKey(Spinner spinner, String key) {
        // Selects the first item with an equal key. If nothing matches, the current selection
        // stays. Every item is cast to KeyValuePair.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((KeyValuePair) spinner.getItemAtPosition(i)).getKey().equals(key)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private void showOkDialog(String title, String message, final boolean finishOnOk) {
        // No dialog is built once the activity is finishing, for example when a background result
        // arrives after the screen has been closed.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (finishOnOk) finish();
        });
        builder.create().show();
    }

    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.alert_title_backhome);
        dispHomeDialog.setMessage(R.string.backhome_alert_msg_no_save);
        dispHomeDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
            // リンクから起動された場合はホーム画面へ戻る
            if (startLinkFlag) {
                Intent intent = new Intent(SubscriptionActivity.this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity by removing the activities above
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        });
        // A null listener means Cancel just dismisses the dialog and the form stays as it is.
        dispHomeDialog.setNegativeButton(R.string.cancel, null);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /** As MessageActivity: MENU swallowed, every key swallowed on the end screen, BACK as the header back. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // On the end panel every key, BACK included, is consumed on key down. From there only
            // the end button can close the screen.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || endLayout.getVisibility() == View.VISIBLE) return true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackKey();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
