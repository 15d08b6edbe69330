/*
 * Supplies a single placeholder row, inflated from the cache-delete empty layout, for a list that
 * has no cache entries to show. The row carries no data, and a recycled view is returned as-is
 * instead of being inflated again.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnodor.zendator2.R;

public class CacheDeleteEmptyListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	public CacheDeleteEmptyListAdapter(Context context) {
		mContext = context;
		mInflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_setup_cache_delete_empty, parent, false);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// The count is fixed at one, so the list always shows the placeholder row rather than
		// appearing blank.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The row has no backing data, so there is no item to return.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
