package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.MessageProgramAdapter;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.MyMimeTypeUtils;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each stage change is a visibility swap of three sibling layouts within one content view, so all
 * stages share the same widgets, photo slot fields and required flags, and moving between stages
 * never rebuilds anything.
 */
public class MessageActivity extends RnbBaseActivity {

    private final boolean DEBUG = false;
	private final String TAG = "MessageActivity";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Intent extra key whose value, when present, is compared with each program's sys_program_id
     * to preselect that program in the spinner.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    private String mProgramId;
    /**
     * Spinner position of the program named by the intent; position 0 is the "select program"
     * placeholder row, so the program at list index i sits at position i + 1.
     */
    private int mSelectProgramPosition = 0;
    /**
     * Boolean extra; when true onCreate hides the bottom navigation and sets the scroll view's
     * margins to zero so the form fills the freed space.
     */
    public static final String INTENT_ACTION_Setting_FIRST = "setting";
    /**
     * Boolean extra; when true, confirming the home dialog also starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP before this screen finishes.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";
	
    ScrollView scrollView;
	
	EditText msgFuriganaText;
	EditText msgNameText;
	EditText msgNicknameText;
	EditText msgCityText;
	EditText msgTownText;
	EditText msgMessageText;
	EditText msgMailText;
	EditText msgPhotoNoteText;
	EditText msgPhotoNoteText2;
	EditText msgPhotoNoteText3;
	EditText msgTelText;

	ImageView nameHissuIcon;
	ImageView furiganaHissuIcon;
	ImageView nicknameHissuIcon;
	ImageView mailHissuIcon;
	ImageView telHissuIcon;
	ImageView photoHissuIcon;
	
    // メッセージコンタクト人
    LinearLayout messageContributionLayout;
    // メッセージ確認
    LinearLayout messageConfirmLayout;
    // メッセージ送信完了
    LinearLayout messageEndLayout;

    Spinner selectSexSpinner;
    Spinner selectAgeSpinner;
    /**
     * Keys, not labels, of the age and sex rows chosen when the confirm stage was shown;
     * getMessageData reads the spinners directly rather than these fields.
     */
    String age;
    String sex;

    /**
     * Separate preferences file holding the draft message under "saveMessage", written by the save
     * button and cleared by setCompleted; profile fields and the sent history live in SpAppPref's
     * preferences instead.
     */
    private final String SP_NAME = "DataSave";
    // OKダイアログ
    AlertDialog.Builder messageErrDialog;
    // ホーム遷移確認ダイアログ
    AlertDialog.Builder dispHomeDialog;
    // エラーメッセージ
    String messageErr;
    Boolean isError;
        
    LinearLayout sendingLayout;
    LinearLayout completeLayout;

    /**
     * Request code for the ACTION_PICK intent used below API 29, matched in onActivityResult.
     */
    final int RESULT_PICK_FILENAME_SELECT_PHOTO = 3;
    /**
     * Per-slot picked photo. The Uri is set by the GetContent path on API 29+ and used to open the
     * image stream; the path is a real file path below API 29, but on API 29+ it is a display name
     * or "default." name whose emptiness and extension are all that the rest of the code uses.
     */
    Uri photoFileUri;
    String photoFilePath;
    Uri photoFileUri2;
    String photoFilePath2;
    Uri photoFileUri3;
    String photoFilePath3;
    /**
     * Cache-directory copies written by saveTempPhoto and read by uploadPhoto, one per slot; they
     * are named after the message id, so each send gets fresh names.
     */
    String photoFilePathTmp;
    String photoFilePathTmp2;
    String photoFilePathTmp3;
    
    ImageView photoImg;
    ImageView photoImg2;
    ImageView photoImg3;
    LinearLayout thumbLayout;
    LinearLayout thumbLayout2;
    LinearLayout thumbLayout3;
    EditText photoTitleText;
    EditText photoTitleText2;
    EditText photoTitleText3;

    //アプリ幅・高さ取得
    DisplayMetrics metrics;
    /**
     * Screen density in dots per inch, from DisplayMetrics.xdpi/ydpi; the thumbnail code divides
     * the image size by this value minus 60 to pick a sample size.
     */
    int windowWidth;
    int windowHeight;
    
    /**
     * String form of the selected program spinner item, set by the confirm button; "0" is the
     * placeholder, and any other value is parsed as a 1-based index into msgProgramDataList by the
     * confirm screen and setCompleted.
     */
    String programKey;
    PairAdapter msgCityAdapter;
    /**
     * Lets the prefecture listener skip its first selection event, the one caused by the initial
     * setSelection, so the city widgets chosen by setMsgCityList are not replaced.
     */
    boolean isFirstSetPref;
    /**
     * Makes setMsgCityList apply the stored CITY_CODE or CITY_NAME on its first run and leave the
     * city widgets alone on later runs.
     */
    boolean isFirstSetCity;
    
    // 都道府県spinner
    Spinner selectMsgPrefSpinner;
    Spinner selectMsgCitySpinner;
    //必須条件時のアイコン表示
	boolean startLinkFlag = false;
    /**
     * Required-field flags rewritten on every program selection from that program's
     * msg_require_*_flg values; the confirm button's validation reads them, and each has a
     * matching icon shown when it is true.
     */
    boolean requiredMail = false;
    boolean requiredTel = false;
    boolean requireName = false;
    boolean requireFurigana = false;
    boolean requireNickname = false;
    boolean requirePhoto = false;
    
    /**
     * Values of a program's tv_rd field that choose the TV or radio icon and colour for its
     * spinner row; any other value gets no icon and the "other" colour.
     */
    final String TV_DATA = "TV";
    final String RADIO_DATA = "R";

    /**
     * Entries are {code, name}; filled either from the application model's cache in onCreate or by
     * loadPrefData and loadCityData.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    private ArrayList<String[]> mCityList = new ArrayList<>();
    private Spinner selectProgramSpinner;
    /**
     * Rows of {sys_program_id, name, tv_rd, dayofweek} in server order; spinner position p, for p
     * of 1 or more, maps to row p - 1.
     */
    List<String[]> msgProgramDataList = new ArrayList<>();
    
    //現在の表示状態を保持
    int selectedPhotoButtonNo;
    
	/**
	 * Whether the user has opened the second or third photo row; onResume reopens those rows from
	 * these flags after recreation even if no photo was picked in them.
	 */
	boolean isDispFileSelect2 = false;
	boolean isDispFileSelect3 = false;
    
    //写真送信残り数
    private boolean use_pic;
    /**
     * Per-slot upload in progress. uploadMessageData raises the flag for every slot holding a
     * photo before starting its uploads, and each successful uploadPhoto clears its own, so
     * setCompleted runs when the last one clears.
     */
    private boolean uploading1;
    private boolean uploading2;
    private boolean uploading3;
    
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Photo paths, Uris and row flags are restored here so onResume can rebuild thumbnails;
		// the text fields are restored at the end, after the preference prefill has run, so the
		// user's unsaved edits win.
		if(savedInstanceState != null){
			selectedPhotoButtonNo = savedInstanceState.getInt("MSG_SELECT_BTN_NO");
			photoFilePath = savedInstanceState.getString("MSG_FILE1");
			photoFilePath2 = savedInstanceState.getString("MSG_FILE2");
			photoFilePath3 = savedInstanceState.getString("MSG_FILE3");
			
			String tmpurl = savedInstanceState.getString("MSG_FILE1_URL");
			if(tmpurl != null){
				photoFileUri = Uri.parse(tmpurl);
			}
			tmpurl = savedInstanceState.getString("MSG_FILE2_URL");
			if(tmpurl != null){
				photoFileUri2 = Uri.parse(tmpurl);
			}
			tmpurl = savedInstanceState.getString("MSG_FILE3_URL");
			if(tmpurl != null){
				photoFileUri3 = Uri.parse(tmpurl);
			}
			isDispFileSelect2 = savedInstanceState.getBoolean("MSG_FILE_LAYOUT_DISP2", false);
			isDispFileSelect3 = savedInstanceState.getBoolean("MSG_FILE_LAYOUT_DISP3", false);
		}

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message);
        super.initBottomNavigation(0, true);

		// Returning here leaves every view field null; onSaveInstanceState and dispatchKeyEvent
		// test for that before touching views.
		if(!AppModel.checkNetwork(this)){
			showServerErrorDialog();

			return;
		}

		final SharedPreferences pref = SpAppPref.getPref(this);

        Intent intent = getIntent();
        boolean isSetting = false;
        // A missing program_id extra leaves mProgramId null, so no program row is preselected and
        // the spinner starts on the placeholder.
        if (intent != null) {
            if (intent.hasExtra(INTENT_EXTRA_PROGRAM_ID)) {
                mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            } else {
                mProgramId = null;
            }
            isSetting = intent.getBooleanExtra(INTENT_ACTION_Setting_FIRST, false);
			startLinkFlag = intent.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);
        } else {
            mProgramId = null;
        }
        // Settings mode hides the bottom navigation and removes the scroll view's margins so the
        // form fills the freed space.
        if (isSetting) {
            final BottomNavigationView bottomNav = (BottomNavigationView) findViewById(R.id.bottom_nav);
            bottomNav.setVisibility(View.GONE);
            final ScrollView scrollView = (ScrollView) findViewById(R.id.messageScrollView);
            final ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            l.setMargins(0, 0, 0, 0);
            scrollView.setLayoutParams(l);
        }

		//パラメータのセット
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Display d = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		// These hold dots per inch, not pixel counts; the thumbnail code divides the image size by
		// the value minus 60, so at 420 dpi a 3000-px-wide photo gives a width ratio of 3000 /
		// 360, about 8.3.
		windowWidth = (int)dm.xdpi;
		windowHeight = (int)dm.ydpi;
		// Both first-run flags start true so the first prefecture selection event and the first
		// city list build keep the stored area values.
		isFirstSetCity = true;
		isFirstSetPref = true;

		isError = false;
		
		scrollView = ( ScrollView ) findViewById( R.id.messageScrollView );
		messageContributionLayout = (LinearLayout) findViewById(R.id.includeMessageContribution);
		messageConfirmLayout = (LinearLayout) findViewById(R.id.includeMessageConfirm);
		messageEndLayout = (LinearLayout) findViewById(R.id.includeMessageEnd);
		// Only the input stage is shown at start; the confirm, modify, fix and back handlers below
		// switch between the three stages.
		messageContributionLayout.setVisibility(View.VISIBLE);
		messageConfirmLayout.setVisibility(View.GONE);
		messageEndLayout.setVisibility(View.GONE);
		
		// Profile fields are prefilled from SpAppPref values that getMessageData writes back on
		// submit when the save-user box is ticked.
		msgNameText = (EditText) findViewById(R.id.msgNameEdit);
		msgNameText.setText(pref.getString("FULL_NAME", ""));
		nameHissuIcon = (ImageView) findViewById(R.id.msgNameHissu);

        msgFuriganaText = (EditText) findViewById(R.id.msgFuriganaEdit);
        msgFuriganaText.setText(pref.getString("FURIGANA", ""));
        furiganaHissuIcon = (ImageView) findViewById(R.id.msgFuriganaHissu);

		msgNicknameText = (EditText) findViewById(R.id.msgNickNameEdit);
		msgNicknameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
		nicknameHissuIcon = (ImageView) findViewById(R.id.msgNicknameHissu);

        scrollView = (ScrollView) findViewById(R.id.messageScrollView);

		msgCityText = (EditText) findViewById(R.id.msgCityEdit);
		msgCityText.setText(pref.getString("CITY_NAME", ""));

		msgTownText = (EditText) findViewById(R.id.msgTownEdit);
		msgTownText.setText(pref.getString("TOWN", ""));

		msgMessageText = (EditText) findViewById(R.id.msgMessageEdit);

		msgMessageText = (EditText) findViewById(R.id.msgMessageEdit);
		// The draft message comes from the SP_NAME file, written by the save button and cleared by
		// setCompleted after a successful send.
		msgMessageText.setText( getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString("saveMessage", "") );
		// A Scroller plus a vertical scroll bar lets the multi-line message field scroll its own
		// text inside the outer ScrollView.
		msgMessageText.setScroller(new Scroller(getApplicationContext()));
		msgMessageText.setVerticalScrollBarEnabled(true);
		
		msgMailText = (EditText) findViewById(R.id.msgMailEdit);
		msgMailText.setText(pref.getString("MAIL_ADDRESS", ""));
		mailHissuIcon = (ImageView) findViewById(R.id.msgMailHissu);

		msgPhotoNoteText = (EditText) findViewById(R.id.msgPhotoNoteText);
		msgPhotoNoteText2 = (EditText) findViewById(R.id.msgPhotoNoteText2);
		msgPhotoNoteText3 = (EditText) findViewById(R.id.msgPhotoNoteText3);
		photoHissuIcon = (ImageView) findViewById(R.id.msgPhotoHissu);

		msgTelText = (EditText) findViewById(R.id.msgTelEdit);
		msgTelText.setText(pref.getString("TEL_NUMBER", ""));
		telHissuIcon = (ImageView) findViewById(R.id.msgTelHissu);
		
		photoTitleText = (EditText) findViewById(R.id.photoTitleText);
		photoTitleText2 = (EditText) findViewById(R.id.photoTitleText2);
		photoTitleText3 = (EditText) findViewById(R.id.photoTitleText3);
		
        sendingLayout = (LinearLayout) findViewById(R.id.msgSendingLayout);
        completeLayout = (LinearLayout) findViewById(R.id.msgCompleteLayout);
        
        createAgeSpinner();
        createSexSpinner();
        
        // These two listeners share scrolling: touching the message field asks its parent not to
        // intercept, so the field scrolls its own text, and touching the ScrollView turns
        // interception back on so the page scrolls again. Both return false so normal touch
        // handling still runs.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                msgMessageText.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        msgMessageText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


		// 保存ボタン
		TextView msgSaveButton = (TextView) findViewById(R.id.msgSaveBtn);
		// Stores only the message text as a draft and shows a confirmation dialog; the other
		// fields are persisted by getMessageData when the form is submitted.
		msgSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// キーボード非表示
				hideKeyboard();
				// MessageのEditTextに入力されている値をsharedPreferencesに保存
				SharedPreferences pref = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("saveMessage", msgMessageText.getText().toString());
				editor.apply();
				
				// データ保存ダイアログ
				showSaveMessagetDialog();
			}
		});
		
        TextView addPhotoButton1  = ( TextView ) findViewById( R.id.addPhotoButton1 );
        final TextView addPhotoButton2  = ( TextView ) findViewById( R.id.addPhotoButton2 );
        
        // Reveals the second photo row and the button that reveals the third; the flags let
        // onResume restore these rows after recreation.
        addPhotoButton1.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
            	isDispFileSelect2 = true;
            	v.setVisibility( View.GONE );
                findViewById( R.id.photoLayout2 ).setVisibility( View.VISIBLE );
                addPhotoButton2.setVisibility( View.VISIBLE );
            }
        });

        addPhotoButton2.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

            	isDispFileSelect3 = true;
                v.setVisibility( View.GONE );
                findViewById( R.id.photoLayout3 ).setVisibility( View.VISIBLE );
            }
        });
 
		// 次へ
        ImageView confirmButton = (ImageView) findViewById(R.id.msgConfirmBtn);
        // Validates the form, collecting every failure into one text shown in a dialog; when
        // nothing fails it copies the values and thumbnails into the confirm stage, records the
        // age and sex keys and switches stages.
        confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// キーボード非表示
				hideKeyboard();

				// Nothing to check until the program and area lists have arrived.
				if (isError || selectProgramSpinner == null || selectMsgPrefSpinner == null) {
					// Returning here without a message means taps before the lists arrive are
					// ignored rather than reported.
					return;
				}

				// 入力チェック
				String town = msgTownText.getText().toString();

				//都道府県と市区町村
				String prefecture = ((KeyValuePair) selectMsgPrefSpinner.getSelectedItem()).getValue();
				String cityName;
				// The city comes from the city spinner when its parent row is visible and from the
				// free-text field otherwise; the prefecture listener and setMsgCityList decide
				// which of the two is shown.
				if (findViewById(R.id.msgCitySpParent).getVisibility() == View.VISIBLE) {
					cityName = ((KeyValuePair) selectMsgCitySpinner.getSelectedItem()).getValue();
				} else {
					cityName = msgCityText.getText().toString();
				}

				// 番組IDの取得
				programKey = selectProgramSpinner.getSelectedItem().toString();

				// メッセージを取得し入力チェック
				String messageTxt = msgMessageText.getText().toString();

				// 写真チェック
				StringBuilder sb = new StringBuilder();

                // With photos required, a picked photo in any one of the three slots is enough.
                if (requirePhoto) {
					if (StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)) {
						sb.append(getString(R.string.photograph_error));
					}
				}
				// 名前の入力チェック
				String name = msgNameText.getText().toString();
                String furigana = msgFuriganaText.getText().toString();
				String nickname = msgNicknameText.getText().toString();
				String mail = msgMailText.getText().toString();
				String tel = msgTelText.getText().toString();

				// お名前
				if (requireName && StringUtils.isEmptyTrm(name)) {
					// Each check adds CRLF before its text only when an earlier error exists, so a
					// missing name and a missing message give "name error\r\nmessage error" with
					// no leading break.
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.name_error));
				}

                // フリガナ
                if (requireFurigana && StringUtils.isEmptyTrm(furigana)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(getString(R.string.furigana_error));
                } else if (!StringUtils.isEmptyTrm(furigana)) {
                    // An empty furigana fails only when required, but a non-empty one must match
                    // this pattern either way: only characters in the Katakana block U+30A0 to
                    // U+30FF, whitespace and the ideographic space U+3000, so "ヤマダ タロウ" passes
                    // while "やまだ" or "Yamada" fails.
                    final String regex = "^[\\u30A0-\\u30FF\\s\u3000]+$";
                    if (!furigana.matches(regex)) {
                        if (sb.length() > 0) {
                            sb.append("\r\n");
                        }
                        sb.append("フリガナは全角カタカナで入力してください。");
                    }
                }

				// 投稿者名
				if (requireNickname && StringUtils.isEmptyTrm(nickname)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.nickname_error));
				}

				// 市区町村
				if (StringUtils.isEmptyTrm(cityName)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.not_input_city_error));
				}

				// メール通知のチェック
				if (requiredMail) {
					// 入力チェック
					if (StringUtils.isEmptyTrm(mail)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.not_input_mail_error));
					} else if (StringUtils.isInvalidMailAddress(mail)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						// The address format is checked only when mail is required; an optional
						// address is sent as typed.
						sb.append(getString(R.string.mail_error));
					}
				}

				// 電話番号のチェック
				if (requiredTel) {
					// 入力チェック
					if (StringUtils.isEmptyTrm(tel)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.not_input_tel_error));
					} else if (!tel.matches("[0-9-]+")) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						// A required phone number may hold only digits and hyphens: "011-123-4567"
						// passes, "+81 11" fails on the plus sign and the space.
						sb.append(getString(R.string.contribution_phone_error));
					}
				}

				// /セレクト番組
				if ("0".equals(programKey)) {

					if (sb.length() > 0) {
						sb.append("\r\n");
					}

					// "0" is the placeholder row added ahead of the programs, so leaving the
					// spinner untouched fails here.
					sb.append(getString(R.string.msg_program_error));
				}

				// メッセージ
				if (StringUtils.isEmptyTrm(messageTxt)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.msg_message_error));
				}
				
              // Any error keeps the user on the input stage; the dialog is rebuilt with the
              // current text each time.
              if (sb.length() > 0) {
                    messageErr = sb.toString();

                    createMessageAlertDialog();
                    messageErrDialog.show();

                } else {
					// 確認画面に入力内容を表示させる
					LinearLayout photoLayout = (LinearLayout) findViewById(R.id.confirmMsgPhotoThumbLayout);
					// The confirm thumbnails reuse the drawables already set on the input-stage
					// ImageViews, so no image is decoded again; a slot with an empty path hides
					// its confirm row.
					if (!StringUtils.isEmptyTrm(photoFilePath)) {
						ImageView photoImg = (ImageView) findViewById(R.id.confirmMsgPhotoImage);
                        photoImg.setImageDrawable(MessageActivity.this.photoImg.getDrawable());
						photoLayout.setVisibility(View.VISIBLE);

                        TextView titleText = (TextView) findViewById(R.id.confirmPhotoTitle);
                        titleText.setText(photoTitleText.getText().toString());
                        
					} else {
						photoLayout.setVisibility(View.GONE);
					}

                    LinearLayout photoLayout2 = (LinearLayout) findViewById(R.id.confirmMsgPhotoThumbLayout2);
                    if (!StringUtils.isEmptyTrm(photoFilePath2)) {
                        ImageView photoImg2 = (ImageView) findViewById(R.id.confirmMsgPhotoImage2);
                        photoImg2.setImageDrawable(MessageActivity.this.photoImg2.getDrawable());
                        photoLayout2.setVisibility(View.VISIBLE);
                        
                        TextView titleText2 = (TextView) findViewById(R.id.confirmPhotoTitle2);
                        titleText2.setText(photoTitleText2.getText().toString());
                        
                    } else {
                        photoLayout2.setVisibility(View.GONE);
                        
                    }

                    LinearLayout photoLayout3 = (LinearLayout) findViewById(R.id.confirmMsgPhotoThumbLayout3);
                    if (!StringUtils.isEmptyTrm(photoFilePath3)) {
                        ImageView photoImg3 = (ImageView) findViewById(R.id.confirmMsgPhotoImage3);
                        photoImg3.setImageDrawable(MessageActivity.this.photoImg3.getDrawable());
                        photoLayout3.setVisibility(View.VISIBLE);
                        
                        TextView titleText3 = (TextView) findViewById(R.id.confirmPhotoTitle3);
                        titleText3.setText(photoTitleText3.getText().toString());
                                
                    } else {
                        photoLayout3.setVisibility(View.GONE);
                    }
                    
                    ((TextView) findViewById(R.id.confirmMsgNameEdit)).setText(name);
                    ((TextView) findViewById(R.id.confirmMsgFuriganaEdit)).setText(furigana);
					//null check
					if (!StringUtils.isEmptyTrm(nickname)) {
						((TextView) findViewById(R.id.confirmMsgNicknameEdit)).setText(nickname);
					}
                    ((TextView) findViewById(R.id.confirmMsgAreaEdit)).setText(prefecture + cityName + town);

					((TextView) findViewById(R.id.confirmMsgMailEdit)).setText(mail);
                    ((TextView) findViewById(R.id.confirmMsgTelEdit)).setText(tel);
                    
                    // Maps the 1-based spinner key back to a row, so key "3" reads
                    // msgProgramDataList.get(2)[1], the program name shown for confirmation and
                    // later stored in the history by setCompleted.
                    String programName = msgProgramDataList.get(Integer.valueOf(programKey) - 1)[1];
                    ((TextView) findViewById(R.id.confirmMsgProgramEdit)).setText(programName);

                    ((TextView) findViewById(R.id.confirmMsgMessageEdit)).setText(messageTxt);

                    // 年齢
                    TextView ageTxt = (TextView) findViewById(R.id.confirmMsgAgeEdit);
                    KeyValuePair keyValuePairAge = ((KeyValuePair) selectAgeSpinner.getSelectedItem());
                    ageTxt.setText(keyValuePairAge.getValue());
                    // The age and sex fields keep the keys while the confirm stage shows the
                    // labels; for the blank first rows both key and label are empty.
                    age = keyValuePairAge.getKey();

                    // 性別
                    TextView sexTxt = (TextView) findViewById(R.id.confirmMsgSexEdit);
                    KeyValuePair keyValuePairSex = ((KeyValuePair) selectSexSpinner.getSelectedItem());
                    sexTxt.setText(keyValuePairSex.getValue());
                    sex = keyValuePairSex.getKey();
                    ((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_message_input_next");
                	// 確認画面に遷移
                    messageContributionLayout.setVisibility(View.GONE);
                    // The ScrollView keeps its offset from the input stage, so it is reset to show
                    // the top of the confirm stage.
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    scrollView.scrollTo( 0, 0 );

                }
			}
		});

		// 確認画面の「修正」ボタンをクリックした時の処理
		ImageView msgModifyButton = (ImageView) findViewById(R.id.msgModifyBtn);
		// Returns to the input stage with every field as it was; nothing is cleared.
		msgModifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_message_confirm_edit");

				// キーボード非表示
				hideKeyboard();

				// 編集画面に遷移
				messageConfirmLayout.setVisibility(View.GONE);
				messageContributionLayout.setVisibility(View.VISIBLE);
			}
		});

		// 確認画面の「確定」ボタンをクリックした時の処理
		ImageView msgFixButton = (ImageView) findViewById(R.id.msgFixBtn);
		// Starts the send: shows the sending indicator, hides the header back button and the
		// bottom navigation, switches to the end stage and uploads. While the end stage is visible
		// dispatchKeyEvent swallows key presses, so back does nothing until a result arrives.
		msgFixButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_message_confirm_next");

				// キーボード非表示
				hideKeyboard();

                sendingLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.btnHeaderBack).setVisibility(View.INVISIBLE);
				((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_message_end");
				// 完了画面に遷移
				messageConfirmLayout.setVisibility(View.GONE);
				messageEndLayout.setVisibility(View.VISIBLE);
				MessageActivity.super.hideBottomNavigation();
    
                // Java evaluates arguments left to right, so getMessageData sets use_pic before
                // its value is read for the second argument.
                uploadMessageData(getMessageData(), use_pic);
			}
		});

		// 完了画面の「ホームに戻る」ボタンをクリックした時の処理
		ImageView messageEndButton = (ImageView) findViewById(R.id.msgEndBtn);
		// Closes the screen after a completed send; dispatchKeyEvent leaves this button as the way
		// out of the end stage.
		messageEndButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 完了画面を非表示にして、画面を閉じる
                messageEndLayout.setVisibility(View.GONE);
                
                MessageActivity.this.finish();
			}
		});
		
		// 写真選択ボタンをクリックした時の処理
		photoImg = (ImageView) findViewById(R.id.msgImage);
		// Thumbnail rows stay hidden until a picker callback or onResume sets an image.
		thumbLayout = (LinearLayout) findViewById(R.id.msgThumbLayout);
		thumbLayout.setVisibility(View.GONE);
		final ImageView photoSelectButton = (ImageView) findViewById(R.id.msgBtnPhotoSelect);

		photoSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ストレージアクセス許可
				selectedPhotoButtonNo = 1;
				checkStoragePermission();
			}
		});
		photoImg2 = (ImageView) findViewById(R.id.msgImage2);
		thumbLayout2 = (LinearLayout) findViewById(R.id.msgThumbLayout2);
		thumbLayout2.setVisibility(View.GONE);
		final ImageView photoSelectButton2 = (ImageView) findViewById(R.id.msgBtnPhotoSelect2);

		photoSelectButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ストレージアクセス許可
				selectedPhotoButtonNo = 2;
				checkStoragePermission();
			}
		});
		
        photoImg3 = (ImageView) findViewById(R.id.msgImage3);
        thumbLayout3 = (LinearLayout) findViewById(R.id.msgThumbLayout3);
        thumbLayout3.setVisibility(View.GONE);
        final ImageView photoSelectButton3 = (ImageView) findViewById(R.id.msgBtnPhotoSelect3);

        photoSelectButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ストレージアクセス許可
                selectedPhotoButtonNo = 3;
                checkStoragePermission();
            }
        });

        // Built once here; the header back button and the back key show the same builder. The
        // program list then loads asynchronously, and until it finishes selectProgramSpinner stays
        // null and the confirm button returns early.
        createHomeAlertDialog();

        // 番組セレクトするところの処理
        createProgramSpinner(savedInstanceState);

        // On the confirm stage this goes back to the input stage; on the input stage it asks
        // before leaving, since unsent input is lost.
        findViewById( R.id.btnHeaderBack ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(messageConfirmLayout.getVisibility() == View.VISIBLE){
            		hideKeyboard();
            		messageConfirmLayout.setVisibility(View.GONE);
            		messageContributionLayout.setVisibility(View.VISIBLE);
            		((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_message_confirm_prev");
            	}else{
	                dispHomeDialog.show();
            	}
            }
        });

        findViewById(R.id.msgHistoryBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				findViewById(R.id.msgHistoryBg).setVisibility(View.VISIBLE);
			}
		});
        
        findViewById(R.id.msgHistoryClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				findViewById(R.id.msgHistoryBg).setVisibility(View.GONE);
			}
		});
		// The area lists are cached on the application model. A missing prefecture list triggers
		// both loads in sequence, prefectures then cities; a missing city list triggers only the
		// city load; with both cached the area spinners are built at once.
		mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
		if (mPrefList == null || mPrefList.size() == 0) {
			loadPrefData(savedInstanceState);
		} else {
			mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
			if (mCityList == null || mCityList.size() == 0) {
				loadCityData(savedInstanceState);
			} else {
	    		createMsgAreaSpinner(savedInstanceState);
			}
		}
		// These restores run after the preference prefill above, so values typed before recreation
		// replace the stored profile values.
		if(savedInstanceState != null){
			msgMessageText.setText(savedInstanceState.getString("MSG_MESSAGE_TEXT"));
			msgNameText.setText(savedInstanceState.getString("MSG_NAME"));
            msgFuriganaText.setText(savedInstanceState.getString("MSG_FURIGANA"));
			msgNicknameText.setText(savedInstanceState.getString("MSG_NICKNAME"));
			msgCityText.setText(savedInstanceState.getString("MSG_CITY_TEXT"));
			msgTownText.setText(savedInstanceState.getString("MSG_TOWN_TEXT"));
			msgMailText.setText(savedInstanceState.getString("MSG_MAIL"));
			msgTelText.setText(savedInstanceState.getString("MSG_TEL"));
			selectAgeSpinner.setSelection(savedInstanceState.getInt("MSG_AGE"));
			selectSexSpinner.setSelection(savedInstanceState.getInt("MSG_SEX"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a network onCreate wired no field, and the error dialog only closes the screen.
		if (msgMessageText == null) return;
		// The spinners exist only once their lists have loaded.
		if (selectProgramSpinner != null) outState.putInt("MSG_PROGRAM", selectProgramSpinner.getSelectedItemPosition());
		outState.putString("MSG_MESSAGE_TEXT", msgMessageText.getText().toString());
		outState.putString("MSG_NAME", msgNameText.getText().toString());
        outState.putString("MSG_FURIGANA", msgFuriganaText.getText().toString());
		outState.putString("MSG_NICKNAME", msgNicknameText.getText().toString());
		if (selectMsgPrefSpinner != null) outState.putInt("MSG_PREF", selectMsgPrefSpinner.getSelectedItemPosition());
		if (selectMsgCitySpinner != null) outState.putInt("MSG_CITY_CODE", selectMsgCitySpinner.getSelectedItemPosition());
		outState.putString("MSG_CITY_TEXT", msgCityText.getText().toString());
		outState.putString("MSG_TOWN_TEXT", msgTownText.getText().toString());
		outState.putString("MSG_MAIL", msgMailText.getText().toString());
		outState.putString("MSG_TEL", msgTelText.getText().toString());
		// The age and sex spinners are created in onCreate after the network check, so they exist
		// whenever the text fields tested above do.
		outState.putInt("MSG_AGE", selectAgeSpinner.getSelectedItemPosition());
		outState.putInt("MSG_SEX", selectSexSpinner.getSelectedItemPosition());
		outState.putInt("MSG_SELECT_BTN_NO", selectedPhotoButtonNo);
		// Paths are stored even when null, while Uris are stored as strings only when set,
		// matching the null checks in onCreate's restore.
		outState.putString("MSG_FILE1", photoFilePath);
		outState.putString("MSG_FILE2", photoFilePath2);
		outState.putString("MSG_FILE3", photoFilePath3);
		if(photoFileUri != null){
			outState.putString("MSG_FILE1_URL", photoFileUri.toString());
		}
		if(photoFileUri2 != null){
			outState.putString("MSG_FILE2_URL", photoFileUri2.toString());
		}
		if(photoFileUri3 != null){
			outState.putString("MSG_FILE3_URL", photoFileUri3.toString());
		}
		outState.putBoolean("MSG_FILE_LAYOUT_DISP2", isDispFileSelect2);
		outState.putBoolean("MSG_FILE_LAYOUT_DISP3", isDispFileSelect3);
    }

    /**
     * Set the age spinner.
     */
    private void createAgeSpinner() {
        // Row 0 is the blank "no answer" entry with an empty key, and row n + 1 is age n for n
        // from 0 to 125, so 127 rows in all.
        final PairAdapter spAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // 初回「年齢未回答」
        spAdapter.add(new KeyValuePair("", ""));
        // 実際の年齢 (0歳～125歳)
        for (int i = 0; i < 126; i++) {
            final String age = String.valueOf(i);
            spAdapter.add(new KeyValuePair(age, age + "歳"));
        }
        spAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectAgeSpinner = (Spinner) findViewById(R.id.msgAgeSp);
        selectAgeSpinner.setAdapter(spAdapter);
        // 生年月日からの年齢設定
        String birthDate = SpAppPref.getPref(MessageActivity.this).getString("BIRTHDATE", "");
        if (!StringUtils.isEmptyTrm(birthDate)) {
            // Subtracting the yyyyMMdd integers and dividing by 10000 yields full years, because
            // the month-day part only borrows from the year digits while this year's birthday is
            // still ahead; a difference of 339914 gives 33.
            String targetDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            int setAge = (Integer.parseInt(targetDate) - Integer.parseInt(birthDate)) / 10000;
            // The + 1 skips the blank row, so age 33 selects row 34.
            selectAgeSpinner.setSelection(setAge + 1);
        } else {
            selectAgeSpinner.setSelection(0);
        }
        selectAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Set the sex spinner.
     */
    private void createSexSpinner() {
        // Row position equals the numeric sex code, 1 male, 2 female, 3 other, 4 no answer, with
        // the blank row at 0, so a stored SEX code can be used directly as a selection index.
        final PairAdapter spAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // 初回「性別未回答」
        spAdapter.add(new KeyValuePair("", ""));
        spAdapter.add(new KeyValuePair("1", "男性"));
        spAdapter.add(new KeyValuePair("2", "女性"));
        spAdapter.add(new KeyValuePair("3", "その他"));
        spAdapter.add(new KeyValuePair("4", "未回答"));
        spAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectSexSpinner = (Spinner) findViewById(R.id.msgSexSp);
        selectSexSpinner.setAdapter(spAdapter);

        // 性別設定
        String sexCode = SpAppPref.getPref(MessageActivity.this).getString("SEX", "");
        if (!StringUtils.isEmptyTrm(sexCode)) {
            // Relies on that position-equals-code layout; a stored "2" selects row 2.
            // getMessageData stores the key of the chosen row, so a blank choice stores an empty
            // string and this branch is skipped next time.
            selectSexSpinner.setSelection(Integer.parseInt(sexCode));
        } else {
            selectSexSpinner.setSelection(0);
        }
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

	/**
	 * Refreshes the sent-history panel from the three slots that setCompleted writes, then
	 * rebuilds photo thumbnails and reopens photo rows that a recreated view has lost.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// History slot 1 is the newest; setCompleted shifts the older ones down to 2 and 3.
		SharedPreferences pref = SpAppPref.getPref(this);
		String msg1 = pref.getString("sentMessage1", "");
		String msg2 = pref.getString("sentMessage2", "");
		String msg3 = pref.getString("sentMessage3", "");
		String date1 = pref.getString("sentDate1", "");
		String date2 = pref.getString("sentDate2", "");
		String date3 = pref.getString("sentDate3", "");
		String program1 = pref.getString("sentProgram1", "");
        String program2 = pref.getString("sentProgram2", "");
        String program3 = pref.getString("sentProgram3", "");
		TextView historyBtn = (TextView) findViewById(R.id.msgHistoryBtn);
		// The history button appears once a first message exists; rows 2 and 3 appear
		// independently when their own message is non-empty.
		if (!"".equals(msg1)) {
			historyBtn.setVisibility(View.VISIBLE);
			TextView msgText1 = (TextView) findViewById(R.id.msgHistoryMsg1);
			TextView msgDate1 = (TextView) findViewById(R.id.msgHistoryDate1);
            TextView historyProgramText1 = (TextView) findViewById(R.id.msg_historyProgram1);
			msgText1.setText(msg1);
			msgDate1.setText(date1);
            historyProgramText1.setText(program1);
		}
		if (!"".equals(msg2)) {
			findViewById(R.id.msgHistory2).setVisibility(View.VISIBLE);
			TextView msgText2 = (TextView) findViewById(R.id.msgHistoryMsg2);
			TextView msgDate2 = (TextView) findViewById(R.id.msgHistoryDate2);
            TextView historyProgramText2 = (TextView) findViewById(R.id.msg_historyProgram2);
			msgText2.setText(msg2);
			msgDate2.setText(date2);
            historyProgramText2.setText(program2);
		}
		if (!"".equals(msg3)) {
			findViewById(R.id.msgHistory3).setVisibility(View.VISIBLE);
			TextView msgText3 = (TextView) findViewById(R.id.msgHistoryMsg3);
			TextView msgDate3 = (TextView) findViewById(R.id.msgHistoryDate3);
            TextView historyProgramText3= (TextView) findViewById(R.id.msg_historyProgram3);
			msgText3.setText(msg3);
			msgDate3.setText(date3);
            historyProgramText3.setText(program3);
		}

		// Below API 29 a slot holds a file path that can be decoded directly; from API 29 on the
		// thumbnail is decoded through the saved content Uri instead.
		if(Build.VERSION.SDK_INT < 29){
			// A thumbnail is rebuilt only when a slot has a path but its layout is hidden, which
			// after recreation means the new views have not shown it yet; an already visible
			// layout means the picker callback set it.
			if (photoFilePath != null && findViewById(R.id.msgThumbLayout).getVisibility() == View.GONE) {
				reCreateThumb(photoFilePath, 1);
			}
			if (photoFilePath2 != null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
				reCreateThumb(photoFilePath2, 2);
				findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
				findViewById(R.id.photoLayout2).setVisibility( View.VISIBLE );
				findViewById(R.id.addPhotoButton2).setVisibility( View.VISIBLE );
			}
			if (photoFilePath3 != null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
				reCreateThumb(photoFilePath3, 3);
				findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
				findViewById(R.id.photoLayout3).setVisibility( View.VISIBLE );
			}
		}else{
			if (photoFilePath != null && findViewById(R.id.msgThumbLayout).getVisibility() == View.GONE) {
				reCreateThumb2(1);
			}
			if (photoFilePath2 != null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
				reCreateThumb2(2);
				findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
				findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
				findViewById(R.id.addPhotoButton2).setVisibility( View.VISIBLE );
			}
			if (photoFilePath3 != null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
				reCreateThumb2(3);
				findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
				findViewById(R.id.photoLayout3).setVisibility( View.VISIBLE );
			}
		}
		// Reopens rows the user expanded even when no photo was picked in them, which the
		// path-based checks above would not catch.
		if(isDispFileSelect2){
			findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
			findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
			findViewById(R.id.addPhotoButton2).setVisibility( View.VISIBLE );
		}
		if(isDispFileSelect3){
			findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
			findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
		}
	}

    /**
     * Shown for offline start and for any failed program, prefecture or city load.
     */
    private void showServerErrorDialog() {
    	// Several loads can fail and each calls this; once an OK has started finishing the
    	// activity, later failures raise no further dialog.
    	if ( isFinishing() ) {
            return;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK closes the screen, because without the program and area lists the form cannot
				// be submitted.
				MessageActivity.this.finish();				
			}
		});
        builder.create().show();
	}
    
	// データ保存ダイアログ
	private void showSaveMessagetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_save_message);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

    private void createMessageAlertDialog() {
        // messageErr must be set before this call; a new builder is made each time so the dialog
        // carries the current error text, and the caller shows it.
        messageErrDialog = new AlertDialog.Builder( this );
        messageErrDialog.setMessage( messageErr );
        messageErrDialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        });
        messageErrDialog.create();
    }

    private void createHomeAlertDialog() {
        
        // Built once in onCreate and shown again each time from the back button or back key.
        dispHomeDialog = new AlertDialog.Builder( this );
        dispHomeDialog.setTitle( R.string.alert_title_msg_backhome );
        dispHomeDialog.setMessage( R.string.backhome_alert_msg_no_save );
        dispHomeDialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
            	// Logs which stage the user left from before finishing.
            	if(messageContributionLayout.getVisibility() == View.VISIBLE){

                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_message_input_prev");
            		
            	}else if(messageConfirmLayout.getVisibility() == View.VISIBLE){

                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_message_confirm_prev");
            		
            	}
            	
                // リンクから起動された場合はホーム画面へ戻る
				if (startLinkFlag) {
					Intent intent = new Intent(MessageActivity.this, MainActivity.class);
					// CLEAR_TOP brings an existing MainActivity forward and removes the activities
					// above it instead of stacking another home screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				MessageActivity.this.finish();
            }
        });
        dispHomeDialog.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        });
        dispHomeDialog.create();
    }

    /**
     * Callers first put back the confirm stage and the bottom navigation; this adds the header
     * back button and the error dialog, after which the user can edit or press fix again.
     */
    private void showSendErrorDialog() {
        // Every failure returns to the confirm screen, so its header back button comes back too.
        findViewById(R.id.btnHeaderBack).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_sending_error);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    // キーボード非表示
    private void hideKeyboard() {
        // The keyboard is dismissed through the focused view's window token; with nothing focused
        // there is no keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens the picker when the read permission is already granted, otherwise asks for it with
     * request code 0 and lets onRequestPermissionsResult open the picker on a grant.
     */
    private void checkStoragePermission() {
        // API 33 reads images through READ_MEDIA_IMAGES, while older versions use
        // READ_EXTERNAL_STORAGE, so the permission asked for depends on the version.
        if(Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED) {
                pickFilenameFromGalleryPhoto();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        0);
            }
        }else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                pickFilenameFromGalleryPhoto();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    private void pickFilenameFromGalleryPhoto() {
		// From API 29 the GetContent launcher returns a content Uri handled by mGetPhotoContent;
		// older versions use ACTION_PICK on the media store, answered in onActivityResult with a
		// file path from the DATA column.
		if(Build.VERSION.SDK_INT  >= 29){
			mGetPhotoContent.launch("image/*");
		}else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, RESULT_PICK_FILENAME_SELECT_PHOTO);
		}
    }

    /**
     * Fetches the prefecture list off the main thread and, on success, chains into loadCityData so
     * the area spinners are built only once both lists are present.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = null;
				HttpManager httpManager = new HttpManager();
				try {
					json = httpManager.doGet(SpAppURL.PREF);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					// A null result tells onPostExecute the request failed, which it reports with
					// the network error dialog.
					return null;
				}
                return json;
			}

			@Override
			protected void onPostExecute(String json) {
                if (json == null) {
                    Log.i(TAG, "Get Pref Data Failed");
                    showServerErrorDialog();
                    return;
                }
				try {
					JSONArray jsonArray = new JSONArray(json);
					ArrayList<String[]> prefList = new ArrayList<>();
					JSONObject getObject;

					for (int i = 0, size = jsonArray.length(); i < size; i++) {
						getObject = (JSONObject) jsonArray.get(i);
						String prefCode = JSONUtils.optString(getObject, "prefcode", "");
						// Entries without a prefcode are dropped; if none remain, loadCityData
						// finds an empty prefecture list and reports a server error.
						if (!prefCode.equals("")) {
							prefList.add(new String[]{prefCode, JSONUtils.optString(getObject, "prefname", "") });
						}
					}
					mPrefList = prefList;
					loadCityData(savedInstanceState);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					showServerErrorDialog();
				}
			}
		};

		// THREAD_POOL_EXECUTOR lets this run alongside the program load instead of queuing behind
		// it on AsyncTask's default serial executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches the city list; on success it builds the area spinners, provided a prefecture list is
	 * present, either loaded just before or taken from the model cache.
	 */
	private void loadCityData(final Bundle savedInstanceState) {
		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = null;
				HttpManager httpManager = new HttpManager();
				try {
					json = httpManager.doGet(SpAppURL.CITY);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					return null;
				}
				return json;
			}

			@Override
			protected void onPostExecute(String json) {
                if (json == null) {
                    Log.i(TAG, "Get City Data Failed");
                    showServerErrorDialog();
                    return;
                }
				try {
					JSONArray jsonArray = new JSONArray(json);
					ArrayList<String[]> cityList = new ArrayList<>();
					JSONObject getObject;

					for (int i = 0, size = jsonArray.length(); i < size; i++) {
						getObject = (JSONObject) jsonArray.get(i);
						String cityCode = JSONUtils.optString(getObject, "citycode", "");
						if (!cityCode.equals("")) {
							cityList.add(new String[]{cityCode, JSONUtils.optString(getObject, "cityname", "") });
						}
					}
					mCityList = cityList;
					// Also reached when only the city list had to be loaded, in which case
					// mPrefList holds the cached list from onCreate.
					if (mPrefList == null || mPrefList.size() == 0) {
						showServerErrorDialog();
					} else {
						createMsgAreaSpinner(savedInstanceState);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					showServerErrorDialog();
				}
			}
		};

		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Fills the prefecture spinner, selects either the saved position or the stored PREF_CODE, and
     * prepares the city spinner whose rows setMsgCityList supplies.
     */
    private void createMsgAreaSpinner(final Bundle savedInstanceState) {
        selectMsgPrefSpinner = (Spinner) findViewById(R.id.msgPref);
        selectMsgCitySpinner = (Spinner) findViewById(R.id.msgCity);
        final PairAdapter spAdapterPref = new PairAdapter(this, R.layout.rnb_spinner);
        if (mPrefList.size() == 0) {
        	return;
        }
        // The stored code is written by getMessageData from the previously chosen prefecture's
        // key.
        String prefCode = SpAppPref.getPref(MessageActivity.this).getString("PREF_CODE", "");
        for (int i = 0; i < mPrefList.size(); i++) {
            spAdapterPref.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
        }
        spAdapterPref.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMsgPrefSpinner.setAdapter(spAdapterPref);
        if (null != savedInstanceState) {
            // Restore value from saved state
            selectMsgPrefSpinner.setSelection(savedInstanceState.getInt("MSG_PREF"));
        } else {
            if (StringUtils.isEmptyTrm(prefCode)) {
            	selectMsgPrefSpinner.setSelection(0);
            } else {
            	// The stored code is used as a 1-based position, so "13" selects row 12; this
            	// matches only while the server list is ordered by code from 1.
            	selectMsgPrefSpinner.setSelection(Integer.parseInt(prefCode) - 1);
            }
        }
        selectMsgPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            	// Position 0 shows the city spinner and clears the free text, any other prefecture
            	// shows the free-text city field and resets the spinner; the first event, caused
            	// by the initial selection, only clears isFirstSetPref.
            	if (!isFirstSetPref) {
	            	if (position == 0) {
	            		msgCityText.setVisibility(View.GONE);
	            		msgCityText.setText("");
	            		findViewById(R.id.msgCitySpParent).setVisibility(View.VISIBLE);
	            	} else {
	            		findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
	            		selectMsgCitySpinner.setSelection(0);
	            		msgCityText.setVisibility(View.VISIBLE);
	            	}
            	}
				isFirstSetPref = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // An empty city list leaves the city spinner without an adapter, so setMsgCityList is not
        // reached.
        msgCityAdapter = new PairAdapter(this, R.layout.rnb_spinner);

        if (mCityList.size() == 0) {
        	return;
        }

        msgCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMsgCitySpinner.setAdapter(msgCityAdapter);
        selectMsgCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setMsgCityList(savedInstanceState);
    }

    /**
     * Refills the city adapter, chooses the city widgets from stored values on the first run, and
     * after recreation makes them follow the restored prefecture.
     */
    private void setMsgCityList(final Bundle savedInstanceState) {
    	// reset　地域のリストを作るよ
    	msgCityAdapter.clear();
        for (int i = 0; i < mCityList.size(); i++) {
            // Keeps only cities whose code starts with "01", matching the prefecture listener,
            // which offers the city spinner only for position 0; "01101" is kept, "13101" is not.
            if ("01".equals(mCityList.get(i)[0].substring(0, 2))) {
            	msgCityAdapter.add(new KeyValuePair(mCityList.get(i)[0], mCityList.get(i)[1]));

            }
        }

        selectMsgCitySpinner.setAdapter(msgCityAdapter);

        String cityCode = SpAppPref.getPref(MessageActivity.this).getString("CITY_CODE", "");
        String cityName = SpAppPref.getPref(MessageActivity.this).getString("CITY_NAME", "");
        
        // On the first run a stored CITY_CODE selects that city and shows the spinner; failing
        // that a stored CITY_NAME goes into the free-text field; otherwise the empty free-text
        // field is shown.
        if (isFirstSetCity) {
        	isFirstSetCity = false;
			if (!StringUtils.isEmptyTrm(cityCode)) {
				// Linear search by key; if the stored code is not in the filtered list, the
				// spinner keeps its current selection.
				for ( int i = 0; i < msgCityAdapter.getCount(); i++ ) {
					if(cityCode.equals(msgCityAdapter.getItem(i).getKey()) ) {
						selectMsgCitySpinner.setSelection(i);
						break;
					}
				}

				msgCityText.setVisibility(View.GONE);
				msgCityText.setText("");
				findViewById(R.id.msgCitySpParent).setVisibility(View.VISIBLE);
			} else if(!StringUtils.isEmptyTrm(cityName)) {
				findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
				selectMsgCitySpinner.setSelection(0);
				msgCityText.setVisibility(View.VISIBLE);
				msgCityText.setText(cityName);
			} else {
				findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
				selectMsgCitySpinner.setSelection(0);
				msgCityText.setVisibility(View.VISIBLE);
				msgCityText.setText("");
			}
        } 

        // After recreation the city widgets follow the restored prefecture: position 0 restores
        // the city spinner index, any other leaves the free-text field, whose text onCreate
        // restores.
        if (null != savedInstanceState) {
        	// Restore value from saved state
        	if (selectMsgPrefSpinner.getSelectedItemPosition() == 0) {
        		selectMsgCitySpinner.setSelection(savedInstanceState.getInt("MSG_CITY_CODE"));
        		msgCityText.setVisibility(View.GONE);
				msgCityText.setText("");
        		findViewById(R.id.msgCitySpParent).setVisibility(View.VISIBLE);
        	} else {
	        	findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
	        	selectMsgCitySpinner.setSelection(0);
				msgCityText.setVisibility(View.VISIBLE);
        	}
        } 
    }
    
    /**
     * Loads the programs, builds per-position arrays of required flags and per-row display data,
     * fills the program spinner and installs the listener that turns the flags into required icons
     * and validation rules.
     */
    private void createProgramSpinner(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String json = null;
                HttpManager httpManager = new HttpManager();
                try {
            		json = httpManager.doGet(SpAppURL.PROGRAM_MESSAGE);
            	} catch (IOException e) {
            		Log.e(TAG, e.getMessage(), e);
            		return null;
            	}
            	return json;
            }

            @Override
            protected void onPostExecute(String result) {

                // Without the program list the form cannot be sent, so a failure shows the error
                // dialog whose OK closes the screen.
                if (result == null) {
                    Log.i(TAG, "Get Program Data Failed");
                    showServerErrorDialog();
                    return;
                }

                String[] pg_mail;
                String[] pg_tel;
                String[] pg_username;
                String[] pg_furigana;
                String[] pg_nickname;
                String[] pg_photo;
                
                ArrayList<String> p_mail = new ArrayList<>();
                ArrayList<String> p_tel = new ArrayList<>();
                ArrayList<String> p_username = new ArrayList<>();
                ArrayList<String> p_furigana = new ArrayList<>();
                ArrayList<String> p_nickname = new ArrayList<>();
                ArrayList<String> p_photo = new ArrayList<>();
                // Each flag list starts with an empty entry for the placeholder row, so index p in
                // the flag arrays lines up with spinner position p; the first program's flags sit
                // at index 1.
                p_mail.add("");
                p_tel.add("");
                p_username.add("");
                p_furigana.add("");
                p_nickname.add("");
                p_photo.add("");
                try {
                    JSONArray responceArray = new JSONArray(result);
                    for( int i = 0; i < responceArray.length(); i++ ) {

                        String[] programData = new String[5];

                        JSONObject object = (JSONObject) responceArray.get( i );

                        // getString throws when a key is missing, which abandons the whole list
                        // through the JSONException branch below.
                        programData[0] = object.getString( "sys_program_id" );
                        programData[1] = object.getString( "name" );
                        programData[2] = object.getString( "tv_rd" );
                        programData[3] = object.getString( "dayofweek" );
                        msgProgramDataList.add( programData );
                        
                        // Missing flags default to "0"; only the exact string "1" makes a field
                        // required.
                        p_mail.add( object.optString("msg_require_mail_flg", "0") );
                        p_tel.add( object.optString("msg_require_tel_flg", "0") );
                        p_username.add( object.optString("msg_require_name_flg", "0") );
                        p_furigana.add( object.optString("msg_require_furigana_flg", "0") );
                        p_nickname.add( object.optString("msg_require_nickname_flg", "0") );
                        p_photo.add( object.optString("msg_require_photo_flg", "0") );

                    }
                } catch ( JSONException jsone ) {
                    Log.e( TAG, StringUtils.convertStackTrace( jsone ) );
                    showServerErrorDialog();
                    return;
                }
                pg_mail = p_mail.toArray(new String[p_mail.size()]);
                pg_tel = p_tel.toArray(new String[p_tel.size()]);
                pg_username = p_username.toArray(new String[p_username.size()]);
                pg_furigana = p_furigana.toArray(new String[p_furigana.size()]);
                pg_nickname = p_nickname.toArray(new String[p_nickname.size()]);
                pg_photo = p_photo.toArray(new String[p_photo.size()]);

                ArrayList<String> days = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> colors = new ArrayList<>();
                // Row 0 of each display list is the "select program" placeholder with no day, icon
                // or colour.
                days.add("");

                names.add(getString(R.string.select_program));
                images.add("");
                colors.add("");
                
                // Each program adds one entry to each of the four display lists, keeping them the
                // same length as the flag arrays.
                for( int i = 0; i < msgProgramDataList.size(); i++ ) {
                	String day = msgProgramDataList.get(i)[3];
                	if (day == "null") {
                		day = "";
                	}
                    days.add(day);
                    names.add(msgProgramDataList.get(i)[1]);
                    if (msgProgramDataList.get(i)[2].equals(TV_DATA)) {
                        images.add(getString(R.string.image_program_tv));
                        colors.add(getString(R.string.color_program_tv));
                    } else if (msgProgramDataList.get(i)[2].equals(RADIO_DATA)) {
                        images.add(getString(R.string.image_program_radio));
                        colors.add(getString(R.string.color_program_radio));
                    } else {
                        images.add("");
                        colors.add(getString(R.string.color_program_other));
                    }
                    // A program_id extra matching this row makes position i + 1 the initial
                    // selection; with no match the placeholder stays selected.
                    if (mProgramId != null && mProgramId.equals(msgProgramDataList.get(i)[0])) {
                        mSelectProgramPosition = i + 1;
                    }
                }

                MessageProgramAdapter adapter=new MessageProgramAdapter(
                        getApplicationContext(),
                        R.layout.message_program_spinner,
                        names,
                        days,
                        images,
                        colors);
                selectProgramSpinner = (Spinner) findViewById(R.id.msgProgramSp);
                selectProgramSpinner.setAdapter( adapter );

                // A saved position replaces the intent-based one after recreation.
                selectProgramSpinner.setSelection(mSelectProgramPosition);
                if (null != savedInstanceState) {
                	// Restore value from saved state
                	selectProgramSpinner.setSelection(savedInstanceState.getInt("MSG_PROGRAM"));
                }

                selectProgramSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

                    // Runs on every selection, including the initial one, and sets all six flags
                    // and icons, so switching programs also clears the previous program's
                    // requirements; INVISIBLE keeps each icon's space so the layout does not
                    // shift.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    	
    					//必須条件についての処理
    					if ("1".equals(pg_mail[position])) {
    						//メール必須
    						requiredMail = true;
    						mailHissuIcon.setVisibility(View.VISIBLE);
    					} else {
    						requiredMail = false;
    						mailHissuIcon.setVisibility(View.INVISIBLE);
    					}

    					if ("1".equals(pg_tel[position])) {
    						//電話必須
    						requiredTel = true;
    						telHissuIcon.setVisibility(View.VISIBLE);
    					} else {
    						requiredTel = false;
    						telHissuIcon.setVisibility(View.INVISIBLE);
    					}

    					if ("1".equals(pg_username[position])) {
    						//名前必須
    						requireName = true;
    						nameHissuIcon.setVisibility(View.VISIBLE);
    					} else {
    						requireName = false;
    						nameHissuIcon.setVisibility(View.INVISIBLE);
    					}

                        if ("1".equals(pg_furigana[position])) {
                            //フリガナ必須
                            requireFurigana = true;
                            furiganaHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requireFurigana = false;
                            furiganaHissuIcon.setVisibility(View.INVISIBLE);
                        }

    					if ("1".equals(pg_nickname[position])) {
    						//ニックネーム必須
    						requireNickname = true;
    						nicknameHissuIcon.setVisibility(View.VISIBLE);
    					} else {
    						requireNickname = false;
    						nicknameHissuIcon.setVisibility(View.INVISIBLE);
    					}

    					if ("1".equals(pg_photo[position])) {
    					    //写真必須
    						requirePhoto = true;
    						photoHissuIcon.setVisibility(View.VISIBLE);
    					} else {
    						requirePhoto = false;
    						photoHissuIcon.setVisibility(View.INVISIBLE);
    					}
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * Builds the JSON request from the current widgets and, along the way, stages profile values
     * into SpAppPref; those are committed only when the save-user checkbox is ticked. It also sets
     * use_pic for the upload.
     */
    private JSONObject getMessageData(){
        JSONObject params = new JSONObject();

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        //入力した値を取得し転送用のオブジェクトに格納
        try {
        	// The selected item's string is parsed as the 1-based program index, the same mapping
        	// the confirm button used for programKey.
        	int selectItem = Integer.valueOf(selectProgramSpinner.getSelectedItem().toString()) ;
            //番組ID
            params.put("programId", msgProgramDataList.get(selectItem - 1)[0]);

            // 本名
            params.put("real_name", msgNameText.getText().toString());
            editor.putString("FULL_NAME", msgNameText.getText().toString());
            // ニックネーム
            params.put("name", msgNicknameText.getText().toString());
            editor.putString("CONTRIBUTION_NAME", msgNicknameText.getText().toString());
            // フリガナ
            String furigana = msgFuriganaText.getText().toString();
            params.put("furigana", furigana);
            // Empty furigana, town, mail and tel are sent but not stored, so a blank entry does
            // not erase a saved value; name and nickname are stored even when blank.
            if (!"".equals(furigana)) {
                editor.putString("FURIGANA", furigana);
            }

            // メッセージ
            params.put("comment", msgMessageText.getText().toString());

            // 都道府県コード
            KeyValuePair pref_pair = (KeyValuePair) selectMsgPrefSpinner.getSelectedItem();
            params.put("prefcode", pref_pair.getKey());
            editor.putString("PREF_CODE", pref_pair.getKey());
            editor.putString("PREF_NAME", pref_pair.getValue());
            
            // 市区コード
            if (findViewById(R.id.msgCitySpParent).getVisibility() == View.VISIBLE) {
	            // With the city spinner shown, the city's key is sent as citycode and both its key
	            // and name are staged for the next prefill.
	            KeyValuePair pair = (KeyValuePair) selectMsgCitySpinner.getSelectedItem();
	            params.put("citycode", pair.getKey());
	            editor.putString("CITY_CODE", pair.getKey());
	            editor.putString("CITY_NAME", pair.getValue());
            } else {
            	// With the free-text city, that text is sent as citycode and CITY_CODE is emptied,
            	// so the next first run of setMsgCityList falls back to CITY_NAME and shows the
            	// text field.
            	params.put("citycode", msgCityText.getText().toString());
            	editor.putString("CITY_CODE", "");
            	editor.putString("CITY_NAME", msgCityText.getText().toString());
            }
            
            // 市区以下
            String town = msgTownText.getText().toString(); 
            params.put("townname", town);
            if (!"".equals(town)) {
	            editor.putString("TOWN", town);
            }
            
            //写真
            if (StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)) {
				// use_pic is "1" as soon as any one of the three slots has a path.
				params.put("use_pic","0");
                use_pic = false;
            } else {
                params.put("use_pic","1");
                use_pic = true;
			}

            //メールアドレス
            String mail = msgMailText.getText().toString();
            params.put("mailaddress", mail);
            if (!"".equals(mail)) {
	            editor.putString("MAIL_ADDRESS", mail);
            }
            
            // TEL
            String tel = msgTelText.getText().toString();
            params.put("tel", tel);
            if (!"".equals(tel)) {
                editor.putString("TEL_NUMBER", tel);
            }
            
            // 性別
            KeyValuePair pair = (KeyValuePair) selectSexSpinner.getSelectedItem();
            params.put("sex", pair.getKey());
            editor.putString("SEX", pair.getKey());

            // Age is sent but never stored; createAgeSpinner derives it from BIRTHDATE instead.
            pair = (KeyValuePair) selectAgeSpinner.getSelectedItem();
            params.put("age", pair.getKey());
            
            //写真タイトル
            params.put("phototitle", photoTitleText.getText().toString());
            params.put("phototitle2", photoTitleText2.getText().toString());
            params.put("phototitle3", photoTitleText3.getText().toString());
            
			// Without the box ticked the editor is dropped, so nothing staged above is written.
			if (((CheckBox) findViewById(R.id.msgSaveUserCheck)).isChecked()) {
				editor.apply();
			}
            // userID
			params.put("rnb_id", pref.getString("rnb_id", ""));
            // key
			params.put("rnb_key", pref.getString("rnb_key", ""));

        } catch (JSONException e) {
	        Log.e(TAG, e.getMessage(), e );
        }
		// On a JSONException the partly filled object is returned and sent as it is.
		return params;
	}


    /**
     * Posts the JSON text as a file part named messageData.txt. A responseCode of "0" means
     * accepted; with photos, the reply's detail is taken as the message id that names the temp
     * copies, and the photo uploads then run in parallel. Without photos the send completes at
     * once.
     */
    private void uploadMessageData(final JSONObject params, final boolean use_pic){
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    // params here is the varargs String array, which hides the outer JSONObject;
                    // params[0] is the serialized JSON passed to executeOnExecutor below.
                    result = httpManager.doFileUpload(SpAppURL.SEND_MESSAGE, "CT", "messageData.txt", params[0].getBytes());
                } catch (IOException e) {   
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Every failure path puts back the confirm stage and the bottom navigation, so the
                // user can edit or press fix again.
                if (result == null) {
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    MessageActivity.super.showBottomNavigation();
                    showSendErrorDialog();
                    return;
                }

                try {
					JSONObject responseObj = new JSONObject(result);

					String reCode = JSONUtils.optString(responseObj, "responseCode");
					//送信成功
					if (reCode.equals("0")) {
						if (use_pic) {
							String reMsg = JSONUtils.optString(responseObj, "detail");
							// An accepted message without a detail id gives the photos nothing to
							// be named after, so it is reported as a failure.
							if(reMsg.equals("")){
								messageConfirmLayout.setVisibility(View.VISIBLE);
								messageEndLayout.setVisibility(View.GONE);
								MessageActivity.super.showBottomNavigation();
								showSendErrorDialog();
							} else {
                                uploading1 = false;
                                uploading2 = false;
                                uploading3 = false;
                                boolean hasPhoto1 = false;
                                if (!StringUtils.isEmptyTrm(photoFilePath)) {
                                    hasPhoto1 = true;
                                }

                                boolean hasPhoto2 = false;
                                if (!StringUtils.isEmptyTrm(photoFilePath2)) {
                                    hasPhoto2 = true;
                                }
                                
                                boolean hasPhoto3 = false;
                                if (!StringUtils.isEmptyTrm(photoFilePath3)) {
                                    hasPhoto3 = true;
                                }
                                // The flags for all slots holding photos are raised before any
                                // upload starts, so setCompleted waits for every one of them.
                                if(hasPhoto1){
                                	uploading1 = true;
                                }
                                if(hasPhoto2){
                                	uploading2 = true;
                                }
                                if(hasPhoto3){
                                	uploading3 = true;
                                }

                                if (hasPhoto1) {
                                    // saveTempPhoto copies on the main thread before each upload;
                                    // a failed copy shows the error and stops before later slots.
                                    if(!saveTempPhoto(reMsg, 1)) {
										messageConfirmLayout.setVisibility(View.VISIBLE);
										messageEndLayout.setVisibility(View.GONE);
										MessageActivity.super.showBottomNavigation();
										showSendErrorDialog();
										return;
									} else {
										uploadPhoto(1);
									}
                                }
                                if (hasPhoto2) {
                                    if(!saveTempPhoto(reMsg, 2)) {
										messageConfirmLayout.setVisibility(View.VISIBLE);
										messageEndLayout.setVisibility(View.GONE);
										MessageActivity.super.showBottomNavigation();
										showSendErrorDialog();
										return;
									} else {
										uploadPhoto(2);
									}
                                }
                                if (hasPhoto3) {
                                    if(!saveTempPhoto(reMsg, 3)) {
										messageConfirmLayout.setVisibility(View.VISIBLE);
										messageEndLayout.setVisibility(View.GONE);
										MessageActivity.super.showBottomNavigation();
										showSendErrorDialog();
										return;
									} else {
										uploadPhoto(3);
									}
                                }
							}
                        } else {
                            // No photos to upload, so the accepted message completes the send
                            // here.
                            setCompleted();
                        }

                    } else {
						// 送信失敗
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);
						MessageActivity.super.showBottomNavigation();
						showSendErrorDialog();
						return;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);
					MessageActivity.super.showBottomNavigation();
					showSendErrorDialog();
				}

            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { params.toString() } );
    }
    /**
     * Returns the text after the last dot: "IMG_01.jpeg" gives "jpeg", and a name without a dot
     * comes back whole.
     */
    public String getExtension(String filePath){
    	String[] strs = filePath.split("\\.");
    	return strs[strs.length-1];
    }
    /**
     * Copies the slot's photo into the cache dir under a slot letter, the message id and the
     * extension, so slot 2, id 123 and "x.png" give "b123.png", and records that path for
     * uploadPhoto. API 29+ reads through the saved content Uri, older versions open the file path
     * directly.
     */
    private boolean saveTempPhoto(final String messageid, final int pNo){
        String tempFileName;
        String tempFilePath;
        if (pNo == 1) {
            tempFileName = "a" + messageid + "." + getExtension(photoFilePath);
            tempFilePath = getCacheDir().getAbsolutePath()+"/"+tempFileName;
            photoFilePathTmp = tempFilePath;
        } else if (pNo == 2) {
            tempFileName = "b" + messageid + "." + getExtension(photoFilePath2);
            tempFilePath = getCacheDir().getAbsolutePath()+"/"+tempFileName;
            photoFilePathTmp2 = tempFilePath;
        } else if (pNo == 3) {
            tempFileName = "c" + messageid + "." + getExtension(photoFilePath3);
            tempFilePath = getCacheDir().getAbsolutePath()+"/"+tempFileName;
            photoFilePathTmp3 = tempFilePath;
        }else{
        	// Slot numbers outside 1 to 3 fail without touching any file.
        	return false;
        }
        
        boolean result = true;
        ReadableByteChannel in = null;
        FileChannel out = null;
        FileOutputStream outStream = null;
        InputStream input = null;
        try {
	        try {
	        	if(Build.VERSION.SDK_INT >= 29){
	        		if(pNo == 1){
	        			input = getContentResolver().openInputStream(photoFileUri);
	        		}else if(pNo == 2){
	        			input = getContentResolver().openInputStream(photoFileUri2);
	        		}else if(pNo == 3){
	        			input = getContentResolver().openInputStream(photoFileUri3);
	        		}
	            } else {
					if(pNo == 1){
						input = new FileInputStream(photoFilePath);
					}else if(pNo == 2){
						input = new FileInputStream(photoFilePath2);
					}else if(pNo == 3){
						input = new FileInputStream(photoFilePath3);
					}
	            }
			} catch (FileNotFoundException e) {
	            // A missing source aborts before any output file is created.
	            Log.d("FileNotFoundException", e.getMessage());
				return false;
	        }
            in  = Channels.newChannel(input);
            // The copy overwrites any file already at this path.
            outStream = new FileOutputStream(tempFilePath);
            out = outStream.getChannel();
            // A 4 KB buffer: flip turns it from filling to draining before the write, and clear
            // readies it for the next read.
            ByteBuffer buffer = ByteBuffer.allocate(4096);

            while (in.read(buffer) != -1) {
                buffer.flip();

                out.write(buffer);
                buffer.clear();
            }
	    } catch (IOException e) {
	    	result = false;
	    } finally{
	        // Each stream is closed in its own try, so one failure still lets the others close,
	        // and any close failure marks the copy as failed.
	        try {
	        	if(input != null){
	        		input.close();
	        	}
			} catch (IOException e) {
	            Log.d("input.close-IOE", e.getMessage());
	            result = false;
			}
	        try {
	        	if(in != null){
	        		in.close();
	        	}
			} catch (IOException e) {
	            Log.d("ch.close-IOE", e.getMessage());
	            result = false;
			}
	        try {
	        	if(outStream != null){
	        		outStream.close();
	        	}
			} catch (IOException e) {
	            Log.d("outStream.close-IOE", e.getMessage());
	            result = false;
			}
	        try {
	        	if(out != null){
	        		out.close();
	        	}
			} catch (IOException e) {
	            Log.d("out.close-IOE", e.getMessage());
	            result = false;
			}
	    }
        return result;
    }
    
    /**
     * Uploads one cached copy as the "picture" part; success clears that slot's flag, and
     * whichever upload clears the last flag calls setCompleted. The reply is a JSON array whose
     * first object carries responseCode.
     */
    private void uploadPhoto(final int no){
    	final String tmp;
        if (no == 1) {
	        tmp = photoFilePathTmp;
        } else if (no == 2) {
	        tmp = photoFilePathTmp2;
        } else if (no == 3) {
	        tmp = photoFilePathTmp3;
        } else {
        	return;
        }
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String result = null;

                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doFileUpload(SpAppURL.SEND_PICTURE, "picture", tmp);
                } catch (IOException e) {   
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
            	
                if (result == null) {
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    MessageActivity.super.showBottomNavigation();
                    showSendErrorDialog();
                    return;
                }

                try {
                	JSONArray jGroupArray = new JSONArray(result);
                	// An empty array counts as a failure.
                	if (jGroupArray.length() == 0) {
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);
						MessageActivity.super.showBottomNavigation();
						showSendErrorDialog();
						return;
                	} 
                    JSONObject responseObj = (JSONObject) jGroupArray.get(0);
					String reCode = JSONUtils.optString(responseObj, "responseCode");
					//アップ件数成功
					if (reCode.equals("0")) {
						if (no == 1) {
							uploading1 = false;
						} else if (no == 2) {
							uploading2 = false;
						} else if (no == 3) {
                            uploading3 = false;
						}
						//終了処理
						if (!uploading1 && !uploading2 && !uploading3) {
							// The uploads finish in any order; whichever one clears the last flag
							// completes the send.
							setCompleted();
						}
	                } else {
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);
						MessageActivity.super.showBottomNavigation();
						showSendErrorDialog();
	                	return;
	                }
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);
					MessageActivity.super.showBottomNavigation();
					showSendErrorDialog();
				}

            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { tmp } );
    }
    
    /**
     * Awards points for the program, swaps the sending indicator for the done panel, drops the
     * draft and pushes the sent message onto the three-entry history: the previous first and
     * second entries become second and third, and the old third is dropped.
     */
    private void setCompleted() {
        super.callPointAddApiWithType(ACTION_MESSAGE, msgProgramDataList.get(Integer.valueOf(programKey) - 1)[0]);

        sendingLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);

		SharedPreferences.Editor editor	= getSharedPreferences( SP_NAME, Context.MODE_PRIVATE).edit();
		editor.remove("saveMessage");

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor historyEditor = pref.edit();
        String msg1 = msgMessageText.getText().toString();
        String msgHistory1 = pref.getString("sentMessage1", "");
        String msgHistory2 = pref.getString("sentMessage2", "");
        // Locale.US keeps the time stamp's digits in ASCII whatever the device locale.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        String dateHistory1 = pref.getString("sentDate1", "");
        String dateHistory2 = pref.getString("sentDate2", "");
        // The program name is read from the confirm stage, which the confirm button filled from
        // the same selection.
        String programText = ((TextView) findViewById(R.id.confirmMsgProgramEdit)).getText().toString();
        String programText1 = pref.getString("sentProgram1", "");
        String programText2 = pref.getString("sentProgram2", "");
        historyEditor.putString("sentMessage1", msg1);
        historyEditor.putString("sentMessage2", msgHistory1);
        historyEditor.putString("sentMessage3", msgHistory2);
        historyEditor.putString("sentDate1", date);
        historyEditor.putString("sentDate2", dateHistory1);
        historyEditor.putString("sentDate3", dateHistory2);
        historyEditor.putString("sentProgram1", programText);
        historyEditor.putString("sentProgram2", programText1);
        historyEditor.putString("sentProgram3", programText2);
		// The draft removal and the history shift are applied to two different preference files.
		editor.apply();
        historyEditor.apply();
    }

    private void showImageAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.alert_title_error );
        builder.setMessage( R.string.alert_message_loading_image_error );
        builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        } );
        builder.create().show();
    }

	/**
	 * Handles the ACTION_PICK result used below API 29: reads the picked image's file path from
	 * the DATA column, stores it in the slot from selectedPhotoButtonNo and shows a down-sampled
	 * thumbnail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    Bitmap bm = null;
        try {
        	bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), (Uri)null);
        } catch (IOException ex) {
            return;
        } catch (Exception ex) {
            if (data == null) return;
        }
	    
        if (requestCode == RESULT_PICK_FILENAME_SELECT_PHOTO
                && resultCode == RESULT_OK
                && !(data == null && bm.getByteCount() == 0) ) {
            
            // The DATA column holds the picked image's file path, which saveTempPhoto and
            // reCreateThumb later open directly.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Log.d("filePathColumn-length", String.valueOf(filePathColumn.length));
            Cursor cursor;
            
            if (data == null && bm.getByteCount() != 0) {
                cursor = this.getContentResolver()
                        .query((Uri) null, filePathColumn, null, null, null);
            } else {
	            Uri selectedImage = data.getData();
                cursor = this.getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
            }

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            
            String filePath ="";
            // selectedPhotoButtonNo decides which slot receives the path; any other value leaves
            // filePath empty.
            if(selectedPhotoButtonNo==1){
            	photoFilePath = cursor.getString(columnIndex);
            	filePath = photoFilePath;
            }else if(selectedPhotoButtonNo==2){
            	photoFilePath2 = cursor.getString(columnIndex);
            	filePath = photoFilePath2;
            }else if(selectedPhotoButtonNo==3){
            	photoFilePath3 = cursor.getString(columnIndex);
            	filePath = photoFilePath3;
            }
            
            cursor.close();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, with no pixels allocated, so
            // the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            
            //比率を計算
            BitmapFactory.decodeFile(filePath, options);
            float photoWidthRatio = (float)options.outWidth /  (windowWidth - 60);
            float photoHeightRatio = (float)options.outHeight /  (windowHeight - 60);
            
          //縮小比率が大きい場合は、Options再生成しサンプリングサイズを計算
            Bitmap image;
            // Down-sampling happens only when both ratios exceed 2; the loop then keeps the
            // largest power of two not above the smaller ratio, floored. With 360 as the divisor,
            // a 3000 x 2048 photo gives ratios 8.3 and 5.7, floor 5, so i runs 2 then 4 and
            // inSampleSize is 4, decoding 750 x 512.
            if( photoWidthRatio > 2 && photoHeightRatio > 2 ){
                Float sampleSize = (float) Math.floor( photoWidthRatio > photoHeightRatio ? photoHeightRatio : photoWidthRatio );
                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                for (int i = 2; i <= sampleSize; i = i * 2) {
                    sampleOptions.inSampleSize = i;
                }
                image = BitmapFactory.decodeFile(filePath, sampleOptions);
                Log.v("image","Sample Size: 1/" + sampleOptions.inSampleSize);
                
            }else{
                //比率に応じてイメージ生成 
                image = BitmapFactory.decodeFile( filePath );            
            }

            
            // The thumbnail replaces the slot's note text and becomes visible; the confirm button
            // later copies this drawable.
            if(selectedPhotoButtonNo==1){
	            //文言消すよ
	            msgPhotoNoteText.setVisibility(View.GONE);
	            // イメージセット
	            photoImg.setImageBitmap(image);
	            thumbLayout.setVisibility(View.VISIBLE);
	
            }else if(selectedPhotoButtonNo==2){
	            //文言消すよ
	            msgPhotoNoteText2.setVisibility(View.GONE);
	            // イメージセット
	            photoImg2.setImageBitmap(image);
	            thumbLayout2.setVisibility(View.VISIBLE);
            
            }else if(selectedPhotoButtonNo==3){
	            //文言消すよ
	            msgPhotoNoteText3.setVisibility(View.GONE);
	            // イメージセット
	            photoImg3.setImageBitmap(image);
	            thumbLayout3.setVisibility(View.VISIBLE);
            
            }
        }
	}

	/**
	 * Decodes a thumbnail from a file path for slot no with the same bounds-then-sample steps as
	 * onActivityResult, and stores the path back into that slot; onResume uses it below API 29.
	 */
	private void reCreateThumb(String filePath,int no) {
		if(no == 1){
			photoFilePath = filePath;
		}else if(no == 2){
			photoFilePath2 = filePath;
		}else if(no == 3){
			photoFilePath3 = filePath;
		}
		
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        //比率を計算
        BitmapFactory.decodeFile(filePath, options);
        float photoWidthRatio = (float)options.outWidth /  (windowWidth - 60);
        float photoHeightRatio = (float)options.outHeight /  (windowHeight - 60);

      //縮小比率が大きい場合は、Options再生成しサンプリングサイズを計算
        Bitmap image;
        if( photoWidthRatio > 2 && photoHeightRatio > 2 ){
            Float sampleSize = (float) Math.floor( photoWidthRatio > photoHeightRatio ? photoHeightRatio : photoWidthRatio );
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            for (int i = 2; i <= sampleSize; i = i * 2) {
                sampleOptions.inSampleSize = i;
            }
            image = BitmapFactory.decodeFile(filePath, sampleOptions);
            Log.v("image","Sample Size: 1/" + sampleOptions.inSampleSize);
            
        }else{
            //比率に応じてイメージ生成 
            image = BitmapFactory.decodeFile( filePath );            
        }
        
        if(no==1){
            //文言消すよ
            msgPhotoNoteText.setVisibility(View.GONE);
            // イメージセット
            photoImg.setImageBitmap(image);
            thumbLayout.setVisibility(View.VISIBLE);

        }else if(no==2){
            //文言消すよ
            msgPhotoNoteText2.setVisibility(View.GONE);
            // イメージセット
            photoImg2.setImageBitmap(image);
            thumbLayout2.setVisibility(View.VISIBLE);
        
        }else if(no==3){
            //文言消すよ
            msgPhotoNoteText3.setVisibility(View.GONE);
            // イメージセット
            photoImg3.setImageBitmap(image);
            thumbLayout3.setVisibility(View.VISIBLE);
        
        }
    }
    
    /**
     * Same thumbnail build for API 29+, reading through the slot's saved content Uri; the stream
     * is opened twice because the bounds pass consumes the first one.
     */
    private void reCreateThumb2(int no) {
    	Uri fileUri = null;
    	switch (no) {
        	case 1:
        		fileUri = photoFileUri;
        		break;
        	case 2:
        		fileUri = photoFileUri2;
        		break;
        	case 3:
        		fileUri = photoFileUri3;
        		break;
    	}
    	try {
            InputStream ipt = getContentResolver().openInputStream(fileUri);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(ipt, null, options);

            float photoWidthRatio = (float) options.outWidth / (windowWidth - 60);
            float photoHeightRatio = (float) options.outHeight / (windowHeight - 60);
            Bitmap image;
            if (photoWidthRatio > 2 && photoHeightRatio > 2) {
                Float sampleSize = (float) Math.floor(photoWidthRatio > photoHeightRatio ? photoHeightRatio : photoWidthRatio);
                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                for (int i = 2; i <= sampleSize; i = i * 2) {
                    sampleOptions.inSampleSize = i;
                }
                ipt.close();
                InputStream is = getContentResolver().openInputStream(fileUri);
                image = BitmapFactory.decodeStream(is, null, sampleOptions);
                is.close();
                Log.v("image", "Sample Size: 1/" + sampleOptions.inSampleSize);

            } else {
                //比率に応じてイメージ生成
                ipt.close();
                InputStream is = getContentResolver().openInputStream(fileUri);
                image = BitmapFactory.decodeStream(is);
                is.close();
            }

            if (no == 1) {
                //文言消すよ
                msgPhotoNoteText.setVisibility(View.GONE);
                // イメージセット
                photoImg.setImageBitmap(image);
                thumbLayout.setVisibility(View.VISIBLE);

            } else if (no == 2) {
                //文言消すよ
                msgPhotoNoteText2.setVisibility(View.GONE);
                // イメージセット
                photoImg2.setImageBitmap(image);
                thumbLayout2.setVisibility(View.VISIBLE);

            } else if (no == 3) {
                //文言消すよ
                msgPhotoNoteText3.setVisibility(View.GONE);
                // イメージセット
                photoImg3.setImageBitmap(image);
                thumbLayout3.setVisibility(View.VISIBLE);

            }
        }catch(FileNotFoundException e){
		    // Exceptions only log, leaving the slot's row without a thumbnail.
		    Log.e(TAG,e.getMessage());
        }catch (IOException e) {
			Log.e(TAG,e.getMessage());
		}
    }
    

    /**
     * Request code 0 comes from checkStoragePermission; a grant opens the picker for the slot
     * already recorded, and a denial does nothing, so the user can tap again.
     */
    @Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		if (requestCode == 0) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickFilenameFromGalleryPhoto();			
			}
		}
	}

    /**
     * Swallows the menu key, swallows every key while the end stage is shown, and maps back to the
     * header back button's behaviour: leave the confirm stage, or ask before closing from the
     * input stage. Only ACTION_DOWN is handled here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Without a network onCreate wired no screen, so keys take the default handling.
    	if (event.getAction() == KeyEvent.ACTION_DOWN && messageEndLayout != null) {
    		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
    			return true;
    		}
    		if (messageEndLayout.getVisibility() == View.VISIBLE) {
    			return true;
    		}
    	    // Returning true consumes back so the default handling does not close the screen
    	    // without the dialog.
    	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                if (messageConfirmLayout.getVisibility() == View.VISIBLE) {
					hideKeyboard();
              		messageConfirmLayout.setVisibility(View.GONE);
              		messageContributionLayout.setVisibility(View.VISIBLE);
              		((CustomApplication)getApplicationContext()).setFirebaseParameter("htb_message_confirm_prev");
              	} else {
    			    dispHomeDialog.show();
              	}
    	        return true;
    	    }
    	}
    	return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

	/**
	 * Created as a field initializer because registerForActivityResult must be called before the
	 * activity is started. Handles API 29+ picks: reads the display name and MIME type, decodes a
	 * sampled thumbnail, and stores the Uri plus a name whose extension saveTempPhoto reuses.
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(final Uri uri) {
			if(uri != null){
				//表示名&Mimetypeを取得
				String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
				// DISPLAY_NAME and MIME_TYPE come from the content provider; the name is used only
				// when the MIME type is not a key of IMAGE_MAP.
				Cursor cursor = getContentResolver().query(uri,columns,null,null,null);
				cursor.moveToFirst();
				String displayName = cursor.getString(cursor.getColumnIndex(columns[0]));
				String mimeType = cursor.getString(cursor.getColumnIndex(columns[1]));
				cursor.close();

				try{
					InputStream ipt = getContentResolver().openInputStream(uri);

					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(ipt, null, options);

					// Same sample-size rule as onActivityResult; an image at most twice the
					// divisor in either axis is decoded at full size.
					float photoWidthRatio = (float)options.outWidth /  (windowWidth - 60);
					float photoHeightRatio = (float)options.outHeight /  (windowHeight - 60);
					Bitmap image;
					if( photoWidthRatio > 2 && photoHeightRatio > 2 ){
						Float sampleSize = (float)Math.floor( photoWidthRatio > photoHeightRatio ? photoHeightRatio : photoWidthRatio );
						BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
						for (int i = 2; i <= sampleSize; i = i * 2) {
							sampleOptions.inSampleSize = i;
						}
						// The bounds pass has consumed the stream, so a fresh one is opened for
						// the pixel decode.
						ipt.close();
						InputStream is = getContentResolver().openInputStream(uri);
						image = BitmapFactory.decodeStream(is,null,sampleOptions);
						is.close();

					}else{
						//比率に応じてイメージ生成
						ipt.close();
						InputStream is = getContentResolver().openInputStream(uri);
						image = BitmapFactory.decodeStream(is);
						is.close();
					}
					// Slot 1 sets the display name first and then overrides it, ending in the same
					// choice as slots 2 and 3.
					if(selectedPhotoButtonNo==1){
						photoFileUri = uri;
						photoFilePath = displayName;
						// A known MIME type wins over the display name and gives "default." plus
						// IMAGE_MAP's value for that type, and saveTempPhoto copies that extension
						// into the temp file name.
						if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
							photoFilePath = "default."+MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
						}
						//文言消すよ
						msgPhotoNoteText.setVisibility(View.GONE);
						// イメージセット
						photoImg.setImageBitmap(image);
						thumbLayout.setVisibility(View.VISIBLE);

					}else if(selectedPhotoButtonNo==2){
						photoFileUri2 = uri;
						if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
							photoFilePath2 = "default."+MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
						}else{
							photoFilePath2 = displayName;
						}
						//文言消すよ
						msgPhotoNoteText2.setVisibility(View.GONE);
						// イメージセット
						photoImg2.setImageBitmap(image);
						thumbLayout2.setVisibility(View.VISIBLE);

					}else if(selectedPhotoButtonNo==3){
						photoFileUri3 = uri;
						if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
							photoFilePath3 = "default."+MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
						}else{
							photoFilePath3 = displayName;
						}
						//文言消すよ
						msgPhotoNoteText3.setVisibility(View.GONE);
						// イメージセット
						photoImg3.setImageBitmap(image);
						thumbLayout3.setVisibility(View.VISIBLE);

					}
				} catch(FileNotFoundException e){
					Log.e(TAG,e.getMessage());
				} catch (IOException e) {
					Log.e(TAG,e.getMessage());
				}

			}
		}
	});


}
