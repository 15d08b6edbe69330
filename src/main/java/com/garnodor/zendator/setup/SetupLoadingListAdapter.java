/*
 * Supplies a list with exactly one row, the loading layout. The row carries no data: getItem
 * returns null, the item id is the position, and a recycled row is returned unchanged.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnodor.zendator2.R;

public class SetupLoadingListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public SetupLoadingListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View targetView = convertView;
    	
    	// A recycled view is already the loading row and has nothing to bind, so inflation happens
    	// only when no view is passed in.
    	if (convertView == null) {
    		targetView = mInflater.inflate(R.layout.list_item_setup_loading, parent, false);
    	}
    	
    	return targetView;
    }

	@Override
	public int getCount() {
		// Fixed at one row whatever the position or data.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// There is no backing item, so callers get null for every position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
