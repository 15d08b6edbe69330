/*
 * A TextView that acts as a spinner. A click opens a new list dialog over the adapter, and picking
 * an item records its position, shows the item as the text and dismisses the dialog. Apart from
 * that, the shown text is refreshed only by setSelectedItemPosition and by a layout change, which
 * shows the selected item or, with no valid selection, the prompt. setAdapter, setPrompt and
 * setPopupBackground only store values for later use.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class DialogSpinner extends TextView implements View.OnClickListener {
	private final String TAG = DialogSpinner.class.getSimpleName();

	private ListDialog mPopup;
	private ListAdapter mAdapter;
	/**
	 * -1 means nothing is selected. Every read checks the position against 0 and against the
	 * adapter's count.
	 */
	private int mSelectedItemPosition = -1;
	private CharSequence mPromptText;
	private Drawable mPopupBackground;

	public DialogSpinner(Context context) {
		super(context);

		init(context);
	}

	public DialogSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public DialogSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		setOnClickListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Items are cast to String here, so this path needs an adapter whose items are Strings.
		if (changed) {
			if (mAdapter != null && mSelectedItemPosition >= 0
					&& mSelectedItemPosition < mAdapter.getCount()) {
				setText((String) mAdapter.getItem(mSelectedItemPosition));
			} else {
				setText(mPromptText);
			}
		}
	}

	@Override
	public void onClick(View v) {
		showPopupDialog();
	}

	private void showPopupDialog() {
		// A fresh dialog is built on each click, and mPopup keeps the latest one so the item
		// listener can dismiss it.
		mPopup = makePopupDialog();
		mPopup.setBackground(mPopupBackground);
		mPopup.setOnItemClickListener(mPopupItemClickListener);
		mPopup.setAdapter(mAdapter);
		mPopup.show();
	}

	private ListDialog makePopupDialog() {
		return new ListDialog(getContext());
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
	}

	public void setSelectedItemPosition(int position) {
		mSelectedItemPosition = position;

		// A position outside the adapter's range is stored but leaves the text unchanged. With no
		// adapter set, the text waits for the next layout change.
		if (mAdapter != null) {
			if (mSelectedItemPosition >= 0
					&& mSelectedItemPosition < mAdapter.getCount()) {
				setText((String) mAdapter.getItem(mSelectedItemPosition));
			}
		}
	}

	public int getSelectedItemPosition() {
		return mSelectedItemPosition;
	}

	public void setPrompt(CharSequence prompt) {
		mPromptText = prompt;
	}
	
	public CharSequence getPrompt() {
		return mPromptText;
	}

	public void setPopupBackground(Drawable bg) {
		mPopupBackground = bg;
	}
	
	public CharSequence getSelectedItem() {
		// This reads mAdapter without a null check, so an adapter must be set once a position of 0
		// or more is stored. Items that are not a CharSequence give null.
		if (mSelectedItemPosition >= 0 && mSelectedItemPosition < mAdapter.getCount()) {
			Object item = mAdapter.getItem(mSelectedItemPosition);
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
		}
		
		return null;
	}

	private AdapterView.OnItemClickListener mPopupItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mSelectedItemPosition = position;

			Object item = mAdapter.getItem(position);
			// Non-text items update the position but not the shown text.
			if (item instanceof CharSequence) {
				setText((CharSequence) item);
			}

			mPopup.dismiss();
		}

	};
}
