/*
 * Binds a list of Device objects to rows showing registration time, model alias and a delete
 * button. The list is held by reference, so changes its owner makes appear on the next redraw.
 * Delete taps go through one shared click listener, which reads the row position from the button's
 * tag and forwards it to the OnDeleteClickListener the owner set.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.List;

/**
 * 등록된 기기 목록 어댑터
 */
public class DevicesListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private List<Device> mDeviceList;
	private OnDeleteClickListener mOnDeleteClickListener;
	
	public DevicesListAdapter(Context context, List<Device> deviceList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Not copied; the fragment clears and refills this same list.
		mDeviceList = deviceList;
	}
	
	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a freshly inflated row looks up its child views; the holder stored as its tag skips
		// those lookups when the row is recycled.
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_setup_devicemanage_devices, parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.dateTextView = (TextView) view.findViewById(R.id.date_textview);
			viewHolder.modelTextView = (TextView) view.findViewById(R.id.model_textview);
			viewHolder.deleteButton = (Button) view.findViewById(R.id.delete_button);
			
			view.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		Device device = mDeviceList.get(position);
		
		viewHolder.dateTextView.setText(Util.convertLocalTimeString(device.getRegistrationTimeMillis()));
		viewHolder.modelTextView.setText(Util.getModelAliasName(device.getModel()));
		// Rewritten on every bind because a recycled button may have belonged to another position.
		viewHolder.deleteButton.setTag(position);
		viewHolder.deleteButton.setOnClickListener(mDeleteButtonClickListener);
		
		return view;
	}

	private class ViewHolder {
		public TextView dateTextView;
		public TextView modelTextView;
		public Button deleteButton;
	}
	
	private View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no listener set, taps are ignored.
			if (mOnDeleteClickListener != null) {
				int position = (Integer) v.getTag();
				mOnDeleteClickListener.onClick(v, position);
			}
		}
	};
	
	public void setOnDeleteButtonClickListener(OnDeleteClickListener listener) {
		mOnDeleteClickListener = listener;
	}
	
	/**
	 * Receives the tapped button and the position it was last bound to.
	 */
	public interface OnDeleteClickListener {
		void onClick(View v, int position);
	}
}
