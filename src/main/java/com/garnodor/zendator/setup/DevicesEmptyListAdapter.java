/*
 * Supplies a single placeholder row for when no devices are registered; DeviceManageSetupFragment
 * puts it on the ListView when its device list is empty.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnodor.zendator2.R;

/**
 * 등록된 기기가 없을 때 보여 주는 어댑터
 */
public class DevicesEmptyListAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	public DevicesEmptyListAdapter(Context context) {
		mContext = context;
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A recycled row is returned unchanged because the row carries no data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_setup_devicemanage_devices_empty, parent, false);
		}
		
		return view;
	}

	@Override
	public int getCount() {
		// Always exactly one row, whatever the data; getItem returns null for it.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
