/*
 * Shows the user's point balance plus buttons that open point-service web pages. onCreateView
 * reads the stored id ("rnb_id") and the registered name ("pointUserName") from preferences. It
 * wires buttons that build URLs carrying that id and, when set, the name. selectedFragment
 * switches the registered and unregistered state, then POSTs the id to SpAppURL.URL_POINT_GET. The
 * response's "point" value goes into the balance view. hasDisped makes onResume refresh the
 * balance only after one successful display, and the reload button calls selectedFragment
 * directly.
 */
package jp.co.velsafen.htbapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.SpAppURL;
import jp.co.velsafen.htbapp.main.WebHosuuActivity;
import jp.co.velsafen.htbapp.main.WebPointActivity;
import jp.co.velsafen.htbapp.util.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopPointFragment extends Fragment {

	private final String TAG = "TopPoint";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Reset to false in onCreateView and set true only when a point response parses.
	 */
	private boolean hasDisped;

	private SharedPreferences mSp;
	private LinearLayout homePointDescLayout;
	private ImageView homePointStateImage, homePointAboutBtn;
	private TextView homePointAboutText;
	/**
	 * Read once in onCreateView; a later change to "rnb_id" is not seen until the view is
	 * recreated.
	 */
	private String uuid;

	private TextView homeUserPoint;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		hasDisped = false;
		View rootView = inflater.inflate(R.layout.fragment_top_point, null);

		// selectedFragment reads mSp and the views with no null check, so it requires that
		// onCreateView has already run.
		this.mSp = SpAppPref.getPref(this.getActivity());
		this.uuid = this.mSp.getString("rnb_id", "");
		String userName = this.mSp.getString("pointUserName", "");

		homePointStateImage = (ImageView)rootView.findViewById(R.id.homePointStateImage);
		homeUserPoint = (TextView)rootView.findViewById(R.id.homeUserPoint);
		homePointAboutText = (TextView)rootView.findViewById(R.id.homePointAboutText);
		homePointDescLayout = (LinearLayout)rootView.findViewById(R.id.homePointDescLayout);

		// 【ボタン】ポイントの引き換え
		ImageView homePointUseBtn = (ImageView)rootView.findViewById(R.id.homePointUseBtn);
		homePointUseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebPointActivity.class);
				String url = "https://ap.broadcaster.example/api/point/ex_list.php?uuid=" + uuid;
				// The name is read again at click time, so a registration made after view creation
				// is included; uuid is not read again.
				String userName = mSp.getString("pointUserName", "");
				if (! "".equals(userName)) { url += "&user_name=" + userName; }
				intent.putExtra("url", url);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_point_use");
				startActivity(intent);
			}
		});

		// 【ボタン】ポイント履歴
		ImageView homePointHistoryBtn = (ImageView)rootView.findViewById(R.id.homePointHistoryBtn);
		homePointHistoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebPointActivity.class);
				String url = "https://ap.broadcaster.example/api/point/point_log.php?uuid=" + uuid;
				String userName = mSp.getString("pointUserName", "");
				if (! "".equals(userName)) { url += "&user_name=" + userName; }
				intent.putExtra("url", url);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_point_history");
				startActivity(intent);
			}
		});

		// 【ボタン】ポイントサービスについて
		this.homePointAboutBtn = (ImageView)rootView.findViewById(R.id.homePointAboutBtn);
		this.homePointAboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebPointActivity.class);
				String userName = mSp.getString("pointUserName", "");
				String url;
				// A registered user gets the my-page URL with user_name; anyone else gets the
				// index page with only uuid.
				if (! "".equals(userName)) {
					url = "https://ap.broadcaster.example/api/point/mypage.php?uuid=" + uuid
						+ "&user_name=" + userName;
				} else {
					url = "https://ap.broadcaster.example/api/point/index.php?uuid=" + uuid;
				}
				intent.putExtra("url", url);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_point_login");
				startActivity(intent);
			}
		});

		// 【ボタン】再読み込み
		ImageView homeRefreshBtn = (ImageView)rootView.findViewById(R.id.homeRefreshBtn);
		homeRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CustomApplication.getInstance().setFirebaseParameter("htb_top_point_reload");
				// There is no time limit here, unlike the news tab; each tap starts a new request.
				selectedFragment();
			}
		});

		// 【ボタン】歩数カウント機能
		ImageView homePedometerBtn = (ImageView)rootView.findViewById(R.id.homePedometerBtn);
		homePedometerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebHosuuActivity.class);
				String url = "https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + uuid;
				String userName = mSp.getString("pointUserName", "");
				if (! "".equals(userName)) { url += "&user_name=" + userName; }
				intent.putExtra("url", url);
				startActivity(intent);
				CustomApplication.getInstance().setFirebaseParameter("htb_top_point_pedometer");
			}
		});

		// 会員登録済みの場合
		if(! "".equals(userName)) {
			this.homePointAboutText.setText(R.string.home_point_desc2);
			this.homePointAboutBtn.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips refreshing before the first successful display, leaving the first load to the
		// host's selectedFragment call.
		if (hasDisped) {
			selectedFragment();
		}
	}

	/*
	 * 選択された状態（毎回選択される）
	 *
	 */
	public void selectedFragment() {
		// ユーザー名などの情報
		String userName = this.mSp.getString("pointUserName", "");

		// ポイント更新
		final HashMap<String, String> postParams = new HashMap<>();
		postParams.put("uuid", uuid);
		// uuid is always posted; userId is added only for a registered user.
		if (! "".equals(userName)) {
			postParams.put("userId", userName);
			// The state image, text and button are updated before the request, so they follow the
			// stored name even if the request fails.
			homePointStateImage.setImageResource(R.drawable.home_point_on);
			homePointStateImage.setVisibility(View.VISIBLE);
			homePointAboutText.setText(R.string.home_point_desc2);
			homePointAboutBtn.setVisibility(View.GONE);
		} else {
			homePointStateImage.setImageResource(R.drawable.home_point_no);
			homePointStateImage.setVisibility(View.VISIBLE);
			homePointAboutText.setText(R.string.home_point_desc1);
			homePointAboutBtn.setVisibility(View.VISIBLE);
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager hpm = new HttpManager();
				String result;
				try {
					// POSTs the parameters with UTF-8; an IOException becomes null.
					result = hpm.doPost(SpAppURL.URL_POINT_GET, postParams, "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					result = null;
				}
				return result;
			}
			@Override
			protected void onPostExecute(String json) {
				// A failed request leaves the previous balance shown and hasDisped unchanged.
				if (json == null) {
					return;
				}
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject pointData = new JSONObject(json);
					// A missing "point" key shows "--". A body that is not a JSON object throws,
					// so the balance is unchanged and hasDisped stays as it was.
					homeUserPoint.setText(pointData.optString("point", "--"));
					hasDisped = true;
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


	}

	public void setMinimumDisp(){

	}


}
