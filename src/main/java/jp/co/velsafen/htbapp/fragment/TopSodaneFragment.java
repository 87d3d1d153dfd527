/*
 * Shows three article cards and two link buttons, filling the cards from a remote JSON array.
 * selectedFragment decides whether to fetch, using the in-memory hasLoaded flag and a
 * "GetSodaneDate" timestamp in preferences to skip requests made within 60 minutes of the last
 * one. The background task's onPostExecute writes titles, dates and thumbnails into the views and
 * stores each card's link in sodaneLink1–3. The card click listeners read those links to open
 * WebViewActivity. onCreateView must run before a fetch completes or setMinimumDisp is called,
 * since both use the view fields it assigns.
 */
package jp.co.velsafen.htbapp.fragment;

import jp.co.velsafen.htbapp.main.SpAppURL;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.WebViewActivity;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.util.ImageManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopSodaneFragment extends Fragment {

    private final String TAG = "TopSodane";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Starts false for each new fragment instance, so that instance's first selectedFragment call
     * fetches even if the stored timestamp is recent; it is set only after a non-null response
     * reaches a live activity.
     */
    private Boolean hasLoaded = false;

    /**
     * Card targets filled by onPostExecute; an empty string means no link yet, and the card
     * listeners then ignore taps.
     */
    String sodaneLink1 = "";
    String sodaneLink2 = "";
    String sodaneLink3 = "";

    LinearLayout homeSodane3;

    TextView homeSodaneText1;
    TextView homeSodaneDateText1;
    TextView homeSodaneText2;
    TextView homeSodaneDateText2;
    TextView homeSodaneText3;
    TextView homeSodaneDateText3;

    ImageView homeSodaneThumbnail1;
    ImageView homeSodaneThumbnail2;
    ImageView homeSodaneThumbnail3;

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }

    @SuppressLint("WrongViewCast")
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_sodane, null);

        LinearLayout homeSodane1 = v.findViewById(R.id.homeSodane1);
        LinearLayout homeSodane2 = v.findViewById(R.id.homeSodane2);
            homeSodane3 = v.findViewById(R.id.homeSodane3);

        // Each card opens its stored link in WebViewActivity and logs the shared "htb_top_sodane"
        // event; before the first successful fetch the link is empty, so a tap does nothing.
        homeSodane1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(sodaneLink1)) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", sodaneLink1);
                    CustomApplication.getInstance().setFirebaseParameter("htb_top_sodane");
                    startActivity(intent);
                }
            }
        });

        homeSodane2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(sodaneLink2)) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", sodaneLink2);
                    CustomApplication.getInstance().setFirebaseParameter("htb_top_sodane");
                    startActivity(intent);
                }
            }
        });

        homeSodane3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(sodaneLink3)) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", sodaneLink3);
                    CustomApplication.getInstance().setFirebaseParameter("htb_top_sodane");
                    startActivity(intent);
                }
            }
        });

        homeSodaneThumbnail1 = v.findViewById(R.id.homeSodaneThumbnail1);
        homeSodaneThumbnail2 = v.findViewById(R.id.homeSodaneThumbnail2);
        homeSodaneThumbnail3 = v.findViewById(R.id.homeSodaneThumbnail3);

        homeSodaneText1 = v.findViewById(R.id.homeSodaneText1);
        homeSodaneDateText1 = v.findViewById(R.id.homeSodaneDateText1);
        homeSodaneText2 = v.findViewById(R.id.homeSodaneText2);
        homeSodaneDateText2 = v.findViewById(R.id.homeSodaneDateText2);
        homeSodaneText3 = v.findViewById(R.id.homeSodaneText3);
        homeSodaneDateText3 = v.findViewById(R.id.homeSodaneDateText3);

        // Unlike the cards, the bottom link opens the fixed SpAppURL.SODANE page without checking
        // whether the list has loaded.
        TextView homeSodaneBottomLinkText = v.findViewById(R.id.homeSodaneBottomLinkText);
        homeSodaneBottomLinkText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                CustomApplication.getInstance().setFirebaseParameter("htb_top_sodane");
                intent.putExtra("url", SpAppURL.SODANE);
                startActivity(intent);
            }
        });

        // Opens the channel page with an ACTION_VIEW intent, so the system picks the app or
        // browser that handles it.
        ImageView homeYouTubeButton = v.findViewById(R.id.homeYouTubeButton);
        homeYouTubeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri url = Uri.parse("https://www.youtube.com/@StationArticles");
                Intent intent = new Intent(Intent.ACTION_VIEW, url);

                CustomApplication.getInstance().setFirebaseParameter("htb_top_sodane_youtube");
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the article list unless a recent load makes that unnecessary; returns quietly when
     * the fragment has no activity.
     */
    public void selectedFragment() {
        final FragmentActivity activity = getActivity();

        if (activity == null) return;

        // 前回時間確認
        SharedPreferences sp;
        sp = SpAppPref.getPref(activity);

        // 前回取得から60分以内なら再取得しない
        if (hasLoaded) {
            // Zero means no fetch has been recorded, so the 60-minute check is skipped and a
            // request is made.
            Long millis =  sp.getLong("GetSodaneDate",0L);
            if (millis != 0L) {

                Date prevDate = new Date(millis);
                Date nowDate = new Date();

                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(nowDate);
                // Example: at 12:00 the cutoff is 11:00, so a fetch stored at 11:30 falls after it
                // and the method returns, while one stored at 10:50 leads to a new request.
                nowCal.add(Calendar.MINUTE, -60);

                if (prevDate.after(nowCal.getTime())) {
                    return;
                }
            }
        }


        // Runs on the thread-pool executor so the request is not queued behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String json = null;

                try {
                    json = httpManager.doGet("https://ap.broadcaster.example/api/uploads/articles/top_articles.json");
                } catch (IOException e) {
                    // A failed request is logged and null is returned, which onPostExecute treats
                    // as nothing to show.
                    Log.e(TAG, e.getMessage(), e);
                }

                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                // On failure no timestamp is written and hasLoaded is unchanged, so the next call
                // tries again.
                if (json == null) return;

                // A detached fragment gets no update, since its views may no longer be on screen.
                if (getActivity() == null) return;
                // The flag and timestamp are stored before parsing, so a response that fails to
                // parse still suppresses refetching for 60 minutes.
                hasLoaded = true;

                Date nowDate = new Date();
                // sp is the preferences instance captured from the enclosing selectedFragment
                // call.
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetSodaneDate", nowDate.getTime());
                editor.apply();

                try {

                    // Expects a top-level array of at least three objects, and getJSONObject
                    // throws for a missing index. Example: with two elements, cards 1 and 2 are
                    // filled, index 2 throws and is logged, and card 3 keeps its earlier text and
                    // link.
                    JSONArray list = new JSONArray(json);

                    JSONObject sodaneData = list.getJSONObject(0);

                    // optString with "" as the default leaves the field blank when a key is
                    // absent.
                    homeSodaneText1.setText(sodaneData.optString("title", ""));
                    homeSodaneDateText1.setText(sodaneData.optString("datetime", ""));
                    sodaneLink1 = sodaneData.optString("link_url", "");

                    String tmpUrl = sodaneData.optString("img_url", "");
                    // With no image URL the thumbnail keeps whatever it showed before; otherwise
                    // the URL goes to an ImageManager bound to that view.
                    if (!"".equals(tmpUrl)) {
                        ImageManager imageManager = new ImageManager(homeSodaneThumbnail1);
                        imageManager.execute(tmpUrl);
                    }

                    sodaneData = list.getJSONObject(1);

                    homeSodaneText2.setText(sodaneData.optString("title", ""));
                    homeSodaneDateText2.setText(sodaneData.optString("datetime", ""));
                    sodaneLink2 = sodaneData.optString("link_url", "");

                    tmpUrl = sodaneData.optString("img_url", "");
                    if (!"".equals(tmpUrl)) {
                        ImageManager imageManager = new ImageManager(homeSodaneThumbnail2);
                        imageManager.execute(tmpUrl);
                    }

                    sodaneData = list.getJSONObject(2);

                    homeSodaneText3.setText(sodaneData.optString("title", ""));
                    homeSodaneDateText3.setText(sodaneData.optString("datetime", ""));
                    sodaneLink3 = sodaneData.optString("link_url", "");

                    tmpUrl = sodaneData.optString("img_url", "");
                    if (!"".equals(tmpUrl)) {
                        ImageManager imageManager = new ImageManager(homeSodaneThumbnail3);
                        imageManager.execute(tmpUrl);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the third card; homeSodane3 is null until onCreateView has run.
     */
    public void setMinimumDisp() {
        homeSodane3.setVisibility(View.GONE);
    }

}
