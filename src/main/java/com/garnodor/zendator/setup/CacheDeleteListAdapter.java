/*
 * Binds a list of CacheDeleteItem objects to recycled rows that each show a title, a size and a
 * delete button. The adapter keeps the caller's list object itself, so the owner edits that list
 * and then calls notifyDataSetChanged to refresh the rows. Delete taps from every row go through
 * one shared listener, which reads the row position from the button tag and forwards it to the
 * registered OnDeleteClickListener.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.List;

public class CacheDeleteListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CacheDeleteItem> mCacheDeleteList;
	private OnDeleteClickListener mOnDeleteClickListener;

	public CacheDeleteListAdapter(Context context, List<CacheDeleteItem> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCacheDeleteList = list;
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row is rebound without repeating
	 * findViewById.
	 */
	private class ViewHolder {
		public TextView titleTextView;
		public TextView sizeTextView;
		public Button deleteButton;
	}

	@Override
	public int getCount() {
		return mCacheDeleteList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCacheDeleteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_setup_cache_delete,
					parent, false);

			ViewHolder holder = new ViewHolder();
			holder.titleTextView = (TextView) view.findViewById(R.id.title_textview);
			holder.sizeTextView = (TextView) view.findViewById(R.id.size_textview);
			holder.deleteButton = (Button) view.findViewById(R.id.delete_button);

			view.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		CacheDeleteItem item = mCacheDeleteList.get(position);

		holder.titleTextView.setText(item.getTitle());

		// A negative size shows a fixed text label instead of a number: -1 gives the label, while
		// 2048 is formatted by Util.convertFileSizeFormat.
		holder.sizeTextView.setText(String.format("%s", (item.getSize() >= 0) ? Util.convertFileSizeFormat(item.getSize()) : "알수없음"));

		// The position is rewritten on every bind because a recycled button may still carry the
		// tag of the row it showed before.
		holder.deleteButton.setTag(position);
		holder.deleteButton.setOnClickListener(mDeleteButtonClickListener);

		return view;
	}

	private View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// If no listener has been registered, taps are ignored.
			if (mOnDeleteClickListener != null) {
				int position = (Integer) view.getTag();
				mOnDeleteClickListener.onClick(view, position);
			}
		}
	};

	public interface OnDeleteClickListener {
		public void onClick(View view, int position);
	}
	
	public void setOnDeleteButtonClickListener(OnDeleteClickListener l) {
		mOnDeleteClickListener = l;
	}
}
