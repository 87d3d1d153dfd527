/*
 * Plays items from a remote YouTube playlist in an embedded player, with a Next button, two
 * external link buttons and fullscreen support. selectedFragment fetches the list unless a request
 * is already running or one was made within 10 minutes. Its onPostExecute stores the list, shows
 * the first title and cues that video. The Next listener steps movieIndex through the stored list,
 * loading each video and wrapping to the start. Fullscreen moves the player's fullscreen view into
 * a frame owned by the host activity, and the state listener logs one play event per cued or
 * loaded video using mYouTubeID.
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
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.util.HttpManager;
import jp.co.velsafen.htbapp.widget.LandscapeFrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopYouTubeFlagment extends Fragment {

    private final String TAG = "TopYouTube";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Reset to false each time a video is cued or loaded, so only the first PLAYING state of each
     * video is logged.
     */
    private Boolean hasLogged = false;

    TextView homeYouTubeTitle;
    /**
     * Read by the player callbacks when they run rather than when they are scheduled, so they use
     * the latest ID.
     */
    private String mYouTubeID = "";
    YouTubePlayerView homeYouTubeView;
    private View mVideoView;
    /**
     * Looked up in the host activity's layout rather than this fragment's, so that activity must
     * contain video_parent_frame.
     */
    public LandscapeFrameLayout mFrameLayout;
    private JSONArray mYouTubeList;

    ImageView homeYouTubeDesc;
    ImageView homeYouTubeNext;

    private OnBackPressedCallback mCallBack;
    /**
     * Index of the shown playlist item; set to -1 after the last item so the next increment wraps
     * to 0.
     */
    private int movieIndex;

    /**
     * isRequesting blocks overlapping fetches, hasLoaded enables the 10-minute check, and
     * hasMovieLoaded stops a later response from cueing another video on the same player.
     */
    private boolean isRequesting = false;
    private boolean hasLoaded = false;
    private boolean hasMovieLoaded = false;

    SharedPreferences mSp;


    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    }
    @SuppressLint({"WrongViewCast", "ResourceType"})
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A new view has a fresh player with nothing cued, so all three flags are cleared and the
        // next selectedFragment call fetches and cues regardless of the stored timestamp.
        isRequesting = false;
        hasLoaded = false;
        hasMovieLoaded = false;

        View v = inflater.inflate(R.layout.fragment_top_youtube, null);

        mSp = SpAppPref.getPref(getActivity());

        homeYouTubeTitle = v.findViewById(R.id.homeYouTubeTitle);
        homeYouTubeView = v.findViewById(R.id.youtube_player_view);
        mFrameLayout = getActivity().findViewById(R.id.video_parent_frame);

        AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
            // onReady does nothing because videos are started later through
            // getYouTubePlayerWhenReady.
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                if (!hasLogged) {
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        Bundle bundle = new Bundle();

                        bundle.putString("YouTubeID", mYouTubeID);
                        CustomApplication.getInstance().setFirebaseParameter("htb_youtube_play", bundle);
                        hasLogged = true;
                    }
                }
            }
        };

        // Shows the player controls and the fullscreen button.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder().controls(1).fullscreen(1).build();

        homeYouTubeView.initialize(listener,options);
        // The player view observes this view's lifecycle, so it is released with the view.
        getViewLifecycleOwner().getLifecycle().addObserver(homeYouTubeView);
        homeYouTubeView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(@NotNull View view, @NotNull Function0<Unit> function0) {
                // Shows the activity-level frame and puts the player's fullscreen view in it; the
                // view is kept so that exit removes the same one.
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onExitFullscreen() {
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;

                if (homeYouTubeView != null) {
                    homeYouTubeView.setVisibility(View.VISIBLE);
                }
            }
        });



        homeYouTubeDesc = v.findViewById(R.id.homeYouTubeDesc);

        homeYouTubeNext = v.findViewById(R.id.homeYouTubeNext);
        homeYouTubeNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Advances before reading. Example with three items starting at 0: taps load item
                // 1, then item 2 (where 3-1 <= 2 sets -1), then item 0 again.
                movieIndex++;
                try {
                    // An index past the end throws JSONException, which hides Next.
                    JSONObject youTubeData = (JSONObject) mYouTubeList.get(movieIndex);

                    mYouTubeID = youTubeData.optString("youtube_id", "");
                    homeYouTubeTitle.setText(youTubeData.optString("title", ""));
                    if (homeYouTubeView != null) {

                        if (!"".equals(mYouTubeID)) {
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                                    hasLogged = false;
                                    // loadVideo starts playback at 0 seconds, unlike the cueVideo
                                    // used for the first item; hasLogged is cleared so this
                                    // video's play is logged.
                                    youTubePlayer.loadVideo(mYouTubeID, 0);
                                }
                            });
                        }
                    }
                    if (mYouTubeList.length()-1 <= movieIndex) {
                        movieIndex = -1;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    homeYouTubeNext.setVisibility(View.GONE);
                }

                // Logged on every tap, including one whose item failed to load.
                CustomApplication.getInstance().setFirebaseParameter("htb_youtube_next");

            }
        });



        ImageView homeYouTubeButton = v.findViewById(R.id.homeYouTubeButton);
        homeYouTubeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri url = Uri.parse("https://www.youtube.com/user/StationChannel/");
                Intent intent = new Intent(Intent.ACTION_VIEW, url);

                CustomApplication.getInstance().setFirebaseParameter("htb_youtube_youtube");
                startActivity(intent);
            }
        });

        ImageView homeHhodButton = v.findViewById(R.id.homeHhodButton);
        homeHhodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The constant URL is passed through setHTBLinkParameter, and the returned string
                // is opened outside the app.
                String tmpUrl = CustomApplication.getInstance().setHTBLinkParameter(SpAppURL.YOUTUBE_HHOD);

                Uri url = Uri.parse(tmpUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                CustomApplication.getInstance().setFirebaseParameter("htb_youtube_hhod");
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
     * Starts or refreshes the playlist; the isRequesting guard makes a call during a pending
     * request return at once.
     */
    public void selectedFragment() {
        if (isRequesting) return;

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        final SharedPreferences sp;

        // 前回時間確認
        sp = SpAppPref.getPref(activity);

        // 前回取得から10分以内なら再取得しない
        if (hasLoaded) {
            // Zero means no fetch has been recorded, so the time check is skipped.
            Long millis =  sp.getLong("GetYouTubeDate",0L);
            if (millis != 0L) {
                Date prevDate = new Date(millis);
                Date nowDate = new Date();

                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(nowDate);
                // Example: at 12:12 the cutoff is 12:02, so a fetch at 12:05 returns early, while
                // one at 11:55 leads to a new request.
                nowCal.add(Calendar.MINUTE, -10);
                if (prevDate.after(nowCal.getTime())) return;

                // Once past the 10-minute window, the first item of the new list is cued again
                // even if a video was already cued.
                hasMovieLoaded = false;
            }
        }

        isRequesting = true;

        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String json = null;

                try {
                    json = httpManager.doGet(SpAppURL.TOP_PAGE_YOUTUBE_JSON_DATA);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return json;
            }

            @Override
            protected void onPostExecute(String json) {
                // Cleared before the null checks so a failed or discarded response still lets the
                // next call make a request.
                isRequesting = false;

                if (json == null) return;
                if (getActivity() == null) return;

                Date nowDate = new Date();
                SharedPreferences.Editor editor = sp.edit();
                // The timestamp is written before parsing, but hasLoaded is set only after
                // play_list is read, so a malformed response does not start the 10-minute wait.
                editor.putLong("GetYouTubeDate", nowDate.getTime());
                editor.apply();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Throws if play_list is missing; movieIndex restarts at the first item of the
                    // new list.
                    mYouTubeList = jsonObject.getJSONArray("play_list");
                    movieIndex = 0;

                    // A missing is_live counts as 0, meaning not live.
                    int isLive = jsonObject.optInt("is_live", 0);

                    hasLoaded = true;
                    // An empty play_list throws here, and the catch hides Next.
                    JSONObject youTubeData = (JSONObject) mYouTubeList.get(0);
                    mYouTubeID = youTubeData.optString("youtube_id", "");
                    homeYouTubeTitle.setText(youTubeData.optString("title", ""));

                    if (homeYouTubeView != null) {

                        // Cues only when the item has an ID and this view has not cued a video
                        // since the flags were last cleared.
                        if (!"".equals(mYouTubeID) && !hasMovieLoaded) {

                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                                    hasLogged = false;
                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    // cueVideo prepares the video without starting playback.
                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });

                            // Set at once rather than inside the callback, so a second response
                            // arriving before the player is ready does not queue another cue.
                            hasMovieLoaded = true;
                        }

                    }

                    // A live stream hides Next; otherwise Next appears only when there is another
                    // item to move to.
                    if (isLive == 1) {
                        homeYouTubeNext.setVisibility(View.GONE);
                    } else {
                        if (mYouTubeList.length() > 1) {
                            homeYouTubeNext.setVisibility(View.VISIBLE);
                        } else {
                            homeYouTubeNext.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    homeYouTubeNext.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shows the description image; homeYouTubeDesc is null until onCreateView has run.
     */
    public void setMaximumDsp() {
        homeYouTubeDesc.setVisibility(View.VISIBLE);
    }

    public void setMinimumDisp(){
        // 特になし
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created disabled, so it takes no Back presses until enabled; when it does run, it only
        // disables itself, letting the next Back go to the default handling.
        mCallBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                mCallBack.setEnabled(false);
            }
        };
        // Registered with this fragment as lifecycle owner, so the dispatcher consults it only
        // while the fragment is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mCallBack);
    }

    @Override
    public void onDestroy() {
        mCallBack.remove();
        super.onDestroy();
    }

    /**
     * Pauses the current video; if the player is not ready yet, the pause runs once it becomes
     * ready.
     */
    public void stopMovie() {
        if (homeYouTubeView != null) {
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }

    }


}
