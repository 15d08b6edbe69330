/*
 * Wraps another PagerAdapter and reports a page count of Integer.MAX_VALUE, so a pager can keep
 * scrolling long past the wrapped adapter's real pages. Each virtual position is mapped back to a
 * real one by taking it modulo the real count. Lifecycle, state and view-matching calls pass to
 * the wrapped adapter unchanged.
 */
package com.garnodor.zendator.widget;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter wrapper to allow iteration to continue forever, continuously
 * looping through all the pages provided by the wrapped PagerAdapter.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private static final String TAG = "InfinitePagerAdapter";
    /**
     * The wrapped adapter, which creates, matches and destroys every real page.
     */
    private PagerAdapter mAdapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        // Reporting zero for an empty wrapped adapter tells the pager there are no pages, so it
        // has no position to ask for and the modulo by a zero real count below is not reached.
        if (getRealCount() == 0) {
            return 0;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public int getRealCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 3 real pages, virtual position 301 becomes 301 % 3 = 1.
        int realPosition = position % getRealCount();
        return mAdapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This uses the same modulo as instantiateItem, so the page is destroyed at the real index
        // it was created at.
        int realPosition = position % getRealCount();
        mAdapter.destroyItem(container, realPosition, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mAdapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return mAdapter.getItemPosition(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader classLoader) {
        mAdapter.restoreState(state, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return mAdapter.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }

}
