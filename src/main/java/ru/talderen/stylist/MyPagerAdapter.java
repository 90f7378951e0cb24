/*
 * Feeds a fixed list of ready-made views to a ViewPager, one page per view, and adds each view to
 * the pager's container or removes it when the pager asks.
 */
package ru.talderen.stylist;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The pages of Help's set-up wizard, one view each.
 */
public class MyPagerAdapter extends PagerAdapter {

    List<View> pages;

    public MyPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = pages.get(position);
        // The page is the list's own view, so it is added as is and never inflated or copied.
        container.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches a key only
        // when both are the same view.
        return view.equals(object);
    }
}
