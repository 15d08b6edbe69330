/*
 * An EditText that shows a search icon at its right end while unfocused and a clear icon while
 * focused. Touches on the right-end icon area are consumed, and when the clear icon is showing
 * they empty the text. initEditText gives both icons one shared size, and updateIndicator swaps
 * them in on focus changes and text edits. The left, top and bottom compound drawables are kept on
 * each swap.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.garnodor.zendator2.R;

/**
 * 검색 버튼 및 클리어 버튼을 제공하는 EditText.
 */
public class ClearableEditText extends EditText {

	private Drawable mSearchIndicatorDrawable;
	private Drawable mClearIndicatorDrawable;

	public ClearableEditText(Context context) {
		super(context);
		initEditText();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditText();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEditText();
	}

	private void initEditText() {
		addTextChangedListener(mTextChangedListener);
		setFocusable(true);
		setFocusableInTouchMode(true);

		mSearchIndicatorDrawable = getContext().getResources().getDrawable(
				R.drawable.ic_search);
		mClearIndicatorDrawable = getContext().getResources().getDrawable(
				R.drawable.close_n);

		// Both icons get the same bounds so that swapping them does not shift the text. Widths 24
		// and 32 give 24. Widths 0 and 32 give 0, so the larger one, 32, is used instead.
		int intrinsicWidth = Math.min(mSearchIndicatorDrawable
				.getIntrinsicWidth(), mClearIndicatorDrawable
				.getIntrinsicWidth());
		if (intrinsicWidth == 0) {
			intrinsicWidth = Math.max(mSearchIndicatorDrawable
					.getIntrinsicWidth(), mClearIndicatorDrawable
					.getIntrinsicWidth());
		}
		int intrinsicHeight = Math.min(mSearchIndicatorDrawable
				.getIntrinsicHeight(), mClearIndicatorDrawable
				.getIntrinsicHeight());
		if (intrinsicHeight == 0) {
			intrinsicHeight = Math.max(mSearchIndicatorDrawable
					.getIntrinsicHeight(), mClearIndicatorDrawable
					.getIntrinsicHeight());
		}

		// setCompoundDrawables uses the bounds already set on each drawable, so they must be set
		// before updateIndicator runs.
		mSearchIndicatorDrawable.setBounds(0, 0, intrinsicWidth,
				intrinsicHeight);
		mClearIndicatorDrawable.setBounds(0, 0, intrinsicWidth,
				intrinsicHeight);

		updateIndicator();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Drawable drawables[] = getCompoundDrawables();
		// Index 2 is the right-hand compound drawable.
		Drawable drawable = drawables[2];
		if (drawable != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// The hit area is a strip as wide as the icon's intrinsic width. It sits flush against
			// the right padding and spans the height between the top and bottom padding.
			Rect touchRect = new Rect(getWidth() - drawable.getIntrinsicWidth()
					- getPaddingRight(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
			
			if (touchRect.contains(x, y)) {
				// hit check
				if (drawable.equals(mClearIndicatorDrawable)) {
					setText("");
				} else if (drawable.equals(mSearchIndicatorDrawable)) {
					
				}
				// Every event inside the strip is consumed, whether down, move or up, so it never
				// reaches EditText's own cursor or selection handling.
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Focus decides which icon is shown, so the icon is re-applied after every focus change.
		updateIndicator();
	}

	private void updateIndicator() {
		if (isFocused()) {
			// The other three slots are read back from the current drawables so that only the
			// right-hand one changes.
			setCompoundDrawables(getCompoundDrawables()[0],
					getCompoundDrawables()[1], mClearIndicatorDrawable,
					getCompoundDrawables()[3]);
		} else {
			setCompoundDrawables(getCompoundDrawables()[0],
					getCompoundDrawables()[1], mSearchIndicatorDrawable,
					getCompoundDrawables()[3]);

		}
	}
	
	private TextWatcher mTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Re-applies the icon that matches the current focus on each edit.
			updateIndicator();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
