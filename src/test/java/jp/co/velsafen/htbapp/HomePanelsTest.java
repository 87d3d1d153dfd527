/*
 * Drives the MainActivity home screen under Robolectric, moving its pager to each of six panels
 * and checking what the panel shows, which requests StubServer recorded and which Intent a tap
 * starts. Every test calls startHomeWithFocus first. That call sets the shared home field, gives
 * the window focus and attaches the listener that copies the pager's scroll state into pagerState.
 * selectTab and the slide arrows then start a scroll, and settle pumps it until that state is idle
 * again, after which the chosen panel loads. panel finds a page's fragment by its pager tag, and
 * text and iconRes read views inside it.
 */
package jp.co.velsafen.htbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import jp.co.velsafen.htbapp.adapter.KeyValuePair;
import jp.co.velsafen.htbapp.main.AppModel;
import jp.co.velsafen.htbapp.main.MainActivity;
import jp.co.velsafen.htbapp.main.WebHosuuActivity;
import jp.co.velsafen.htbapp.main.WebViewActivity;
import jp.co.velsafen.htbapp.main.WebWeatherActivity;
import jp.co.velsafen.htbapp.util.RoundedBackgroundSpan;
import stubserver.StubServer;

/** The six panels of the home screen, each loaded from the stand-in server when it is selected. */
public class HomePanelsTest extends AppTestBase {

    /**
     * Set by startHomeWithFocus; panel, selectTab and settle all read it, so each test must make
     * that call first.
     */
    private MainActivity home;
    /**
     * Last scroll state the pager reported to the listener; settle waits for it to equal
     * SCROLL_STATE_IDLE.
     */
    private int pagerState;

    /** A spinner selection is reported once, from its layout, as on a device (not again by Robolectric's shadow). */
    @BeforeClass
    public static void realSpinnerSelection() {
        // Set once for the class so it holds in every test here.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        // Removes the property so later test classes get Robolectric's default spinner behaviour
        // again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Checks the first panel once its forecast has arrived: the request carried citycode 0110000,
     * and the temperature, difference, rain and icon views are filled. The warnings become one
     * TextView with one RoundedBackgroundSpan each, and tapping tomorrow opens WebWeatherActivity
     * with isToday "0".
     */
    @Test
    public void weatherPanelShowsTheForecastWithItsWarningLabels() {
        View v = startHomeWithFocus().getView();
        // The forecast arrives asynchronously, so the test polls on one view before reading the
        // rest.
        waitUntil(() -> "晴れ".equals(text(v, R.id.todayWeatherText)));
        assertEquals("0110000", StubServer.received("get_top_weather.php").get(0).get("citycode"));
        assertEquals("20", text(v, R.id.todayWeatherMaxTempText));
        assertEquals("[+1]", text(v, R.id.todayWeatherMaxDiffText));
        assertEquals("10", text(v, R.id.todayWeatherMinTempText));
        assertEquals("[-2]", text(v, R.id.todayWeatherMinDiffText));
        assertEquals("0%", text(v, R.id.todayWeatherRain));
        assertEquals("くもり", text(v, R.id.tomorrowWeatherText));
        assertEquals("18", text(v, R.id.tomorrowWeatherMaxTempText));
        assertEquals("20%", text(v, R.id.tomorrowWeatherRain));
        assertEquals(R.drawable.weather_sunny, iconRes(v, R.id.todayWeatherIcon));
        assertEquals(R.drawable.weather_cloudy, iconRes(v, R.id.tomorrowWeatherIcon));
        // one rounded label per warning
        TextView labels = (TextView) ((LinearLayout) v.findViewById(R.id.warningLabelParent)).getChildAt(0);
        // Each warning is followed by a space, so two warnings give this string and a span count
        // of 2.
        assertEquals("大雨注意報 雷注意報 ", labels.getText().toString());
        Spanned spanned = (Spanned) labels.getText();
        assertEquals(2, spanned.getSpans(0, spanned.length(), RoundedBackgroundSpan.class).length);
        // the server's six weather points, then the nine 道外 areas
        Spinner area = v.findViewById(R.id.fragmentWeatherArea);
        // The count changes if either list changes length; the selected item's getValue holds the
        // display name.
        assertEquals(15, area.getCount());
        assertEquals("札幌", ((KeyValuePair) area.getSelectedItem()).getValue());

        v.findViewById(R.id.tomorrowWeatherParent).performClick();
        Intent next = nextStarted();
        assertEquals(WebWeatherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://ap.broadcaster.example/api/weather_detail.php?citycode=0110000", next.getStringExtra("url"));
        assertEquals("0", next.getStringExtra("isToday"));
    }

    /**
     * Changing the spinner stores the chosen code under WEATHER and fetches again. Request index 1
     * is the first after the initial load. An area outside Hokkaido is stored as its own
     * DOUGAI_CODE entry, yet its request sends 0110000, the code the first load used.
     */
    @Test
    public void anotherAreaIsSavedAndFetchedAndAnAreaOutsideHokkaidoAsksForTheDefaultPoint() {
        View v = startHomeWithFocus().getView();
        waitUntil(() -> "晴れ".equals(text(v, R.id.todayWeatherText)));
        Spinner area = v.findViewById(R.id.fragmentWeatherArea);

        area.setSelection(1); // 旭川: an alarm
        waitUntil(() -> "雪".equals(text(v, R.id.tomorrowWeatherText)));
        assertEquals("0140000", prefs().getString("WEATHER", ""));
        assertEquals("0140000", StubServer.received("get_top_weather.php").get(1).get("citycode"));
        // The 旭川 response carries an alarm, so the alarm background shows; the switch below checks
        // that it goes back to GONE.
        assertEquals(View.VISIBLE, v.findViewById(R.id.alarmBgImage).getVisibility());
        TextView labels = (TextView) ((LinearLayout) v.findViewById(R.id.warningLabelParent)).getChildAt(0);
        assertEquals("大雪警報 ", labels.getText().toString());

        area.setSelection(6); // the first 道外 area
        // Waits for the third request so that get(2) below exists; reading it earlier would throw
        // IndexOutOfBoundsException.
        waitUntil(() -> StubServer.received("get_top_weather.php").size() == 3);
        assertEquals(AppModel.DOUGAI_CODE[0], prefs().getString("WEATHER", ""));
        assertEquals("0110000", StubServer.received("get_top_weather.php").get(2).get("citycode"));
        // The default point's response matches the first one, so today's text returns to it and
        // the alarm is hidden.
        waitUntil(() -> "晴れ".equals(text(v, R.id.todayWeatherText)));
        assertEquals(View.GONE, v.findViewById(R.id.alarmBgImage).getVisibility());
    }

    /**
     * Covers the news panel (index 1) and the local-article panel (index 3). Each shows three
     * items, and taps open WebViewActivity or an ACTION_VIEW intent. Neither is requested again
     * when it is selected a second time within ten minutes.
     */
    @Test
    public void newsAndLocalArticlesShowThreeItemsAndLoadOnlyOnceInTenMinutes() {
        startHomeWithFocus();
        selectTab(1);
        View news = panel(1).getView();
        waitUntil(() -> "札幌で今年初の真夏日".equals(text(news, R.id.homeNewsText1)));
        assertEquals("新しい路線バスが運行開始", text(news, R.id.homeNewsText2));
        assertEquals("旭川で夏祭り 3日間で10万人", text(news, R.id.homeNewsText3));
        assertEquals("2024-06-19 20:10", text(news, R.id.homeNewsDateText3));
        // The thumbnail arrives after the text, so it gets its own wait, which ends once a
        // BitmapDrawable is set.
        waitUntil(() -> ((ImageView) news.findViewById(R.id.homeNewsThumbnail3)).getDrawable() instanceof BitmapDrawable);

        news.findViewById(R.id.homeNews2).performClick();
        Intent next = nextStarted();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.broadcaster.example/news/1002/", next.getStringExtra("url"));
        news.findViewById(R.id.homeNewsBottomLinkText).performClick();
        assertEquals("https://www.broadcaster.example/news/", nextStarted().getStringExtra("url"));

        selectTab(3);
        View articles = panel(3).getView();
        waitUntil(() -> "小樽の運河沿いに新しいカフェ".equals(text(articles, R.id.homeSodaneText1)));
        assertEquals("十勝のチーズ工房を訪ねて", text(articles, R.id.homeSodaneText2));
        assertEquals("釧路湿原 初夏の散策路", text(articles, R.id.homeSodaneText3));
        articles.findViewById(R.id.homeSodane3).performClick();
        assertEquals("https://localnews.example/article/203/", nextStarted().getStringExtra("url"));
        articles.findViewById(R.id.homeYouTubeButton).performClick();
        next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.youtube.com/@StationArticles", next.getDataString());

        // selected again within ten minutes: no new request (the YouTube panel's load shows the selections ran)
        selectTab(1);
        selectTab(3);
        selectTab(2);
        waitUntil(() -> "ニュース ダイジェスト".equals(text(panel(2).getView(), R.id.homeYouTubeTitle)));
        // One request each means the reselections reused the first result instead of fetching
        // again.
        assertEquals(1, StubServer.received("htb_news.json").size());
        assertEquals(1, StubServer.received("top_articles.json").size());
    }

    /**
     * The YouTube panel (index 2) hides its Next button until its list loads. After that, each
     * Next tap steps one title forward, and the third tap wraps back to the first of the three
     * titles.
     */
    @Test
    public void youTubePanelShowsTheFirstTitleAndNextWalksTheListRound() {
        startHomeWithFocus();
        View v = panel(2).getView();
        // hidden until a list has arrived (a tap before would have no list to read)
        assertEquals(View.GONE, v.findViewById(R.id.homeYouTubeNext).getVisibility());

        // Moves the pager with the activity's next arrow, not the tabs: two taps from page 0 reach
        // page 2. Each tap is settled before the next, so the second starts from the page the
        // first reached.
        home.findViewById(R.id.home_slide_next).performClick();
        settle();
        home.findViewById(R.id.home_slide_next).performClick();
        settle();
        waitUntil(() -> "ニュース ダイジェスト".equals(text(v, R.id.homeYouTubeTitle)));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.mainPager)).getCurrentItem());
        assertEquals(View.VISIBLE, v.findViewById(R.id.homeYouTubeNext).getVisibility());

        // No wait is needed between taps, because the title is set at once from the list already
        // loaded.
        v.findViewById(R.id.homeYouTubeNext).performClick();
        assertEquals("今週の天気のポイント", text(v, R.id.homeYouTubeTitle));
        v.findViewById(R.id.homeYouTubeNext).performClick();
        assertEquals("地域の話題 特集", text(v, R.id.homeYouTubeTitle));
        v.findViewById(R.id.homeYouTubeNext).performClick();
        assertEquals("ニュース ダイジェスト", text(v, R.id.homeYouTubeTitle));

        v.findViewById(R.id.homeYouTubeButton).performClick();
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.youtube.com/user/StationChannel/", next.getDataString());
    }

    /**
     * The pick-up panel (index 4) loads a page whose first query parameter is the stored rnb_id.
     * Its WebViewClient returns false for the page's own address, so the WebView loads it. It
     * returns true for other addresses, starting WebViewActivity for an own-site link and
     * ACTION_VIEW for anything else.
     */
    @Test
    public void pickUpPageLoadsTheHomeTabUrlAndOpensOwnSiteLinksInTheApp() {
        startHomeWithFocus();
        selectTab(4);
        WebView web = panel(4).getView().findViewById(R.id.home_gallery_web);
        ShadowWebView shadow = shadowOf(web);
        String uuid = prefs().getString("rnb_id", "");
        waitUntil(() -> shadow.getLastLoadedUrl() != null);
        // The trailing & shows that more parameters follow the uuid.
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://www.broadcaster.example/pickup/?uuid=" + uuid + "&"));

        // the page's own URL stays in the WebView; own-site links open in the app; others outside
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.broadcaster.example/pickup/"));
        // getNextStartedActivity removes what it returns, so null here proves nothing was started
        // and leaves the queue empty for the next check.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://localnews.example/article/201/"));
        Intent next = nextStarted();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // Own-site links get the same uuid query appended before they open in the app.
        assertTrue(next.getStringExtra("url").startsWith("https://localnews.example/article/201/?uuid=" + uuid + "&"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.example.org/", next.getDataString());
    }

    /**
     * The point panel (index 5) fetches the balance by uuid, and once pointUserName is stored it
     * also sends that name as userId. The about text, the About button and the state image switch
     * between the two cases. This is the last page, so the next arrow is hidden on it.
     */
    @Test
    public void pointPanelShowsTheBalanceForAnUnregisteredThenARegisteredUser() {
        startHomeWithFocus();
        // Waits for pointDate so that the balance is fetched after today's login point has been
        // recorded.
        waitUntil(() -> !prefs().getString("pointDate", "").isEmpty()); // today's login point given
        String uuid = prefs().getString("rnb_id", "");
        selectTab(5);
        View v = panel(5).getView();
        waitUntil(() -> "10".equals(text(v, R.id.homeUserPoint)));
        assertEquals(uuid, StubServer.received("get_point.php").get(0).get("uuid"));
        assertEquals(home.getString(R.string.home_point_desc1), text(v, R.id.homePointAboutText));
        assertEquals(View.VISIBLE, v.findViewById(R.id.homePointAboutBtn).getVisibility());
        assertEquals(R.drawable.home_point_no, iconRes(v, R.id.homePointStateImage));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_slide_next).getVisibility());

        // registered on the point page, then refresh
        prefs().edit().putString("pointUserName", "taro").commit();
        v.findViewById(R.id.homeRefreshBtn).performClick();
        // Waits for the second request so that get(1) exists.
        waitUntil(() -> StubServer.received("get_point.php").size() == 2);
        assertEquals("taro", StubServer.received("get_point.php").get(1).get("userId"));
        assertEquals(home.getString(R.string.home_point_desc2), text(v, R.id.homePointAboutText));
        assertEquals(View.GONE, v.findViewById(R.id.homePointAboutBtn).getVisibility());
        assertEquals(R.drawable.home_point_on, iconRes(v, R.id.homePointStateImage));

        v.findViewById(R.id.homePedometerBtn).performClick();
        Intent next = nextStarted();
        assertEquals(WebHosuuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://ap.broadcaster.example/api/pedometer/pedometer_steps.php?uuid=" + uuid + "&user_name=taro",
                next.getStringExtra("url"));

        // Going back from the last page to page 4 brings the next arrow back.
        home.findViewById(R.id.home_slide_prev).performClick();
        settle();
        assertEquals(4, ((ViewPager) home.findViewById(R.id.mainPager)).getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_slide_next).getVisibility());
    }

    /**
     * A forecast request that fails must not stop later selections: the next choice still reaches
     * the server with its own code.
     */
    @Test
    public void anAreaChosenWhileOfflineLeavesTheSpinnerWorking() {
        View v = startHomeWithFocus().getView();
        waitUntil(() -> "晴れ".equals(text(v, R.id.todayWeatherText)));
        Spinner area = v.findViewById(R.id.fragmentWeatherArea);
        offline("get_top_weather.php", () -> area.setSelection(1)); // the network down for its forecast

        area.setSelection(2); // back online, another area
        // Only two requests are recorded; the failed one inside offline is not, so index 1 is the
        // new area's request.
        waitUntil(() -> StubServer.received("get_top_weather.php").size() == 2);
        assertEquals("0170000", StubServer.received("get_top_weather.php").get(1).get("citycode"));
    }

    /** The home screen as SplashActivity opens it, once its window has the focus (the panels' first selection). */
    private Fragment startHomeWithFocus() {
        home = startHome();
        // Focus is delivered through the ViewRootImpl shadow, and the main looper is then idled so
        // the work this posts runs before the panel is returned.
        ShadowViewRootImpl root = Shadow.extract(home.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) home.findViewById(R.id.mainPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                pagerState = state;
            }
        });
        return panel(0);
    }

    private Fragment panel(int index) {
        // This is the tag FragmentPagerAdapter gives each page's fragment; it returns null if that
        // page's fragment has not been created yet.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + index);
    }

    private void selectTab(int index) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(index).view.performClick();
        // The tab click only starts a smooth scroll, so the pager must be settled before its panel
        // is read.
        settle();
    }

    /**
     * Lets the pager scroll to the chosen page and settle there (then MainActivity selects the panel).
     * Android calls the pager's computeScroll on each frame it draws; Robolectric draws no frames, so it is called here.
     */
    private void settle() {
        ViewPager pager = home.findViewById(R.id.mainPager);
        waitUntil(() -> {
            // Each call advances the scroll one step; when the scroller finishes, the pager
            // reports IDLE, which the listener copies into pagerState.
            pager.computeScroll();
            return pagerState == ViewPager.SCROLL_STATE_IDLE;
        });
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int iconRes(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable came from, so tests compare
        // R.drawable ids instead of images.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
