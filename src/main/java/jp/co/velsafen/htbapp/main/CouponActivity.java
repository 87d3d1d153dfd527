/*
 * Coupon hub screen: the header back button and the hardware BACK key both return to MainActivity,
 * and the entry points open WebCouponActivity with an SpAppURL address plus the rnb_id user id, or
 * the QR reader. On creation a background request checks for a coupon event, revealing an event
 * button when the reply carries text and showing the shared error dialog when the request or JSON
 * parsing fails. A paged ViewFlipper tutorial overlays the screen on first visit or on demand; a
 * GestureDetector turns horizontal drags into page flips, and isSliding, toggled by the
 * out-animation, allows one flip at a time.
 */
package jp.co.velsafen.htbapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import jp.co.velsafen.htbapp.util.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CouponActivity
 */
public class CouponActivity extends RnbBaseActivity {
    private static final String TAG = "CouponActivity";
    private FirebaseAnalytics mFirebaseAnalytics;

    private String mUserId;

    //チュートリアル用
    private Boolean isSliding = false;
    //AnimationListenerインターフェースの実装
    Animation.AnimationListener flipListener;
    /**
     * A builder rather than a dialog: each errDialog.show() builds and shows a new AlertDialog
     * with the message and OK button set in createErrorAlertDialog.
     */
    AlertDialog.Builder errDialog;

    /**
     * Fed only by the flipper's touch listener, so swipes are recognised only on the tutorial
     * pages.
     */
    GestureDetector gesture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FirebaseAnalytics初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを非表示

        setContentView(R.layout.activity_coupon);

        // 下部メニュー初期化
        initBottomNavigation(0, false);

        // Preferences に API 仕様のキーと値を保持している
        SharedPreferences preferences = SpAppPref.getPref(CouponActivity.this);

        // 必要なIdの取得
        mUserId = preferences.getString("rnb_id", "");

        // エラーダイアログ生成
        createErrorAlertDialog();

        // ヘッダ左メニュー
        ImageView btnBackCampaignList = findViewById(R.id.btnHeaderBack);
        btnBackCampaignList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CouponActivity.this, MainActivity.class);
                // CLEAR_TOP removes the screens above an existing MainActivity instead of stacking
                // another one, and finish() closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // クーポンNo.入力画面へ遷移
        ImageView showInputWindow = findViewById(R.id.show_input);
        showInputWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "";
                // The user id is appended as it is; with no rnb_id stored it is the empty string
                // and the bare COUPON_NO_INPUT address is opened.
                url = SpAppURL.COUPON_NO_INPUT + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                intent.putExtra("title", "クーポンNo.で取得する");
                startActivity(intent);
            }
        });

        // QR読込画面へ遷移
        ImageView startQrWindow = findViewById(R.id.start_capture);
        startQrWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CouponActivity.this, QrActivity.class);
                startActivity(i);
            }
        });

        // クーポンの一覧音確認画面へ遷移
        Button couponListWindow = findViewById(R.id.use_coupon);
        couponListWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "";
                url = SpAppURL.COUPON_SHOP_LIST + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                intent.putExtra("title", "お店で使えるクーポン");
                startActivity(intent);
            }
        });

        // クーポンイベント
        checkCouponEvent();

        //
        // 以下チュートリアル
        //

        final ImageView tutorial_button = findViewById(R.id.show_tutorial);

        // The coupon scroll view is locked by a consume-all touch listener whenever the tutorial
        // is shown and unlocked again on close.
        final ScrollView coupon_scroll = findViewById(R.id.coupon_scroll);

        // チュートリアル背景
        final FrameLayout tutorial_bg = findViewById(R.id.tutorial_bg);

        // チュートリアル画面全体
        final FrameLayout tutorial = findViewById(R.id.tutorial);
        final ViewFlipper flipper = findViewById(R.id.flipper);
        final ImageView tutorial_close = findViewById(R.id.tutorial_close);

        //AnimationListenerのインスタンス生成
        flipListener = new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
                isSliding = true;
            }
            @Override
            public void onAnimationEnd(Animation animation){
                isSliding = false;
            }
            @Override
            public void onAnimationRepeat(Animation animation){
            }
        };

        gesture = new GestureDetector(this, new GestureDetector.OnGestureListener(){
            public boolean onDown(MotionEvent e){
                Log.v(TAG, "onDown");
                // onDown returns true so the detector reports the down event as handled; the
                // flipper's touch listener passes that result on, which claims the whole gesture
                // for the flipper.
                return true;
            }
            // Flings only log; page changes come from onScroll alone.
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,float velocityY){
                Log.v(TAG, "onFling");

                return true;
            }
            public void onLongPress(MotionEvent e){
                Log.v(TAG, "onLongPress");
            }

            public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX , float distanceY){
                Log.v(TAG, "onScroll");

                //animationしているならif文の評価を無視する(一回のtouchで一回しかviewを切り替えないように制御)
                //もしこれがないとviewが簡単に2つ以上switchingされる
                if(!isSliding){
                    // distanceX is the horizontal change since the previous scroll callback,
                    // positive when the finger moves left; only a step above 20 pixels counts, so
                    // a slow drag made of small steps never flips a page.
                    if(Math.abs(distanceX) > 20){
                        //左にフリック(次の画面に遷移)
                        if(distanceX > 0){
                            //最後のviewであれば何もしない
                            if(flipper.getCurrentView().getId() == R.id.tutorial4){
                                // At the last page a leftward swipe is ignored and returning false
                                // leaves that event unconsumed; tutorial1 plays the same role for
                                // rightward swipes.
                                return false;
                            }

                            //次のviewのアニメーションをanimファイルから生成
                            Animation animIn = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_in);
                            // Animations are loaded afresh for each flip and set on the flipper
                            // just before the page changes, so the slide direction matches the
                            // swipe.
                            animIn.setFillBefore(true);
                            flipper.setInAnimation(animIn);

                            //現在のviewのアニメーションをanimファイルから生成
                            Animation animOut = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_out);
                            animOut.setFillBefore(true);
                            // Only the out-animation carries the listener, which raises isSliding
                            // so further scroll steps of the same drag are ignored until this flip
                            // ends.
                            animOut.setAnimationListener(flipListener);
                            flipper.setOutAnimation(animOut);

                            //次のviewへ遷移
                            flipper.showNext();

                            //右にフリック
                        }else if(distanceX < 0){
                            //最初のviewであれば何もしない
                            if(flipper.getCurrentView().getId() == R.id.tutorial1){
                                return false;
                            }

                            //前のviewのアニメーションをanimファイルから生成
                            Animation animIn = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_in);
                            animIn.setFillBefore(true);
                            flipper.setInAnimation(animIn);

                            //現在のviewのアニメーションをanimファイルから生成
                            Animation animOut = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_out);
                            animOut.setFillBefore(true);
                            animOut.setAnimationListener(flipListener);
                            flipper.setOutAnimation(animOut);

                            //前のviewへ遷移
                            flipper.showPrevious();
                        }
                    }
                }
                // Steps below the threshold or during an animation still return true, keeping the
                // gesture alive for later steps.
                return true;
            }

            public void onShowPress(MotionEvent e){
                Log.v(TAG, "onShowPress");
            }

            public boolean onSingleTapUp(MotionEvent e){
                Log.v(TAG, "onSingleTapUp");
                return true;
            }
        });

        //チュートリアルを開くボタン
        tutorial_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //チュートリアル画面全体の表示
                tutorial.setVisibility(View.VISIBLE);
                //背景
                tutorial_bg.setVisibility(View.VISIBLE);
                //スクロールを止める
                coupon_scroll.setOnTouchListener(new View.OnTouchListener() {
                    // Consuming every touch stops the ScrollView behind the overlay from
                    // scrolling; the close button removes this listener again.
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        });

        // オーバーレイを押しても反応しないように
        tutorial_bg.setOnTouchListener(new View.OnTouchListener() {
            // The overlay background swallows touches so controls under it cannot be pressed while
            // the tutorial is open.
            public boolean onTouch(View v, MotionEvent event) { return true; }
        });

        //チュートリアルをとじるボタン
        tutorial_close.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                //非表示に変更
                tutorial.setVisibility(View.GONE);
                tutorial_bg.setVisibility(View.GONE);
                // A null listener restores normal scrolling.
                coupon_scroll.setOnTouchListener(null);
            }
        });

        // チュートリアルタッチ
        flipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v(TAG, "onTouch");
                // The detector's result becomes the listener's result, so the flipper keeps
                // receiving a gesture only while the detector consumes it.
                return gesture.onTouchEvent(event);

            }
        });

        // チュートリアルを表示（一回目の起動だけ）
        Boolean first = preferences.getBoolean("coupon_first", true);
        // The flag defaults to true when never stored, so the tutorial opens on the first visit;
        // it is set to false right away, so later visits skip the automatic display.
        if(first) {
            //チュートリアル画面全体の表示
            tutorial.setVisibility(View.VISIBLE);
            //背景
            tutorial_bg.setVisibility(View.VISIBLE);
            //スクロールを止める
            coupon_scroll.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("coupon_first", false);
            // apply() writes to disk asynchronously, but the in-memory value is already false for
            // any later read.
            editor.apply();
        }
    }

    /**
     * The result handler uses errDialog, so createErrorAlertDialog must have run before this, as
     * it does in onCreate.
     */
    private void checkCouponEvent() {
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String html = null;
                try {
                    // A failed request is logged and leaves html null, which onPostExecute treats
                    // as a network error.
                    html = manager.doGet(SpAppURL.COUPON_CHECK_EVENT);

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return html;
            }

            @Override
            protected void onPostExecute(String response) {
                // Skips all UI work when the screen is already finishing, since the result can
                // arrive after the user has left.
                if (isFinishing()) return;
                if (response == null) {
                    errDialog.show();
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // optString yields an empty string when appli_text is absent, so the event
                    // area is only revealed for non-empty text.
                    String eventMsg = json.optString("appli_text");

                    if (eventMsg != null && !"".equals(eventMsg)) {
                        LinearLayout linearLayout = findViewById(R.id.event_area);
                        linearLayout.setVisibility(View.VISIBLE);

                        Button tv_event = findViewById(R.id.event_button);
                        tv_event.setAllCaps(false); //すべて巨大化するAndroidの仕様を解除
                        tv_event.setText(eventMsg);
                        tv_event.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = "";
                                // The event list URL is built at click time from the user id read
                                // in onCreate.
                                url = SpAppURL.COUPON_EVENT_LIST + mUserId;
                                Intent i = new Intent(CouponActivity.this, WebCouponActivity.class);
                                i.putExtra("INTENT_ACTION_EXTRA_URL", url);
                                i.putExtra("title", "イベントクーポン");
                                startActivity(i);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // A reply that does not parse as a JSON object gets the same error dialog as a
                    // failed request.
                    errDialog.show();
                    return;
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * エラーダイアログ.
     */
    private void createErrorAlertDialog() {
        errDialog = new AlertDialog.Builder(this);
        errDialog.setMessage(R.string.alert_message_network_error);
        errDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // OK only lets the dialog dismiss itself.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        errDialog.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mainに戻る
            Intent intent = new Intent(CouponActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // BACK is handled here on key down, so the same code in onKeyDown is normally not
            // reached.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) { //MENU
                // Consuming MENU on key down keeps it from reaching the activity at all.
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //BACK
                // mainに戻る
                Intent intent = new Intent(CouponActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // All other keys and every key-up event take the default path.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
