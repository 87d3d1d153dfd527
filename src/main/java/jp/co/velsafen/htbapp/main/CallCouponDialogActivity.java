/*
 * Activity whose only work is obtaining the FirebaseAnalytics instance in onCreate; onStart does
 * nothing beyond the superclass and the url field keeps its empty initial value.
 */
package jp.co.velsafen.htbapp.main;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * CallCouponDialogActivity
 */
public class CallCouponDialogActivity extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FirebaseAnalytics初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
