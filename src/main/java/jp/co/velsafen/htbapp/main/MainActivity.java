package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velsafen.htbapp.adapter.TopPageAdapter;
import jp.co.velsafen.htbapp.bean.SubscriptionInfoData;
import jp.co.velsafen.htbapp.bean.SubscriptionPresentData;
import jp.co.velsafen.htbapp.bean.TelopData;
import jp.co.velsafen.htbapp.fragment.TopGalleryFragment;
import jp.co.velsafen.htbapp.fragment.TopNewsFragment;
import jp.co.velsafen.htbapp.fragment.TopPointFragment;
import jp.co.velsafen.htbapp.fragment.TopSodaneFragment;
import jp.co.velsafen.htbapp.fragment.TopWeatherFragment;
import jp.co.velsafen.htbapp.fragment.TopYouTubeFlagment;
import jp.co.velsafen.htbapp.util.AppVersion;
import jp.co.velsafen.htbapp.util.EmergencyEventSwitch;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.HttpTaskSendDailyStep;
import jp.co.velsafen.htbapp.util.ImageManager;
import jp.co.velsafen.htbapp.util.StringUtils;
import jp.co.velsafen.htbapp.util.TopViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RnbBaseFragmentActivity, whose initBottomNavigation is called in onCreate right after
 * the content view is set. All menu, telop, ad and emergency state below lives only as long as
 * this instance, so a recreated activity starts again with default flags and empty counters.
 */
public class MainActivity extends RnbBaseFragmentActivity {

    /**
     * Intent extra keys read in onCreate and onNewIntent. A true from_specific marks a special
     * screen as already opened, is_youtube_live asks for the YouTube tab on first layout, and
     * target carries a link string that tryOpen follows.
     */
    static final String INTENT_EXTRA_FROM_SPECIFIC = "from_specific";
    static final String INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE = "is_youtube_live";
    static final String INTENT_EXTRA_KEY_TARGET = "target";

    private final boolean DEBUG = false;
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * レイアウト関連変数
     */
    Boolean isYouTubeLive = false;
    /**
     * User ID read from the rnb_id preference in onCreate; it stays empty when nothing is stored.
     */
    String mUserId;
    /**
     * Turns horizontal drags on the telop flipper into manual next or previous steps. It is built
     * in onCreate and fed by the flipper's touch listener, which getTelopData installs after each
     * successful fetch.
     */
    GestureDetector telopGesture;
    /**
     * True while a swipe-triggered telop out-animation is running, so onScroll ignores further
     * drags until telopListener clears it at the animation's end.
     */
    private boolean isTelopSliding;
    /**
     * Attached only to the out-animations that a swipe creates. Its end callback restores the
     * default right-in and left-out pair so automatic flipping moves forward again after a
     * backward swipe.
     */
    Animation.AnimationListener telopListener;
    // 画面サイズ
    int dispSizeX, dispSizeY;
    /**
     * Fifteen percent of the display height, computed in onCreate; for a display 1920 px tall this
     * is 288 px.
     */
    int doMoveDistanceY;
    // レイアウト
    Boolean isTopVisible = false;
    /**
     * Each flag is true while its menu panel is shown. The gray overlay's touch handler reads them
     * to decide which panel to close, and each close method clears its own flag, immediately or
     * one second later.
     */
    Boolean isLeftVisible = false;
    Boolean isRightVisible = false;
    Boolean isBottomVisible = false;
    /**
     * Stays true until the first window focus has sized the pager and chosen the start tab. Until
     * then the page listener and onResume skip setSelectFragment, because the pager height and
     * fragments are not settled yet.
     */
    Boolean isFirstLayout = true;
    /**
     * Set after the first successful telop response in this instance. Only then does getTelopData
     * consult the stored fetch time and apply its ten-minute throttle, so the first resume of each
     * instance always fetches.
     */
    Boolean hasLoadTelop = false;
    /**
     * Display density factor used to convert between dp and px, for example 3.0 on a 480 dpi
     * screen.
     */
    float density;
    /**
     * Filled from the default display in onCreate; its scaledDensity sizes the padding of the
     * blank telop line shown when the list is empty.
     */
    DisplayMetrics metrics;

    /**
     * Page indexes in the pager. They must match the order in which TopPageAdapter returns its
     * pages, because each fragment is found by the tag built from its index and the arrow
     * visibility depends on the first and last index.
     */
    final int TAB_NUM_WEATHER = 0;
    final int TAB_NUM_NEWS = 1;
    final int TAB_NUM_YOUTUBE = 2;
    final int TAB_NUM_SODANE = 3;
    final int TAB_NUM_GALLERY = 4;
    final int TAB_NUM_POINT = 5;

    TopPageAdapter topPageAdapter;
    TopViewPager topPager;
    TabLayout tabLayout;
    /**
     * Tab whose custom view setSelectFragment last raised; its top margin is set back to 10dp
     * before the next tab is raised, so only one tab looks lifted.
     */
    TabLayout.Tab selectedTab;
    /**
     * Cached YouTube page fragment, refreshed on first layout and whenever that tab is selected.
     * setSelectFragment stops its movie on every tab change, and tryOpen uses it to jump straight
     * to the tab.
     */
    TopYouTubeFlagment youTubeFragment;

    // メニュー（上・左・右・下）
    LinearLayout topMenuLayout;
    /**
     * Slide-in panels opened by the menu buttons and hidden by the matching close methods. No
     * opener for the top panel is set up in this class, though the overlay handler and
     * closeTopMenu still handle it when isTopVisible is set.
     */
    LinearLayout leftMenuLayout;
    LinearLayout rightMenuLayout;
    LinearLayout bottomMenuLayout;

    // テロップ用変数
    List<TelopData> telopList;
    /**
     * Rotating telop strip; every successful telop fetch removes its children and rebuilds them
     * from the server list.
     */
    ViewFlipper flipperView;
    /**
     * Number of telops in the latest fetch that carry a thumbnail file name; compared with
     * hashCount to know when all thumbnails have been resolved and the cache can be saved.
     */
    private int thumbCount;
    /**
     * Thumbnails resolved so far in the latest fetch, counting cache hits, finished downloads and
     * failed downloads alike, so it can reach thumbCount even when some downloads fail.
     */
    private int hashCount;
    /**
     * Maps file name to base64 PNG for the thumbnails of the current fetch. Download threads write
     * to it, which is why getTelopData creates it synchronized, and it is saved as the new cache
     * once hashCount reaches thumbCount.
     */
    private Map<String, String> thumbMap;

    /**
     * Dimming overlay shown behind an open menu; touching it closes whichever menu is open.
     */
    View grayView;

    /**
     * Rebuilds the tag that FragmentPagerAdapter gives the fragments it adds: "android:switcher:",
     * the pager's view id, a colon and the adapter's item id. With a pager id of 2131 and item id
     * 1 the tag is "android:switcher:2131:1". A lookup with it returns null for a page whose
     * fragment hasn't been created yet.
     */
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
    }

    /**
     * The body runs once per instance, on the first focus gain, because only then has the pager
     * been laid out with a real height. It fits the pager into the space left by the layout, then
     * selects the start page; later focus changes pass straight through to the base class.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFirstLayout) {

            int w, h, aw;
            // The first candidate height is half the display height less 25dp. With a 1920 px
            // display and density 3 this is 960 - 75 = 885 px.
            w = dispSizeY / 2;
            // The second candidate is the pager's current laid-out height.
            h = findViewById(R.id.mainPager).getHeight();
            w = w - Math.round(density * 25);

            String name;
            // Looks up each page fragment by its adapter tag; any page not created yet comes back
            // null and is skipped below.
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_WEATHER);
            TopWeatherFragment weatherFragment = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(name);
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NEWS);
            TopNewsFragment newsFragment = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(name);
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_YOUTUBE);
            youTubeFragment = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(name);
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_SODANE);
            TopSodaneFragment sodaneFragment = (TopSodaneFragment) getSupportFragmentManager().findFragmentByTag(name);
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_GALLERY);
            TopGalleryFragment galleryFragment = (TopGalleryFragment) getSupportFragmentManager().findFragmentByTag(name);
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_POINT);
            TopPointFragment pointFragment = (TopPointFragment) getSupportFragmentManager().findFragmentByTag(name);

            ViewGroup.LayoutParams p = topPager.getLayoutParams();

            // Three cases. When the half-screen candidate exceeds the laid-out height by more than
            // 30dp, the pager keeps its height and each existing page switches to its compact
            // display: w = 885, h = 700 and density 3 give 885 > 790, so this case applies. When w
            // only exceeds h (h = 800: 885 > 890 fails, 885 > 800 holds) the pager grows to w.
            // Otherwise it keeps h.
            if (w > h + (density * 30)) {
                aw = h;
                p.height = aw;
                if (weatherFragment != null) weatherFragment.setMinimumDisp();
                if (newsFragment != null) newsFragment.setMinimumDisp();
                if (youTubeFragment != null) youTubeFragment.setMinimumDisp();
                if (sodaneFragment != null) sodaneFragment.setMinimumDisp();
                if (galleryFragment != null) galleryFragment.setMinimumDisp();
                if (pointFragment != null) pointFragment.setMinimumDisp();
            } else if (w > h) {
                aw = w;
                p.height = aw;
            } else {
                aw = h;
                p.height = aw;
            }

            // The new height takes effect only once the changed params are set back on the pager.
            topPager.setLayoutParams(p);
            // A YouTube request from the launching intent, or one left pending by tryOpen, takes
            // precedence over the default weather page. The flag is cleared so a later resume or
            // link doesn't repeat the jump.
            if (isYouTubeLive) {
                isYouTubeLive = false;
                topPager.setCurrentItem(TAB_NUM_YOUTUBE, true);
                setSelectFragment(TAB_NUM_YOUTUBE);
            } else {
                topPager.setCurrentItem(TAB_NUM_WEATHER, true);
                setSelectFragment(TAB_NUM_WEATHER);
            }

            // Cleared last. From now on the page listener and onResume call setSelectFragment, and
            // later focus changes no longer resize the pager.
            isFirstLayout = false;
        }
    }

    /**
     * dp→px変換
     */
    public int dp2px(float dp, Context context) {
        // Converts dp to px with the context's display metrics; the int cast truncates, so at
        // density 3, 10dp gives 30 px and 2.5dp gives 7 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    // 仮の画像のボタンの下に敷いた文字は、ボタンが見えていてサーバーの画像が入っていないときだけ出す
    private void showButtonWords(int... ids) {
        // Each id must name an ImageView whose parent is a ViewGroup holding the caption as its
        // first child. The frame copies the button's visibility, so a GONE or INVISIBLE button
        // takes its caption with it.
        for (int id : ids) {
            ImageView button = (ImageView) findViewById(id);
            ViewGroup frame = (ViewGroup) button.getParent();
            frame.setVisibility(button.getVisibility());
            // setImageBitmap wraps bitmaps in a BitmapDrawable, so any other non-null drawable is
            // the one the layout supplied and the caption shows under it. A null drawable, as left
            // by setImageDrawable(null), hides the caption as well.
            boolean placeholder = button.getDrawable() != null && !(button.getDrawable() instanceof BitmapDrawable);
            frame.getChildAt(0).setVisibility(placeholder ? View.VISIBLE : View.GONE);
        }
    }

    // トップの選択をまとめる
    private void setSelectFragment(int num) {
        // Called from the page listener when a scroll settles, from onResume and on first layout.
        // Repeating it for the page already shown doesn't scroll, since ViewPager ignores a move
        // to its current item once populated.
        topPager.setCurrentItem(num, true);
        tabLayout.getTabAt(num).getCustomView().setSelected(true);
        // Any playing YouTube movie is stopped on every selection, including reselection of the
        // YouTube page itself, which then receives its selectedFragment call below.
        if (youTubeFragment != null) {
            youTubeFragment.stopMovie();
        }
        // The previous arrow is hidden on the first page and the next arrow on the last, so the
        // user can't step past either end with them.
        if (num == TAB_NUM_WEATHER) {
            findViewById(R.id.home_slide_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.home_slide_next).setVisibility(View.VISIBLE);
        } else if (num == TAB_NUM_POINT) {
            findViewById(R.id.home_slide_prev).setVisibility(View.VISIBLE);
            findViewById(R.id.home_slide_next).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.home_slide_prev).setVisibility(View.VISIBLE);
            findViewById(R.id.home_slide_next).setVisibility(View.VISIBLE);
        }
        // Brings the arrow frames and captions in line with the visibility just set.
        showButtonWords(R.id.home_slide_prev, R.id.home_slide_next);

        // Lowers the previously raised tab back to a 10dp top margin before the new tab is raised
        // to 2dp; on the very first call there is no previous tab.
        if (selectedTab != null) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) selectedTab.getCustomView().getLayoutParams();
            mlp.setMargins(0, dp2px(10, this), 0, 0);
            selectedTab.getCustomView().setLayoutParams(mlp);
        }
        String name = makeFragmentName(topPageAdapter, topPager.getId(), num);
        // Remembered so the next call can lower this tab again.
        selectedTab = tabLayout.getTabAt(num);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) selectedTab.getCustomView().getLayoutParams();
        mlp.setMargins(0, dp2px(2, this), 0, 0);
        tabLayout.getTabAt(num).getCustomView().setLayoutParams(mlp);
        // Tells the now-visible page it was selected; a page whose fragment isn't created yet gets
        // no call.
        if (num == TAB_NUM_WEATHER) {
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_WEATHER);
            TopWeatherFragment weatherFragment = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (weatherFragment != null) {
                weatherFragment.selectedFragment();
            }
        } else if (num == TAB_NUM_NEWS) {
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_NEWS);
            TopNewsFragment newsFragment = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (newsFragment != null) {
                newsFragment.selectedFragment();
            }
        } else if (num == TAB_NUM_YOUTUBE) {
            // Selecting the YouTube page consumes any pending request from tryOpen, and the cached
            // fragment reference is refreshed here.
            isYouTubeLive = false;
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_YOUTUBE);
            youTubeFragment = (TopYouTubeFlagment) getSupportFragmentManager().findFragmentByTag(name);
            if (youTubeFragment != null) {
                youTubeFragment.selectedFragment();
            }
        } else if (num == TAB_NUM_SODANE) {
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_SODANE);
            TopSodaneFragment sodaneFragment = (TopSodaneFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (sodaneFragment != null) {
                sodaneFragment.selectedFragment();
            }
        } else if (num == TAB_NUM_GALLERY) {
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_GALLERY);
            TopGalleryFragment galleryFragment = (TopGalleryFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (galleryFragment != null) {
                galleryFragment.selectedFragment();
            }
        } else if (num == TAB_NUM_POINT) {
            name = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_POINT);
            TopPointFragment pointFragment = (TopPointFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (pointFragment != null) {
                pointFragment.selectedFragment();
            }
        }
    }

    /**
     * API連携用変数群
     */
    //広告ID
    private String mLeftAdId = "", mLeftAdLinkUrl = "";
    private String mRightAdId = "", mRightAdLinkUrl = "";
    private String mBottomAdId = "", mBottomAdLinkUrl = "";

    //AdMob読み込み確認変数
    private boolean hasLeftAdmobLoaded = false;
    private boolean hasRightAdmobLoaded = false;
    private boolean hasBottomAdmobLoaded = false;

    /**
     * 部品系変数群
     **/
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True after a special web screen was opened from here or the launch intent said so. The next
     * onResume clears it, runs the emergency check without activation and leaves the page
     * selection alone.
     */
    private boolean mOpenedSpecific;

    /*
    緊急速報
     */
    private Handler mEmergeButtonHandler;
    /**
     * Text button that shows the emergency message and opens its URL; hidden whenever the check
     * reports no message.
     */
    private TextView mEmergeTextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen in order: window and content, notification channel, intent
        // flags, telop gestures, pager and tabs, arrow buttons, the three menus and their buttons,
        // header buttons, the telop view, and finally a push target from the launching intent.
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // タイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Window features must be requested before content is set, which is why the no-title
        // request comes first; the base class's bottom navigation is set up only after the layout
        // is in place.
        setContentView(R.layout.activity_main);
        super.initBottomNavigation();

        //各種ハンドラ
        mEmergeButtonHandler = new Handler();

        //各種ボタン・テキスト
        mEmergeTextButton = findViewById(R.id.emerge_text_btn);

        // A launch flagged from_specific marks the special screen as already opened, so the first
        // onResume runs the emergency check without activation.
        if (getIntent().getBooleanExtra(INTENT_EXTRA_FROM_SPECIFIC, false)) {
            setSpecificOpened();
        }

        /* Android 8.0以降対応用 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later notifications need a channel. It is created only when none
            // with this id exists yet, with default importance and no launcher badge.
            String channel_str = getString(R.string.push_channel_id);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // 通知チャネルが存在しているかチェック
            NotificationChannel channel = notificationManager.getNotificationChannel(channel_str);
            if (channel == null) {
                String channel_name = getString(R.string.channel_name);

                // Android 8.0以降の場合のみpushの通知を対応
                NotificationChannel notificationChannel = null;
                // 通知チャネルの重要度を定義し、通知チャネルのインスタンスを生成
                notificationChannel = new NotificationChannel(
                        channel_str,
                        channel_name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setShowBadge(false);
                // 通知チャネルを登録
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // クイックUBEモード
        Intent ubeIntent = getIntent();
        // Reads the YouTube request and then removes it from the activity's intent, so a later
        // read of the same intent no longer asks for the jump.
        isYouTubeLive = ubeIntent.getBooleanExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE, false);
        ubeIntent.removeExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE);

        // プリファレンスからユーザIDを取得
        SharedPreferences info = SpAppPref.getPref(this);
        mUserId = info.getString("rnb_id", ""); //上記で取得した値を設定

        // No swipe animation is running at start.
        isTelopSliding = false;

        // スクリーンデータを取得
        density = getResources().getDisplayMetrics().density;
        // The metrics object is filled from the default display just below, while density comes
        // from the resources.
        metrics = new DisplayMetrics();

        // 画面サイズを取得
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // テロップフリック
        telopListener = new Animation.AnimationListener() {
            // スライドの開始時に呼び出されます
            public void onAnimationStart(Animation animation) {
                // Blocks drag handling for as long as this out-animation runs.
                isTelopSliding = true;
            }

            // スライドの終了後に呼び出されます
            public void onAnimationEnd(Animation animation) {
                // After a swipe the default forward pair is loaded fresh. The new animations carry
                // no listener, so automatic flips that follow don't toggle the sliding flag.
                isTelopSliding = false;
                flipperView.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out));
            }

            // スライドの繰り返し時ごとに呼び出されます
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // The detector reports drags and flings on the telop strip as handled; taps are left to
        // the flipper's own click listener.
        telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            // Returning false for the down event makes the flipper's touch listener return false,
            // so the flipper's own touch handling still receives the press and can report a click.
            public boolean onDown(MotionEvent e) {
                return false;
            }

            // Flings are consumed without action; the step itself happens in onScroll while the
            // finger moves.
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // テロップ処理無効
                return true;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onScroll(MotionEvent e1,
                                    MotionEvent e2, float distanceX, float distanceY) {
                // A drag counts once a single scroll event moves more than 20 px horizontally and
                // no swipe animation is running. distanceX is the previous x minus the current x,
                // so a positive value means the finger moved left.
                if (!isTelopSliding && Math.abs(distanceX) > 20) {
                    // Automatic flipping is stopped before the manual step and restarted after it,
                    // so the full flip interval runs again before the next automatic flip.
                    flipperView.stopFlipping();
                    if (distanceX > 0) {
                        // 右に移動
                        Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in);
                        // fillBefore applies each animation's starting transformation before it
                        // begins, so the incoming telop starts from its off-screen position.
                        inAnimation.setFillBefore(true);
                        flipperView.setInAnimation(inAnimation);
                        Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out);
                        outAnimation.setFillBefore(true);
                        // Only the out-animation carries the listener, so the sliding flag spans
                        // exactly one step.
                        outAnimation.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(outAnimation);
                        flipperView.showNext();
                    } else {
                        // 左に移動
                        Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_in);
                        // Dragging right steps back with the mirror pair, left-in and right-out,
                        // and showPrevious.
                        inAnimation.setFillBefore(true);
                        flipperView.setInAnimation(inAnimation);
                        Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_out);
                        outAnimation.setFillBefore(true);
                        outAnimation.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(outAnimation);
                        flipperView.showPrevious();
                    }
                    flipperView.startFlipping();
                }
                // Every scroll is reported as handled, including small ones below the threshold.
                return true;
            }

            public void onShowPress(MotionEvent e) {
            }

            // Taps are not consumed here, leaving them to the flipper's click listener.
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });

        // スクリーンサイズをディスプレイから取得
        Display disp = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // getSize reports the usable display area in pixels; dispSizeY feeds the pager height
        // check on first focus and the 15 percent distance below.
        disp.getSize(size);
        dispSizeX = size.x;
        dispSizeY = size.y;

        // For example 0.15 × 1920 = 288 px; the cast drops any fraction.
        doMoveDistanceY = (int) (0.15 * dispSizeY);

        topPager = (TopViewPager) findViewById(R.id.mainPager);
        // The adapter works with the activity's fragment manager, which is why page fragments can
        // be looked up by tag from this class.
        topPageAdapter = new TopPageAdapter(getSupportFragmentManager());

        topPager.setAdapter(topPageAdapter);
        // With six pages, a limit of 5 keeps every page alive at once, so each lookup by tag finds
        // its fragment once the pager has populated.
        topPager.setOffscreenPageLimit(5);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views have to
        // be set after it; getTabAt assumes the adapter provides at least six pages.
        tabLayout.setupWithViewPager(topPager);

        tabLayout.getTabAt(TAB_NUM_WEATHER).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(TAB_NUM_NEWS).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(TAB_NUM_YOUTUBE).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(TAB_NUM_SODANE).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(TAB_NUM_GALLERY).setCustomView(R.layout.top_tab);
        tabLayout.getTabAt(TAB_NUM_POINT).setCustomView(R.layout.top_tab);

        // ViewPagerの切り替えを検知
        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Selection work runs only when a scroll settles, whether a swipe or an arrow started
            // it, and only after first layout has finished.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int num = topPager.getCurrentItem();
                    if (!isFirstLayout) setSelectFragment(num);
                }
            }
        });

        // The arrow buttons animate one page back or forward; the settled scroll then triggers
        // setSelectFragment through the page listener.
        View.OnClickListener listener_prev = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (topPager != null) {
                    int num = topPager.getCurrentItem();
                    // Nothing happens on the first page.
                    if (num < 1) return;
                    topPager.setCurrentItem(num - 1, true);
                }
            }
        };

        findViewById(R.id.home_slide_prev).setOnClickListener(listener_prev);

        View.OnClickListener listener_next = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (topPager != null) {
                    int num = topPager.getCurrentItem();
                    // Returns only for an index past the last page; on the last page the next
                    // arrow is hidden by setSelectFragment anyway.
                    if (num > topPageAdapter.getCount() - 1) return;
                    topPager.setCurrentItem(num + 1, true);
                }
            }
        };

        findViewById(R.id.home_slide_next).setOnClickListener(listener_next);

        // Panels opened and closed by the menu buttons, the overlay and the close methods.
        leftMenuLayout = (LinearLayout) findViewById(R.id.leftLayout);
        rightMenuLayout = (LinearLayout) findViewById(R.id.rightLayout);
        bottomMenuLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        topMenuLayout = (LinearLayout) findViewById(R.id.topLayout);

        // Each of the four menu panels consumes every touch, so taps on a panel's empty areas stop
        // there instead of reaching views beneath it.
        findViewById(R.id.leftMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.rightMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.bottomMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.topMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        grayView = findViewById(R.id.grayView);
        // Touching the dimmed overlay closes whichever menu is open, checking top, left, right and
        // bottom in that order, with the slide-out animation. The touch is consumed even when no
        // menu is open.
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTopVisible || isLeftVisible || isRightVisible || isBottomVisible) {
                    if (isTopVisible) {
                        closeTopMenu(true);
                    } else if (isLeftVisible) {
                        closeLeftMenu(true);
                    } else if (isRightVisible) {
                        closeRightMenu(true);
                    } else {
                        closeBottomMenu(true);
                    }
                }
                return true;
            }
        });

        // 左のメニュー
        ImageView btnMenuLeft = (ImageView) findViewById(R.id.home_btn_send);
        // Opens the left menu: the panel slides in from one panel width to the left over 300 ms
        // while the overlay fades in over the same time, and both are made visible right after
        // their animations start.
        btnMenuLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //アニメーションの設定
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.setFillAfter(false);

                //animの開始
                leftMenuLayout.startAnimation(anim);

                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(300); //アニメーション時間
                fade.setFillAfter(false);
                grayView.startAnimation(fade);
                grayView.setVisibility(View.VISIBLE);
                leftMenuLayout.setVisibility(View.VISIBLE);
                // Recorded so the overlay's touch handler knows which panel to close.
                isLeftVisible = true;
            }
        });

        // 左のメニューを閉じる
        ImageView btnMenuLeftClose = (ImageView) findViewById(R.id.slideBackLeftBtn);
        // The panel's own back button closes it with the slide-out animation.
        btnMenuLeftClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLeftMenu(true);
            }
        });

        // 右のメニュー
        ImageView btnMenuRight = (ImageView) findViewById(R.id.home_btn_play);
        // Same as the left menu, but the panel slides in from one panel width to the right.
        btnMenuRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //アニメーションの設定
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.setFillAfter(false);

                //animの開始
                rightMenuLayout.startAnimation(anim);

                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(300); //アニメーション時間
                fade.setFillAfter(false);
                grayView.startAnimation(fade);

                grayView.setVisibility(View.VISIBLE);
                rightMenuLayout.setVisibility(View.VISIBLE);
                isRightVisible = true;
            }
        });

        // 右のメニューを閉じる
        ImageView btnMenuRightClose = (ImageView) findViewById(R.id.slideBackRightBtn);
        btnMenuRightClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRightMenu(true);
            }
        });

        // 下のメニュー
        ImageView btnMenuBottom = (ImageView) findViewById(R.id.home_btn_know);
        // Same again, with the panel sliding up from one panel height below.
        btnMenuBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //アニメーションの設定
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.setFillAfter(false);

                //animの開始
                bottomMenuLayout.startAnimation(anim);

                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(300); //アニメーション時間
                fade.setFillAfter(false);
                grayView.startAnimation(fade);
                grayView.setVisibility(View.VISIBLE);
                bottomMenuLayout.setVisibility(View.VISIBLE);
                isBottomVisible = true;
            }
        });

        // 下のメニューを閉じる
        ImageView btnMenuBottomClose = (ImageView) findViewById(R.id.slideBackBottomBtn);
        btnMenuBottomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBottomMenu(true);
            }
        });

        // 最新メニューの日時
        String leftNewMenuDate = info.getString("LeftNewMenuDate", "");
        // The stored new-menu timestamps decide, per menu, whether the built-in buttons or the
        // configured ones from preferences are used.
        String bottomNewMenuDate = info.getString("BottomNewMenuDate", "");
        String rightNewMenuDate = info.getString("RightNewMenuDate", "");

        // The built-in left menu is used when no LeftMenuDate is stored, when no new-menu
        // timestamp is stored, or when that timestamp equals the fixed string compared here. Any
        // other timestamp switches to the configured buttons read from preferences in the else
        // branch.
        if (info.getLong("LeftMenuDate", 0) == 0 || "".equals(leftNewMenuDate)
                || leftNewMenuDate.equals("2023-03-20 10:00:41")) {
            ImageView btnDouga = (ImageView) findViewById(R.id.leftBtn1);
            // Each built-in button logs its fixed event name, opens its screen directly rather
            // than through tryOpen, and closes the menu with closeLeftMenu(false), which hides the
            // panel one second later without animation.
            btnDouga.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_douga");
                    startDouga();
                    closeLeftMenu(false);
                }
            });

            ImageView btnMovie = (ImageView) findViewById(R.id.leftBtn2);
            btnMovie.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_movie");
                    startMovie();
                    closeLeftMenu(false);
                }
            });

            ImageView btnPhoto = (ImageView) findViewById(R.id.leftBtn3);
            btnPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_photo");
                    startPhoto();
                    closeLeftMenu(false);
                }
            });

            // ご投稿
            ImageView btnMessage = (ImageView) findViewById(R.id.leftBtn4);
            btnMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_message");
                    startMessage();
                    closeLeftMenu(false);
                }
            });

            ImageView btnPrize = (ImageView) findViewById(R.id.leftBtn5);
            btnPrize.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_prize");
                    startPrize();
                    closeLeftMenu(false);
                }
            });

            ImageView btnPoint = (ImageView) findViewById(R.id.leftBtn6);
            btnPoint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_point");
                    startPoint();
                    closeLeftMenu(false);
                }
            });

            ImageView btnStamprally = (ImageView) findViewById(R.id.leftBtn7);
            // The seventh built-in button is hidden, though its listener is still attached.
            btnStamprally.setVisibility(View.GONE);
            btnStamprally.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_stamprally");
                    startStamprally();
                    closeLeftMenu(false);
                }
            });

            ImageView leftBtn8 = (ImageView) findViewById(R.id.leftBtn8);
            // The eighth is hidden too; its listener logs the prize event and opens the prize
            // list, like the fifth button.
            leftBtn8.setVisibility(View.GONE);
            leftBtn8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CustomApplication.getInstance().setFirebaseParameter("htb_prize");
                    startPrize();
                    closeLeftMenu(false);
                }
            });

        } else {
            // Configured mode: each of the eight slots reads its own LeftMenuLinkN,
            // LeftMenuEventN, LeftMenuDispN and LeftMenuImageN preferences. Link and event name
            // are captured as final locals, so the listeners keep the values read here.
            final String fbEventName1;
            final String linkUrl1;
            final String fbEventName2;
            final String linkUrl2;
            final String fbEventName3;
            final String linkUrl3;
            final String fbEventName4;
            final String linkUrl4;
            final String fbEventName5;
            final String linkUrl5;
            final String fbEventName6;
            final String linkUrl6;
            final String fbEventName7;
            final String linkUrl7;
            final String fbEventName8;
            final String linkUrl8;

            // 左1
            ImageView leftBtn1 = (ImageView) findViewById(R.id.leftBtn1);
            linkUrl1 = info.getString("LeftMenuLink1", "");
            fbEventName1 = info.getString("LeftMenuEvent1", "");
            // A slot whose display flag is false or missing is removed from the layout.
            if (!info.getBoolean("LeftMenuDisp1", false)) {
                leftBtn1.setVisibility(View.GONE);
            } else {
                try {
                    // The image file name comes from preferences and is opened from the app's
                    // private files; a missing file hides the slot instead of showing an empty
                    // button.
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage1", "")));
                    // Marking the bitmap as 320 dpi makes it scale like an xhdpi resource: a 300
                    // px wide image shows 450 px wide on a 480 dpi screen and 150 px wide on a 160
                    // dpi one.
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn1.setImageBitmap(bitmap);
                    leftBtn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // An empty event name skips the analytics call, but the link is still
                            // opened.
                            if (!"".equals(fbEventName1)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName1);
                            }
                            tryOpen(linkUrl1);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn1.setVisibility(View.GONE);
                }
            }

            // 左2
            ImageView leftBtn2 = (ImageView) findViewById(R.id.leftBtn2);
            linkUrl2 = info.getString("LeftMenuLink2", "");
            fbEventName2 = info.getString("LeftMenuEvent2", "");
            // Slots two to five repeat slot one's pattern with their own numbered keys.
            if (!info.getBoolean("LeftMenuDisp2", false)) {

                leftBtn2.setVisibility(View.GONE);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage2", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn2.setImageBitmap(bitmap);
                    leftBtn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName2)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName2);
                            }
                            tryOpen(linkUrl2);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn2.setVisibility(View.GONE);
                }
            }
            // 左3
            ImageView leftBtn3 = (ImageView) findViewById(R.id.leftBtn3);
            linkUrl3 = info.getString("LeftMenuLink3", "");
            fbEventName3 = info.getString("LeftMenuEvent3", "");
            if (!info.getBoolean("LeftMenuDisp3", false)) {
                leftBtn3.setVisibility(View.GONE);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage3", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn3.setImageBitmap(bitmap);
                    leftBtn3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName3)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName3);
                            }
                            tryOpen(linkUrl3);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn3.setVisibility(View.GONE);
                }
            }
            // 左4
            ImageView leftBtn4 = (ImageView) findViewById(R.id.leftBtn4);
            linkUrl4 = info.getString("LeftMenuLink4", "");
            fbEventName4 = info.getString("LeftMenuEvent4", "");
            if (!info.getBoolean("LeftMenuDisp4", false)) {
                leftBtn4.setVisibility(View.GONE);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage4", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn4.setImageBitmap(bitmap);
                    leftBtn4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName4)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName4);
                            }
                            tryOpen(linkUrl4);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn4.setVisibility(View.GONE);
                }
            }
            // 左5
            ImageView leftBtn5 = (ImageView) findViewById(R.id.leftBtn5);
            linkUrl5 = info.getString("LeftMenuLink5", "");
            fbEventName5 = info.getString("LeftMenuEvent5", "");
            if (!info.getBoolean("LeftMenuDisp5", false)) {
                leftBtn5.setVisibility(View.GONE);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage5", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn5.setImageBitmap(bitmap);
                    leftBtn5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName5)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName5);
                            }
                            tryOpen(linkUrl5);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn5.setVisibility(View.GONE);
                }
            }
            // 左6
            ImageView leftBtn6 = (ImageView) findViewById(R.id.leftBtn6);
            linkUrl6 = info.getString("LeftMenuLink6", "");
            fbEventName6 = info.getString("LeftMenuEvent6", "");
            if (!info.getBoolean("LeftMenuDisp6", false)) {
                leftBtn6.setVisibility(View.GONE);
            } else {
                // From slot six on, an enabled slot is also made visible explicitly before its
                // image is loaded.
                leftBtn6.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage6", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn6.setImageBitmap(bitmap);
                    leftBtn6.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName6)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName6);
                            }
                            tryOpen(linkUrl6);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn6.setVisibility(View.GONE);
                }
            }
            // 左７
            ImageView leftBtn7 = (ImageView) findViewById(R.id.leftBtn7);
            linkUrl7 = info.getString("LeftMenuLink7", "");
            fbEventName7 = info.getString("LeftMenuEvent7", "");
            // Slot seven follows slot six's pattern.
            if (!info.getBoolean("LeftMenuDisp7", false)) {
                leftBtn7.setVisibility(View.GONE);
            } else {
                leftBtn7.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage7", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn7.setImageBitmap(bitmap);
                    leftBtn7.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName7)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName7);
                            }
                            tryOpen(linkUrl7);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn7.setVisibility(View.GONE);
                }
            }
            // 左8
            ImageView leftBtn8 = (ImageView) findViewById(R.id.leftBtn8);
            linkUrl8 = info.getString("LeftMenuLink8", "");
            fbEventName8 = info.getString("LeftMenuEvent8", "");
            // Slot eight follows the same pattern and is the last left slot.
            if (!info.getBoolean("LeftMenuDisp8", false)) {
                leftBtn8.setVisibility(View.GONE);
            } else {
                leftBtn8.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("LeftMenuImage8", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    leftBtn8.setImageBitmap(bitmap);
                    leftBtn8.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName8)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName8);
                            }
                            tryOpen(linkUrl8);
                            closeLeftMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    leftBtn8.setVisibility(View.GONE);
                }
            }
        }

        // The same choice for the right menu, using its own stored timestamps and its own fixed
        // string.
        if (info.getLong("RightMenuDate", 0) == 0 || "".equals(rightNewMenuDate)
                || rightNewMenuDate.equals("2023-03-20 10:07:58")) {
            // Built-in right menu: ten buttons with fixed links routed through tryOpen, each
            // closing the menu one second later without animation; slots eleven to fourteen are
            // hidden.
            ImageView btnRightLineup = (ImageView) findViewById(R.id.rightBtn1);
            btnRightLineup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_lineup");

                    tryOpen("in-app://web/https://www.broadcaster.example/lineup/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightTimetable = (ImageView) findViewById(R.id.rightBtn2);
            // Each button logs its own event name before opening its link.
            btnRightTimetable.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_timetable");

                    tryOpen("in-app://web/https://www.broadcaster.example/timetable/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightLive = (ImageView) findViewById(R.id.rightBtn3);
            btnRightLive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_htb6ch");

                    // A plain URL is handed to the system by tryOpen, after its own-host check.
                    tryOpen("https://www.youtube.com/user/stationchannel/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightSns = (ImageView) findViewById(R.id.rightBtn4);
            btnRightSns.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_sns");

                    // An in-app path: tryOpen maps it to startSNS.
                    tryOpen("in-app://sns/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightSodaneYoutube = (ImageView) findViewById(R.id.rightBtn5);
            btnRightSodaneYoutube.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_yt_sodane");

                    tryOpen("https://www.youtube.com/@localportal");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightSodane = (ImageView) findViewById(R.id.rightBtn6);
            btnRightSodane.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_sodane");

                    tryOpen("in-app://web/https://localnews.example/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightHhod = (ImageView) findViewById(R.id.rightBtn7);
            btnRightHhod.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_hhod");

                    // This link comes from SpAppURL rather than a literal.
                    tryOpen(SpAppURL.YOUTUBE_HHOD);
                    closeRightMenu(false);
                }
            });

            // オンラインショップ
            ImageView btnRightLoveHtb = (ImageView) findViewById(R.id.rightBtn8);
            btnRightLoveHtb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_love_onlineshop");

                    tryOpen("https://www.shop.broadcaster.example/");
                    closeRightMenu(false);
                }
            });

            ImageView btnRightPol = (ImageView) findViewById(R.id.rightBtn9);
            btnRightPol.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_event_list");

                    tryOpen("in-app://web/https://www.broadcaster.example/event/");
                    closeRightMenu(false);
                }
            });

            ImageView btnOnpark = (ImageView) findViewById(R.id.rightBtn10);
            // The tenth built-in button is the last one with a listener.
            btnOnpark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_onpark");

                    tryOpen("in-app://web/https://www.broadcaster.example/onchan/park/");
                    closeRightMenu(false);
                }
            });

            ImageView rightBtn11 = (ImageView) findViewById(R.id.rightBtn11);
            rightBtn11.setVisibility(View.GONE);

            ImageView rightBtn12 = (ImageView) findViewById(R.id.rightBtn12);
            rightBtn12.setVisibility(View.GONE);

            ImageView rightBtn13 = (ImageView) findViewById(R.id.rightBtn13);
            rightBtn13.setVisibility(View.GONE);

            ImageView rightBtn14 = (ImageView) findViewById(R.id.rightBtn14);
            rightBtn14.setVisibility(View.GONE);
        } else {

            // Configured right menu: fourteen slots grouped in pairs, 1 and 2, 3 and 4, up to 13
            // and 14. All display flags are read first because each slot's hiding depends on its
            // partner's flag.
            final String fbEventName1;
            final String linkUrl1;
            final String fbEventName2;
            final String linkUrl2;
            final String fbEventName3;
            final String linkUrl3;
            final String fbEventName4;
            final String linkUrl4;
            final String fbEventName5;
            final String linkUrl5;
            final String fbEventName6;
            final String linkUrl6;
            final String fbEventName7;
            final String linkUrl7;
            final String fbEventName8;
            final String linkUrl8;
            final String fbEventName9;
            final String linkUrl9;
            final String fbEventName10;
            final String linkUrl10;
            final String fbEventName11;
            final String linkUrl11;
            final String fbEventName12;
            final String linkUrl12;
            final String fbEventName13;
            final String linkUrl13;
            final String fbEventName14;
            final String linkUrl14;
            boolean disp1 = info.getBoolean("RightMenuDisp1", false);
            boolean disp2 = info.getBoolean("RightMenuDisp2", false);
            boolean disp3 = info.getBoolean("RightMenuDisp3", false);
            boolean disp4 = info.getBoolean("RightMenuDisp4", false);
            boolean disp5 = info.getBoolean("RightMenuDisp5", false);
            boolean disp6 = info.getBoolean("RightMenuDisp6", false);
            boolean disp7 = info.getBoolean("RightMenuDisp7", false);
            boolean disp8 = info.getBoolean("RightMenuDisp8", false);
            boolean disp9 = info.getBoolean("RightMenuDisp9", false);
            boolean disp10 = info.getBoolean("RightMenuDisp10", false);
            boolean disp11 = info.getBoolean("RightMenuDisp11", false);
            boolean disp12 = info.getBoolean("RightMenuDisp12", false);
            boolean disp13 = info.getBoolean("RightMenuDisp13", false);
            boolean disp14 = info.getBoolean("RightMenuDisp14", false);
            // 右1
            ImageView rightBtn1 = (ImageView) findViewById(R.id.rightBtn1);
            linkUrl1 = info.getString("RightMenuLink1", "");
            fbEventName1 = info.getString("RightMenuEvent1", "");
            // A disabled slot is removed only if its partner is disabled too; otherwise it stays
            // INVISIBLE, keeping its space so the partner keeps its position. For example disp1
            // false and disp2 true leave slot one invisible and slot two shown.
            if (!disp1) {
                if (!disp2) {
                    rightBtn1.setVisibility(View.GONE);
                } else {
                    rightBtn1.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage1", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn1.setImageBitmap(bitmap);
                    rightBtn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName1)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName1);
                            }
                            tryOpen(linkUrl1);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    // A missing image file hides the slot outright, even when its partner is
                    // shown.
                    rightBtn1.setVisibility(View.GONE);
                }
            }
            // 右2
            ImageView rightBtn2 = (ImageView) findViewById(R.id.rightBtn2);
            linkUrl2 = info.getString("RightMenuLink2", "");
            fbEventName2 = info.getString("RightMenuEvent2", "");
            // Slot two mirrors slot one, checking slot one as its partner.
            if (!disp2) {
                if (!disp1) {
                    rightBtn2.setVisibility(View.GONE);
                } else {
                    rightBtn2.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage2", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn2.setImageBitmap(bitmap);
                    rightBtn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName2)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName2);
                            }
                            tryOpen(linkUrl2);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn2.setVisibility(View.GONE);
                }
            }
            // 右3
            ImageView rightBtn3 = (ImageView) findViewById(R.id.rightBtn3);
            linkUrl3 = info.getString("RightMenuLink3", "");
            fbEventName3 = info.getString("RightMenuEvent3", "");
            // The pair three and four follows the same rule.
            if (!disp3) {
                if (!disp4) {
                    rightBtn3.setVisibility(View.GONE);
                } else {
                    rightBtn3.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage3", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn3.setImageBitmap(bitmap);
                    rightBtn3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName3)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName3);
                            }
                            tryOpen(linkUrl3);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn3.setVisibility(View.GONE);
                }
            }
            // 右4
            ImageView rightBtn4 = (ImageView) findViewById(R.id.rightBtn4);
            linkUrl4 = info.getString("RightMenuLink4", "");
            fbEventName4 = info.getString("RightMenuEvent4", "");
            // Slot four checks slot three as its partner.
            if (!disp4) {
                if (!disp3) {
                    rightBtn4.setVisibility(View.GONE);
                } else {
                    rightBtn4.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage4", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn4.setImageBitmap(bitmap);
                    rightBtn4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName4)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName4);
                            }
                            tryOpen(linkUrl4);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn4.setVisibility(View.GONE);
                }
            }
            // 右5
            ImageView rightBtn5 = (ImageView) findViewById(R.id.rightBtn5);
            linkUrl5 = info.getString("RightMenuLink5", "");
            fbEventName5 = info.getString("RightMenuEvent5", "");
            // The pair five and six follows the same rule.
            if (!disp5) {
                if (!disp6) {
                    rightBtn5.setVisibility(View.GONE);
                } else {
                    rightBtn5.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage5", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn5.setImageBitmap(bitmap);
                    rightBtn5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName5)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName5);
                            }
                            tryOpen(linkUrl5);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn5.setVisibility(View.GONE);
                }
            }
            // 右6
            ImageView rightBtn6 = (ImageView) findViewById(R.id.rightBtn6);
            linkUrl6 = info.getString("RightMenuLink6", "");
            fbEventName6 = info.getString("RightMenuEvent6", "");
            if (!disp6) {
                if (!disp5) {
                    rightBtn6.setVisibility(View.GONE);
                } else {
                    rightBtn6.setVisibility(View.INVISIBLE);
                }
            } else {
                // From slot six on, an enabled slot is also made visible explicitly before its
                // image is loaded.
                rightBtn6.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage6", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn6.setImageBitmap(bitmap);
                    rightBtn6.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName6)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName6);
                            }
                            tryOpen(linkUrl6);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn6.setVisibility(View.GONE);
                }
            }
            // 右7
            ImageView rightBtn7 = (ImageView) findViewById(R.id.rightBtn7);
            linkUrl7 = info.getString("RightMenuLink7", "");
            fbEventName7 = info.getString("RightMenuEvent7", "");
            // The pair seven and eight follows the same rule; with disp7 true and disp8 false,
            // slot eight becomes INVISIBLE.
            if (!disp7) {
                if (!disp8) {
                    rightBtn7.setVisibility(View.GONE);
                } else {
                    rightBtn7.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn7.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage7", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn7.setImageBitmap(bitmap);
                    rightBtn7.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName7)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName7);
                            }
                            tryOpen(linkUrl7);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn7.setVisibility(View.GONE);
                }
            }
            // 右8
            ImageView rightBtn8 = (ImageView) findViewById(R.id.rightBtn8);
            linkUrl8 = info.getString("RightMenuLink8", "");
            fbEventName8 = info.getString("RightMenuEvent8", "");
            // Slot eight checks slot seven as its partner.
            if (!disp8) {
                if (!disp7) {
                    rightBtn8.setVisibility(View.GONE);
                } else {
                    rightBtn8.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn8.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage8", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn8.setImageBitmap(bitmap);
                    rightBtn8.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName8)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName8);
                            }
                            tryOpen(linkUrl8);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn8.setVisibility(View.GONE);
                }
            }
            // 右9
            ImageView rightBtn9 = (ImageView) findViewById(R.id.rightBtn9);
            linkUrl9 = info.getString("RightMenuLink9", "");
            fbEventName9 = info.getString("RightMenuEvent9", "");
            // The pair nine and ten follows the same rule.
            if (!disp9) {
                if (!disp10) {
                    rightBtn9.setVisibility(View.GONE);
                } else {
                    rightBtn9.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn9.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage9", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn9.setImageBitmap(bitmap);
                    rightBtn9.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName9)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName9);
                            }
                            tryOpen(linkUrl9);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn9.setVisibility(View.GONE);
                }
            }
            // 右10
            ImageView rightBtn10 = (ImageView) findViewById(R.id.rightBtn10);
            linkUrl10 = info.getString("RightMenuLink10", "");
            fbEventName10 = info.getString("RightMenuEvent10", "");
            // Slot ten checks slot nine as its partner.
            if (!disp10) {
                if (!disp9) {
                    rightBtn10.setVisibility(View.GONE);
                } else {
                    rightBtn10.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn10.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage10", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn10.setImageBitmap(bitmap);
                    rightBtn10.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName10)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName10);
                            }
                            tryOpen(linkUrl10);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn10.setVisibility(View.GONE);
                }
            }
            // 右11
            ImageView rightBtn11 = (ImageView) findViewById(R.id.rightBtn11);
            linkUrl11 = info.getString("RightMenuLink11", "");
            fbEventName11 = info.getString("RightMenuEvent11", "");
            // The pair eleven and twelve follows the same rule.
            if (!disp11) {
                if (!disp12) {
                    rightBtn11.setVisibility(View.GONE);
                } else {
                    rightBtn11.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn11.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage11", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn11.setImageBitmap(bitmap);
                    rightBtn11.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName11)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName11);
                            }
                            tryOpen(linkUrl11);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn11.setVisibility(View.GONE);
                }
            }
            // 右12
            ImageView rightBtn12 = (ImageView) findViewById(R.id.rightBtn12);
            linkUrl12 = info.getString("RightMenuLink12", "");
            fbEventName12 = info.getString("RightMenuEvent12", "");
            // Slot twelve checks slot eleven as its partner.
            if (!disp12) {
                if (!disp11) {
                    rightBtn12.setVisibility(View.GONE);
                } else {
                    rightBtn12.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn12.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage12", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn12.setImageBitmap(bitmap);
                    rightBtn12.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName12)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName12);
                            }
                            tryOpen(linkUrl12);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn12.setVisibility(View.GONE);
                }
            }
            // 右13
            ImageView rightBtn13 = (ImageView) findViewById(R.id.rightBtn13);
            linkUrl13 = info.getString("RightMenuLink13", "");
            fbEventName13 = info.getString("RightMenuEvent13", "");
            // The last pair, thirteen and fourteen, follows the same rule.
            if (!disp13) {
                if (!disp14) {
                    rightBtn13.setVisibility(View.GONE);
                } else {
                    rightBtn13.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn13.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage13", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn13.setImageBitmap(bitmap);
                    rightBtn13.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName13)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName13);
                            }
                            tryOpen(linkUrl13);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn13.setVisibility(View.GONE);
                }
            }
            // 右14
            ImageView rightBtn14 = (ImageView) findViewById(R.id.rightBtn14);
            linkUrl14 = info.getString("RightMenuLink14", "");
            fbEventName14 = info.getString("RightMenuEvent14", "");
            // Slot fourteen checks slot thirteen as its partner.
            if (!disp14) {
                if (!disp13) {
                    rightBtn14.setVisibility(View.GONE);
                } else {
                    rightBtn14.setVisibility(View.INVISIBLE);
                }
            } else {
                rightBtn14.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("RightMenuImage14", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    rightBtn14.setImageBitmap(bitmap);
                    rightBtn14.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName14)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName14);
                            }
                            tryOpen(linkUrl14);
                            closeRightMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    rightBtn14.setVisibility(View.GONE);
                }
            }
        }

        // The same choice for the bottom menu, with its own stored timestamps and fixed string.
        if (info.getLong("BottomMenuDate", 0) == 0 || "".equals(bottomNewMenuDate)
                || bottomNewMenuDate.equals("2023-03-20 10:03:49")) {
            // Built-in bottom menu: six buttons, some opening screens directly and some going
            // through tryOpen, each closing the menu one second later without animation; slots
            // seven and eight are hidden.
            ImageView btnNews = (ImageView) findViewById(R.id.bottomBtn1);
            btnNews.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_news");

                    // News opens directly through startNews, without going through tryOpen.
                    startNews();
                    closeBottomMenu(false);
                }
            });

            ImageView btnBossai = (ImageView) findViewById(R.id.bottomBtn2);
            btnBossai.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_coronavirus");

                    tryOpen("in-app://web/https://www.broadcaster.example/news/coronavirus/");
                    closeBottomMenu(false);
                }
            });
            // A plain URL, opened by the system through tryOpen.
            ImageView btnBosaiNews = (ImageView) findViewById(R.id.bottomBtn3);
            btnBosaiNews.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_yt_news");

                    tryOpen("https://www.youtube.com/@stationnews");
                    closeBottomMenu(false);
                }
            });

            ImageView btnDouga = (ImageView) findViewById(R.id.bottomBtn4);
            btnDouga.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_douga");

                    tryOpen("in-app://web/https://www3.broadcaster.example/douga/ichi/pc/");
                    closeBottomMenu(false);
                }
            });

            ImageView btnTraffic = (ImageView) findViewById(R.id.bottomBtn5);
            btnTraffic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_traffic");

                    // Traffic and disaster screens also open directly.
                    startTraffic();
                    closeBottomMenu(false);
                }
            });

            ImageView btnDisaster = (ImageView) findViewById(R.id.bottomBtn6);
            btnDisaster.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Firebase Parameters of Click Event
                    CustomApplication.getInstance().setFirebaseParameter("htb_disaster");

                    startBosai();
                    closeBottomMenu(false);
                }
            });


            ImageView bottomBtn7 = (ImageView) findViewById(R.id.bottomBtn7);
            bottomBtn7.setVisibility(View.GONE);

            ImageView bottomBtn8 = (ImageView) findViewById(R.id.bottomBtn8);
            bottomBtn8.setVisibility(View.GONE);


        } else {
            // Configured bottom menu: eight slots with the same numbered preference pattern as the
            // other menus, but only slot one is removed from the layout when disabled.
            final String fbEventName1;
            final String linkUrl1;
            final String fbEventName2;
            final String linkUrl2;
            final String fbEventName3;
            final String linkUrl3;
            final String fbEventName4;
            final String linkUrl4;
            final String fbEventName5;
            final String linkUrl5;
            final String fbEventName6;
            final String linkUrl6;
            final String fbEventName7;
            final String linkUrl7;
            final String fbEventName8;
            final String linkUrl8;
            // 下1
            ImageView bottomBtn1 = (ImageView) findViewById(R.id.bottomBtn1);
            linkUrl1 = info.getString("BottomMenuLink1", "");
            fbEventName1 = info.getString("BottomMenuEvent1", "");

            // Slot one disappears when disabled or when its image file is missing.
            if (!info.getBoolean("BottomMenuDisp1", false)) {
                bottomBtn1.setVisibility(View.GONE);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage1", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn1.setImageBitmap(bitmap);
                    bottomBtn1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName1)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName1);
                            }
                            tryOpen(linkUrl1);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn1.setVisibility(View.GONE);
                }
            }
            // 下2
            ImageView bottomBtn2 = (ImageView) findViewById(R.id.bottomBtn2);
            linkUrl2 = info.getString("BottomMenuLink2", "");
            fbEventName2 = info.getString("BottomMenuEvent2", "");
            // Slots two to eight keep their place when disabled or when their image file is
            // missing: the image is cleared instead, and showButtonWords then hides the caption
            // too, leaving an empty cell with no listener set by this code.
            if (!info.getBoolean("BottomMenuDisp2", false)) {

                bottomBtn2.setImageDrawable(null);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage2", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn2.setImageBitmap(bitmap);
                    bottomBtn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName2)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName2);
                            }
                            tryOpen(linkUrl2);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    // Unlike the other slots, a missing file for slot two is also logged.
                    Log.e(TAG, e.getMessage());
                    bottomBtn2.setImageDrawable(null);
                }
            }


            // 下3
            ImageView bottomBtn3 = (ImageView) findViewById(R.id.bottomBtn3);
            linkUrl3 = info.getString("BottomMenuLink3", "");
            fbEventName3 = info.getString("BottomMenuEvent3", "");
            // Slot three follows slot two's pattern.
            if (!info.getBoolean("BottomMenuDisp3", false)) {

                bottomBtn3.setImageDrawable(null);
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage3", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn3.setImageBitmap(bitmap);
                    bottomBtn3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName3)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName3);
                            }
                            tryOpen(linkUrl3);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn3.setImageDrawable(null);
                }
            }
            // 下4
            ImageView bottomBtn4 = (ImageView) findViewById(R.id.bottomBtn4);
            linkUrl4 = info.getString("BottomMenuLink4", "");
            fbEventName4 = info.getString("BottomMenuEvent4", "");
            if (!info.getBoolean("BottomMenuDisp4", false)) {
                bottomBtn4.setImageDrawable(null);
            } else {
                // Slots four to eight are also made visible explicitly before their image is
                // loaded.
                bottomBtn4.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage4", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn4.setImageBitmap(bitmap);
                    bottomBtn4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName4)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName4);
                            }
                            tryOpen(linkUrl4);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn4.setImageDrawable(null);
                }
            }
            // 下5
            ImageView bottomBtn5 = (ImageView) findViewById(R.id.bottomBtn5);
            linkUrl5 = info.getString("BottomMenuLink5", "");
            fbEventName5 = info.getString("BottomMenuEvent5", "");
            // Slot five follows the same pattern.
            if (!info.getBoolean("BottomMenuDisp5", false)) {
                bottomBtn5.setImageDrawable(null);
            } else {
                bottomBtn5.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage5", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn5.setImageBitmap(bitmap);
                    bottomBtn5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName5)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName5);
                            }
                            tryOpen(linkUrl5);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn5.setImageDrawable(null);
                }
            }
            // 下6
            ImageView bottomBtn6 = (ImageView) findViewById(R.id.bottomBtn6);
            linkUrl6 = info.getString("BottomMenuLink6", "");
            fbEventName6 = info.getString("BottomMenuEvent6", "");
            // Slot six follows the same pattern.
            if (!info.getBoolean("BottomMenuDisp6", false)) {
                bottomBtn6.setImageDrawable(null);
            } else {
                bottomBtn6.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage6", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn6.setImageBitmap(bitmap);
                    bottomBtn6.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName6)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName6);
                            }
                            tryOpen(linkUrl6);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn6.setImageDrawable(null);
                }
            }
            // 下7
            ImageView bottomBtn7 = (ImageView) findViewById(R.id.bottomBtn7);
            linkUrl7 = info.getString("BottomMenuLink7", "");
            fbEventName7 = info.getString("BottomMenuEvent7", "");
            // Slot seven follows the same pattern.
            if (!info.getBoolean("BottomMenuDisp7", false)) {
                bottomBtn7.setImageDrawable(null);
            } else {
                bottomBtn7.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage7", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn7.setImageBitmap(bitmap);
                    bottomBtn7.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName7)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName7);
                            }
                            tryOpen(linkUrl7);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn7.setImageDrawable(null);
                }
            }
            // 下8
            ImageView bottomBtn8 = (ImageView) findViewById(R.id.bottomBtn8);
            linkUrl8 = info.getString("BottomMenuLink8", "");
            fbEventName8 = info.getString("BottomMenuEvent8", "");
            // Slot eight follows the same pattern and is the last bottom slot.
            if (!info.getBoolean("BottomMenuDisp8", false)) {
                bottomBtn8.setImageDrawable(null);
            } else {
                bottomBtn8.setVisibility(View.VISIBLE);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(openFileInput(info.getString("BottomMenuImage8", "")));
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    bottomBtn8.setImageBitmap(bitmap);
                    bottomBtn8.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!"".equals(fbEventName8)) {
                                // Firebase Parameters of Click Event
                                CustomApplication.getInstance().setFirebaseParameter(fbEventName8);
                            }
                            tryOpen(linkUrl8);
                            closeBottomMenu(false);
                        }
                    });
                } catch (FileNotFoundException e) {
                    bottomBtn8.setImageDrawable(null);
                }
            }
        }

        // Runs after every menu has been built, so each caption matches its button's final
        // visibility and image; it covers all thirty menu buttons in both modes.
        showButtonWords(R.id.leftBtn1, R.id.leftBtn2, R.id.leftBtn3, R.id.leftBtn4, R.id.leftBtn5, R.id.leftBtn6,
                R.id.leftBtn7, R.id.leftBtn8, R.id.rightBtn1, R.id.rightBtn2, R.id.rightBtn3, R.id.rightBtn4,
                R.id.rightBtn5, R.id.rightBtn6, R.id.rightBtn7, R.id.rightBtn8, R.id.rightBtn9, R.id.rightBtn10,
                R.id.rightBtn11, R.id.rightBtn12, R.id.rightBtn13, R.id.rightBtn14, R.id.bottomBtn1, R.id.bottomBtn2,
                R.id.bottomBtn3, R.id.bottomBtn4, R.id.bottomBtn5, R.id.bottomBtn6, R.id.bottomBtn7, R.id.bottomBtn8);

        // 右上の設定
        findViewById(R.id.mainSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings button opens the settings screen.
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // 右上のお知らせ
        findViewById(R.id.mainOshirase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the badge tap and hides the unread badge at once, before the history screen
                // opens on its info tab; the badge is counted again on the next onResume.
                CustomApplication.getInstance().setFirebaseParameter("htb_badge");
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "info");
                startActivity(intent);
            }
        });

        // Assigned here, before the first onResume, because getTelopData fills it from there.
        flipperView = (ViewFlipper) findViewById(R.id.flipper);

        // Only a fresh launch follows a push target; when the activity is recreated with saved
        // state the target isn't opened again.
        if (savedInstanceState == null) {

            // プッシュ通知からの遷移チェック
            Intent intent = getIntent();

            if (intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
                checkPushNotification(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a push target delivered to this running instance. The new intent is not stored
        // with setIntent, so getIntent keeps returning the launch intent.
        super.onNewIntent(intent);
        if (intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
            checkPushNotification(intent);
        }
    }

    // プッシュ通知からのインテントを解析
    private void checkPushNotification(Intent intent) {
        // A push target is opened with the same routing as menu buttons and telops.
        String urlString = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        tryOpen(urlString);
    }

    private void tryOpen(String urlString) {

        if (urlString != null && !urlString.isEmpty()) {
            if (urlString.startsWith("in-app://")) {
                if (urlString.startsWith("in-app://web/")) {
                    String url = urlString.substring(13);
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (urlString.startsWith("in-app://movie/")) {
                    startMovie();
                } else if (urlString.startsWith("in-app://photo/")) {
                    startPhoto();
                } else if (urlString.startsWith("in-app://message/")) {
                    startMessage();
                } else if (urlString.startsWith("in-app://prize/")) {
                    String prize_id = urlString.substring(15);
                    if (prize_id.isEmpty()) {
                        startPrize();
                    } else {
                        openSubscriptionFromTelop(prize_id);
                    }
                } else if (urlString.startsWith("in-app://douga/")) {
                    startDouga();
                } else if (urlString.startsWith("in-app://contact")) {
                    startContact();
                } else if (urlString.startsWith("in-app://enquete/")) {
                    String pid = urlString.substring(17);
                    if (!pid.isEmpty()) {
                        startChoice(pid);
                    }
                } else if (urlString.startsWith("in-app://point/")) {
                    startPoint();
                } else if (urlString.startsWith("in-app://news/")) {
                    startNews();
                } else if (urlString.startsWith("in-app://event/")) {
                    startEvent();
                } else if (urlString.startsWith("in-app://event_list/")) {
                    startEventList();
                } else if (urlString.startsWith("in-app://bousai/")) {
                    startBosai();
                } else if (urlString.startsWith("in-app://traffic/")) {
                    startTraffic();
                } else if (urlString.startsWith("in-app://sns/")) {
                    startSNS();
                } else if (urlString.startsWith("in-app://weather/")) {
                    startWeather();
                } else if (urlString.startsWith("in-app://history/")) {
                    Intent intent = new Intent(this, NotificationHistoryActivity.class);
                    startActivity(intent);
                } else if (urlString.startsWith("in-app://coupon/")) {
                    startCoupon();
                } else if (urlString.startsWith("in-app://horoscope/")) {
                    startHoroscope();
                } else if (urlString.startsWith("in-app://home_youtube/")) {
                    // If the YouTube fragment is already known, the page is shown now and the
                    // request cleared; otherwise the flag stays set for onWindowFocusChanged to
                    // act on at first layout.
                    isYouTubeLive = true;
                    if (youTubeFragment != null) {
                        isYouTubeLive = false;
                        topPager.setCurrentItem(TAB_NUM_YOUTUBE, true);
                        youTubeFragment.selectedFragment();
                    }
                } else if (urlString.startsWith("in-app://shop/")) {
                    // ショップへ遷移
                    Uri uri = Uri.parse("https://www.onlineshop.example/shop/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The shop opens outside the app through the system; a missing handler is
                    // ignored.
                    startActivitySafely(intent);
                } else if (urlString.startsWith("in-app://information/")) {
                    Intent intent = new Intent(this, NotificationHistoryActivity.class);
                    intent.putExtra("tab", "info");
                    startActivity(intent);
                } else if (urlString.startsWith("in-app://pedometer/")) {
                    startStep();
                } else if (urlString.startsWith("in-app://stamprally/")) {
                    startStamprally();
                } else if (urlString.startsWith("in-app://setting_push/")) {
                    startSettingPUSH();
                }
            } else {
                // Ordinary URLs: one whose host WebChoiceActivity.isOwnHost accepts, unless it
                // already starts with SpAppURL.URL_FOR_APP, is passed through the application's
                // setHTBLinkParameter before the system opens it.
                Uri uri = Uri.parse(urlString);
                String host = uri.getHost();
                if (!urlString.startsWith(SpAppURL.URL_FOR_APP)
                        && WebChoiceActivity.isOwnHost(host)) {
                    CustomApplication app =
                            (CustomApplication) getApplicationContext();
                    uri = Uri.parse(app.setHTBLinkParameter(urlString));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivitySafely swallows the case where no app can handle the URI.
                startActivitySafely(intent);
            }
        }
    }

    /**
     * ・左メニュークローズ
     */
    private void closeLeftMenu(Boolean dofade) {
        // With dofade true the panel slides back left over 300 ms and the overlay fades over 500
        // ms, with both hidden right after the animations start. With false nothing animates and
        // both are hidden one second later; button handlers use this form after opening another
        // screen.
        if (dofade) {
            //アニメーションの設定
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f

            );
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);

            //animの開始
            leftMenuLayout.startAnimation(anim);

            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(500); //アニメーション時間
            fade.setFillAfter(false);
            grayView.startAnimation(fade);

            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);
            isLeftVisible = false;
        } else {
            // During that second isLeftVisible stays true, so an overlay touch can still close the
            // panel with animation.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    leftMenuLayout.setVisibility(View.GONE);
                    isLeftVisible = false;
                }
            }, 1000);
        }
    }

    /**
     * ・右メニュークローズ
     */
    private void closeRightMenu(Boolean dofade) {
        // Mirror of closeLeftMenu, sliding the panel out to the right.
        if (dofade) {
            //アニメーションの設定
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f

            );
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);

            //animの開始
            rightMenuLayout.startAnimation(anim);

            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(500); //アニメーション時間
            fade.setFillAfter(false);
            grayView.startAnimation(fade);

            grayView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);
            isRightVisible = false;
        } else {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    rightMenuLayout.setVisibility(View.GONE);
                    isRightVisible = false;
                }
            }, 1000);
        }
    }

    /**
     * ・上メニュークローズ
     */
    private void closeTopMenu(Boolean dofade) {
        // Mirror of closeLeftMenu, sliding the panel up; it is reached from the overlay handler
        // when isTopVisible is set.
        if (dofade) {
            //アニメーションの設定
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f

            );
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);

            //animの開始
            topMenuLayout.startAnimation(anim);

            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(500); //アニメーション時間
            fade.setFillAfter(false);
            grayView.startAnimation(fade);

            grayView.setVisibility(View.GONE);
            topMenuLayout.setVisibility(View.GONE);
            isTopVisible = false;
        } else {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    topMenuLayout.setVisibility(View.GONE);
                    isTopVisible = false;
                }
            }, 1000);
        }

    }


    /**
     * ・下メニュークローズ
     */
    private void closeBottomMenu(Boolean dofade) {
        // Mirror of closeLeftMenu, sliding the panel down.
        if (dofade) {
            //アニメーションの設定
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f

            );
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);

            //animの開始
            bottomMenuLayout.startAnimation(anim);

            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(500); //アニメーション時間
            fade.setFillAfter(false);
            grayView.startAnimation(fade);

            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            isBottomVisible = false;
        } else {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    bottomMenuLayout.setVisibility(View.GONE);
                    isBottomVisible = false;
                }
            }, 1000);
        }

    }

    /**
     * ・お知らせ表示
     */

    private void getOshiraseCount() {
        // 未読件数の取得
        SharedPreferences info = SpAppPref.getPref(MainActivity.this);
        // Time of the last tap recorded under TapOshiraseDate, in epoch milliseconds; zero means
        // none, and the count URL is then used unchanged.
        Long lastOshirase = info.getLong("TapOshiraseDate", 0);

        String linkUrl = SpAppURL.OSHIRASE_COUNT;
        if (lastOshirase != 0) {

            Date oshiraseDate = new Date(lastOshirase);
            // The pattern writes the space already URL-encoded: %, 2 and 0 aren't pattern letters,
            // so they are copied literally between the date and time parts. Formatting uses the
            // default time zone and the US locale, which keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            String oshiraseDateStr = sdf.format(oshiraseDate);
            // Appended directly, so SpAppURL.OSHIRASE_COUNT must end exactly where the timestamp
            // value belongs.
            linkUrl += oshiraseDateStr;
        }
        final String countUrl = linkUrl;

        // The request runs on the thread pool and the badge is updated in onPostExecute on the
        // main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet(countUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // サーバエラー時処理

                if (response == null) {
                    // A failed request leaves the badge as it was.
                    return;
                }

                // JSONデータを取り出す
                int count = 0;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A missing or non-integer count throws and is only logged, again leaving the
                    // badge unchanged.
                    count = responseJson.getInt("count");
                    TextView badgeText = (TextView) findViewById(R.id.oshirase_badge);
                    if (count == 0) {
                        badgeText.setVisibility(View.GONE);
                    } else if (count > 99) {
                        badgeText.setVisibility(View.VISIBLE);
                        badgeText.setText("99+");
                    } else {
                        badgeText.setVisibility(View.VISIBLE);
                        badgeText.setText(String.valueOf(count));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * ・startActivitySafely(intent)
     * <p>
     * Intentを使用してアクティビティを開始する安全な方法。
     * 起動先が見つからない場合も例外を投げません。
     *
     * @return boolean 常にfalse
     */
    boolean startActivitySafely(Intent intent) {
        // ActivityNotFoundException is swallowed silently, while any other exception from
        // startActivity still propagates to the caller.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * ・onStart()
     * <p>
     * アクティビティ開始時に呼び出される。
     *
     * @return なし
     */
    @Override
    protected void onStart() {
        // Sends today's step count on every start, but only when the step sensor is available
        // (assumed true until a preference says otherwise) and the user has opted in (false until
        // set).
        super.onStart();

        //今日の歩数を送信
        boolean stepsensor_available = SpAppPref.getPref(this).getBoolean("sp.stepsensor.available", true);
        boolean stepsensor_user_available = SpAppPref.getPref(this).getBoolean("sp.stepsensor.user.available", false);

        if (stepsensor_available && stepsensor_user_available) {
            // The task receives the application context and this activity, and runs on the thread
            // pool.
            HttpTaskSendDailyStep httpTaskSendDailyStep = new HttpTaskSendDailyStep(getApplicationContext(), this);
            httpTaskSendDailyStep.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        // Every resume refreshes the telops and ads (subject to their ten-minute throttle), the
        // unread count and the version check, logs the home display event and starts a new
        // emergency check thread.
        super.onResume();

        // API取得
        getTelopData();
        getOshiraseCount();

        // アップデートバージョンを確認
        checkAppVersionUp();
        CustomApplication.getInstance().setFirebaseParameter("htb_disp_top");
        // Coming back from a special screen clears the flag, runs the emergency check without
        // activation and leaves the page selection alone. Otherwise the check may activate, and
        // after first layout the current page is reselected so its fragment gets selectedFragment
        // again.
        if (mOpenedSpecific) {
            mOpenedSpecific = false;
            getEmergencyEventThread(false).start();
        } else {
            getEmergencyEventThread().start();
            if (!isFirstLayout) {
                setSelectFragment(topPager.getCurrentItem());
            }
        }
    }

    /**
     * ・checkAppVersionUp()
     * <p>
     * 最新バージョンの確認を行い、古い場合は案内ダイアログを表示します。
     *
     * @return なし
     */
    private void checkAppVersionUp() {
        // Fetches the version info on the thread pool. A failed request, a missing
        // required_version or unparsable JSON shows the network error dialog instead.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet(SpAppURL.VERSION_INFO);
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // サーバエラー時処理
                if (response == null) {
                    Log.e(TAG, "App Version Failed");
                    showServerErrorDialog();
                    return;
                }

                try {
                    // JSONデータを取り出す
                    JSONObject responseJson = new JSONObject(response);

                    // 最新バージョンユーザ
                    int required_version = responseJson.optInt("required_version", -1);
                    // optInt returns -1 when the key is missing or not numeric, which is treated
                    // as a server error.
                    if (required_version < 0) {
                        showServerErrorDialog();
                        return;
                    }

                    int versionCode = AppVersion.getVersionCode(getApplication());
                    // Only an installed version code below the required one triggers the notice:
                    // with version code 40 and required 42 the dialog appears, with 42 and 42 it
                    // doesn't.
                    if (versionCode < required_version) {
                        //古いバージョンの場合は所定の動作をする
                        String update_url = responseJson.optString("update_url", "");
                        // optString with a null fallback returns null only when the key is absent;
                        // a JSON null comes back as the text "null", which showUpdateAnnounce also
                        // treats as missing.
                        String title = responseJson.optString("title", null);
                        String message = responseJson.optString("message", null);
                        String btn_text = responseJson.optString("btn_text", null);

                        showUpdateAnnounce(update_url, title, message, btn_text);

                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getStackTrace().toString(), e);
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ・showUpdateAnnounce(update_url, title, message, buttonLabel)
     * <p>
     * 最新バージョン確認時のダイアログを表示。
     *
     * @param update_url アップデート先のURL
     * @return なし
     */
    private void showUpdateAnnounce(final String update_url, String title_withNull, String message_withNull, String buttonLabel_withNull) {
        String title, message, buttonLabel;
        // Each text falls back to a built-in default when it is null or the literal text "null".
        if (title_withNull == null || title_withNull.equals("null")) {
            title = "アップデートのお知らせ";
        } else {
            title = title_withNull;
        }

        if (message_withNull == null || message_withNull.equals("null")) {
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        } else {
            message = message_withNull;
        }

        if (buttonLabel_withNull == null || buttonLabel_withNull.equals("null")) {
            buttonLabel = "OK";
        } else {
            buttonLabel = buttonLabel_withNull;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty update URL only closes the screen; otherwise the URL is opened first
                // through the system.
                if (!update_url.equals("")) {
                    Uri uri = Uri.parse(update_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                // The activity finishes after the button is pressed in either case, and
                // setCancelable(false) below leaves the button as the only way out of the dialog.
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void getTelopData() {
        // Fetches the telop list and the ad settings in two independent thread-pool tasks. Within
        // one instance, after a successful telop fetch, both are skipped while the stored fetch
        // time is less than ten minutes old.
        SharedPreferences info = SpAppPref.getPref(this);
        if (hasLoadTelop) {
            Long lastTelopDate = info.getLong("GetTelopDate", 0);
            if (lastTelopDate != 0) {
                Date newsDate = new Date(lastTelopDate);
                Date nowDate = new Date();
                Calendar now = Calendar.getInstance();
                now.setTime(nowDate);
                // The cutoff is now minus ten minutes: a fetch at 12:00 is skipped on a resume at
                // 12:07 (cutoff 11:57) and repeated on a resume at 12:11 (cutoff 12:01).
                now.add(Calendar.MINUTE, -10);
                nowDate = now.getTime();

                // 10分前以降なら処理を実行しない
                if (newsDate.after(nowDate)) {
                    return;
                }
            }
        }
        // Counters and map are reset before each fetch; the map collects only thumbnails named in
        // this response, so the saved cache drops files that are no longer listed.
        thumbCount = 0;
        hashCount = 0;
        thumbMap = Collections.synchronizedMap(new HashMap<>());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                HttpManager hm = new HttpManager();
                String response = null;

                try {
                    response = hm.doGet(SpAppURL.INFO_MESSAGE);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);

                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    return;
                }

                // The fetch time is stored as soon as a response arrives, before parsing, so a
                // malformed response still starts the throttle.
                hasLoadTelop = true;

                Date newsDate = new Date();
                SharedPreferences.Editor editor = info.edit();
                editor.putLong("GetTelopDate", newsDate.getTime());
                editor.apply();

                try {
					/*
					テロップ情報
					JSON番号	項目名		使用先
					  0		info_id		
					  1		message    	message
					  2		link_url   	url
					*/
                    // JSONデータを取り出す
                    JSONArray telopJson = new JSONArray(response);

                    telopList = new ArrayList<>();
                    SharedPreferences dataSp = getSharedPreferences("ThumbData", MODE_PRIVATE);
                    SharedPreferences.Editor dataEditor = dataSp.edit();
                    // Cached thumbnails are a JSON object mapping file name to base64 image data,
                    // stored under ThumbJSON in the ThumbData preferences; the default literal
                    // lets the parse succeed when nothing is stored yet.
                    JSONObject thumbJson = new JSONObject(dataSp.getString("ThumbJSON", "{\"\":\"\"}"));

                    for (int i = 0; i < telopJson.length(); i++) {
                        JSONObject telopItem = telopJson.getJSONObject(i);
                        TelopData telop = new TelopData();

                        telop.setAllthumb(telopItem.optString(("is_allthumb"), ""));
                        telop.setId(telopItem.optString("info_id", ""));
                        // message is read with getString, so an item without it throws and stops
                        // the whole list from being shown; the other keys are optional.
                        telop.setMessage(telopItem.getString("message"));
                        telop.setLinkUrl(telopItem.optString("link_url"));
                        telop.setThumbFile(telopItem.optString("thumb_file"));
                        // Only items with a thumbnail name count toward thumbCount, which sets how
                        // many resolutions must finish before the cache is saved.
                        if (!StringUtils.isEmptyTrm(telopItem.optString("thumb_file"))) {
                            thumbCount++;
                        }
                        telopList.add(telop);
                    }

                    // The strip is rebuilt from scratch on every successful fetch.
                    flipperView.removeAllViews();
                    if (telopList.size() > 0) {
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        for (int i = 0; i < telopList.size(); i++) {

                            // is_allthumb "1" selects the image-only layout, where no message text
                            // is set; any other value uses the text layout with an optional
                            // thumbnail.
                            if ("1".equals(telopList.get(i).getAllthumb())) {
                                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.home_telop_allthumb, flipperView, false);

                                String fileName = telopList.get(i).getThumbFile();
                                ImageView bmImg = (ImageView) layout.findViewById(R.id.homeTelopThumb);
                                if (fileName != null && !fileName.isEmpty()) {
                                    // A cached entry is decoded and shown at once and counts as
                                    // resolved. An entry missing from the cache is downloaded by
                                    // loadThumbImage, which does the same counting when it
                                    // finishes.
                                    String base64 = thumbJson.optString(fileName);
                                    if (!base64.isEmpty()) {
                                        byte[] decodedByte = Base64.decode(base64, Base64.DEFAULT);
                                        bmImg.setImageBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
                                        thumbMap.put(fileName, base64);
                                        hashCount++;
                                        // Example: three telops, two with thumbnails, one of them
                                        // cached. thumbCount is 2, this cache hit makes hashCount
                                        // 1, and the download's completion makes it 2 and saves
                                        // both entries.
                                        if (hashCount == thumbCount) {
                                            String thumbStr = new Gson().toJson(thumbMap);
                                            dataEditor.putString("ThumbJSON", thumbStr);
                                            dataEditor.apply();
                                        }
                                    } else {

                                        loadThumbImage(bmImg, fileName);
                                    }
                                }

                                flipperView.addView(layout);

                            } else {
                                // Text telop: the message is shown, and its thumbnail is resolved
                                // the same way as in the image-only layout.
                                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.home_telop, flipperView, false);
                                TextView txt = (TextView) layout.findViewById(R.id.homeTelopText);
                                txt.setText(telopList.get(i).getMessage());

                                String fileName = telopList.get(i).getThumbFile();
                                ImageView bmImg = (ImageView) layout.findViewById(R.id.homeTelopThumb);
                                if (fileName != null && !fileName.isEmpty()) {
                                    String base64 = thumbJson.optString(fileName);
                                    if (!base64.isEmpty()) {
                                        byte[] decodedByte = Base64.decode(base64, Base64.DEFAULT);
                                        bmImg.setImageBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
                                        thumbMap.put(fileName, base64);
                                        hashCount++;
                                        if (hashCount == thumbCount) {
                                            String thumbStr = new Gson().toJson(thumbMap);
                                            dataEditor.putString("ThumbJSON", thumbStr);
                                            dataEditor.apply();
                                        }
                                    } else {

                                        loadThumbImage(bmImg, fileName);
                                    }
                                }

                                flipperView.addView(layout);
                            }

                        }
                        // Automatic flipping runs only with two or more telops; with one it is
                        // switched off.
                        if (telopList.size() <= 1) {
                            flipperView.setAutoStart(false);
                            flipperView.stopFlipping();
                        } else {
                            flipperView.setAutoStart(true);
                            flipperView.startFlipping();
                        }


                        // テロップ
                        flipperView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The displayed child's index picks the telop at the same
                                // position; the modulo keeps the index inside the list.
                                int num = (flipperView.getDisplayedChild()) % telopList.size();
                                String id = telopList.get(num).getId();
                                String linkUrl = telopList.get(num).getLinkUrl();
                                String message = telopList.get(num).getMessage();
                                // A telop without a link does nothing when tapped; one with a link
                                // logs its id and URL, then opens it through tryOpen.
                                if (linkUrl != null && !"".equals(linkUrl)) {
                                    // Firebase Parameters of Click Event
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", id);
                                    bundle.putString("url", linkUrl);
                                    CustomApplication.getInstance().setFirebaseParameter("htb_telop", bundle);
                                    tryOpen(linkUrl);
                                }
                            }
                        });

                    } else {
                        // With no telops, a blank three-line text keeps the strip's height. The
                        // padding converts 10 and 5 scaled pixels, giving 30 and 15 px at a scaled
                        // density of 3.
                        TextView txt = new TextView(MainActivity.this);
                        txt.setPadding((int) (metrics.scaledDensity * 10), 0, (int) (metrics.scaledDensity * 5), 0);
                        txt.setText("\n\n\n");
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        txt.setLines(3);
                        flipperView.addView(txt);
                    }

                    // Touches go through telopGesture first; the listener is set for the empty
                    // strip too.
                    flipperView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            return telopGesture.onTouchEvent(event);
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // Ad settings request, independent of the telop task above.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet(SpAppURL.AD);

                    // 1秒間の待機を入れる
                    try {
                        // After a successful request the task waits a further second before the
                        // result reaches the main thread; a failed request skips the wait.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // _:NOP
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    return;
                }

                try {
                    /*
					 * 	JSON番号	項目名		使用先
					 * 		0		thumb_file	thumb_file
					 */

                    // JSONデータを取り出す
                    JSONObject jsonObject = new JSONObject(response);

                    // left・right・bottomのJSON解析
                    JSONObject left = jsonObject.optJSONObject("left");
                    // Each slot object may be absent, which hides that slot's image and falls back
                    // to AdMob.
                    JSONObject right = jsonObject.optJSONObject("right");
                    JSONObject bottom = jsonObject.optJSONObject("bottom");

                    ImageView leftImg = (ImageView) findViewById(R.id.leftAdImage);
                    ImageView rightImg = (ImageView) findViewById(R.id.rightAdImage);
                    ImageView bottomImg = (ImageView) findViewById(R.id.bottomAdImage);
                    LinearLayout adMobLeft = findViewById(R.id.leftAdmobParent);
                    LinearLayout adMobRight = findViewById(R.id.rightAdmobParent);
                    LinearLayout adMobBottom = findViewById(R.id.bottomAdmobParent);

                    // LEFT
                    mLeftAdId = "";
                    // Id and link are cleared first, so a slot without an image never keeps the
                    // previous ad's values.
                    mLeftAdLinkUrl = "";
                    if (left != null) {
                        // thumb_file, id and link_url are read with getString; a missing key
                        // throws and ends processing of this and all later slots.
                        String thumbfileName = left.getString("thumb_file");

                        // 画像ファイルなし
                        if ("".equals(thumbfileName)) {
                            leftImg.setVisibility(View.GONE);
                        }
                        // 画像ファイルあり
                        else {
                            ImageManager imageManager = new ImageManager(leftImg);
                            // ImageManager loads the image asynchronously from SpAppURL.AD_PICTURE
                            // plus the file name.
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbfileName);

                            mLeftAdId = left.getString("id");
                            mLeftAdLinkUrl = left.getString("link_url");
                            // Only an ad with a link gets a tap handler; otherwise any earlier
                            // handler is removed.
                            if (!"".equals(mLeftAdLinkUrl)) {
                                leftImg.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Firebase Parameters of Click Event
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", mLeftAdId);
                                        bundle.putString("url", mLeftAdLinkUrl);
                                        CustomApplication.getInstance().setFirebaseParameter("htb_left_ad", bundle);

                                        tryOpen(mLeftAdLinkUrl);
                                        // The menu closes with animation after the link is opened.
                                        closeLeftMenu(true);
                                    }
                                });
                            } else {
                                leftImg.setOnClickListener(null);
                            }
                            leftImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        leftImg.setVisibility(View.GONE);
                    }
                    // 画像なしレイアウトにAdMobを表示
                    if (leftImg.getVisibility() == View.GONE) {
                        if (hasLeftAdmobLoaded) {
                            adMobLeft.setVisibility(View.VISIBLE);
                        } else {
                            adMobLeft.setVisibility(View.VISIBLE);
                            // The banner width in dp is the panel's pixel width divided by
                            // density, for example 1080 / 3.0 = 360 dp, which sizes an anchored
                            // adaptive banner for the current orientation.
                            double width = findViewById(R.id.leftMain).getWidth() / density;
                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit_left));
                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) width);
                            adView.setAdSize(adSize);
                            adMobLeft.addView(adView);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            // Set after the first banner is added, so later fetches only make the
                            // container visible again.
                            hasLeftAdmobLoaded = true;
                        }
                    }

                    // RIGHT
                    mRightAdId = "";
                    mRightAdLinkUrl = "";
                    // The right slot repeats the left slot's handling with its own views, ad unit
                    // and event name.
                    if (right != null) {
                        String thumbfileName = right.getString("thumb_file");
                        // 画像ファイルなし
                        if ("".equals(thumbfileName)) {
                            rightImg.setVisibility(View.GONE);
                        }
                        // 画像ファイルあり
                        else {
                            ImageManager imageManager = new ImageManager(rightImg);
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbfileName);

                            mRightAdId = right.getString("id");
                            mRightAdLinkUrl = right.getString("link_url");

                            if (!"".equals(mRightAdLinkUrl)) {
                                rightImg.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Firebase Parameters of Click Event
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", mRightAdId);
                                        bundle.putString("url", mRightAdLinkUrl);
                                        CustomApplication.getInstance().setFirebaseParameter("htb_right_ad", bundle);

                                        tryOpen(mRightAdLinkUrl);
                                        closeRightMenu(true);
                                    }
                                });
                            } else {
                                rightImg.setOnClickListener(null);
                            }

                            rightImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        rightImg.setVisibility(View.GONE);
                    }
                    // 画像なしレイアウトにAdMobを表示
                    if (rightImg.getVisibility() == View.GONE) {
                        if (hasRightAdmobLoaded) {
                            adMobRight.setVisibility(View.VISIBLE);
                        } else {
                            adMobRight.setVisibility(View.VISIBLE);
                            double width = findViewById(R.id.rightMain).getWidth() / density;
                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit_right));
                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) width);
                            adView.setAdSize(adSize);
                            adMobRight.addView(adView);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            hasRightAdmobLoaded = true;
                        }
                    }

                    // BOTTOM
                    mBottomAdId = "";
                    mBottomAdLinkUrl = "";
                    // The bottom slot repeats it as well; its banner width is taken from the
                    // bottomMain_width view.
                    if (bottom != null) {
                        String thumbfileName = bottom.getString("thumb_file");
                        // 画像ファイルなし
                        if ("".equals(thumbfileName)) {
                            bottomImg.setVisibility(View.GONE);
                        }
                        // 画像ファイルあり
                        else {
                            ImageManager imageManager = new ImageManager(bottomImg);
                            imageManager.execute(SpAppURL.AD_PICTURE + thumbfileName);

                            mBottomAdId = bottom.getString("id");
                            mBottomAdLinkUrl = bottom.getString("link_url");

                            if (!"".equals(mBottomAdLinkUrl)) {
                                bottomImg.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Firebase Parameters of Click Event
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", mBottomAdId);
                                        bundle.putString("url", mBottomAdLinkUrl);
                                        CustomApplication.getInstance().setFirebaseParameter("htb_center_ad", bundle);

                                        tryOpen(mBottomAdLinkUrl);
                                        closeBottomMenu(true);
                                    }
                                });
                            } else {
                                bottomImg.setOnClickListener(null);
                            }

                            bottomImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bottomImg.setVisibility(View.GONE);
                    }
                    // 画像なしレイアウトにAdMobを表示
                    if (bottomImg.getVisibility() == View.GONE) {
                        if (hasBottomAdmobLoaded) {
                            adMobBottom.setVisibility(View.VISIBLE);
                        } else {
                            adMobBottom.setVisibility(View.VISIBLE);
                            double width = findViewById(R.id.bottomMain_width).getWidth() / density;
                            AdView adView = new AdView(MainActivity.this);
                            adView.setAdUnitId(getString(R.string.admob_app_unit_bottom));
                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) width);
                            adView.setAdSize(adSize);
                            adMobBottom.addView(adView);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            hasBottomAdmobLoaded = true;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void loadThumbImage(final ImageView target, final String filename) {
        // Downloads one telop thumbnail from SpAppURL.INFO_PICTURE plus the file name, shows it in
        // the target view and records it as base64 PNG in thumbMap. It starts with execute(), so
        // these downloads share AsyncTask's serial executor and run one after another.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                URL imageUrl = null;
                Bitmap bitmap = null;

                try {
                    imageUrl = new URL(SpAppURL.INFO_PICTURE + filename);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // The URL's content is read as a stream, decoded and closed; an I/O failure
                    // returns null.
                    InputStream is = (InputStream) imageUrl.getContent();
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // A response that doesn't decode as an image also yields null.
                if (bitmap == null) {
                    return null;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encoding as PNG gives the cache a lossless copy; PNG ignores the quality
                // value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // Written on the background thread, which is why thumbMap is a synchronized map.
                thumbMap.put(filename, base64);

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Counted before the finishing check and whether or not the download worked, so
                // the cache is still saved once every thumbnail has been tried; failed ones are
                // simply left out of it.
                hashCount++;

                // A finishing activity neither updates the view nor saves the cache.
                if (isFinishing()) {
                    return;
                }

                if (bitmap != null) {
                    target.setImageBitmap(bitmap);
                }

                // The last resolution writes the whole map as JSON with Gson, replacing the cached
                // thumbnails.
                if (thumbCount == hashCount) {
                    String thumbStr = new Gson().toJson(thumbMap);
                    SharedPreferences dataSp = getSharedPreferences("ThumbData", MODE_PRIVATE);
                    SharedPreferences.Editor dataEditor = dataSp.edit();
                    dataEditor.putString("ThumbJSON", thumbStr);
                    dataEditor.apply();
                }
            }
        }.execute();
    }

    /**
     * ・openSubscriptionForm(final String prize_id)
     *
     * @param prize_id 申し込みフォームの種類
     * @return なし
     * <p>
     * 懸賞応募画面を表示します。
     */
    private void openSubscriptionForm(final String prize_id) {

        // 申込フォーム種類データ取得

        new AsyncTask<String, Void, String>() {
            // Loads the form definition for the prize id on the thread pool and opens either its
            // hook page or the SubscriptionActivity form.
            @Override
            protected String doInBackground(String... params) {
                HttpManager hm = new HttpManager();
                String response = null;

                try {
                    // The prize id is appended to SpAppURL.SUBSCRIPTION_DATA as given.
                    response = hm.doGet(SpAppURL.SUBSCRIPTION_DATA + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);

                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // サーバエラー時処理
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }

                try {

                    // JSONデータを取り出す
                    JSONObject prizeJson = new JSONObject(response);

                    // hook_urlに値が入っている場合
                    String hook_url = prizeJson.optString("hook_url", "");
                    // A hook_url longer than one character sends the user to that page in
                    // WebViewActivity instead of the form.
                    if (hook_url != "" && hook_url.length() > 1) {
                        Log.d("hook_url", "URL : " + hook_url);

                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        intent.putExtra("url", hook_url);
                        startActivity(intent);
                    } else {
                        // Nearly every field is read with getString, so a missing key throws
                        // JSONException and ends in the failure dialog; the id must also parse as
                        // an integer.
                        SubscriptionInfoData info = new SubscriptionInfoData();

                        info.setId(Integer.parseInt(prizeJson.getString("id")));
                        info.setViewtext(prizeJson.getString("viewtext"));
                        info.setLink_label(prizeJson.getString("link_label"));
                        info.setLink_url(prizeJson.getString("link_url"));
                        info.setTitle(prizeJson.getString("title"));
                        info.setUse_address(prizeJson.getString("use_address"));
                        info.setUse_name(prizeJson.getString("use_name"));
                        info.setUse_pic(prizeJson.getString("use_pic"));
                        info.setUse_furigana(prizeJson.getString("use_furigana"));
                        info.setUse_nickname(prizeJson.getString("use_nickname"));
                        info.setUse_age(prizeJson.getString("use_age"));
                        info.setUse_sex(prizeJson.getString("use_sex"));
                        info.setUse_mailaddress(prizeJson.getString("use_mailaddress"));
                        info.setUse_tel(prizeJson.getString("use_tel"));
                        info.setUse_blood(prizeJson.getString("use_blood"));
                        info.setUse_keyword(prizeJson.getString("use_keyword"));
                        info.setUse_present(prizeJson.getString("use_present"));
                        info.setUse_impression(prizeJson.getString("use_impression"));
                        info.setUse_survey(prizeJson.getString("use_survey"));

                        info.setSurvey_title(prizeJson.getString("survey_title"));

                        info.setRequire_address(prizeJson.getString("require_address"));
                        info.setRequire_name(prizeJson.getString("require_name"));
                        info.setRequire_pic(prizeJson.getString("require_pic"));
                        info.setRequire_furigana(prizeJson.getString("require_furigana"));
                        info.setRequire_nickname(prizeJson.getString("require_nickname"));
                        info.setRequire_age(prizeJson.getString("require_age"));
                        info.setRequire_sex(prizeJson.getString("require_sex"));
                        info.setRequire_mailaddress(prizeJson.getString("require_mailaddress"));
                        info.setRequire_tel(prizeJson.getString("require_tel"));
                        info.setRequire_blood(prizeJson.getString("require_blood"));
                        info.setRequire_keyword(prizeJson.getString("require_keyword"));
                        info.setRequire_present(prizeJson.getString("require_present"));
                        info.setRequire_impression(prizeJson.getString("require_impression"));
                        info.setRequire_survey(prizeJson.getString("require_survey"));

                        info.setPresent_name(prizeJson.getString("present_name"));

                        List<SubscriptionPresentData> presentList = new ArrayList<SubscriptionPresentData>();
                        // present holds either the text "null" or an array; getString returns an
                        // array's JSON text, which is parsed again here. For example
                        // [{"present_no":"1","present_name":"A"}] yields one entry with number 1
                        // and name A.
                        if (!"null".equals(prizeJson.getString("present"))) {
                            JSONArray presentJson = new JSONArray(prizeJson.getString("present"));

                            for (int i = 0; i < presentJson.length(); i++) {
                                JSONObject presentItem = presentJson.getJSONObject(i);
                                SubscriptionPresentData presentData = new SubscriptionPresentData();

                                presentData.setPresentNo(presentItem.getString("present_no"));
                                presentData.setPresentName(presentItem.getString("present_name"));
                                presentList.add(presentData);
                            }
                        }

                        info.setImpression_title(prizeJson.getString("impression_title"));
                        info.setPresent(presentList);

                        info.setSurvey1(prizeJson.getString("survey1"));
                        info.setSurvey2(prizeJson.getString("survey2"));
                        info.setSurvey3(prizeJson.getString("survey3"));
                        info.setSurvey4(prizeJson.getString("survey4"));
                        info.setSurvey5(prizeJson.getString("survey5"));
                        info.setSurvey6(prizeJson.getString("survey6"));
                        info.setSurvey7(prizeJson.getString("survey7"));
                        info.setSurvey8(prizeJson.getString("survey8"));
                        info.setSurvey9(prizeJson.getString("survey9"));
                        info.setSurvey10(prizeJson.getString("survey10"));

                        info.setUse_koukoku(prizeJson.getString("use_koukoku"));
                        info.setKoukoku_timing(prizeJson.getString("koukoku_timing"));
                        info.setLink_label(prizeJson.getString("link_label"));
                        info.setLink_url(prizeJson.getString("link_url"));
                        info.setTop_img(prizeJson.getString("app_img_filename1"));
                        info.setUse_free_text(prizeJson.getString("use_free_text"));
                        info.setFree_text(prizeJson.getString("free_text"));

                        Intent intent = new Intent(MainActivity.this, SubscriptionActivity.class);
                        // The filled SubscriptionInfoData travels to the form as the data extra.
                        intent.putExtra("data", info);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showMessageDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * ・openSubscriptionFromTelop(final String prize_id)
     * <p>
     * テロップから懸賞応募画面を表示します。
     *
     * @param prize_id 申し込みフォームの種類
     * @return なし
     */
    public void openSubscriptionFromTelop(final String prize_id) {


        // Checks a prize for this user before anything opens. has_sent, status, hook_url and the
        // ad flags are tested in that order, and only the last case falls through to
        // openSubscriptionForm for a second request.
        SharedPreferences info = SpAppPref.getPref(this);
        final String uuid = info.getString("rnb_id", "");


        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;

                try {
                    // The prize id and the stored rnb_id, empty when none is stored, become the id
                    // and uuid query values.
                    response = hm.doGet("https://ap.broadcaster.example/api/interface/prize/get_prize_check.php?id=" + prize_id + "&uuid=" + uuid);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }

                try {

                    // JSONデータを取り出す
                    JSONObject prizeJson = new JSONObject(response);

                    // has_sent "1" means this user already applied; a missing value counts as not
                    // sent.
                    String has_sent = prizeJson.optString("has_sent", "0");
                    if ("1".equals(has_sent)) {
                        showMessageDialog("既に応募済みです");
                        return;
                    }

                    // A missing status defaults to "0" and is treated like a failed lookup.
                    String status = prizeJson.optString("status", "0");
                    if ("0".equals(status)) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    // hook_urlに値が入っている場合
                    String hook_url = prizeJson.optString("hook_url", "");
                    // A hook URL is opened through the system, with the same own-host rewrite that
                    // tryOpen applies to ordinary URLs.
                    if (!hook_url.equals("")) {

                        // Intent実行前に処理
                        Uri uri = Uri.parse(hook_url);
                        String host = uri.getHost();

                        if (!hook_url.startsWith(SpAppURL.URL_FOR_APP)
                                && WebChoiceActivity.isOwnHost(host)) {
                            CustomApplication app =
                                    (CustomApplication) getApplicationContext();
                            uri = Uri.parse(app.setHTBLinkParameter(hook_url));
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                    } else {

                        String use_koukoku = prizeJson.optString("use_koukoku", "");
                        String koukoku_timing = prizeJson.optString("koukoku_timing", "");

                        // 広告を応募前に表示するかどうかチェック
                        if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                            Intent intent = new Intent(MainActivity.this, SubscriptionListActivity.class);
                            SharedPreferences info = SpAppPref.getPref(MainActivity.this);
                            String sex = info.getString("SEX", "");
                            int age = AppModel.getAge(MainActivity.this);
                            String ageStr = "";
                            // A negative age from AppModel.getAge is sent as an empty value.
                            if (age >= 0) {
                                ageStr = String.valueOf(age);
                            }
                            String pCode = info.getString("PREF_CODE", "");
                            String cCode = info.getString("CITY_CODE", "");

                            String url = SpAppURL.SUBSCRIPTION_KOUKOKU;
                            // For prize 12, age 35 and empty sex, prefecture and city preferences,
                            // the query becomes ?id=12&s=&a=35&p=&c=.
                            url = url + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", prize_id, sex, ageStr, pCode, cCode);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {
                            openSubscriptionForm(prize_id);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showMessageDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void showMessageDialog(String message) {

        // Shows the message with an OK button whose handler does nothing; pressing it just
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * ・dispatchKeyEvent(KeyEvent event)
     * <p>
     * キーイベントを処理。メニューキーは消費して無視します。
     *
     * @param event キーイベント
     * @return なし
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of the menu key is swallowed; its key-up and every other key go
        // through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ・onConfigurationChanged(Configuration newConfig)
     * <p>
     * 構成変更を処理。
     *
     * @param newConfig 新しい構成
     * @return なし
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds nothing beyond the default handling.
        super.onConfigurationChanged(newConfig);
    }


    /**
     * サーバーエラーダイアログ
     */
    private void showServerErrorDialog() {

        // A finishing activity shows no dialog, since its window is going away.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * メインメニュー
     */
    void startMovie() {
        // Movie and photo share MovieActivity; photo_flag selects which of the two it shows.
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", false);
        startActivity(intent);
    }

    void startPhoto() {
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        startActivity(intent);
    }

    void startMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        startActivity(intent);
    }


    void startPrize() {
        // Opens the prize list; a single prize goes through openSubscriptionFromTelop instead.
        Intent intent = new Intent(this, SubscriptionListActivity.class);
        startActivity(intent);
    }
    void startDouga() {
        // Web-backed screens open WebViewActivity with a url extra taken from SpAppURL.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.DOUGA_POST);
        startActivity(intent);
    }

    void startNews() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.NEWS);
        startActivity(intent);
    }

    void startEvent() {
        // Opens WebEventActivity without any URL extra.
        Intent intent = new Intent(this, WebEventActivity.class);
        startActivity(intent);
    }

    void startEventList() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.EVENT_LINK_LIST);
        startActivity(intent);
    }

    void startBosai() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.BOSAI);
        startActivity(intent);
    }

    void startTraffic() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.TRAFFIC);
        startActivity(intent);
    }

    void startSNS() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", SpAppURL.SNS);
        startActivity(intent);
    }

    void startHoroscope() {
        Intent intent = new Intent(this, WebViewActivity.class);
        SharedPreferences info = SpAppPref.getPref(this);
        // Uses the stored constellation code, "01" when none is set, as the suffix of the
        // horoscope URL.
        String constellation_code = info.getString("CONSTELLATION_CODE", "01");
        intent.putExtra("url", SpAppURL.HOROSCOPE + constellation_code);
        startActivity(intent);
    }

    void startStep() {
        Intent intent = new Intent(this, WebHosuuActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        // Builds the step page URL from the stored rnb_id; a stored point user name is appended
        // percent-encoded, so "A B" becomes "A%20B".
        String uuid = pref.getString("rnb_id", "");
        String user_name = pref.getString("pointUserName", "");
        String linkUrl = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + uuid;
        if (!"".equals(user_name)) {
            linkUrl += "&user_name=" + Uri.encode(user_name);
        }
        intent.putExtra("url", linkUrl);
        startActivity(intent);
    }

    void startStamprally() {
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        String linkUrl = SpAppURL.URL_STAMPRALLY_TOP;
        intent.putExtra("url", linkUrl);
        startActivity(intent);
    }

    void startSettingPUSH() {
        ((CustomApplication) getApplicationContext()).setFirebaseParameter("htb_setting_notification");
        // The notification-settings event is logged through the application object before the
        // screen opens.
        Intent intent = new Intent(this, SettingsPushActivity.class);
        startActivity(intent);
    }

    void startWeather() {
        Intent intent = new Intent(this, WebWeatherActivity.class);
        startActivity(intent);
    }

    void startPoint() {
        Intent intent = new Intent(this, WebPointActivity.class);
        SharedPreferences info = SpAppPref.getPref(this);
        String uuid = info.getString("rnb_id", ""); //保存されたユーザIDを読込

        // Same URL scheme as the step page: the stored uuid, plus an encoded user name when one is
        // stored.
        String url = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + uuid;
        String userName = info.getString("pointUserName", "");
        if (!"".equals(userName)) {
            url += "&user_name=" + Uri.encode(userName);
        }
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startCoupon() {
        Intent intent = new Intent(this, WebCouponActivity.class);
        SharedPreferences info = SpAppPref.getPref(this);
        String uuid = info.getString("rnb_id", "");
        // Coupon and contact pages pass their URL under the INTENT_ACTION_EXTRA_URL key instead of
        // url, with the stored rnb_id appended to the base URL.
        intent.putExtra("INTENT_ACTION_EXTRA_URL",
                SpAppURL.COUPON + uuid);
        startActivity(intent);
    }

    void startContact() {
        Intent intent = new Intent(this, WebChoiceActivity.class);
        SharedPreferences info = SpAppPref.getPref(this);
        String uuid = info.getString("rnb_id", "");
        intent.putExtra("INTENT_ACTION_EXTRA_URL",
                SpAppURL.CHOICE_CONTACT + uuid);
        startActivity(intent);
    }

    void startChoice(String pid) {
        Intent intent = new Intent(this, WebChoiceActivity.class);
        SharedPreferences info = SpAppPref.getPref(this);
        String uuid = info.getString("rnb_id", "");
        // CHOICE_PARENT is a format string whose first slot gets the survey id and second the
        // stored uuid, so it must hold two string slots in that order.
        intent.putExtra("INTENT_ACTION_EXTRA_URL",
                String.format(SpAppURL.CHOICE_PARENT,
                        pid, uuid));
        startActivity(intent);
    }

    /**
     * 緊急速報関連
     */
    private Thread getEmergencyEventThread() {
        // The no-argument form allows activation; onResume uses the false form after a special
        // screen was opened.
        return getEmergencyEventThread(true);
    }

    private Thread getEmergencyEventThread(final boolean doActivate) {
        // Builds a new thread around a new EmergencyEventSwitch on each call, so every resume runs
        // one check. The Handler is created on the calling thread, which is the main thread when
        // called from onResume.
        return new Thread(new EmergencyEventSwitch(new Handler(), doActivate) {
            // Nothing is done when the check passes through.
            @Override
            protected void onThrough(Integer versionFromServer, String activateDate) {
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                // The check is given the app's preferences from SpAppPref.
                return SpAppPref.getPref(MainActivity.this);
            }

            @Override
            protected void onOpen(String specificUrl) {
                //クイックUBEモードを開く
                Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                // Opening the special screen also marks it as opened, so returning here runs the
                // next check without activation.
                intent.putExtra("url", specificUrl);
                setSpecificOpened();
                startActivity(intent);
            }

            @Override
            protected void setEmergeButton(final String url, final String text) {
                // The update is posted to the main-thread handler, because the check runs on its
                // own thread.
                mEmergeButtonHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //速報の有無
                        if (!"".equals(url) && !"".equals(text)) {
                            mEmergeTextButton.setVisibility(View.VISIBLE);
                            mEmergeTextButton.setText(text);
                            mEmergeTextButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //緊急速報モードを開く
                                    Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                                    intent.putExtra("url", url);
                                    // A tap opens the same special screen and marks it as opened.
                                    setSpecificOpened();
                                    startActivity(intent);
                                }
                            });
                        } else {
                            mEmergeTextButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    void setSpecificOpened() {
        // Read and cleared by the next onResume.
        mOpenedSpecific = true;
    }
}
