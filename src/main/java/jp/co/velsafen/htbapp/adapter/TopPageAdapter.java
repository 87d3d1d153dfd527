/*
 * Supplies the six top-page tabs to a ViewPager. getItem builds a new fragment for a position, and
 * getPageTitle gives that position's tab label; both use the same positions 0–5, with position 5
 * reached through default. Titles come from string resources through the CustomApplication
 * instance. The exception is position 4, whose title is read from shared preferences and falls
 * back to the gallery string.
 */
package jp.co.velsafen.htbapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.velsafen.htbapp.R;
import jp.co.velsafen.htbapp.fragment.TopGalleryFragment;
import jp.co.velsafen.htbapp.fragment.TopNewsFragment;
import jp.co.velsafen.htbapp.fragment.TopPointFragment;
import jp.co.velsafen.htbapp.fragment.TopSodaneFragment;
import jp.co.velsafen.htbapp.fragment.TopWeatherFragment;
import jp.co.velsafen.htbapp.fragment.TopYouTubeFlagment;
import jp.co.velsafen.htbapp.main.CustomApplication;
import jp.co.velsafen.htbapp.main.SpAppPref;

/**
 * トップページのタブ用アダプタ
 * The order must match MainActivity's TAB_NUM_* values, because MainActivity finds each page by
 * its "android:switcher:<viewId>:<position>" tag and casts it to that panel's class.
 */
public class TopPageAdapter extends FragmentPagerAdapter {

    /**
     * Must match the number of positions handled by the switch statements: 0–4 explicitly, plus 5
     * through default.
     */
    private static final int PAGE_COUNT = 6;

    public TopPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is attached under that position's
        // tag yet. Any position above 4 falls to default and yields TopPointFragment.
        switch (position) {
            case 0:
                return new TopWeatherFragment();
            case 1:
                return new TopNewsFragment();
            case 2:
                return new TopYouTubeFlagment();
            case 3:
                return new TopSodaneFragment();
            case 4:
                return new TopGalleryFragment();
            default:
                return new TopPointFragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CustomApplication app = CustomApplication.getInstance();
        switch (position) {
            case 0:
                return app.getString(R.string.home_tab_weather);
            case 1:
                return app.getString(R.string.home_tab_news);
            case 2:
                return app.getString(R.string.home_tab_youtube);
            case 3:
                return app.getString(R.string.home_tab_sodane);
            case 4:
                // ピックアップのタイトルはSplashActivityがサーバから取得して保存する
                return SpAppPref.getPref(app).getString(SpAppPref.SP_KEY_PICKUP_TITLE,
                        app.getString(R.string.home_tab_gallery));
            default:
                return app.getString(R.string.home_tab_point);
        }
    }
}
