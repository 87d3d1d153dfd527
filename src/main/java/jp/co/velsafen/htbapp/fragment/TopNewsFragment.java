/*
 * Shows the first three entries of a remote news list and opens each entry's link in an in-app web
 * view. onCreateView inflates the layout and wires click handlers that read the newsLink fields.
 * Those fields are filled in later by selectedFragment, which the host calls each time this tab is
 * selected. selectedFragment downloads the JSON list on the thread-pool executor, unless a fetch
 * succeeded within the last ten minutes. It then writes each slot's title, date, link and
 * thumbnail on the main thread. Until that first successful load the links stay empty, so tapping
 * an entry does nothing.
 */
package jp.co.velsafen.htbapp.fragment;

import jp.co.velsafen.htbapp.main.SpAppURL;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsFragment extends Fragment {

	private final String TAG = "TopNews";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Set only after a download returns a body while the fragment is attached; until then the
	 * ten-minute check in selectedFragment is skipped, so a new fragment instance always fetches
	 * on its first selection even if the stored timestamp is recent.
	 */
	private Boolean hasLoaded = false;

	LinearLayout homeNews3;
	ImageView homeNewsThumbnail1, homeNewsThumbnail2, homeNewsThumbnail3;
	TextView homeNewsText1, homeNewsText2, homeNewsText3;
	TextView homeNewsDateText1, homeNewsDateText2, homeNewsDateText3;
	/**
	 * Empty until onPostExecute copies link_url from the JSON; the click handlers treat the empty
	 * string as nothing to open.
	 */
	String newsLink1="", newsLink2="", newsLink3="";

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_top_news, null);

		LinearLayout homeNews1 = rootView.findViewById(R.id.homeNews1);
		LinearLayout homeNews2 = rootView.findViewById(R.id.homeNews2);
		homeNews3 = rootView.findViewById(R.id.homeNews3);
		// Each entry handler passes its own link as the "url" extra and sets the "htb_top_news"
		// label on the application object just before starting WebViewActivity.
		homeNews1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!"".equals(newsLink1)){
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url",newsLink1);
					CustomApplication.getInstance().setFirebaseParameter("htb_top_news");
					startActivity(intent);
				}
			}
		});
		homeNews2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!"".equals(newsLink2)){
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url",newsLink2);
					CustomApplication.getInstance().setFirebaseParameter("htb_top_news");
					startActivity(intent);
				}
			}
		});
		homeNews3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!"".equals(newsLink3)){
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url",newsLink3);
					CustomApplication.getInstance().setFirebaseParameter("htb_top_news");
					startActivity(intent);
				}
			}
		});


		ImageView homeYouTubeButton = rootView.findViewById(R.id.homeYouTubeButton);
		// ACTION_VIEW lets the system choose which installed app or browser handles the fixed
		// channel URL.
		homeYouTubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("https://www.youtube.com/@tvstationnews" );
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_news_youtube");
				startActivity(intent);
			}
		});

		homeNewsThumbnail1 = rootView.findViewById(R.id.homeNewsThumbnail1);
		homeNewsThumbnail2 = rootView.findViewById(R.id.homeNewsThumbnail2);
		homeNewsThumbnail3 = rootView.findViewById(R.id.homeNewsThumbnail3);

		homeNewsText1 = rootView.findViewById(R.id.homeNewsText1);
		homeNewsDateText1 = rootView.findViewById(R.id.homeNewsDateText1);
		homeNewsText2 = rootView.findViewById(R.id.homeNewsText2);
		homeNewsDateText2 = rootView.findViewById(R.id.homeNewsDateText2);
		homeNewsText3 = rootView.findViewById(R.id.homeNewsText3);
		homeNewsDateText3 = rootView.findViewById(R.id.homeNewsDateText3);

		TextView homeNewsBottomLinkText = rootView.findViewById(R.id.homeNewsBottomLinkText);
		// Opens the fixed SpAppURL.NEWS page, so unlike the entry handlers it works before any
		// news has loaded.
		homeNewsBottomLinkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_news");
				intent.putExtra("url",SpAppURL.NEWS);
				startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * 選択された状態（毎回選択される）
	 *
	 */
	public void selectedFragment() {
		FragmentActivity myActivity = getActivity();
		// Without an attached activity there is no Context for the preferences, so nothing is
		// fetched.
		if (myActivity == null) {
			return;
		}

		final SharedPreferences sp = SpAppPref.getPref(myActivity);

		// 10分おきに取得
		if (hasLoaded) {
			// A stored 0 means no fetch was ever recorded, so the download proceeds. Otherwise,
			// with a fetch stored at 10:00 and now 10:07, minTime is 09:57, the previous time is
			// after it, and the method returns. At 10:11, minTime is 10:01, so it fetches again.
			Long prev = sp.getLong("GetNewsDate", 0);
			if ( prev!=0 ) {
				Date prevDate = new Date(prev);
				Date now = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				cal.add(Calendar.MINUTE, -10);
				Date minTime = cal.getTime();
				if ( prevDate.after(minTime) ) {
					return;
				}
			}
		}

		// ファイル取得
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager hpm = new HttpManager();
				String result;
				try {
					// An IOException is logged and turned into a null result, which onPostExecute
					// treats as a failed fetch.
					result = hpm.doGet("https://ap.broadcaster.example/api/uploads/news/htb_news.json");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String json) {
				// On failure the timestamp is not saved and hasLoaded is unchanged, so the next
				// selection tries again.
				if (json == null) {
					return;
				}
				if (getActivity() == null) {
					return;
				}

				// The timestamp is stored before parsing, so a body that is not a valid list still
				// blocks another fetch for ten minutes.
				hasLoaded = true;
				Date now = new Date();
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("GetNewsDate", now.getTime());
				editor.apply();
				try {
					JSONArray newsList = new JSONArray(json);
					// getJSONObject throws JSONException when the index is past the end. With a
					// two-item list, slots 1 and 2 are filled, slot 3 keeps its earlier contents,
					// and the exception is logged.
					JSONObject newsData = newsList.getJSONObject(0);
					homeNewsText1.setText( newsData.optString("title", "") );
					homeNewsDateText1.setText( newsData.optString("datetime", "") );
					newsLink1 = newsData.optString("link_url", "");
					String thumbUrl1 = newsData.optString("img_url", "");
					// A thumbnail is requested only for a non-empty img_url; otherwise the
					// ImageView keeps whatever it showed before.
					if (!"".equals(thumbUrl1)) {
						ImageManager imageManager = new ImageManager(homeNewsThumbnail1);
						imageManager.execute(thumbUrl1);
					}

					newsData = newsList.getJSONObject(1);
					homeNewsText2.setText( newsData.optString("title", "") );
					homeNewsDateText2.setText( newsData.optString("datetime", "") );
					newsLink2 = newsData.optString("link_url", "");
					String thumbUrl2 = newsData.optString("img_url", "");
					if (!"".equals(thumbUrl2)) {
						ImageManager imageManager = new ImageManager(homeNewsThumbnail2);
						imageManager.execute(thumbUrl2);
					}

					newsData = newsList.getJSONObject(2);
					homeNewsText3.setText( newsData.optString("title", "") );
					homeNewsDateText3.setText( newsData.optString("datetime", "") );
					newsLink3 = newsData.optString("link_url", "");
					String thumbUrl3 = newsData.optString("img_url", "");
					if (!"".equals(thumbUrl3)) {
						ImageManager imageManager = new ImageManager(homeNewsThumbnail3);
						imageManager.execute(thumbUrl3);
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public void setMinimumDisp(){
		// homeNews3 is assigned in onCreateView, so this must be called only after the view
		// exists.
		homeNews3.setVisibility(View.GONE);
	}

}
