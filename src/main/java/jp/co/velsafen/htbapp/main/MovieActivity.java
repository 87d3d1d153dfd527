/*
 * Runs a three-screen contribution flow. The user attaches up to three videos or photos to
 * numbered slots, fills in the shooting place, shooting date and personal details for a chosen
 * program, reviews them on a confirm screen, and sends them. Program, prefecture and city lists
 * are fetched by background tasks that chain into spinner setup, and the selected program's flags
 * decide which fields are required. On send, each filled slot is copied to the cache so its
 * metadata can be read, then the form is posted as JSON. When the server returns a record id, each
 * file is copied again under that id and uploaded in parallel. Per-slot path, name and metadata
 * fields are shared by the pickers, the camera result handler, the metadata reader and the JSON
 * builder, and selectedMovieButtonNo decides which slot each result fills.
 */
package jp.co.velsafen.htbapp.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.adapter.PairAdapter;
import jp.co.velsafen.htbapp.adapter.ProgramAdapter;
import jp.co.velsafen.htbapp.bean.MoviePgData;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.JSONUtils;
import jp.co.velsafen.htbapp.util.MyDateUtils;
import jp.co.velsafen.htbapp.util.MyMimeTypeUtils;
import jp.co.velsafen.htbapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the app's base activity, which supplies the bottom-navigation helpers and the
 * point-award call made once every upload has finished.
 */
public class MovieActivity extends RnbBaseActivity {

    /**
     * Intent extra holding a program id. When it matches the id of a fetched program, that program
     * is preselected in the program spinner.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    /**
     * Boolean intent extra. When it is true, leaving through the home dialog first launches
     * MainActivity with CLEAR_TOP and then finishes.
     */
    static final String INTENT_ACTION_EXTRA_START_LINK = "start_link";

    /**
     * Request codes for startActivityForResult. onActivityResult treats all four alike until take
     * versus select and movie versus photo decide how the thumbnail and metadata are produced.
     */
    private static final int
            REQUEST_PICK_FILENAME_TAKE_MOVIE = 0,
            REQUEST_PICK_FILENAME_SELECT_MOVIE = 1,
            REQUEST_PICK_FILENAME_TAKE_PHOTO = 2,
            REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

    /**
     * Permission request codes, passed as the requestPermissions code so
     * onRequestPermissionsResult can resume the same action. They share values with the pick codes
     * above, but the two sets never mix because they arrive through different callbacks.
     */
    private static final int
            REQUEST_PERMISSION_TAKE_MOVIE = 0,
            REQUEST_PERMISSION_SELECT_MOVIE = 1,
            REQUEST_PERMISSION_TAKE_PHOTO = 2,
            REQUEST_PERMISSION_SELECT_PHOTO = 3;
    /**
     * Kept apart from 0 to 3 so that a location grant is never handled as a media or camera grant.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    /**
     * Boolean intent extra. When true, it switches labels and button groups to photo mode and
     * makes saveEXIFMovie read EXIF tags instead of container metadata.
     */
    public static final String PHOTO_FLAG = "photo_flag";
    private boolean isPhoto = false;

    // Activity内の各種情報
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Filled in onCreate from the display's horizontal and vertical dots per inch, cast to int.
     * Thumbnail sizing and sample-size code uses these values minus 60 as the target size.
     */
    int windowWidth;
    int windowHeight;

    // Layout
    LinearLayout movieContributionLayout;
    LinearLayout movieConfirmLayout;
    LinearLayout movieEndLayout;
    LinearLayout sendingLayout;
    LinearLayout completeLayout;
    ScrollView scrollView;

    // 動画関連
    ImageView movieImg;
    ImageView movieImg2;
    ImageView movieImg3;
    CheckBox movieCheckBox;
    LinearLayout movieThumbLayout;
    LinearLayout movieThumbLayout2;
    LinearLayout movieThumbLayout3;
    /**
     * Paths of the cache copies named with the server's record id. saveTempMovie sets them and
     * uploadMovie reads them, so saveTempMovie must succeed for a slot before that slot's upload
     * starts.
     */
    String movieFilePathTmp;
    String movieFilePathTmp2;
    String movieFilePathTmp3;
    /**
     * Per-slot content URI strings of the chosen media, set by the pickers, by onActivityResult
     * and by reCreateThumb. A null or blank value marks the slot as unused, and that decides what
     * is validated, copied and uploaded.
     */
    String movieFilePath;
    String movieFilePath2;
    String movieFilePath3;
    /**
     * Per-slot file names, used only for the extension of the cache file names. The pickers may
     * replace the display name with "default." plus an extension looked up from the MIME type.
     */
    String movieFileName;
    String movieFileName2;
    String movieFileName3;
    /**
     * Slot 1 metadata. It is cleared when a new file goes into slot 1 and set from the clock,
     * device model and location on camera capture. saveEXIFMovie then overwrites a value wherever
     * the file holds the matching tag, and the result is sent as the exif1_* fields.
     */
    String movieFileTime;
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;
    String movieFileModel;
    /**
     * Slot 2 and 3 metadata. Only saveEXIFMovie sets these, and they are sent as the exif2_* and
     * exif3_* fields.
     */
    String movieFile2Time;
    String movieFile2Latitude;
    String movieFile2Longitude;
    String movieFile2Altitude;
    String movieFile2Model;
    String movieFile3Time;
    String movieFile3Latitude;
    String movieFile3Longitude;
    String movieFile3Altitude;
    String movieFile3Model;

    TextView moviePgText;
    /**
     * Slot (1 to 3) that the next picker or camera result fills. Each button sets it before the
     * permission check, and it is saved in the instance state because the result may arrive after
     * the activity has been recreated.
     */
    private int selectedMovieButtonNo;

    // 番組を選択(入力用)
    Spinner selectPgSpinner;

    // 投稿者の情報(入力用)
    EditText takeDateEdit;
    EditText nameEdit;
    ImageView nameHissuIcon;
    EditText furiganaEdit;
    ImageView furiganaHissuIcon;
    EditText nicknameEdit;
    ImageView nicknameHissuIcon;
    EditText mailEdit;
    EditText telEdit;
    EditText cityEdit; //　市区町村　プリファレンスから
    EditText townEdit; //　番地
    EditText address_postcodeEdit; //　郵便番号
    EditText address_cityEdit; //　市区町村　プリファレンスから
    EditText address_townEdit; //　番地
    EditText address_flatEdit; //　マンション名
    ImageView postcodeHissuIcon;
    ImageView zipHissuIcon;

    Spinner selectAgeSpinner;
    Spinner selectSexSpinner;
    EditText commentEdit;
    Spinner selectMoviePrefSpinner;
    Spinner selectMovieCitySpinner;
    PairAdapter cityAdapter;
    Spinner selectAddressPrefSpinner;
    Spinner selectAddressCitySpinner;

    // 動画ファイル選択
    boolean isDispFileSelect2 = false;
    boolean isDispFileSelect3 = false;

    /**
     * Combined validation message, one failed rule per line, shown by movieErrDialog.
     */
    String movieErr;

    /**
     * Set to true in onCreate. The prefecture flags make each prefecture listener ignore the first
     * onItemSelected call after setup. The city flags make setCityList apply the saved city only
     * once.
     */
    boolean isFirstSetCity;
    boolean isFirstSetPref;
    boolean isFirstSetAddressCity;
    boolean isFirstSetAddressPref;
    /**
     * Confirm-screen text of the shooting date, built from the validated 12-digit input.
     */
    String confirmPhotoDateString;
    /**
     * String form of the selected program spinner item. The code treats it as the spinner
     * position: "0" is the placeholder row, and N maps to moviePgList index N-1.
     */
    String pgId;
    String prefCode;
    String cityCode;
    String townText;
    String address_prefCode;
    String address_cityCode;
    String address_townText;
    String address_flatText;
    String age;
    String sex;
    boolean isMovie;
    
    AlertDialog.Builder dispHomeDialog;
    AlertDialog.Builder movieErrDialog;
    /**
     * Per-slot upload-in-progress flags. All of them are set before any upload starts, and each is
     * cleared by its own successful upload, so completion runs once, when the last upload
     * finishes.
     */
    private boolean uploading1;
    private boolean uploading2;
    private boolean uploading3;

    private final boolean DEBUG = true;
    private final String TAG = "MovieActivity";
    /**
     * Values of a program's tv_rd field that select the TV or radio icon. Any other value gets no
     * icon and the "other" colour.
     */
    final String TV_DATA = "TV";
    final String RADIO_DATA = "R";

    // 必須項目
    boolean requiredMail = false;
    boolean requiredTel = false;
    boolean requiredName = false;
    boolean requiredFurigana = false;
    boolean requiredNickname = false;
    boolean requiredZip = false;

    /**
     * Rows of {code, name}, taken from the application model or fetched by loadPrefData and
     * loadCityData.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    private ArrayList<String[]> mCityList = new ArrayList<>();

    /**
     * Program id from the intent. createPgSpinner turns it into mSelectProgramPosition, which
     * stays 0 (the placeholder row) when no program matches.
     */
    private String mProgramId;
    private int mSelectProgramPosition = 0;

    /**
     * Programs in server order, without the placeholder row, so spinner position N corresponds to
     * index N-1 here.
     */
    List<MoviePgData> moviePgList = new ArrayList<>();

    /**
     * Read from INTENT_ACTION_EXTRA_START_LINK in onCreate. The home dialog's OK button checks it.
     */
    private boolean startLinkFlag = false;

    /**
     * Scrolls the form to its top only the first time this instance's window gains focus. Later
     * focus changes leave the scroll position alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // scrollView is unset when onCreate stopped early without a network.
        if (!hasFirstScroll && scrollView != null) {
            scrollView.scrollTo(0, 0);
            hasFirstScroll = true;
        }
    }
    Boolean hasFirstScroll = false;

    /**
     * Restores slot state first, then builds the layout. Without a network it stops early behind
     * an error dialog; otherwise it wires the input, confirm and end screens. Program, prefecture
     * and city spinners exist only after their background loads finish. Text fields are restored
     * from the bundle last, so restored text replaces the preference defaults written just before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slot fields are restored before any view exists. onResume later redraws thumbnails from
        // these paths below API 29, and the two saved flags reopen the second and third slot rows.
        if(savedInstanceState != null) {
            selectedMovieButtonNo = savedInstanceState.getInt("MOVIE_SELECT_BTN_NO");
            movieFilePath = savedInstanceState.getString("MOVIE_FILE1");
            movieFilePath2 = savedInstanceState.getString("MOVIE_FILE2");
            movieFilePath3 = savedInstanceState.getString("MOVIE_FILE3");
            movieFileName = savedInstanceState.getString("MOVIE_FILE_NAME1");
            movieFileName2 = savedInstanceState.getString("MOVIE_FILE_NAME2");
            movieFileName3 = savedInstanceState.getString("MOVIE_FILE_NAME3");
            isMovie = savedInstanceState.getBoolean("MOVIE_IS_MOVIE");

            String uriStr = savedInstanceState.getString("MOVIE_IMG_URI");
            if (uriStr != null)
                mImageUri = Uri.parse(uriStr);

            String uriStr2 = savedInstanceState.getString("MOVIE_IMG_URI2");
            if (uriStr2 != null)
                mImageUri2 = Uri.parse(uriStr2);

            String uriStr3 = savedInstanceState.getString("MOVIE_IMG_URI3");
            if (uriStr3 != null)
                mImageUri3 = Uri.parse(uriStr3);

            isDispFileSelect2 = savedInstanceState.getBoolean("MOVIE_FILE_LAYOUT_DISP2", false);
            isDispFileSelect3 = savedInstanceState.getBoolean("MOVIE_FILE_LAYOUT_DISP3", false);
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバーを削除する
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_movie);

        // Runs before the network check, so the navigation is set up even on the early-return
        // path.
        initBottomNavigation(0, true);

        // Networkの確認　ここでネットなければエラー
        if(AppModel.checkNetwork(this)==false){
            // Without a network the method returns here, before any button, spinner or field is
            // wired. The dialog's OK button finishes the activity.
            showServerErrorDialog();
            return;
        }

        // Reset only after the early return, because the spinner listeners and setCityList that
        // read these flags are created later.
        isFirstSetCity = true;
        isFirstSetPref = true;
        isFirstSetAddressCity = true;
        isFirstSetAddressPref = true;
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        windowWidth = (int) metrics.xdpi;
        windowHeight = (int) metrics.ydpi;


        // デザインの読み込み
        scrollView = findViewById(R.id.movieScrollView);
        // Only one of the three screens is visible at a time. The visibility of these layouts is
        // the state that the back key, the header back button and the home dialog read.
        movieContributionLayout = (LinearLayout) findViewById(R.id.includeMovieContribution);
        movieConfirmLayout = (LinearLayout) findViewById(R.id.includeMovieConfirm);
        movieEndLayout = (LinearLayout) findViewById(R.id.includeMovieEnd);

        // デザインの切り替え
        movieContributionLayout.setVisibility(View.VISIBLE);
        movieConfirmLayout.setVisibility(View.GONE);
        movieEndLayout.setVisibility(View.GONE);

        sendingLayout = (LinearLayout) findViewById(R.id.movieSendingLayout);
        completeLayout = (LinearLayout) findViewById(R.id.movieCompleteLayout);

        // ファイル選択・撮影ボタン:1
        ImageView btnSelect = findViewById(R.id.btnMovieSelect);
        // Each button records its slot before checking permissions, because the picker or camera
        // result is written to whichever slot selectedMovieButtonNo names when it returns. Slot 1
        // offers camera capture as well as gallery selection; slots 2 and 3 offer only gallery
        // selection.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 1;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });
        ImageView btnTake = findViewById(R.id.btnMovieTake);
        btnTake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 1;
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });
        ImageView btnSelectPhoto = findViewById(R.id.btnPhotoSelect);
        btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 1;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });
        ImageView btnTakePhoto = findViewById(R.id.btnPhotoTake);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 1;
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // ★動画ファイルを選択:2
        ImageView btnSelect2 = findViewById(R.id.btnMovieSelect2);
        btnSelect2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 2;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });
        ImageView btnSelectPhoto2 = findViewById(R.id.btnPhotoSelect2);
        btnSelectPhoto2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 2;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });
        // ★動画ファイルを選択:3
        ImageView btnSelect3 = findViewById(R.id.btnMovieSelect3);
        btnSelect3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 3;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });
        ImageView btnSelectPhoto3 = findViewById(R.id.btnPhotoSelect3);
        btnSelectPhoto3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedMovieButtonNo = 3;
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 入力項目の読み込み・更新
        // ★撮影日時の登録
        takeDateEdit = (EditText) findViewById(R.id.takeDateEdit);

        // Personal fields are prefilled from preferences stored by an earlier send.
        // getContributionData writes them back only when the save-user box is checked.
        SharedPreferences pref = SpAppPref.getPref(this);
        // ★ユーザー情報の参照・登録
        // 名前
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.setText(pref.getString("FULL_NAME",""));
        nameHissuIcon = (ImageView) findViewById(R.id.movieNameHissu);
        // フリガナ
        furiganaEdit = (EditText) findViewById(R.id.furiganaEdit);
        furiganaEdit.setText(pref.getString("FURIGANA", ""));
        furiganaHissuIcon = (ImageView) findViewById(R.id.movieFuriganaHissu);
        // ニックネーム
        nicknameEdit = (EditText) findViewById(R.id.nicknameEdit);
        nicknameEdit.setText(pref.getString("CONTRIBUTION_NAME",""));
        nicknameHissuIcon = (ImageView) findViewById(R.id.movieNicknameHissu);
        // メールアドレス
        mailEdit = (EditText) findViewById(R.id.mailEdit);
        mailEdit.setText(pref.getString("MAIL_ADDRESS",""));
        // 電話番号
        telEdit = (EditText) findViewById(R.id.telEdit);
        telEdit.setText(pref.getString("TEL_NUMBER",""));

        // 撮影地点 (市区町村/番地)
        cityEdit = (EditText) findViewById(R.id.takeCity);
        // The shooting-place city and the mailing-address city both start from the same stored
        // CITY_NAME and TOWN values. setCityList may clear or replace the city text once the city
        // list is ready.
        cityEdit.setText(pref.getString("CITY_NAME", ""));
        townEdit = (EditText) findViewById(R.id.townEdit);
        townEdit.setText(pref.getString("TOWN", ""));
        // 郵送先(住所/マンション部屋番号)
        address_postcodeEdit = (EditText) findViewById(R.id.moviePostalCodeEdit); //　郵便番号
        address_postcodeEdit.setText(pref.getString("ZIP_CODE", ""));
        address_cityEdit = (EditText) findViewById(R.id.movieCityEdit); //　市区町村　プリファレンスから
        address_cityEdit.setText(pref.getString("CITY_NAME", ""));
        address_townEdit = (EditText) findViewById(R.id.movieTownEdit); //　番地
        address_townEdit.setText(pref.getString("TOWN", ""));
        address_flatEdit = (EditText) findViewById(R.id.movieFlatEdit);
        address_flatEdit.setText(pref.getString("ROOM", ""));
        // 必須アイコン
        zipHissuIcon = (ImageView) findViewById(R.id.movieAddressHissu);
        postcodeHissuIcon = (ImageView) findViewById(R.id.moviePostalCodeHissu);

        // 投稿コメント
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        // 投稿ボタンのチェック
        movieCheckBox = (CheckBox) findViewById(R.id.movieCheck);

        // ★年齢の選択肢
        createAgeSpinner();
        // ★性別の選択肢
        createSexSpinner();

        // Every thumbnail row stays hidden until a file is chosen for its slot.
        movieImg = (ImageView) findViewById(R.id.movieImage);
        movieThumbLayout = findViewById(R.id.movieThumbLayout);
        movieThumbLayout.setVisibility(View.GONE);

        movieImg2 = (ImageView) findViewById(R.id.movieImage2);
        movieThumbLayout2 = findViewById(R.id.movieThumbLayout2);
        movieThumbLayout2.setVisibility(View.GONE);
        movieImg3 = (ImageView) findViewById(R.id.movieImage3);
        movieThumbLayout3 = findViewById(R.id.movieThumbLayout3);
        movieThumbLayout3.setVisibility(View.GONE);

        // ファイル追加ボタン
        TextView addMovieBtn1 = (TextView) findViewById(R.id.addMovieButton1);
        addMovieBtn1.setVisibility(View.VISIBLE);
        TextView addMovieBtn2 = (TextView) findViewById(R.id.addMovieButton2);
        // The add buttons form a chain. The first reveals slot 2 and the second add button; the
        // second reveals slot 3. The isDispFileSelect flags record this so onResume can rebuild
        // the chain after recreation.
        addMovieBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 動画ファイルの登録:2をON　
                isDispFileSelect2 = true;
                v.setVisibility(View.GONE);
                findViewById(R.id.movieLayout2).setVisibility(View.VISIBLE);
                // 動画追加ボタンを追加
                addMovieBtn2.setVisibility(View.VISIBLE);
            }
        });
        addMovieBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 動画ファイルの登録:3をON　
                isDispFileSelect3 = true;
                v.setVisibility(View.GONE);
                findViewById(R.id.movieLayout3).setVisibility(View.VISIBLE);
            }
        });

        // Photo mode changes only labels and which button groups are visible. Both modes use the
        // same slot fields, validation and upload path.
        Intent intent = getIntent();
        // 投稿写真のデザイン切り替え
        isPhoto = intent.getBooleanExtra(PHOTO_FLAG, false);
        if (isPhoto) {
            ((TextView) findViewById(R.id.typeText)).setText("投稿写真");
            findViewById(R.id.movieBtnGroup).setVisibility(View.GONE);
            findViewById(R.id.photoBtnGroup).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.photoMovieNoteText)).setText("写真を選択または撮影してください。");
            ((TextView) findViewById(R.id.confirmMovieTypeLabel)).setText("投稿写真");

            ((TextView) findViewById(R.id.typeText2)).setText("投稿写真");
            findViewById(R.id.movieBtnGroup2).setVisibility(View.GONE);
            findViewById(R.id.photoBtnGroup2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.photoMovieNoteText2)).setText("写真を選択してください。");
            ((TextView) findViewById(R.id.confirmMovieTypeLabel2)).setText("投稿写真");

            ((TextView) findViewById(R.id.typeText3)).setText("投稿写真");
            findViewById(R.id.movieBtnGroup3).setVisibility(View.GONE);
            findViewById(R.id.photoBtnGroup3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.photoMovieNoteText3)).setText("写真を選択してください。");
            ((TextView) findViewById(R.id.confirmMovieTypeLabel3)).setText("投稿写真");

            ((TextView) findViewById(R.id.addMovieButton1)).setText("写真を追加する");
            ((TextView) findViewById(R.id.addMovieButton2)).setText("写真を追加する");
            ((TextView) findViewById(R.id.movieLocationAuthText)).setText(R.string.contribution_location_auth_photo);
        }

        // A missing extra leaves mProgramId null, so the placeholder row stays selected unless the
        // bundle restores a position.
        if (intent != null && intent.hasExtra(INTENT_EXTRA_PROGRAM_ID)) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
        } else {
            mProgramId = null;
        }

        // 入力画面 → 確認画面へ
        ImageView contribution_next = (ImageView) findViewById(R.id.contribution_next);
        // Next button. It reads every field and appends one CRLF-separated line for each failed
        // rule: no file in any slot, program still on its placeholder "0", required fields empty,
        // furigana not katakana, bad mail or phone format, a bad shooting date, an empty city, and
        // the unchecked consent box. With no errors it fills the confirm screen and switches to
        // it.
        contribution_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                // Nothing to check until the program and area lists have arrived.
                if (selectPgSpinner == null || selectMoviePrefSpinner == null) return;

                //　Editから値を読み込む
                String nameStr = nameEdit.getText().toString();
                String furiganaStr = furiganaEdit.getText().toString();
                String nicknameStr = nicknameEdit.getText().toString();
                String mailStr = mailEdit.getText().toString();
                String telStr = telEdit.getText().toString();
                // Requires createPgSpinner's background task to have finished, because
                // selectPgSpinner is assigned only there.
                pgId = selectPgSpinner.getSelectedItem().toString();

                // 選択した変数
                KeyValuePair pref = (KeyValuePair) selectMoviePrefSpinner.getSelectedItem();
                prefCode = pref.getKey();
                String prefText = pref.getValue();

                // 市区町村
                KeyValuePair city =(KeyValuePair) selectMovieCitySpinner.getSelectedItem();

                // The city comes from the list or from the free-text field depending on which one
                // is visible. In the free-text case the city code is cleared so that no leftover
                // list code is kept.
                String cityText;
                cityCode = city.getKey();
                LinearLayout takeCitySpParent =findViewById(R.id.takeCitySpParent);
                // Visibility of the list's parent layout is the single record of which city mode
                // is in use. The prefecture listeners and setCityList keep it up to date.
                if( takeCitySpParent.getVisibility()==View.VISIBLE){ // リストが表示されている
                    // リストから選択
                    cityText = city.getValue(); //　市区町村
                } else {
                    cityText = cityEdit.getText().toString(); // 自由入力
                    cityCode ="";
                }
                townText = townEdit.getText().toString();  //　番地

                //　郵送先
                String address_postcodeStr = address_postcodeEdit.getText().toString();
                KeyValuePair address_pref = (KeyValuePair) selectAddressPrefSpinner.getSelectedItem();
                address_prefCode = address_pref.getKey();
                String address_prefText = address_pref.getValue();

                KeyValuePair address_city =(KeyValuePair) selectAddressCitySpinner.getSelectedItem();
                String address_cityText;
                address_cityCode = address_city.getKey();
                LinearLayout movieCitySpParent = findViewById(R.id.movieCitySpParent);
                if( movieCitySpParent.getVisibility()==View.VISIBLE){ // リストが表示されている
                    // リストから選択
                    address_cityText = address_city.getValue(); //　市区町村
                } else {
                    address_cityText = address_cityEdit.getText().toString();
                    address_cityCode="";
                }
                address_townText = address_townEdit.getText().toString();       //　番地
                address_flatText = address_flatEdit.getText().toString();

                // エラーメッセージの作成
                StringBuilder errorMsg = new StringBuilder();

                // At least one of the three slots must hold a file, whichever slots they are.
                if (StringUtils.isEmptyTrm(movieFilePath) && StringUtils.isEmptyTrm(movieFilePath2)
                        && StringUtils.isEmptyTrm(movieFilePath3)) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.contribution_media_error));
                }

                // プログラム
                if ("0".equals(pgId)) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.contribution_program_error));
                }

                // name check
                if (requiredName && StringUtils.isEmptyTrm(nameStr)) {
                    // A required name only has to be non-blank; no format is checked.
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.name_error));
                }
                // furigana 全角カタカナ・スペース
                if (requiredFurigana && StringUtils.isEmptyTrm(furiganaStr)) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.furigana_error));
                } else if (!StringUtils.isEmptyTrm(furiganaStr) && !furiganaStr.matches("^[\\u30A0-\\u30FF\\s　]+$")) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append("フリガナは全角カタカナで入力してください。");
                }
                // nickname check
                if (requiredNickname && StringUtils.isEmptyTrm(nicknameStr)) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.nickname_error));
                }
                // mail check
                if (requiredMail) {
                    // Mail and phone are checked only when the selected program requires them, so
                    // an optional entry is never format-checked. A required phone may contain only
                    // digits and hyphens.
                    if (StringUtils.isEmptyTrm(mailStr)) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append(getString(R.string.not_input_mail_error));
                    } else if (StringUtils.isInvalidMailAddress(mailStr)) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append(getString(R.string.mail_error));
                    }
                }
                // tel check
                if (requiredTel) {
                    if (StringUtils.isEmptyTrm(telStr)) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append(getString(R.string.not_input_tel_error));
                    } else if (!StringUtils.isEmptyTrm(telStr) && !telStr.matches("[0-9-]+")) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append(getString(R.string.contribution_phone_error));
                    }
                }
                //　★☆撮影日時　12文字
                String takeDateStr  =  takeDateEdit.getText().toString();
                // The shooting date must be exactly 12 characters in yyyyMMddHHmm order. The
                // length is checked before the full-width to half-width digit conversion, and each
                // full-width digit counts as one character, so the limit is the same for both
                // widths.
                if(takeDateStr.length()!=12){
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append("撮影日時を12桁で入力してください。");
                }else {
                    // The converted string is what MyDateUtils checks for a real date and time,
                    // and what the confirm screen later slices.
                    takeDateStr = StringUtils.changeNumFullToHalf(takeDateStr);

                    //★エラーチェック
                    if (!MyDateUtils.checkCollectDateTime(takeDateStr)) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append("撮影日時が有効な日付文字列になっていません。");
                    }
                }
                // 市区町村が未記入エラー
                if (StringUtils.isEmptyTrm(cityText)) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.not_input_city_error));
                }
                // zipがrequired'1'の状態でエラーを発動
                if (requiredZip) {
                    // The zip requirement covers both the postcode and the mailing-address city. A
                    // free-text or list city must be present when it is on.
                    if (StringUtils.isEmptyTrm(address_postcodeStr)){
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append("郵便番号を入力してください。");
                    }
                    if (StringUtils.isEmptyTrm(address_cityText)) {
                        if (errorMsg.length() > 0) errorMsg.append("\r\n");
                        errorMsg.append(getString(R.string.not_input_address_city_error));
                    }
                }

                // 投稿のチェックボタンが押されているか
                if (!movieCheckBox.isChecked()) {
                    if (errorMsg.length() > 0) errorMsg.append("\r\n");
                    errorMsg.append(getString(R.string.contribution_unselected_checkbox_error));
                }

                // エラーがある時はダイアログを表示
                if (errorMsg.length() > 0) {
                    // The dialog is rebuilt on each failure so that it shows this message.
                    movieErr = errorMsg.toString();
                    createMovieAlertDialog();
                    movieErrDialog.show();
                } else { // エラーがない時は確認画面に移動
                    // movie imageの保持
                    LinearLayout confirmMovieThumb = (LinearLayout) findViewById(R.id.confirmMovieThumbLayout);
                    LinearLayout confirmMovieThumb2 = (LinearLayout) findViewById(R.id.confirmMovieThumbLayout2);
                    LinearLayout confirmMovieThumb3 = (LinearLayout) findViewById(R.id.confirmMovieThumbLayout3);
                    // Confirm thumbnails reuse the input screen's drawables. A row is shown only
                    // for slots that hold a path.
                    ImageView confirmMovieImage = (ImageView) findViewById(R.id.confirmMovieImage);
                    confirmMovieImage.setImageDrawable(movieImg.getDrawable());
                    if(!StringUtils.isEmptyTrm(movieFilePath))
                        confirmMovieThumb.setVisibility(View.VISIBLE);
                    else
                        confirmMovieThumb.setVisibility(View.GONE);

                    ImageView confirmMovieImage2 = (ImageView) findViewById(R.id.confirmMovieImage2);
                    confirmMovieImage2.setImageDrawable(movieImg2.getDrawable());
                    if(!StringUtils.isEmptyTrm(movieFilePath2))
                        confirmMovieThumb2.setVisibility(View.VISIBLE);
                    else
                        confirmMovieThumb2.setVisibility(View.GONE);

                    ImageView confirmMovieImage3 = (ImageView) findViewById(R.id.confirmMovieImage3);
                    confirmMovieImage3.setImageDrawable(movieImg3.getDrawable());
                    if(!StringUtils.isEmptyTrm(movieFilePath3))
                        confirmMovieThumb3.setVisibility(View.VISIBLE);
                    else
                        confirmMovieThumb3.setVisibility(View.GONE);
                    // 選択された番組名を表示
                    moviePgText = (TextView) findViewById(R.id.confirmMovieProgram);
                    // moviePgListは先頭の未選択項目を含まないので-1する
                    moviePgText.setText(moviePgList.get(Integer.valueOf(pgId) - 1).getName());

                    ((TextView) findViewById(R.id.confirmNameEdit)).setText(nameStr);
                    ((TextView) findViewById(R.id.confirmFuriganaEdit)).setText(furiganaStr);
                    ((TextView) findViewById(R.id.confirmNicknameEdit)).setText(nicknameStr);
                    ((TextView) findViewById(R.id.confirmMailEdit)).setText(mailStr);
                    ((TextView) findViewById(R.id.confirmTelEdit)).setText(telStr);
                    ((TextView) findViewById(R.id.confirmTakePos)).setText(prefText + cityText + townText);
                    //　撮影日時の処理
                    TextView confirmTakeDate = (TextView) findViewById(R.id.confirmTakeDate);
                    // Slices the validated string into year, month, day, hour and minute parts, in
                    // that order, and joins them with Japanese unit labels.
                    String ct_year = takeDateStr.substring(0,4);
                    String ct_month = takeDateStr.substring(4,6);
                    String ct_day = takeDateStr.substring(6,8);
                    String ct_hour = takeDateStr.substring(8,10);
                    String ct_minute = takeDateStr.substring(10,12);
                    confirmPhotoDateString = ct_year + "年" + ct_month + "月" + ct_day + "日 "+ct_hour+"時"+ct_minute+"分";
                    confirmTakeDate.setText(confirmPhotoDateString);

                    ((TextView) findViewById(R.id.confirmAddressPostCode)).setText(address_postcodeStr);
                    ((TextView) findViewById(R.id.confirmAddressZip)).setText(address_prefText + address_cityText + address_townText + address_flatText);
                    ((TextView) findViewById(R.id.confirmCommentEdit)).setText(commentEdit.getText());
                    // spinnerを保持
                    TextView confirmAgeEdit = (TextView) findViewById(R.id.confirmAgeEdit);
                    // Only the keys of age and sex are kept in fields; the confirm screen shows
                    // their labels.
                    KeyValuePair age = (KeyValuePair) selectAgeSpinner.getSelectedItem();
                    confirmAgeEdit.setText(age.getValue());
                    MovieActivity.this.age = age.getKey();
                    // spinnerを保持
                    TextView confirmSexEdit = (TextView) findViewById(R.id.confirmSexEdit);
                    KeyValuePair sex = (KeyValuePair) selectSexSpinner.getSelectedItem();
                    confirmSexEdit.setText(sex.getValue());
                    MovieActivity.this.sex = sex.getKey();

                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_input_next");
                    //　確認画面に遷移　
                    movieContributionLayout.setVisibility(View.GONE);
                    movieConfirmLayout.setVisibility(View.VISIBLE);

                    // ページの先頭にスクロール
                    scrollView.scrollTo(0, 0);
                }
            } //　end onclick

        });

        // 修正する
        ImageView modify_b = (ImageView) findViewById(R.id.contribution_modify);
        // Returns to the input screen with every field and slot left as it was.
        modify_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_confirm_edit");
                //　確認画面から遷移
                movieConfirmLayout.setVisibility(View.GONE);
                movieContributionLayout.setVisibility(View.VISIBLE);
            }
        });

        // 確認する
        ImageView fix_b = (ImageView) findViewById(R.id.contribution_fix);
        // Send button. It switches to the end screen, hides the navigation and the header back
        // button, reads metadata for every filled slot, and then posts the form. Metadata must be
        // read first because getContributionData copies the movieFile* fields into the JSON.
        fix_b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_confirm_next");
                hideKeyboard();

                movieConfirmLayout.setVisibility(View.GONE);
                movieEndLayout.setVisibility(View.VISIBLE);
                hideBottomNavigation();
                findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

                // Slots are processed in order 1, 2, 3. The first slot whose cache copy fails
                // returns the user to the confirm screen with the error dialog; later slots are
                // not read and nothing is posted.
                boolean sendMovie1 = !StringUtils.isEmptyTrm(movieFilePath);
                boolean sendMovie2 = !StringUtils.isEmptyTrm(movieFilePath2);
                boolean sendMovie3 = !StringUtils.isEmptyTrm(movieFilePath3);


                // ファイルのEXIF情報を読み取る
                if (sendMovie1) {
                    // error時の処理　確認画面に戻って通信に失敗したエラーをだす.
                    if (!saveEXIFMovie(1)) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
                if (sendMovie2) {
                    if (!saveEXIFMovie(2)) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
                if (sendMovie3) {
                    if (!saveEXIFMovie(3)) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
                // 投稿データを送信する
                uploadContributionData(getContributionData());
            }
        });

        // 完了
        ImageView movieEndButton = (ImageView) findViewById(R.id.movieEndBtn);
        // Leaves the activity after sending, without returning to the input screen.
        movieEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                movieEndLayout.setVisibility(View.GONE);
                finish();
            }
        });
        // The builder is made once; the header back button and the back key call show() on it.
        createHomeAlertDialog();

        // Starts the background program fetch. Its result also applies the preselected and
        // restored program positions.
        createPgSpinner(savedInstanceState);

        Intent i = getIntent();
        // Read after the views are wired, so it is unset only on the no-network early return.
        startLinkFlag = i.getBooleanExtra(INTENT_ACTION_EXTRA_START_LINK, false);

        // Header back goes from the confirm screen to the input screen. Anywhere else it asks
        // whether to go home.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (movieConfirmLayout.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    movieConfirmLayout.setVisibility(View.GONE);
                    movieContributionLayout.setVisibility(View.VISIBLE);
                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_confirm_prev");
                } else {
                    dispHomeDialog.show();
                }
            }
        });

        // region data loading
        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
        // Prefecture and city lists are taken from the application model when it already holds
        // them. Otherwise loadPrefData fetches prefectures and then calls loadCityData, or
        // loadCityData runs alone when only cities are missing. Every route ends in
        // createMovieAreaSpinner with the same bundle.
        if (mPrefList == null || mPrefList.size() == 0) {
            // 新しく取得
            loadPrefData(savedInstanceState);
        } else {
            mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
            if (mCityList == null || mCityList.size() == 0) {
                // 新しく取得
                loadCityData(savedInstanceState);
            } else {
                createMovieAreaSpinner(savedInstanceState);
            }
        }

        // Runs after the preference defaults above, so restored text takes priority. Spinner
        // positions that depend on fetched data are restored inside the loaders instead.
        if(savedInstanceState != null) {
            takeDateEdit.setText(savedInstanceState.getString("MOVIE_DATE"));
            cityEdit.setText(savedInstanceState.getString("MOVIE_CITY_TEXT"));
            townEdit.setText(savedInstanceState.getString("MOVIE_TOWN_TEXT"));
            address_postcodeEdit.setText(savedInstanceState.getString("MOVIE_ADDRESS_POST_CODE"));
            address_cityEdit.setText(savedInstanceState.getString("MOVIE_ADDRESS_CITY_TEXT"));
            address_townEdit.setText(savedInstanceState.getString("MOVIE_ADDRESS_TOWN_TEXT"));
            address_flatEdit.setText(savedInstanceState.getString("MOVIE_ADDRESS_FLAT_TEXT"));
            commentEdit.setText(savedInstanceState.getString("MOVIE_COMMENT"));
            nameEdit.setText(savedInstanceState.getString("MOVIE_NAME"));
            furiganaEdit.setText(savedInstanceState.getString("MOVIE_FURIGANA"));
            nicknameEdit.setText(savedInstanceState.getString("MOVIE_NICKNAME"));
            mailEdit.setText(savedInstanceState.getString("MOVIE_MAIL"));
            telEdit.setText(savedInstanceState.getString("MOVIE_TEL"));
            selectAgeSpinner.setSelection(savedInstanceState.getInt("MOVIE_AGE"));
            selectSexSpinner.setSelection(savedInstanceState.getInt("MOVIE_SEX"));
        }
    }

    /**
     * Saves spinner positions and field text under keys read back by onCreate,
     * createMovieAreaSpinner, setCityList and createPgSpinner, along with the slot paths, camera
     * URIs, the current slot number and the open-row flags. Positions are stored rather than keys,
     * so restoring assumes the fetched lists come back in the same order.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a network onCreate wired no field, and the error dialog only closes the screen.
        if (takeDateEdit == null) return;
        // The spinners exist only once their lists have loaded.
        if (selectPgSpinner != null) outState.putInt("MOVIE_PROGRAM",        selectPgSpinner.getSelectedItemPosition());
        outState.putString("MOVIE_DATE",        takeDateEdit.getText().toString());
        if (selectMoviePrefSpinner != null) outState.putInt("MOVIE_PREF",           selectMoviePrefSpinner.getSelectedItemPosition());
        if (selectMovieCitySpinner != null) outState.putInt("MOVIE_CITY_CODE",      selectMovieCitySpinner.getSelectedItemPosition());
        outState.putString("MOVIE_CITY_TEXT",   cityEdit.getText().toString());
        outState.putString("MOVIE_TOWN_TEXT",   townEdit.getText().toString());
        outState.putString("MOVIE_ADDRESS_POST_CODE",   address_postcodeEdit.getText().toString());
        if (selectAddressPrefSpinner != null) outState.putInt("MOVIE_ADDRESS_PREF",           selectAddressPrefSpinner.getSelectedItemPosition());
        if (selectAddressCitySpinner != null) outState.putInt("MOVIE_ADDRESS_CITY_CODE",      selectAddressCitySpinner.getSelectedItemPosition());
        outState.putString("MOVIE_ADDRESS_CITY_TEXT",   address_cityEdit.getText().toString());
        outState.putString("MOVIE_ADDRESS_TOWN_TEXT",   address_townEdit.getText().toString());
        outState.putString("MOVIE_ADDRESS_FLAT_TEXT",   address_flatEdit.getText().toString());
        outState.putString("MOVIE_COMMENT",     commentEdit.getText().toString());
        outState.putString("MOVIE_NAME",        nameEdit.getText().toString());
        outState.putString("MOVIE_FURIGANA",    furiganaEdit.getText().toString());
        outState.putString("MOVIE_NICKNAME",    nicknameEdit.getText().toString());
        outState.putString("MOVIE_MAIL",        mailEdit.getText().toString());
        outState.putString("MOVIE_TEL",         telEdit.getText().toString());
        outState.putInt("MOVIE_AGE",            selectAgeSpinner.getSelectedItemPosition());
        outState.putInt("MOVIE_SEX",            selectSexSpinner.getSelectedItemPosition());
        outState.putInt("MOVIE_SELECT_BTN_NO",  selectedMovieButtonNo);
        outState.putString("MOVIE_FILE1",       movieFilePath);
        // URIs are saved only when set, and onCreate parses them only when the key is present.
        if (mImageUri != null)
            outState.putString("MOVIE_IMG_URI",     mImageUri.toString());
        outState.putString("MOVIE_FILE2",       movieFilePath2);
        if (mImageUri2 != null)
            outState.putString("MOVIE_IMG_URI2",     mImageUri2.toString());
        outState.putString("MOVIE_FILE3",       movieFilePath3);
        if (mImageUri3 != null)
            outState.putString("MOVIE_IMG_URI3",     mImageUri3.toString());
        outState.putBoolean("MOVIE_FILE_LAYOUT_DISP2", isDispFileSelect2);
        outState.putBoolean("MOVIE_FILE_LAYOUT_DISP3", isDispFileSelect3);
        outState.putString("MOVIE_FILE_NAME1",  movieFileName);
        outState.putString("MOVIE_FILE_NAME2",  movieFileName2);
        outState.putString("MOVIE_FILE_NAME3",  movieFileName3);
        outState.putBoolean("MOVIE_IS_MOVIE",   isMovie);
    }

    /**
     * From API 33 it checks the media read permission that matches the request (video or images);
     * below that, one external-storage read permission covers both. With permission granted the
     * picker opens at once. Otherwise the request code equals param, so onRequestPermissionsResult
     * opens the same picker after a grant.
     */
    private void checkStoragePermission(final int param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (param == REQUEST_PERMISSION_SELECT_MOVIE) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                    pickFilenameFromGalleryMovie();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                }
            } else if (param == REQUEST_PERMISSION_SELECT_PHOTO) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                    pickFilenameFromGalleryPhoto();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (param == REQUEST_PERMISSION_SELECT_MOVIE) {
                    pickFilenameFromGalleryMovie();
                } else if (param == REQUEST_PERMISSION_SELECT_PHOTO) {
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                if (param == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (param == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    /**
     * From API 29 it uses the GetContent launcher handled by mGetPhotoContent. Below that it
     * starts an ACTION_PICK intent whose result arrives in onActivityResult under
     * REQUEST_PICK_FILENAME_SELECT_PHOTO.
     */
    private void pickFilenameFromGalleryPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            // setType clears the data URI passed to the constructor, so the picker is resolved by
            // the MIME type alone.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    /**
     * Same split for videos: mGetMovieContent from API 29, otherwise onActivityResult under
     * REQUEST_PICK_FILENAME_SELECT_MOVIE.
     */
    private void pickFilenameFromGalleryMovie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");

            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    /**
     * Capture needs the camera permission plus the media read permission from API 33, or the
     * camera permission plus external-storage write and read below it. If any is missing they are
     * requested together, and onRequestPermissionsResult resumes the capture. Video capture passes
     * no output URI, so the recorded file's URI comes back in the result intent.
     */
    private void checkCameraPermission(final int param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (param == REQUEST_PERMISSION_TAKE_MOVIE) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_VIDEO},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                }
            } else if (param == REQUEST_PERMISSION_TAKE_PHOTO) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                } else {
                    // Photo capture first inserts an empty MediaStore image row, titled with the
                    // current millisecond time, and passes its URI as EXTRA_OUTPUT. The camera
                    // writes into that row, and onActivityResult reads the picture back through
                    // mImageUri.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // provider url

                    Intent intent = new Intent();
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); // 撮影写真を保存するuri
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (param == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (param == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            } else {
                if (param == REQUEST_PERMISSION_TAKE_MOVIE) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (param == REQUEST_PERMISSION_TAKE_PHOTO) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // provider url

                    Intent intent = new Intent();
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); // 撮影写真を保存するuri
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            }

        }
    }

    /**
     * Resumes the action that asked for permission, but only when the first result is a grant. A
     * denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_PERMISSION_TAKE_MOVIE:
                    case REQUEST_PERMISSION_TAKE_PHOTO:
                        // Capture requests also need the second result granted. Below API 33 a
                        // third permission is requested, but its result is not examined here.
                        if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
                                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                            } else {
                                String fileName = System.currentTimeMillis() + ".jpg";
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // provider url

                                Intent intent = new Intent();
                                intent.setAction("android.media.action.IMAGE_CAPTURE");
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); // 撮影写真を保存するuri
                                startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                            }
                        }
                        break;
                    case REQUEST_PERMISSION_SELECT_MOVIE:
                        pickFilenameFromGalleryMovie();
                        break;
                    case REQUEST_PERMISSION_SELECT_PHOTO:
                        pickFilenameFromGalleryPhoto();
                        break;
                    // A location grant starts high-accuracy updates. fusedLocationClient and
                    // locationCallback were assigned in onActivityResult before it made this
                    // request.
                    case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationRequest locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            // A null looper delivers the callbacks on the calling thread, here the
                            // main thread.
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                        }
                }
            }
        }
    }

    // ★年齢
    private void createAgeSpinner() {
        // Entries are a blank placeholder at position 0 followed by ages 0 to 125, so age N sits
        // at position N+1. A stored birth date selects the current age; otherwise the blank row is
        // selected.
        PairAdapter ageAdapter = new PairAdapter(this, R.layout.rnb_spinner);

        ageAdapter.add(new KeyValuePair("",""));
        int age = 0;
        while (age < 126) {
            String a = String.valueOf(age);
            ageAdapter.add(new KeyValuePair(a,a+"歳"));
            age++;
        }

        ageAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectAgeSpinner = (Spinner) findViewById(R.id.ageSp);
        selectAgeSpinner.setAdapter(ageAdapter);
        // 誕生日が保存されている場合は年齢を選択する
        SharedPreferences pref = SpAppPref.getPref(this);
        String bd_str = pref.getString("BIRTHDATE", "");

        if(!StringUtils.isEmptyTrm(bd_str)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String todayD = sdf.format(new Date());
            int d = Integer.parseInt(todayD);
            int b = Integer.parseInt(bd_str);
            // Both dates are yyyyMMdd numbers, so dividing their difference by 10000 gives whole
            // years: before the birthday the MMdd part of the difference is negative and takes one
            // year off. For example a difference of 339914 gives 33, and the added 1 skips the
            // placeholder row. The stored BIRTHDATE must be eight digits.
            int nen = (d - b) / 10000;
            selectAgeSpinner.setSelection(nen + 1);
        }else {
            selectAgeSpinner.setSelection(0);
        }
        selectAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });
    }

    // ★性別
    private void createSexSpinner() {

        // Keys 1 to 4 sit at the positions matching their numbers because the blank placeholder
        // takes position 0, so a stored SEX key is used directly as a spinner position.
        PairAdapter sexAdapter = new PairAdapter(this, R.layout.rnb_spinner);

        sexAdapter.add(new KeyValuePair("",""));
        sexAdapter.add(new KeyValuePair("1","男性"));
        sexAdapter.add(new KeyValuePair("2","女性"));
        sexAdapter.add(new KeyValuePair("3","その他"));
        sexAdapter.add(new KeyValuePair("4","未回答"));

        sexAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectSexSpinner = (Spinner) findViewById(R.id.sexSp);
        selectSexSpinner.setAdapter(sexAdapter);
        SharedPreferences pref = SpAppPref.getPref(this);
        String sex_str = pref.getString("SEX", "");
        if (!StringUtils.isEmptyTrm(sex_str)) {
            selectSexSpinner.setSelection(Integer.parseInt(sex_str));
        }else{
            selectSexSpinner.setSelection(0);
        }
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });
    }

    // Keyboardを非表示にする
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fetches the prefecture list with a GET on a worker thread and parses it on the main thread.
     * Entries without a prefcode are dropped, and the rest become {code, name} rows in mPrefList.
     * A failed request or unparsable JSON shows the server error dialog, which ends the activity;
     * success continues with loadCityData, so prefectures are always ready before cities.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        // Runs on the thread-pool executor, so this fetch can overlap the program fetch started
        // from onCreate.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String res = null;

                String url = SpAppURL.PREF;
                HttpManager httpManager = new HttpManager();
                try {
                    res = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String json) {
                // res stays null when doGet throws, so null stands for a network failure.
                if (json == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray dataArray = new JSONArray(json);

                    // 都道府県リストの取得
                    ArrayList<String[]> prefList = new ArrayList<>();
                    JSONObject ItemJson;
                    for (int i = 0, length = dataArray.length(); i < length; i++) {
                        ItemJson = (JSONObject) dataArray.get(i);
                        String code = JSONUtils.optString(ItemJson, "prefcode", "");
                        if (!code.equals("")) {
                            prefList.add(new String[]{code, JSONUtils.optString(ItemJson, "prefname", "")});
                        }
                    }

                    // Assigned only after the whole array has parsed, so a parse error leaves the
                    // previous list in place.
                    mPrefList = prefList;

                    // cityリスト読み込み
                    loadCityData(savedInstanceState);
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Same pattern for the city list: rows need a citycode. After parsing, the prefecture list
     * must also be non-empty before the area spinners are built. This is also the entry point when
     * the model already holds prefectures but not cities.
     */
    private void loadCityData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String res = null;

                String url = SpAppURL.CITY;
                HttpManager httpManager = new HttpManager();
                try {
                    res = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray dataArray = new JSONArray(json);

                    // 市区町村リストの取得
                    ArrayList<String[]> cityList = new ArrayList<>();
                    JSONObject ItemJson;
                    for (int i = 0, length = dataArray.length(); i < length; i++) {
                        ItemJson = (JSONObject) dataArray.get(i);
                        String code = JSONUtils.optString(ItemJson, "citycode", "");
                        if (!code.equals("")) {
                            cityList.add(new String[]{code, JSONUtils.optString(ItemJson, "cityname", "")});
                        }
                    }

                    mCityList = cityList;

                    // Guards the route where cities are fetched alone and the prefecture list
                    // turned out empty.
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return;
                    }

                    createMovieAreaSpinner(savedInstanceState);
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Puts one prefecture adapter on both prefecture spinners and one city adapter on both city
     * spinners. It sets the initial prefecture from the bundle or the stored PREF_CODE and
     * attaches listeners that switch between the city list and the free-text field. It returns
     * early when the prefecture or city list is empty, leaving the city spinners without adapters.
     * setCityList runs last because it reads the prefecture spinners' positions.
     */
    private void createMovieAreaSpinner(Bundle savedInstanceState) {

        selectMoviePrefSpinner = (Spinner) findViewById(R.id.takePrefSp);
        selectMovieCitySpinner = (Spinner) findViewById(R.id.takeCitySp);
        selectAddressPrefSpinner = (Spinner) findViewById(R.id.moviePref);
        selectAddressCitySpinner = (Spinner) findViewById(R.id.movieCity);
        PairAdapter prefAdapter = new PairAdapter(this, R.layout.rnb_spinner);

        if (mPrefList.size() == 0) {
            return;
        }
        // 保存済みの都道府県コード
        SharedPreferences pref = SpAppPref.getPref(this);
        // Local that shadows the prefCode field; only this initial selection uses it.
        String prefCode = pref.getString("PREF_CODE", "");

        // 項目の作成
        for (int i = 0; i < mPrefList.size(); i++) {
            prefAdapter.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
        }

        LinearLayout citySpParent = findViewById(R.id.takeCitySpParent);
        LinearLayout citySpAddressParent = findViewById(R.id.movieCitySpParent);

        prefAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMoviePrefSpinner.setAdapter(prefAdapter);
        selectAddressPrefSpinner.setAdapter(prefAdapter);
        // A restored position takes priority over the stored code. With neither, the first
        // prefecture is selected.
        if (savedInstanceState != null) {
            //　画面復元時は値を戻す
            selectMoviePrefSpinner.setSelection(savedInstanceState.getInt("MOVIE_PREF"));
            selectAddressPrefSpinner.setSelection(savedInstanceState.getInt("MOVIE_ADDRESS_PREF"));
        }else if(StringUtils.isEmptyTrm(prefCode)){ //　都道府県コードが未記載
            selectMoviePrefSpinner.setSelection(0);
            selectAddressPrefSpinner.setSelection(0);
        }else {
            // Turns the stored code into a position by subtracting one, so this relies on the list
            // being in code order starting at 01: code 01 gives position 0 and code 13 gives
            // position 12.
            selectMoviePrefSpinner.setSelection(Integer.parseInt(prefCode)-1);
            selectAddressPrefSpinner.setSelection(Integer.parseInt(prefCode)-1);
        }
        selectMoviePrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the first call after setup so the city mode chosen by setCityList or the
                // restore step is not overwritten. After that, position 0 shows the city list and
                // clears the free text. Any other prefecture hides the list, resets it to its
                // first row and shows the free-text field.
                if(!isFirstSetPref) {
                    if(position == 0) {
                        // 先頭の都道府県は市区町村リストから選択
                        cityEdit.setVisibility(View.GONE);
                        cityEdit.setText("");
                        citySpParent.setVisibility(View.VISIBLE);
                    }else {
                        citySpParent.setVisibility(View.GONE);
                        // それ以外は自由入力にする
                        selectMovieCitySpinner.setSelection(0);
                        cityEdit.setVisibility(View.VISIBLE);
                    }
                }
                isFirstSetPref = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });
        // Same rule for the mailing-address pair, tracked by its own first-call flag.
        selectAddressPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!isFirstSetAddressPref) {
                    if(position == 0) {
                        // 先頭の都道府県は市区町村リストから選択
                        address_cityEdit.setVisibility(View.GONE);
                        address_cityEdit.setText("");
                        citySpAddressParent.setVisibility(View.VISIBLE);
                    }else {
                        citySpAddressParent.setVisibility(View.GONE);
                        // それ以外は自由入力にする
                        selectAddressCitySpinner.setSelection(0);
                        address_cityEdit.setVisibility(View.VISIBLE);
                    }
                }
                isFirstSetAddressPref = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });

        // One adapter feeds both city spinners, so filling it in setCityList changes both lists at
        // once.
        cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        if (mCityList.size() == 0) {
            return;
        }
        cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMovieCitySpinner.setAdapter(cityAdapter);
        selectMovieCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });
        selectAddressCitySpinner.setAdapter(cityAdapter);
        selectAddressCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 特に変化なし
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 特に変化なし
            }
        });

        // PrefAdapterに依存しているので、このタイミングで実行
        setCityList(savedInstanceState);
    }

    /**
     * Fills the shared city adapter with the cities whose code begins with 01, the prefecture at
     * position 0, then sets each city field's initial mode once. A stored CITY_CODE found in the
     * list is selected with the list visible. Otherwise a stored CITY_NAME goes into the free-text
     * field, or the field is left empty. On restore, the mode follows the restored prefecture
     * position instead.
     */
    private void setCityList(Bundle savedInstanceState) {
        cityAdapter.clear();
        for (int i = 0; i < mCityList.size(); i++) {
            // The first two characters of a city code are its prefecture code; for example 01xxxx
            // gives 01.
            String prefCd = mCityList.get(i)[0].substring(0, 2);
            if ("01".equals(prefCd)) { // 北海道のみ
                cityAdapter.add(new KeyValuePair(mCityList.get(i)[0], mCityList.get(i)[1]));
            }
        }
        selectMovieCitySpinner.setAdapter(cityAdapter);
        selectAddressCitySpinner.setAdapter(cityAdapter);
        // 保存済みの市区町村を変数に格納
        SharedPreferences pref = SpAppPref.getPref(this);
        String cityCode = pref.getString("CITY_CODE", "");
        String cityName = pref.getString("CITY_NAME", "");
        // 初回のみセット

        if (isFirstSetCity) {
            // Cleared before the branches so a later call only repeats the restore step, never the
            // initial choice.
            isFirstSetCity = false;
            if (!StringUtils.isEmptyTrm(cityCode)) {
                // A stored code that is not in the list leaves the spinner on its first row but
                // still shows the list.
                for (int i = 0; i < cityAdapter.getCount(); i++) {
                    if(cityCode.equals(cityAdapter.getItem(i).getKey())) {
                        selectMovieCitySpinner.setSelection(i);
                        break;
                    }
                }
                // リストから選択させる
                cityEdit.setVisibility(View.GONE);
                cityEdit.setText("");
                LinearLayout takeCitySpParent =findViewById(R.id.takeCitySpParent);
                takeCitySpParent.setVisibility(View.VISIBLE);

            } else if(!StringUtils.isEmptyTrm(cityName)) {
                // リストを隠して自由入力にする
                LinearLayout takeCitySpParent =findViewById(R.id.takeCitySpParent);
                takeCitySpParent.setVisibility(View.GONE);
                selectMovieCitySpinner.setSelection(0);
                cityEdit.setVisibility(View.VISIBLE);
                cityEdit.setText(cityName);
            } else {
                // リストを隠して自由入力にする
                LinearLayout takeCitySpParent =findViewById(R.id.takeCitySpParent);
                takeCitySpParent.setVisibility(View.GONE);
                selectMovieCitySpinner.setSelection(0);
                cityEdit.setVisibility(View.VISIBLE);
                cityEdit.setText("");
            }
        }

        // The address field uses the same stored code and name as the shooting-place field, so
        // both start alike.
        if (isFirstSetAddressCity) {
            isFirstSetAddressCity = false;
            if (!StringUtils.isEmptyTrm(cityCode)) {
                for (int i = 0; i < cityAdapter.getCount(); i++) {
                    if(cityCode.equals(cityAdapter.getItem(i).getKey())) {
                        selectAddressCitySpinner.setSelection(i);
                        break;
                    }
                }
                // リストから選択させる
                address_cityEdit.setVisibility(View.GONE);
                address_cityEdit.setText("");
                LinearLayout movieCitySpParent =findViewById(R.id.movieCitySpParent);
                movieCitySpParent.setVisibility(View.VISIBLE);
            } else if(!StringUtils.isEmptyTrm(cityName)) {
                // リストを隠して自由入力にする
                LinearLayout movieCitySpParent =findViewById(R.id.movieCitySpParent);
                movieCitySpParent.setVisibility(View.GONE);
                selectAddressCitySpinner.setSelection(0);
                address_cityEdit.setVisibility(View.VISIBLE);
                address_cityEdit.setText(cityName);
            } else {
                // リストを隠して自由入力にする
                LinearLayout movieCitySpParent =findViewById(R.id.movieCitySpParent);
                movieCitySpParent.setVisibility(View.GONE);
                selectAddressCitySpinner.setSelection(0);
                address_cityEdit.setVisibility(View.VISIBLE);
                address_cityEdit.setText("");
            }
        }
        //　画面復元時は値を戻す
        if (savedInstanceState != null) {
            // The restored list position is applied only when position 0 (the prefecture with a
            // list) is selected. Any other prefecture forces free text and resets the list.
            if(selectMoviePrefSpinner.getSelectedItemPosition()==0) {
                selectMovieCitySpinner.setSelection(savedInstanceState.getInt("MOVIE_CITY_CODE"));
                cityEdit.setVisibility(View.GONE);
                cityEdit.setText("");
                LinearLayout citySpParent =findViewById(R.id.takeCitySpParent);
                citySpParent.setVisibility(View.VISIBLE);
            }else {
                LinearLayout takeCitySpParent =findViewById(R.id.takeCitySpParent);
                takeCitySpParent.setVisibility(View.GONE);
                selectMovieCitySpinner.setSelection(0);
                cityEdit.setVisibility(View.VISIBLE);
            }
            //address
            if(selectAddressPrefSpinner.getSelectedItemPosition()==0) {
                selectAddressCitySpinner.setSelection(savedInstanceState.getInt("MOVIE_ADDRESS_CITY_CODE"));
                address_cityEdit.setVisibility(View.GONE);
                address_cityEdit.setText("");
                LinearLayout addressCitySpParent =findViewById(R.id.movieCitySpParent);
                addressCitySpParent.setVisibility(View.VISIBLE);
            }else {
                LinearLayout addressCitySpParent =findViewById(R.id.movieCitySpParent);
                addressCitySpParent.setVisibility(View.GONE);
                selectAddressCitySpinner.setSelection(0);
                address_cityEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the program list in the background, then builds the program spinner and the
     * per-program required-field flags on the main thread. A fetch or parse failure shows the
     * error dialog, which ends the activity.
     */
    private void createPgSpinner(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String res = null;

                String url = SpAppURL.PROGRAM_MOVIE;
                HttpManager httpManager = new HttpManager();
                try {
                    res = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    showServerErrorDialog();
                    return;
                }

                // 番組ごとの必須情報の取得
                final ArrayList<String> pg_mail = new ArrayList<>();
                final ArrayList<String> pg_tel = new ArrayList<>();
                final ArrayList<String> pg_username = new ArrayList<>();
                final ArrayList<String> pg_furigana = new ArrayList<>();
                final ArrayList<String> pg_nickname = new ArrayList<>();
                final ArrayList<String> pg_freetext_flag = new ArrayList<>();
                final ArrayList<String> pg_freetext = new ArrayList<>();
                final ArrayList<String> pg_zip = new ArrayList<>();
                // Every parallel list starts with one placeholder entry, so a spinner position
                // indexes them directly; moviePgList has no placeholder.
                pg_mail.add("");pg_tel.add("");pg_username.add("");pg_furigana.add("");
                pg_nickname.add("");pg_freetext_flag.add("");pg_freetext.add("");pg_zip.add("");

                try {
                    JSONArray dataArray = new JSONArray(json);
                    List<MoviePgData> pgDataList = new ArrayList<>();
                    JSONObject ItemJson;

                    //  Pgの必須情報をJSONで読み取り取得
                    for (int i = 0; i < dataArray.length(); i++) {
                        // getString throws when sys_program_id, name, tv_rd or dayofweek is
                        // missing, which aborts the whole list. The requirement flags are optional
                        // and default to "0".
                        ItemJson = (JSONObject) dataArray.get(i);
                        MoviePgData pgData = new MoviePgData();
                        pgData.setId(ItemJson.getString("sys_program_id"));
                        pgData.setName(ItemJson.getString("name"));
                        pgData.setTv_rd(ItemJson.getString("tv_rd"));
                        pgData.setDayofweek(ItemJson.getString("dayofweek"));
                        pg_mail.add(ItemJson.optString("mv_require_mail_flg", "0"));
                        pg_tel.add(ItemJson.optString("mv_require_tel_flg", "0"));
                        pg_username.add(ItemJson.optString("mv_require_name_flg", "0"));
                        pg_furigana.add(ItemJson.optString("mv_require_furigana_flg", "0"));
                        pg_nickname.add(ItemJson.optString("mv_require_nickname_flg", "0"));
                        pg_freetext_flag.add(ItemJson.optString("mv_require_free_text_flg", "0"));
                        pg_freetext.add(ItemJson.optString("free_text", ""));
                        // Defaults to an empty string rather than "0". Both fail the "1" test in
                        // the listener, so the outcome is the same.
                        pg_zip.add(ItemJson.optString("mv_require_zip_flg", ""));
                        pgDataList.add(pgData);
                    }
                    // Replaced only after the whole array has parsed.
                    moviePgList = pgDataList;
                } catch (JSONException e) {
                    showServerErrorDialog();
                    return;
                }
                // プログラムリストのspinner
                final ArrayList<String> dayOfWeekList = new ArrayList<>();
                final ArrayList<String> nameList = new ArrayList<>();
                final ArrayList<String> iconImageList = new ArrayList<>();
                final ArrayList<String> iconImageColor = new ArrayList<>();

                // Placeholder row that shows the "select a program" prompt; its position is the
                // "0" that validation rejects.
                dayOfWeekList.add("");
                nameList.add(getString(R.string.select_program));
                iconImageList.add("");
                iconImageColor.add("");
                for (int i = 0; i < moviePgList.size(); i++) {
                    String dayOfWeekStr = moviePgList.get(i).getDayofweek();
                    // A JSON null read with getString comes back as the text "null", which is
                    // shown as a blank day.
                    if("null".equals(dayOfWeekStr)){
                        dayOfWeekStr = "";
                    }
                    dayOfWeekList.add(dayOfWeekStr);
                    nameList.add(moviePgList.get(i).getName());
                    if (moviePgList.get(i).getTv_rd().equals(TV_DATA)) {
                        iconImageList.add(getString(R.string.image_program_tv));
                        iconImageColor.add(getString(R.string.color_program_tv));
                    } else if (moviePgList.get(i).getTv_rd().equals(RADIO_DATA)) {
                        iconImageList.add(getString(R.string.image_program_radio));
                        iconImageColor.add(getString(R.string.color_program_radio));
                    } else {
                        iconImageList.add("");
                        iconImageColor.add(getString(R.string.color_program_other));
                    }

                    // A matching id selects position i+1 because of the placeholder. If ids
                    // repeat, the last match wins.
                    if ((mProgramId != null) && mProgramId.equals(moviePgList.get(i).getId())) {
                        mSelectProgramPosition = i+1;
                    }
                }

                final ImageView mailHissu = (ImageView) findViewById(R.id.movieMailHissu);
                final ImageView telHissu = (ImageView) findViewById(R.id.movieTelHissu);
                ProgramAdapter pgAdapter = new ProgramAdapter(getApplicationContext(), R.layout.program_spinner,
                        nameList, dayOfWeekList, iconImageList, iconImageColor);
                selectPgSpinner = (Spinner) findViewById(R.id.movieProgramSp);
                selectPgSpinner.setAdapter(pgAdapter);
                // A restored position, when present, replaces the intent's program immediately
                // below.
                selectPgSpinner.setSelection(mSelectProgramPosition);

                // 画面復元時は選択を戻す
                if(savedInstanceState != null) {
                    // Restores the position, not the id, so it assumes the same program order as
                    // before.
                    selectPgSpinner.setSelection(savedInstanceState.getInt("MOVIE_PROGRAM"));
                }

                // spinner選択時のリスナーをセット
                selectPgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Each selection recomputes every required flag and asterisk icon from that
                    // program's entries, and a flag counts only when it equals "1". For example
                    // position 2 reads pg_mail.get(2), which is the second program's
                    // mv_require_mail_flg. The placeholder row makes every field optional.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // 番組ごとの必須項目の切り替え
                        if ("1".equals(pg_mail.get(position))) {
                            requiredMail = true;
                            mailHissu.setVisibility(View.VISIBLE);
                        } else {
                            requiredMail = false;
                            mailHissu.setVisibility(View.GONE);
                        }
                        if ("1".equals(pg_tel.get(position))) {
                            requiredTel = true;
                            telHissu.setVisibility(View.VISIBLE);
                        } else {
                            requiredTel = false;
                            telHissu.setVisibility(View.GONE);
                        }
                        if ("1".equals(pg_username.get(position))) {
                            requiredName = true;
                            nameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredName = false;
                            nameHissuIcon.setVisibility(View.GONE);
                        }
                        if ("1".equals(pg_furigana.get(position))) {
                            requiredFurigana = true;
                            furiganaHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredFurigana = false;
                            furiganaHissuIcon.setVisibility(View.GONE);
                        }
                        if ("1".equals(pg_nickname.get(position))) {
                            requiredNickname = true;
                            nicknameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredNickname = false;
                            nicknameHissuIcon.setVisibility(View.GONE);
                        }
                        // freetext(要望)の表示
                        if ("1".equals(pg_freetext_flag.get(position))) {
                            // The free-text box is shown only when the flag is "1" and the text is
                            // non-empty.
                            if(!"".equals(pg_freetext.get(position))) {
                                TextView freeTextView = findViewById(R.id.freeTextView);
                                freeTextView.setText(pg_freetext.get(position));
                                findViewById(R.id.freeTextLayout).setVisibility(View.VISIBLE);
                            }else{
                                findViewById(R.id.freeTextLayout).setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.freeTextLayout).setVisibility(View.GONE);
                        }

                        // The zip flag drives two icons and the postcode and address-city checks
                        // in validation.
                        if ("1".equals(pg_zip.get(position))) {
                            requiredZip = true;
                            zipHissuIcon.setVisibility(View.VISIBLE);
                            postcodeHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredZip = false;
                            zipHissuIcon.setVisibility(View.GONE);
                            postcodeHissuIcon.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }); // リスナーの終わり
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * OK logs the screen the user left from and, when the activity was opened through a start
     * link, reopens MainActivity with CLEAR_TOP. It then finishes. Cancel only closes the dialog.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);

        dispHomeDialog.setTitle(R.string.alert_title_backhome);
        dispHomeDialog.setMessage(R.string.contribution_backhome_alert_msg);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (movieContributionLayout.getVisibility() == View.VISIBLE) {
                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_input_prev");
                } else if (movieConfirmLayout.getVisibility() == View.VISIBLE) {
                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_confirm_prev");
                }
                // Without the start-link flag it just finishes and returns to whatever activity
                // lies below.
                if (MovieActivity.this.startLinkFlag) {
                    Intent i = new Intent(MovieActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing!
            }
        });

        // Create the Dialog
        dispHomeDialog.create();
    }

    // サーバーに繋がらない時のダイアログ
    private void showServerErrorDialog() {
        // Every load failure ends here. Its OK button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Rebuilt on each failed validation so the dialog carries the current movieErr text.
     */
    private void createMovieAlertDialog() {

        movieErrDialog = new AlertDialog.Builder(this);

        movieErrDialog.setMessage(movieErr);
        movieErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing!
            }
        });

        // Create the Dialog
        movieErrDialog.create();
    }

    /**
     * Error dialog with the image-loading message; OK only dismisses it.
     */
    private void showImageAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_loading_image_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Send-failure dialog. OK only dismisses it, and the callers have already switched back to the
     * confirm screen.
     */
    private void showSendErrorDialog() {
        // Every failure returns to the confirm screen, so its navigation comes back too.
        showBottomNavigation();
        findViewById(R.id.btnHeaderBack).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_sending_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    // 投稿データをJSONにまとめる
    private JSONObject getContributionData() {
        // Builds the JSON posted by uploadContributionData from the current widgets and the slot
        // metadata. Non-empty personal fields are staged in a preferences editor that is applied
        // only when the save-user box is checked. A JSONException is logged, and the partly filled
        // object is still returned.
        JSONObject jsonObject = new JSONObject();

        // 次回入力用に保管する
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        try {
            // Maps spinner position N in pgId to moviePgList index N-1, as the confirm screen
            // does.
            jsonObject.put("pg_id",moviePgList.get(Integer.valueOf(pgId) - 1).getId());

            KeyValuePair takePref = (KeyValuePair) selectMoviePrefSpinner.getSelectedItem();
            jsonObject.put("prefcode",takePref.getKey());

            KeyValuePair takeCity = (KeyValuePair) selectMovieCitySpinner.getSelectedItem();
            // As in validation, the visible control decides: the spinner's city code when the list
            // is shown, otherwise the free-text city name in the citycode field.
            if(findViewById(R.id.takeCitySpParent).getVisibility() == View.VISIBLE) {
                jsonObject.put("citycode", takeCity.getKey());
            }else{
                jsonObject.put("citycode", cityEdit.getText().toString());
            }
            jsonObject.put("townname", townEdit.getText().toString());

            String postcode = address_postcodeEdit.getText().toString();
            jsonObject.put("address_postcode", postcode);
            // Empty values are sent but never staged, so they cannot erase earlier stored entries.
            if(!"".equals(postcode)) editor.putString("ZIP_CODE", postcode);

            KeyValuePair addressPref = (KeyValuePair) selectAddressPrefSpinner.getSelectedItem();
            jsonObject.put("address_prefcode", addressPref.getKey());
            // The address prefecture is staged even when unchanged, while the shooting-place
            // prefecture is never stored.
            editor.putString("PREF_CODE", addressPref.getKey());
            editor.putString("PREF_NAME", addressPref.getValue());

            if(findViewById(R.id.movieCitySpParent).getVisibility() == View.VISIBLE) {
                // リスト表示中は市区町村コードを送る
                KeyValuePair addressCity = (KeyValuePair) selectAddressCitySpinner.getSelectedItem();
                jsonObject.put("address_citycode", addressCity.getKey());
                if(!"".equals(addressCity.getKey()))
                    editor.putString("CITY_CODE", addressCity.getKey());
                if(!"".equals(addressCity.getValue()))
                    editor.putString("CITY_NAME", addressCity.getValue());
            }else{
                jsonObject.put("address_citycode", address_cityEdit.getText().toString());
                if(!"".equals(address_cityEdit.getText().toString())){
                    // A free-text city clears any stored CITY_CODE, so setCityList later prefers
                    // the free-text CITY_NAME.
                    editor.putString("CITY_CODE", "");
                    editor.putString("CITY_NAME", address_cityEdit.getText().toString());
                }
            }

            String addressTown = address_townEdit.getText().toString();
            jsonObject.put("address_townname", addressTown);
            if(!"".equals(addressTown)) editor.putString("TOWN", addressTown);

            String addressFlat = address_flatEdit.getText().toString();
            jsonObject.put("address_flatname", addressFlat);
            if(!"".equals(addressFlat)) editor.putString("ROOM", addressFlat);

            jsonObject.put("name",nameEdit.getText().toString());
            if(!"".equals(nameEdit.getText().toString()))
                editor.putString("FULL_NAME", nameEdit.getText().toString());

            String furiganaText = furiganaEdit.getText().toString();
            jsonObject.put("furigana", furiganaText);
            if(!"".equals(furiganaText)) editor.putString("FURIGANA", furiganaText);

            jsonObject.put("nickname",nicknameEdit.getText().toString());
            if(!"".equals(nicknameEdit.getText().toString()))
                editor.putString("CONTRIBUTION_NAME", nicknameEdit.getText().toString());

            KeyValuePair sexPair = (KeyValuePair) selectSexSpinner.getSelectedItem();
            jsonObject.put("sex", sexPair.getKey());
            if(!"".equals(sexPair.getKey()))
                editor.putString("SEX", sexPair.getKey());

            // Age is sent but never stored; createAgeSpinner derives it from BIRTHDATE instead.
            KeyValuePair agePair = (KeyValuePair) selectAgeSpinner.getSelectedItem();
            jsonObject.put("age",agePair.getKey());

            String movieMail = mailEdit.getText().toString();
            jsonObject.put("mailaddress", movieMail);
            if(!"".equals(movieMail)) editor.putString("MAIL_ADDRESS", movieMail);

            String movieTel = telEdit.getText().toString();
            jsonObject.put("tel", movieTel);
            if(!"".equals(movieTel)) editor.putString("TEL_NUMBER", movieTel);

            jsonObject.put("comment",commentEdit.getText().toString());

            // Converted to half-width digits as in validation. yyyyMMddHHmm becomes
            // "yyyy-MM-dd HH:mm:00", and validation has already required 12 characters, so the
            // substrings stay in range.
            String shootdate  =  StringUtils.changeNumFullToHalf(takeDateEdit.getText().toString());
            String shy = shootdate.substring(0,4);
            String smt = shootdate.substring(4,6);
            String sd = shootdate.substring(6,8);
            String sh = shootdate.substring(8,10);
            String sm = shootdate.substring(10,12);

            jsonObject.put("shootdate", shy+"-"+smt+"-"+sd+" "+sh+":"+sm+":00");

            CheckBox saveUserCheck = findViewById(R.id.movieSaveUserCheck);
            // Nothing staged above is stored unless this box is checked.
            if(saveUserCheck.isChecked()) {
                editor.apply();
            }

            // Missing metadata is sent as empty strings by nvl.
            jsonObject.put("exif1_date", nvl(movieFileTime,""));
            jsonObject.put("exif1_latitude", nvl(movieFileLatitude,""));
            jsonObject.put("exif1_longitude", nvl(movieFileLongitude,""));
            jsonObject.put("exif1_altitude", nvl(movieFileAltitude,""));
            jsonObject.put("exif1_model", nvl(movieFileModel,""));
            jsonObject.put("exif2_date", nvl(movieFile2Time,""));
            jsonObject.put("exif2_latitude", nvl(movieFile2Latitude,""));
            jsonObject.put("exif2_longitude", nvl(movieFile2Longitude,""));
            jsonObject.put("exif2_altitude", nvl(movieFile2Altitude,""));
            jsonObject.put("exif2_model", nvl(movieFile2Model,""));
            jsonObject.put("exif3_date", nvl(movieFile3Time,""));
            jsonObject.put("exif3_latitude", nvl(movieFile3Latitude,""));
            jsonObject.put("exif3_longitude", nvl(movieFile3Longitude,""));
            jsonObject.put("exif3_altitude", nvl(movieFile3Altitude,""));
            jsonObject.put("exif3_model", nvl(movieFile3Model,""));
            // Sent as stored in preferences, or as empty strings when absent.
            String rnbId = pref.getString("rnb_id", "");
            String rnbKey = pref.getString("rnb_key", "");
            jsonObject.put("rnb_id", rnbId);
            jsonObject.put("rnb_key", rnbKey);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jsonObject;
    }

    // ★投稿データの送信
    private void uploadContributionData(JSONObject jsonObject) {
        // Posts the JSON text as a file named contributionData.txt in form field CT, encoded with
        // the platform default charset. The response must hold a JSON array whose first item has
        // responseCode "0" and a non-empty recordId. Then each filled slot is copied to a
        // record-named cache file and uploaded. Any failure returns the user to the confirm screen
        // with the error dialog.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String res = null;

                String url = SpAppURL.CONTRIBUTION;
                HttpManager httpManager = new HttpManager();
                try {
                    res = httpManager.doFileUpload(url, "CT", "contributionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showBottomNavigation();
                    showSendErrorDialog();
                    return;
                }
                Log.d(TAG, response);
                // Drops everything before the first "[" before parsing, so "x[{...}]" parses as
                // "[{...}]". A response with no "[" counts as a failure.
                int pos = response.indexOf("[");
                if (pos < 0) {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                String jsonText = response.substring(pos, response.length());

                // JSONに変換できるかのチェック
                try {
                    JSONArray dataArray = new JSONArray(jsonText);
                    JSONObject item;
                    if (dataArray.length() == 0) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showBottomNavigation();
                        showSendErrorDialog();
                        return;
                    }
                    item = (JSONObject) dataArray.get(0);
                    if (!JSONUtils.optString(item, "responseCode").equals("0")) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showBottomNavigation();
                        showSendErrorDialog();
                        return;
                    }
                    String recordId = JSONUtils.optString(item, "recordId");
                    if (recordId.equals("")) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showBottomNavigation();
                        showSendErrorDialog();
                        return;
                    }
                    // All flags for filled slots are set before the first upload starts, so an
                    // upload that finishes early still sees the others pending and cannot call
                    // setCompleted too soon.
                    uploading1 = false;
                    uploading2 = false;
                    uploading3 = false;


                    // 動画をアップロードする
                    boolean sendMovie1 = !StringUtils.isEmptyTrm(movieFilePath);
                    boolean sendMovie2 = !StringUtils.isEmptyTrm(movieFilePath2);
                    boolean sendMovie3 = !StringUtils.isEmptyTrm(movieFilePath3);
                    if (sendMovie1) {
                        uploading1 = true;
                    }
                    if (sendMovie2) {
                        uploading2 = true;
                    }
                    if (sendMovie3) {
                        uploading3 = true;
                    }
                    // ★一時ファイルにコピーしてからアップロードする
                    if (sendMovie1) {
                        // Copies and uploads go slot by slot, but each upload runs in the
                        // background, so uploads overlap. If a later slot's copy fails, the
                        // remaining slots stop while uploads already started continue.
                        if (saveTempMovie(recordId, 1)) {
                            uploadMovie(1);
                        } else {
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showBottomNavigation();
                            showSendErrorDialog();
                            return;
                        }
                    }
                    if (sendMovie2) {
                        if (saveTempMovie(recordId, 2)) {
                            uploadMovie(2);
                        } else {
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showBottomNavigation();
                            showSendErrorDialog();
                            return;
                        }
                    }
                    if (sendMovie3) {
                        if (saveTempMovie(recordId, 3)) {
                            uploadMovie(3);
                        } else {
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showBottomNavigation();
                            showSendErrorDialog();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showBottomNavigation();
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.toString());
    }

    // ★拡張子の取得
    public String getExtension(String fileName) {
        // Returns the text after the last dot: "default.mp4" gives "mp4" and "a.b.jpg" gives
        // "jpg". A name with no dot comes back whole, and a null name throws NullPointerException.
        String[] parts = fileName.split("\\.");
        return parts[parts.length - 1];
    }

    // ★選択ファイルを一時ファイルへコピーする
    private boolean saveTempMovie(String recordId, int index) {
        // Copies the slot's content URI to cacheDir/<prefix><recordId>.<extension>, with prefix a,
        // b or c for slots 1 to 3, and records that path for uploadMovie. For example record id 57
        // with the name default.mp4 in slot 2 gives b57.mp4. Returns false for an index outside 1
        // to 3 or when opening, copying or closing fails.
        final String filePath;
        String fileName;

        if (index == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("a").append(recordId).append(".").append(getExtension(movieFileName));
            fileName = sb.toString();
            movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + fileName;
            filePath = movieFilePathTmp;
        }else if (index ==2 ){
            StringBuilder sb = new StringBuilder();
            sb.append("b").append(recordId).append(".").append(getExtension(movieFileName2));
            fileName = sb.toString();
            movieFilePathTmp2 = getCacheDir().getAbsolutePath() + "/" + fileName;
            filePath = movieFilePathTmp2;
        }else if (index ==3 ){
            StringBuilder sb = new StringBuilder();
            sb.append("c").append(recordId).append(".").append(getExtension(movieFileName3));
            fileName = sb.toString();
            movieFilePathTmp3 = getCacheDir().getAbsolutePath() + "/" + fileName;
            filePath = movieFilePathTmp3;
        }else {
            return false;
        }

        FileChannel out = null;
        ReadableByteChannel ch = null;
        InputStream input = null;
        boolean result = true;

        String movieFilePath;
        if (index == 1) {
            movieFilePath = this.movieFilePath;
        }else if (index ==2 ){
            movieFilePath = this.movieFilePath2;
        }else if (index ==3 ){
            movieFilePath = this.movieFilePath3;
        }else {
            return false;
        }
        FileOutputStream outStream = null;
        try {
            // Opens the slot's content URI through the content resolver, so files the app cannot
            // read directly can still be copied.
            input = getContentResolver().openInputStream(Uri.parse(movieFilePath));
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            return false;
        }

        try {
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(filePath);
            out = outStream.getChannel();
            // Copies through a 4096-byte buffer. flip prepares the bytes just read for writing,
            // clear prepares the buffer for the next read, and read returns -1 at the end of the
            // stream.
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (ch.read(buf) != -1) {
                buf.flip();
                out.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            result = false;
        } finally {
            // Each handle is closed in its own try, so one failed close still lets the others run;
            // any failure turns the result false.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d("input.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    Log.d("ch.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.d("outStream.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("out.close-IOE", e.getMessage());
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * ファイルをキャッシュにコピーしてEXIF情報を読み取る
     */
    private boolean saveEXIFMovie(int index) {
        // Uses the same copy loop as saveTempMovie but with the fixed names a, b or c plus the
        // extension, so each send overwrites the previous copy. Metadata goes into the slot's
        // movieFile* fields only where the tag is present, so capture-time values survive files
        // without tags. The returned result reflects only the copy; metadata errors are logged and
        // do not make it fail.
        final String filePath;
        String fileName;
        String movieFilePath;
        if( index == 1 ){
            StringBuilder sb = new StringBuilder();
            fileName = sb.append("a").append(".").append(getExtension(movieFileName)).toString();
            filePath = getCacheDir().getAbsolutePath() + "/" + fileName;
            movieFilePath = this.movieFilePath;
        } else if( index == 2 ) {
            StringBuilder sb = new StringBuilder();
            fileName = sb.append("b").append(".").append(getExtension(movieFileName2)).toString();
            filePath = getCacheDir().getAbsolutePath() + "/" + fileName;
            movieFilePath = this.movieFilePath2;
        } else if( index == 3 ) {
            StringBuilder sb = new StringBuilder();
            fileName = sb.append("c").append(".").append(getExtension(movieFileName3)).toString();
            filePath = getCacheDir().getAbsolutePath() + "/" + fileName;
            movieFilePath = this.movieFilePath3;
        } else {
            return false;
        }

        FileChannel out = null;
        ReadableByteChannel ch = null;
        InputStream input = null;
        boolean result = true;
        FileOutputStream outStream = null;
        try {
            input = getContentResolver().openInputStream(Uri.parse(movieFilePath));
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            return false;
        }
        try {
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(filePath);
            out = outStream.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (ch.read(buf) != -1) {
                buf.flip();
                out.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            result = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d("input.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    Log.d("ch.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.d("outStream.close-IOE", e.getMessage());
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("out.close-IOE", e.getMessage());
                    result = false;
                }
            }
        }
        // Metadata is read from the local cache copy through a file URI, not from the original
        // content URI.
        Uri uri = Uri.fromFile(new File(filePath));
        // 画像のEXIF情報を読み取る
        if (isPhoto) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (null != in) {
                    ExifInterface exifInterface;
                    // From API 24 ExifInterface reads from a stream. Older versions take a file
                    // path, which works here because the copy is a local file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        exifInterface = new ExifInterface(in);
                    }
                    else {
                        exifInterface = new ExifInterface(uri.getPath());
                    }
                    if(index == 1) {
                        String Model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (Model != null) {
                            this.movieFileModel = Model;
                        }
                        String DateTimeDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (DateTimeDigitized != null) {
                            // EXIF stores dates as "yyyy:MM:dd HH:mm:ss"; they are reformatted to
                            // "yyyy-MM-dd HH:mm:ss" for the server.
                            Date DateTimeDigitized_date = MyDateUtils.stringToDate(DateTimeDigitized, "yyyy:MM:dd HH:mm:ss");
                            this.movieFileTime = MyDateUtils.dateToString(DateTimeDigitized_date, "yyyy-MM-dd HH:mm:ss");
                        }
                        String GPSLatitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String GPSLongitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String GPSLatitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String GPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String GPSAltitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        // Latitude and longitude each need both their reference tag and their
                        // value tag; altitude needs only its value tag.
                        if (GPSLatitudeRef != null && GPSLatitude != null) {
                            this.movieFileLatitude = ExifLatitudeToDegrees(GPSLatitudeRef, GPSLatitude);
                        }
                        if (GPSLongitudeRef != null && GPSLongitude != null) {
                            this.movieFileLongitude = ExifLongitudeToDegrees(GPSLongitudeRef, GPSLongitude);
                        }
                        if (GPSAltitude != null) {
                            this.movieFileAltitude = ExifAltitudeToDegrees(GPSAltitude);
                        }
                    }
                    else if(index == 2) {
                        String Model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (Model != null) {
                            this.movieFile2Model = Model;
                        }
                        String DateTimeDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (DateTimeDigitized != null) {
                            Date DateTimeDigitized_date = MyDateUtils.stringToDate(DateTimeDigitized, "yyyy:MM:dd HH:mm:ss");
                            this.movieFile2Time = MyDateUtils.dateToString(DateTimeDigitized_date, "yyyy-MM-dd HH:mm:ss");
                        }
                        String GPSLatitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String GPSLongitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String GPSLatitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String GPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String GPSAltitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        if (GPSLatitudeRef != null && GPSLatitude != null) {
                            this.movieFile2Latitude = ExifLatitudeToDegrees(GPSLatitudeRef, GPSLatitude);
                        }
                        if (GPSLongitudeRef != null && GPSLongitude != null) {
                            this.movieFile2Longitude = ExifLongitudeToDegrees(GPSLongitudeRef, GPSLongitude);
                        }
                        if (GPSAltitude != null) {
                            this.movieFile2Altitude = ExifAltitudeToDegrees(GPSAltitude);
                        }
                    }
                    else if(index == 3) {
                        String Model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (Model != null) {
                            this.movieFile3Model = Model;
                        }
                        String DateTimeDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (DateTimeDigitized != null) {
                            Date DateTimeDigitized_date = MyDateUtils.stringToDate(DateTimeDigitized, "yyyy:MM:dd HH:mm:ss");
                            this.movieFile3Time = MyDateUtils.dateToString(DateTimeDigitized_date, "yyyy-MM-dd HH:mm:ss");
                        }
                        String GPSLatitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String GPSLongitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String GPSLatitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String GPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String GPSAltitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        if (GPSLatitudeRef != null && GPSLatitude != null) {
                            this.movieFile3Latitude = ExifLatitudeToDegrees(GPSLatitudeRef, GPSLatitude);
                        }
                        if (GPSLongitudeRef != null && GPSLongitude != null) {
                            this.movieFile3Longitude = ExifLongitudeToDegrees(GPSLongitudeRef, GPSLongitude);
                        }
                        if (GPSAltitude != null) {
                            this.movieFile3Altitude = ExifAltitudeToDegrees(GPSAltitude);
                        }
                    }
                    in.close();
                }
            } catch (IOException e) {
                e.getStackTrace();
                Log.e("ExifActivity", e.getMessage());
            }
        }
        else {
            // メタデータ抽出の分岐（動画）
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // Videos take the container-metadata branch. Altitude and model are not read here, so
            // those fields keep their earlier values.
            mediaMetadataRetriever.setDataSource(this.getApplicationContext(), uri);
            if(index == 1) {
                // The location string is split before each sign and on "/", keeping "-" and
                // dropping "+". For "+12.5-34.5/" the split gives ["", "12.5", "-34.5"], so index 1
                // holds latitude and index 2 longitude.
                String gps_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (gps_text != null && !gps_text.equals("")){
                    String[] gps_array = gps_text.replace("+", "/").replace("-", "/-").split("/");
                    this.movieFileLatitude = gps_array[1];
                    this.movieFileLongitude = gps_array[2];
                }
                String date_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (date_text != null && !date_text.equals("")) {

                    // The container date is parsed as UTC and printed in the device's default time
                    // zone, because sdf has no zone set. For example 12:00:00 UTC becomes 21:00:00
                    // on a UTC+9 device.
                    SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date parsed = parser.parse(date_text);
                        if(parsed != null) {
                            this.movieFileTime = sdf.format(parsed);
                        }else{
                            this.movieFileTime = null;
                        }
                    } catch (ParseException e) {
                        // An unparsable date leaves the slot's earlier time value in place.
                        e.printStackTrace();
                    }
                }
            }
            else if(index == 2) {
                String gps_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (gps_text != null && !gps_text.equals("")){
                    String[] gps_array = gps_text.replace("+", "/").replace("-", "/-").split("/");
                    this.movieFile2Latitude = gps_array[1];
                    this.movieFile2Longitude = gps_array[2];
                }
                String date_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (date_text != null && !date_text.equals("")) {

                    SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date parsed = parser.parse(date_text);
                        if(parsed != null) {
                            this.movieFile2Time = sdf.format(parsed);
                        }else{
                            this.movieFile2Time = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(index == 3) {
                String gps_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (gps_text != null && !gps_text.equals("")){
                    String[] gps_array = gps_text.replace("+", "/").replace("-", "/-").split("/");
                    this.movieFile3Latitude = gps_array[1];
                    this.movieFile3Longitude = gps_array[2];
                }
                String date_text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (date_text != null && !date_text.equals("")) {

                    SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date parsed = parser.parse(date_text);
                        if(parsed != null) {
                            this.movieFile3Time = sdf.format(parsed);
                        }else{
                            this.movieFile3Time = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Log.e(TAG, "release", e);
            }
        }
        return result;
    }
    /**
     * Converts an EXIF "deg/den,min/den,sec/den" rational triple to decimal degrees. For example
     * "43/1,30/1,1800/100" gives 43 + 30/60 + 18/3600 = 43.505. Blank input returns an empty
     * string.
     */
    private String ExifHourMinSecToDegrees(String HourMinSec) {
        // 60進法から10進法への変換
        if (StringUtils.isEmptyTrm(HourMinSec)) {
            return "";
        }
        // Requires at least three comma-separated parts, each holding exactly one "/" between
        // integers; otherwise the array access or parseInt throws.
        String[] dms = HourMinSec.split(",", 0);
        String[] h = dms[0].split("/", 0);
        String[] m = dms[1].split("/", 0);
        String[] s = dms[2].split("/", 0);
        int hNum = Integer.parseInt(h[0]);
        int hDen = Integer.parseInt(h[1]);
        int mNum = Integer.parseInt(m[0]);
        int mDen = Integer.parseInt(m[1]);
        int sNum = Integer.parseInt(s[0]);
        int sDen = Integer.parseInt(s[1]);
        double vh = ((double) hNum / (double) hDen);
        double vm = ((double) mNum / (double) mDen / 60);
        double vs = ((double) sNum / (double) sDen / 3600);
        double degrees = vh + vm + vs;
        return String.valueOf(degrees);
    }
    /**
     * Divides a rational altitude such as "1500/10" to get 150.0. Blank input returns an empty
     * string.
     */
    private String ExifAltitudeToDegrees(String altitude) {
        // 分数表記の高度を小数に変換
        if (StringUtils.isEmptyTrm(altitude)) {
            return "";
        }
        String[] a = altitude.split("/", 0);
        double aNum = Double.parseDouble(a[0]);
        double aDen = Double.parseDouble(a[1]);
        double va = aNum / aDen;
        return String.valueOf(va);
    }
    /**
     * A reference of "S" makes the latitude negative; any other reference keeps it positive. For
     * example "S" with "43/1,30/1,0/1" gives -43.5.
     */
    private String ExifLatitudeToDegrees(String NorthOrSouth, String HourMinSec) {
        // 緯度
        if (StringUtils.isEmptyTrm(NorthOrSouth) || StringUtils.isEmptyTrm(HourMinSec)) {
            return "";
        }
        double dd = (NorthOrSouth.equals("S"))? -1 : 1;
        dd = dd * Double.parseDouble(ExifHourMinSecToDegrees(HourMinSec));
        return String.valueOf(dd);
    }
    /**
     * A reference of "W" makes the longitude negative; for example "W" with "10/1,15/1,0/1" gives
     * -10.25.
     */
    private String ExifLongitudeToDegrees(String EastOrWest, String HourMinSec) {
        // 経度
        if (StringUtils.isEmptyTrm(EastOrWest) || StringUtils.isEmptyTrm(HourMinSec)) {
            return "";
        }
        double dd = (EastOrWest.equals("W"))? -1 : 1;
        dd = dd * Double.parseDouble(ExifHourMinSecToDegrees(HourMinSec));
        return String.valueOf(dd);
    }

    // ★動画のアップロード
    private void uploadMovie(final int index) {
        // Uploads the slot's cache copy made by saveTempMovie. A JSON-array response whose first
        // item has responseCode "0" clears that slot's flag, and whichever upload leaves all three
        // flags false calls setCompleted. Any other outcome returns to the confirm screen with the
        // error dialog, and the other slots' uploads are not cancelled.
        final String filePath;
        if (index == 1) {
            filePath = movieFilePathTmp;
        }else if (index == 2) {
            filePath = movieFilePathTmp2;
        }else if (index == 3) {
            filePath = movieFilePathTmp3;
        }else {
            return;
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String res = null;

                String url = SpAppURL.CONTRIBUTION_MEDIA;
                HttpManager httpManager = new HttpManager();
                try {
                    // isMovie reflects the kind of file picked or captured most recently, and it
                    // applies to all three slots.
                    res = httpManager.doFileUpload(url, (isMovie? "movie" : "picture"), params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showBottomNavigation();
                    showSendErrorDialog();
                    return;
                }

                try {
                    // Unlike the form response, this one is parsed as-is, with no skipping to the
                    // first "[".
                    JSONArray dataArray = new JSONArray(response);
                    if (dataArray.length() == 0) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showBottomNavigation();
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject ItemJson = (JSONObject) dataArray.get(0);
                    if (!JSONUtils.optString(ItemJson, "responseCode").equals("0")) {
                        Log.v("RESPONSE", JSONUtils.optString(ItemJson, "responseCode").toString());
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showBottomNavigation();
                        showSendErrorDialog();
                        return;
                    } else {
                        if (index == 1) {
                            uploading1 = false;
                        } else if (index == 2) {
                            uploading2 = false;
                        } else if (index == 3) {
                            uploading3 = false;
                        }
                        // The last successful upload to finish triggers completion; a failed slot
                        // keeps its flag set, so completion never runs after a failure.
                        if (!uploading1 && !uploading2 && !uploading3) {
                            setCompleted();
                        }
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showBottomNavigation();
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
    }

    // 送信完了とポイント付与
    private void setCompleted() {
        ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_end");
        // Switches the end screen from its sending view to its completion view.
        sendingLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);
        // Asks the base activity to award points with type "3" and the selected program's id.
        super.callPointAddApiWithType(ACTION_MOVIE, moviePgList.get(Integer.valueOf(pgId) - 1).getId());

    }


    ////////// ☆ライフサイクル系
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The location updates a slot-1 capture started end with the screen.
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }
    //-----------------------------------------------------
    // API29未満に対応する
    //-----------------------------------------------------
    @Override
    public void onResume() {
        // Below API 29 this redraws thumbnails from the restored paths. After that, on every
        // resume, the open-row flags show again the slot rows the user had opened.
        super.onResume();
        // 動画ファイル選択(関連)API29未満に対応する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Slot 1 is redrawn on every resume below API 29, including right after a pick,
            // because a path is present.
            String filePath = movieFilePath;
            if (filePath != null)
                reCreateThumb(filePath, 1, this.isPhoto);
            filePath = movieFilePath2;
            // Slots 2 and 3 are redrawn, and their rows opened, only while the row is still
            // hidden, which is the state after recreation.
            if (filePath != null && findViewById(R.id.movieLayout2).getVisibility() == View.GONE) {
                reCreateThumb(filePath, 2, this.isPhoto);
                findViewById(R.id.addMovieButton1).setVisibility(View.GONE);
                findViewById(R.id.movieLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addMovieButton2).setVisibility(View.VISIBLE);
            }
            filePath = movieFilePath3;
            if (filePath != null && findViewById(R.id.movieLayout3).getVisibility() == View.GONE) {
                reCreateThumb(filePath, 3, this.isPhoto);
                findViewById(R.id.addMovieButton2).setVisibility(View.GONE);
                findViewById(R.id.movieLayout3).setVisibility(View.VISIBLE);
            }
        }

        // 動画ファイル選択欄の表示を復元する
        if (isDispFileSelect2){
            // Reapplies the add-button chain: opening slot 3 also hides the second add button.
            findViewById(R.id.movieLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.addMovieButton1).setVisibility(View.GONE);
            findViewById(R.id.addMovieButton2).setVisibility(View.VISIBLE);
        }
        if (isDispFileSelect3){
            findViewById(R.id.movieLayout3).setVisibility(View.VISIBLE);
            findViewById(R.id.addMovieButton2).setVisibility(View.GONE);
        }
    }

    // ★戻るキーは確認画面から入力画面へ戻るか、ホームへ戻るダイアログを出す
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key-down, swallows the menu key, and swallows every key while the end screen shows,
        // so sending cannot be left with the back key. Back on the confirm screen returns to
        // input; anywhere else it opens the home dialog. Key-up events and other keys go to the
        // default handling.
        // Without a network onCreate wired no screen, so keys take the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && movieEndLayout != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || movieEndLayout.getVisibility() == View.VISIBLE) {
                // メニューキーと送信画面表示中は何もしない
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (this.movieConfirmLayout.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    this.movieConfirmLayout.setVisibility(View.GONE);
                    this.movieContributionLayout.setVisibility(View.VISIBLE);
                    ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_movie_confirm_prev");
                } else {
                    dispHomeDialog.show();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Camera capture target and the URI that onActivityResult reads results from. The result
     * handlers shown here write only this one; the other two are saved and restored.
     */
    private Uri mImageUri;
    private Uri mImageUri2;
    private Uri mImageUri3;
    // ★動画の取得
    ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        // GetContent result for videos from API 29. It resolves a usable URI and file name, stores
        // them in the current slot, and shows a thumbnail from loadThumbnail.
        @Override
        public void onActivityResult(Uri uri) {
            // Set even when the user cancels, so a cancelled pick still switches the upload field
            // to "movie".
            isMovie = true;
            if (uri != null) {
                String uriStr;
                String[] projection = { MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int idCol = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int titleCol = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int mimeTypeCol = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                String mime = cursor.getString(mimeTypeCol);
                long videoId = cursor.getLong(idCol);
                // When the provider reports a nonzero MediaStore id, the URI is rebuilt as the
                // video collection URI with that id. Otherwise the returned URI is kept.
                if (videoId != 0) {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            videoId);
                    uriStr = contentUri.toString();
                } else {
                    uriStr = uri.toString();
                }
                String title;
                // When VIDEO_MAP has an entry for the MIME type, the name becomes "default." plus
                // that extension, which is all getExtension needs. Otherwise the provider's
                // display name is kept.
                if (MyMimeTypeUtils.VIDEO_MAP.containsKey(mime)) {
                    title = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mime);
                } else {
                    title = cursor.getString(titleCol);
                }
                if (selectedMovieButtonNo == 1) {
                    movieFilePath= uriStr;
                    movieFileName= title;
                } else if (selectedMovieButtonNo == 2) {
                    movieFilePath2= uriStr;
                    movieFileName2= title;
                } else if (selectedMovieButtonNo == 3) {
                    movieFilePath3= uriStr;
                    movieFileName3= title;
                }
                cursor.close();

                // Target size is the dpi-derived window fields minus 60. loadThumbnail needs API
                // 29, which holds because this launcher is used only from API 29.
                int maxWidth = windowWidth - 60;
                int maxHeight = windowHeight - 60;
                Bitmap thumbnail = null;
                try {
                    Size size = new Size(maxWidth, maxHeight);
                    thumbnail = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(uriStr), size, null);
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }

                if (selectedMovieButtonNo == 1) {
                    findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
                    movieImg.setImageBitmap(thumbnail);
                    movieThumbLayout.setVisibility(View.VISIBLE);

                    // Only slot 1 receives capture-time values, so only slot 1 is cleared, keeping
                    // an earlier capture's time, model or location off a newly picked file.
                    movieFileTime = null;
                    movieFileModel = null;
                    movieFileLatitude = null;
                    movieFileLongitude = null;
                    movieFileAltitude = null;

                } else if (selectedMovieButtonNo == 2) {
                    findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
                    movieImg2.setImageBitmap(thumbnail);
                    movieThumbLayout2.setVisibility(View.VISIBLE);
                } else if (selectedMovieButtonNo == 3) {
                    findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
                    movieImg3.setImageBitmap(thumbnail);
                    movieThumbLayout3.setVisibility(View.VISIBLE);
                }
            }
        }
    });
    /**
     * GetContent result for photos from API 29. It keeps the returned URI as-is, takes the name
     * from IMAGE_MAP or the display name, and decodes a reduced bitmap for the thumbnail.
     */
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            // Set even when the user cancels, so a cancelled pick still switches the upload field
            // to "picture".
            isMovie = false;
            if (uri != null) {
                String uriStr = uri.toString();
                String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int titleCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int mimeTypeCol = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                String mime = cursor.getString(mimeTypeCol);
                String title;
                if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                    title = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mime);
                } else {
                    title = cursor.getString(titleCol);
                }
                if (selectedMovieButtonNo == 1) {
                    movieFilePath= uriStr;
                    movieFileName= title;
                } else if (selectedMovieButtonNo == 2) {
                    movieFilePath2= uriStr;
                    movieFileName2= title;
                } else if (selectedMovieButtonNo == 3) {
                    movieFilePath3= uriStr;
                    movieFileName3= title;
                }
                cursor.close();

                Bitmap thumbnail = null;
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions. When both dimensions are more than
                    // twice the target, the sample size is the largest power of two not above the
                    // smaller ratio. For example a 4000×3000 image with a 400×400 target gives
                    // ratios 10 and 7.5, floor 7, and the loop leaves 4, decoding a 1000×750
                    // bitmap. The stream is reopened because the bounds pass consumed it.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    float rvW = (float) options.outWidth / (windowWidth - 60);
                    float rvH = (float) options.outHeight / (windowHeight - 60);
                    if (rvW > 2 && rvH > 2) {
                        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                        int sampleSize = (int) Math.floor((rvW > rvH) ? rvH : rvW);
                        for (int i = 2; i <= sampleSize; i *= 2) {
                            sampleOptions.inSampleSize = i;
                        }
                        in.close();
                        in = getContentResolver().openInputStream(uri);
                        thumbnail = BitmapFactory.decodeStream(in, null, sampleOptions);
                    } else {
                        in.close();
                        in = getContentResolver().openInputStream(uri);
                        thumbnail = BitmapFactory.decodeStream(in);
                    }
                    in.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

                if (selectedMovieButtonNo == 1) {
                    findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
                    movieImg.setImageBitmap(thumbnail);
                    movieThumbLayout.setVisibility(View.VISIBLE);
                    movieFileTime = null;
                    movieFileModel = null;
                    movieFileLatitude = null;
                    movieFileLongitude = null;
                    movieFileAltitude = null;

                } else if (selectedMovieButtonNo == 2) {
                    findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
                    movieImg2.setImageBitmap(thumbnail);
                    movieThumbLayout2.setVisibility(View.VISIBLE);
                } else if (selectedMovieButtonNo == 3) {
                    findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
                    movieImg3.setImageBitmap(thumbnail);
                    movieThumbLayout3.setVisibility(View.VISIBLE);
                }
            }
        }
    });
    /**
     * Handles camera captures and the gallery picks made below API 29. It decides between the
     * camera output at mImageUri and the URI in the result intent, and stores that URI and the
     * provider's DATA value in the slot. It builds a thumbnail, and for a slot 1 capture it
     * records the time, device model and location. Every capture also writes the current time into
     * the shooting-date field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 動画取得する上での分岐
        if ((requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE)
                || (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE)
                || (requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO)
                || (requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO)) {

            // A cancelled or failed result leaves the slot unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // カメラ撮影結果の画像を取得してみる
            Bitmap newImg = null;
            try {
                // Tries to decode the photo capture target. For video captures and picks this
                // fails or finds nothing, the exception is ignored, and newImg is left as it is.
                newImg = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
            } catch (Exception ex) {

            }
            // Returns when there is no result intent and the capture target decodes to an empty
            // bitmap.
            if(data==null && (newImg!=null && newImg.getByteCount()==0)) {
                return;
            }
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Log.d("filePathColumn-length", String.valueOf(filePathColumn.length));

            Cursor cursor = null;
            // No intent together with a decodable image means a photo was taken into mImageUri.
            // Otherwise the intent's URI is used and becomes mImageUri, and the old mImageUri is
            // the fallback when the intent carries no URI.
            if(data==null && (newImg!=null && newImg.getByteCount()!=0)) {
                //カメラで撮影が行われた場合はこっち
                cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
            } else {
                Uri imgUri = data.getData();
                if (imgUri == null) {
                    imgUri = mImageUri;
                } else {
                    mImageUri = imgUri;
                }
                //ギャラリーから選択した場合はこっち
                cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);

            }
            cursor.moveToFirst();
            // The DATA column holds a file-system path. It becomes the slot's file name, which
            // feeds getExtension and, below API 29, createVideoThumbnail.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            String picturePath = null;
            String theName = null;
            // The stored path is always mImageUri as a string, after the branch above has set it
            // to the result's URI.
            if(selectedMovieButtonNo == 1){
                movieFilePath = mImageUri.toString();
                picturePath = movieFilePath;
                theName = movieFileName = cursor.getString(columnIndex);
            }else if(selectedMovieButtonNo == 2){
                movieFilePath2 = mImageUri.toString();
                picturePath = movieFilePath2;
                theName = movieFileName2 = cursor.getString(columnIndex);
            }else if(selectedMovieButtonNo == 3){
                movieFilePath3 = mImageUri.toString();
                picturePath = movieFilePath3;
                theName = movieFileName3 = cursor.getString(columnIndex);
            }
            Log.d("MovieActivity", "Movie file path:" + picturePath);
            cursor.close();

            Bitmap thumbnail = null;
            if ((requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) || (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE)) {
				// From API 29 the video thumbnail is a square of windowWidth minus 60. Below that
				// it is built from the DATA path as a MINI_KIND thumbnail.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int windowWidthParam = windowWidth - 60;
                    try {
                        Size size = new Size(windowWidthParam, windowWidthParam);
                        thumbnail = getApplicationContext().getContentResolver().loadThumbnail(
                                Uri.parse(picturePath),
                                size, null);
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                } else
					thumbnail = ThumbnailUtils.createVideoThumbnail(theName, MediaStore.Video.Thumbnails.MINI_KIND);
                isMovie = true;
            } else {
                try {
                    InputStream in = getContentResolver().openInputStream(Uri.parse(picturePath));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    float rvW = (float) options.outWidth / (windowWidth - 60);
                    float rvH = (float) options.outHeight / (windowHeight - 60);
                    if (rvW > 2 && rvH > 2) {
                        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                        int sampleSize = (int) Math.floor((rvW > rvH) ? rvH : rvW);
                        for (int i = 2; i <= sampleSize; i *= 2) {
                            sampleOptions.inSampleSize = i;
                        }
                        in.close();
                        in = getContentResolver().openInputStream(Uri.parse(picturePath));
                        thumbnail = BitmapFactory.decodeStream(in, null, sampleOptions);
                        Log.v("image", "Sample Size: 1/" + sampleOptions.inSampleSize);
                    } else {
                        in.close();
                        in = getContentResolver().openInputStream(Uri.parse(picturePath));
                        thumbnail = BitmapFactory.decodeStream(in);
                    }
                    in.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                // The photo branch uses the same sampled decode as mGetPhotoContent and marks the
                // upload field as "picture".
                isMovie = false;
            }
            if(selectedMovieButtonNo == 1) {
                movieImg.setImageBitmap(thumbnail);
                movieThumbLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;

                // カメラで撮影
                if ((requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE) || (requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO)) {
                    // A capture into slot 1 records the current time and Build.MODEL, then
                    // requests high-accuracy location updates. Each update that arrives overwrites
                    // slot 1's latitude, longitude and altitude.
                    movieFileTime = MyDateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;

                    // 撮影位置を取得する
                    // A new capture's updates replace those an earlier capture started.
                    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    // The callback is assigned before the permission check so that
                    // onRequestPermissionsResult can start updates with it after a grant.
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            if (location != null) {
                                MovieActivity.this.movieFileLatitude = String.valueOf(location.getLatitude());
                                MovieActivity.this.movieFileLongitude = String.valueOf(location.getLongitude());
                                MovieActivity.this.movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };
                    // Without the location permission, the permission is requested and the method
                    // returns here, and the grant handler starts the updates. This return also
                    // skips the shooting-date fill at the end of the method.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        return;
                    } else {
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                }
            }
            else if(selectedMovieButtonNo == 2) {
                movieImg2.setImageBitmap(thumbnail);
                movieThumbLayout2.setVisibility(View.VISIBLE);
                findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
            }
            else if(selectedMovieButtonNo == 3) {
                movieImg3.setImageBitmap(thumbnail);
                movieThumbLayout3.setVisibility(View.VISIBLE);
                findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
            }
            // カメラで撮影
            if ((requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE) || (requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO)) {
                // Fills the date field with the current time as yyyyMMddHHmm, the 12-digit form
                // the next button checks.
                Date date = new Date();
                String dateStr = MyDateUtils.dateToString(date, "yyyyMMddHHmm");
                takeDateEdit.setText(dateStr);
            }
        }
    }
    /**
     * Assigned in onActivityResult before the location permission request, so both are set when
     * onRequestPermissionsResult starts updates.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Writes the path back into the slot field, then builds a thumbnail. Photos use a sampled
     * bitmap decode, with the same rule as mGetPhotoContent. Videos use loadThumbnail at a square
     * of windowWidth minus 60 on API 29 and later, or createVideoThumbnail from the stored name
     * below that.
     */
    private void reCreateThumb (String filePath, int index, boolean photo) {
        Bitmap thumbnail = null;
        String filename = null;
        if( index == 1 ){
            filename = movieFileName;
            movieFilePath = filePath;
        } else if( index == 2 ) {
            filename = movieFileName2;
            movieFilePath2 = filePath;
        } else if( index == 3 ) {
            filename = movieFileName3;
            movieFilePath3 = filePath;
        } else {
            filename = null;
        }
        // The photo flag is the activity-wide mode, not the type of this slot's file.
        if (photo) {
            try {
                InputStream in = getContentResolver().openInputStream(Uri.parse(filePath));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                float rvW = (float) options.outWidth / (windowWidth - 60);
                float rvH = (float) options.outHeight / (windowHeight - 60);
                if (rvW > 2 && rvH > 2) {
                    BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                    int sampleSize = (int) Math.floor((rvW > rvH) ? rvH : rvW);
                    for (int i = 2; i <= sampleSize; i *= 2) {
                        sampleOptions.inSampleSize = i;
                    }
                    in.close();
                    in = getContentResolver().openInputStream(Uri.parse(filePath));
                    thumbnail = BitmapFactory.decodeStream(in, null, sampleOptions);
                    Log.v("image", "Sample Size: 1/" + sampleOptions.inSampleSize);
                } else {
                    in.close();
                    in = getContentResolver().openInputStream(Uri.parse(filePath));
                    thumbnail = BitmapFactory.decodeStream(in);
                }
                in.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int maxSize = windowWidth - 60;
                Size size = new Size(maxSize, maxSize);
                thumbnail = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(filePath), size, null);
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        } else {
            thumbnail = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        // 対象の枠にサムネイルを表示
        if (index == 2) {
            // An index outside 1 to 3 has no file name and is drawn into slot 1.
            movieImg2.setImageBitmap(thumbnail);
            movieThumbLayout2.setVisibility(View.VISIBLE);
            findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
        } else if (index == 3) {
            movieImg3.setImageBitmap(thumbnail);
            movieThumbLayout3.setVisibility(View.VISIBLE);
            findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
        } else {
            movieImg.setImageBitmap(thumbnail);
            movieThumbLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the substitute only for null; an empty target is returned unchanged.
     */
    public static String nvl(String target, String substitute) {
        return (target == null) ? substitute : target;
    }
}
