/*
 * A ViewPager for the top page that keeps its adapter as a TopPageAdapter and returns to the first
 * page whenever an adapter is set.
 */
package jp.co.velsafen.htbapp.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.velsafen.htbapp.adapter.TopPageAdapter;

/**
 * トップページ用のViewPager
 *
 */
public class TopViewPager extends ViewPager {

    TopPageAdapter mTopPageAdapter;

    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The cast runs before super, so an adapter of any other type throws ClassCastException
        // and is never installed.
        mTopPageAdapter = (TopPageAdapter) adapter;
        super.setAdapter(adapter);
        setCurrentItem(0);
    }
}
