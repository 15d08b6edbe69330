/*
 * Defines a horizontal bar of equal-width tabs, each with optional listener callbacks, and draws
 * an indicator under the selected tab. A tab is built with newTab and its setters, then passed to
 * addTab, which fixes which view it shows and wires a click to selectTab. selectTab keeps the one
 * selected tab in mSelectedTab, toggles the views' selected state and calls the listeners.
 * dispatchDraw reads that same field to place the indicator after the children are drawn.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs in the manner of the action bar's tabs. Each tab shows its custom view, or else its
 * text; a tap selects it, and the indicator drawable is drawn along the bottom of the selected tab.
 * Adding a tab selects nothing: selectTab does, and tells the listeners.
 */
public class TabBarView extends LinearLayout {

	/**
	 * Callbacks for one tab: selecting another tab calls onTabUnselected on the old tab before
	 * onTabSelected on the new one, and tapping the current tab calls only onTabReselected.
	 */
	public interface TabListener {
		void onTabSelected(Tab tab);

		void onTabUnselected(Tab tab);

		void onTabReselected(Tab tab);
	}

	public class Tab {
		private Object mTag;
		private View mCustomView;
		private TextView mTextView;
		private TabListener mTabListener;
		private View mView;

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

		/**
		 * Text and typeface go to the lazily made TextView even when a custom view is set, so they
		 * show only if no custom view is chosen.
		 */
		public Tab setText(int resId) {
			textView().setText(resId);
			return this;
		}

		public Tab setTypeface(Typeface typeface, int style) {
			textView().setTypeface(typeface, style);
			return this;
		}

		public Tab setTabListener(TabListener listener) {
			mTabListener = listener;
			return this;
		}

		private TextView textView() {
			if (mTextView == null) {
				mTextView = new TextView(getContext());
				mTextView.setGravity(Gravity.CENTER);
			}
			return mTextView;
		}

		/**
		 * The choice between custom view and text view is made once and cached, so setCustomView
		 * must be called before addTab or it is ignored.
		 */
		private View view() {
			if (mView == null) {
				mView = mCustomView != null ? mCustomView : textView();
			}
			return mView;
		}
	}

	private final List<Tab> mTabs = new ArrayList<Tab>();
	private Tab mSelectedTab;
	private Drawable mTabIndicator;

	public TabBarView(Context context) {
		this(context, null);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		View view = tab.view();
		view.setClickable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(tab);
			}
		});
		// Width 0 with weight 1 splits the bar evenly, so three tabs each get a third of the
		// width.
		addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public Tab getTabAt(int index) {
		return mTabs.get(index);
	}

	/**
	 * Unselecting the old tab happens before the new one is marked selected, so listeners never
	 * see two selected tabs.
	 */
	public void selectTab(Tab tab) {
		if (tab == mSelectedTab) {
			if (tab.mTabListener != null) {
				tab.mTabListener.onTabReselected(tab);
			}
			return;
		}
		Tab previous = mSelectedTab;
		mSelectedTab = tab;
		if (previous != null) {
			previous.view().setSelected(false);
			if (previous.mTabListener != null) {
				previous.mTabListener.onTabUnselected(previous);
			}
		}
		tab.view().setSelected(true);
		// Redraws so dispatchDraw moves the indicator under the new tab.
		invalidate();
		if (tab.mTabListener != null) {
			tab.mTabListener.onTabSelected(tab);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mTabIndicator != null && mSelectedTab != null) {
			View view = mSelectedTab.view();
			// getIntrinsicHeight gives -1 for drawables with no size, and max clamps that to 0 so
			// the fallback below applies.
			int height = Math.max(mTabIndicator.getIntrinsicHeight(), 0);
			if (height == 0) {
				// Fallback height scales with the bar, for example a 48-pixel bar gives 48 / 16 +
				// 1 = 4 pixels.
				height = getHeight() / 16 + 1;
			}
			mTabIndicator.setBounds(view.getLeft(), getHeight() - height, view.getRight(), getHeight());
			mTabIndicator.draw(canvas);
		}
	}
}
