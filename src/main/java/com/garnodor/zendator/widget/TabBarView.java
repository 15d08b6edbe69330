package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs of equal width, each a text or a custom view, with an indicator drawn under the
 * selected one. Selecting a tab (by a tap or selectTab) tells its listener.
 */
public class TabBarView extends LinearLayout {

    public interface TabListener {
        void onTabSelected(Tab tab);
        void onTabUnselected(Tab tab);
        void onTabReselected(Tab tab);
    }

    public class Tab {
        private Object mTag;
        private View mCustomView;
        private TextView mTextView;
        private TabListener mListener;

        public Tab setTag(Object tag) {
            mTag = tag;
            return this;
        }

        public Object getTag() {
            return mTag;
        }

        public Tab setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        public Tab setText(int resId) {
            getTextView().setText(resId);
            return this;
        }

        public Tab setTypeface(Typeface typeface, int style) {
            getTextView().setTypeface(typeface, style);
            return this;
        }

        public Tab setTabListener(TabListener listener) {
            mListener = listener;
            return this;
        }

        private TextView getTextView() {
            if (mTextView == null) {
                mTextView = new TextView(getContext());
                mTextView.setGravity(Gravity.CENTER);
                mTextView.setTextColor(Color.WHITE);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            return mTextView;
        }

        private View getView() {
            return mCustomView != null ? mCustomView : getTextView();
        }
    }

    private final List<Tab> mTabs = new ArrayList<Tab>();
    private Tab mSelectedTab;
    private Drawable mTabIndicator;

    public TabBarView(Context context) {
        super(context);
        init();
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setTabIndicator(Drawable indicator) {
        mTabIndicator = indicator;
        invalidate();
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(final Tab tab) {
        mTabs.add(tab);
        View view = tab.getView();
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public Tab getTabAt(int index) {
        return mTabs.get(index);
    }

    public void selectTab(Tab tab) {
        if (tab == mSelectedTab) {
            if (tab.mListener != null) {
                tab.mListener.onTabReselected(tab);
            }
            return;
        }
        Tab previous = mSelectedTab;
        mSelectedTab = tab;
        if (previous != null) {
            previous.getView().setSelected(false);
            if (previous.mListener != null) {
                previous.mListener.onTabUnselected(previous);
            }
        }
        tab.getView().setSelected(true);
        invalidate();
        if (tab.mListener != null) {
            tab.mListener.onTabSelected(tab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTabIndicator != null && mSelectedTab != null) {
            View view = mSelectedTab.getView();
            int height = mTabIndicator.getIntrinsicHeight() > 0 ? mTabIndicator.getIntrinsicHeight()
                    : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            mTabIndicator.setBounds(view.getLeft(), getHeight() - height, view.getRight(), getHeight());
            mTabIndicator.draw(canvas);
        }
    }
}
