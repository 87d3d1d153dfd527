/*
 * Shows a pick-up web page, whose URL comes from shared preferences, in a WebView and sends its
 * link taps elsewhere. onCreateView builds the WebView and its clients, and selectedFragment must
 * run after it because it loads into that WebView; it loads on the first call, or when the stored
 * home-tab date differs from the last one loaded. Each navigation other than the pick-up URL is
 * reported through setFirebaseParameter, then opened in WebViewActivity for HTB hosts and
 * URL_FOR_APP links, or handed to ACTION_VIEW otherwise. Full-screen video from the page is moved
 * into the activity's video frame while it plays.
 */
package jp.co.velsafen.htbapp.fragment;

import jp.co.velsafen.htbapp.main.SpAppURL;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;
import jp.co.velsafen.htbapp.main.WebViewActivity;
import jp.co.velsafen.htbapp.widget.LandscapeFrameLayout;

public class TopGalleryFragment extends Fragment {

    private final String TAG = "TopGallery";
    public LandscapeFrameLayout mFrameLayout;
    /**
     * Stays false until selectedFragment loads a non-empty pick-up URL, so the first selection
     * loads even when the stored dates already match.
     */
    private Boolean hasLoaded = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private WebView mWebView;
    /**
     * Keeps the full-screen view passed to onShowCustomView so onHideCustomView can remove that
     * same view from the frame.
     */
    private View mVideoView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_gallery, null);

        mWebView = view.findViewById(R.id.home_gallery_web);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Looked up in the host activity, not in this fragment's layout, so that activity must
        // contain video_parent_frame before this view is created.
        mFrameLayout = getActivity().findViewById(R.id.video_parent_frame);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The pick-up page returns false so the WebView loads it in place; any other URL
                // is logged and then handled outside the WebView, because
                // commonShouldOverrideUrlLoading returns true on every branch.
                if (!url.equals(SpAppPref.getPref(CustomApplication.getInstance()).getString("PickUpUrl", ""))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    CustomApplication.getInstance().setFirebaseParameter("htb_top_pickup", bundle);

                    return commonShouldOverrideUrlLoading(url);
                }
                return false;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                if (!url.equals(SpAppPref.getPref(CustomApplication.getInstance()).getString("PickUpUrl", ""))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    CustomApplication.getInstance().setFirebaseParameter("htb_top_pickup", bundle);

                    return commonShouldOverrideUrlLoading(uri.toString());
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        return view;
    }

    /**
     * Sends http and https links to WebViewActivity when the host passes isHtbHost or the link
     * starts with URL_FOR_APP; only links not starting with URL_FOR_APP go through
     * setHTBLinkParameter first. Other web links and non-web schemes such as mailto: become
     * ACTION_VIEW intents.
     */
    private boolean commonShouldOverrideUrlLoading(final String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            final Uri parsed = Uri.parse(url);
            // getHost is null for a URL such as "http:" with no authority, and such a URL then
            // takes the external ACTION_VIEW path.
            final String host = parsed.getHost();

            if (host != null && (isHtbHost(host) || url.startsWith(SpAppURL.URL_FOR_APP))) {
                String sendUrl;

                if (!url.startsWith(SpAppURL.URL_FOR_APP)) {
                    sendUrl = CustomApplication.getInstance().setHTBLinkParameter(url);
                } else {
                    sendUrl = url;
                }

                final Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", sendUrl);
                startActivity(intent);
                return true;
            } else {
                //外部サイト
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }
        } else {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void selectedFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences pref = SpAppPref.getPref(activity);
        Long getHomeTabDate = pref.getLong("GetHomeTabDate", 0);

        // Loads when nothing has been loaded yet or when GetPickUpDate differs from
        // GetHomeTabDate; both default to 0, so when neither is stored the dates match and only
        // hasLoaded decides.
        if (!hasLoaded || !Long.valueOf(pref.getLong("GetPickUpDate", 0)).equals(getHomeTabDate)) {
            String pickUpUrl = pref.getString("PickUpUrl", "");
            // An empty pick-up URL loads nothing and leaves hasLoaded and GetPickUpDate unchanged,
            // so the next call tries again.
            if (!"".equals(pickUpUrl)) {
                Uri pickUpUri = Uri.parse(pickUpUrl);
                String host = pickUpUri.getHost();
                String sendUrl = "";

                // Only links that do not start with URL_FOR_APP and have an HTB host get
                // setHTBLinkParameter; every other URL loads exactly as stored.
                if (!pickUpUrl.startsWith(SpAppURL.URL_FOR_APP)) {
                    if (host != null && isHtbHost(host)) {
                        sendUrl = CustomApplication.getInstance().setHTBLinkParameter(pickUpUrl);
                    } else {
                        sendUrl = pickUpUrl;
                    }
                } else {
                    sendUrl = pickUpUrl;
                }

                mWebView.loadUrl(sendUrl);
                hasLoaded = true;
                SharedPreferences.Editor editor = pref.edit();
                // Copying the home-tab date into GetPickUpDate makes later calls skip loading
                // until GetHomeTabDate changes; apply writes in the background.
                editor.putLong("GetPickUpDate", getHomeTabDate);
                editor.apply();
            }
        }
    }

    /**
     * Lowercases with Locale.ROOT so case does not matter, then accepts the domain itself or any
     * subdomain: "News.<domain>" becomes "news.<domain>" and matches, while "x<domain>" without
     * the dot does not.
     */
    private static boolean isHtbHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(SpAppURL.HTB_DOMAIN) || h.endsWith("." + SpAppURL.HTB_DOMAIN)
                || h.equals(SpAppURL.HTB_DOMAIN2) || h.endsWith("." + SpAppURL.HTB_DOMAIN2);
    }

    /**
     * Catches ActivityNotFoundException when no app handles the intent and logs it rather than
     * letting the fragment crash.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            return false;
        }
        return false;
    }

    public void setMinimumDisp() {
    }
}
