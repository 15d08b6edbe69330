/*
 * Supplies rows for a list of storage locations. Each row gets a radio button set from the item's
 * checked flag, an internal or external label, the directory path, and the available and total
 * space. Rows are recycled through a ViewHolder kept in the view tag. The adapter holds the
 * caller's list itself, not a copy.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.File;
import java.util.List;

public class StorageChangeListAdapter extends BaseAdapter
{
	/**
	 * Callback that receives the clicked view and the row position taken from that view's tag.
	 */
	public interface OnDeleteClickListener
	{
		public void onClick(View v,int position);
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<StorageChangeItem> mStorageItems;
	private OnDeleteClickListener mOnDeleteClickListener;
	
	public StorageChangeListAdapter(Context context, List<StorageChangeItem> items)
	{
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStorageItems = items;
	}

    /**
     * The clicked view's tag must hold an Integer position; a null tag throws on unboxing.
     */
    private View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
            if(mOnDeleteClickListener != null){
            	int point = (Integer) v.getTag();
            	mOnDeleteClickListener.onClick(v, point);
            }
        }
    };

	@Override
	public int getCount()
	{
		return mStorageItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mStorageItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		ViewHolder viewHolder = null;
		
		// Inflating with the parent but without attaching gives the row the parent's layout
		// params; the list attaches the row itself.
		if(convertView == null) {
			view = mInflater.inflate(R.layout.list_item_setup_storage_change, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.container = view;
			viewHolder.radioButton = (RadioButton)view.findViewById(R.id.storage_radiobutton);
			viewHolder.nameTextView = (TextView)view.findViewById(R.id.storage_name_textview);
			viewHolder.pathContainer = view.findViewById(R.id.storage_path_container);
			viewHolder.pathTextView = (TextView)view.findViewById(R.id.storage_path_textview);
			viewHolder.sizeTextView = (TextView)view.findViewById(R.id.storage_size_textview);
			
			view.setTag(viewHolder);
		}
		else {
			view = convertView;
		}

		// Reading the holder from the tag covers both freshly inflated and recycled rows.
		viewHolder = (ViewHolder)view.getTag();
		StorageChangeItem item = mStorageItems.get(position);
		File storageDirectory = item.getDirectory();
		
		// Every field is set on each bind because a recycled row still carries the previous item's
		// state.
		viewHolder.radioButton.setChecked(item.getIsChecked());
		
		if(item.getIsInternal() == true) {
			viewHolder.nameTextView.setText(R.string.default_storage);
		}
		else {
			viewHolder.nameTextView.setText(R.string.external_storage);
		}
		
		// The directory must be non-null, because getPath() is called on it directly.
		viewHolder.pathTextView.setText(storageDirectory.getPath());
		// Storage sizes are queried on each bind, on the thread that calls getView.
		long totalBytes = StorageUtil.getStorageTotalBytes(storageDirectory);
		long availableBytes = StorageUtil.getStorageAvailableBytes(storageDirectory);
		// Available space comes first and total second, after the localized label.
		viewHolder.sizeTextView.setText(
			String.format(mContext.getString(R.string.available_space_colon) + " %s / %s",
				Util.convertFileSizeFormat(availableBytes),
				Util.convertFileSizeFormat(totalBytes)
			)
		);
		
		// 내부 저장소에 데이터를 저장한 경우
		if(item.getIsInternal() == true) {
			viewHolder.container.setEnabled(true);
			viewHolder.pathContainer.setVisibility(View.VISIBLE);
		}
		// 메모리 카드에 데이터를 저장한 경우
		else {
			viewHolder.container.setEnabled(true);
			viewHolder.pathContainer.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Caches child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder
	{
		public View container;
		public RadioButton radioButton;
		public TextView nameTextView;
		public View pathContainer;
		public TextView pathTextView;
		public TextView sizeTextView;
	}
	
	/**
	 * Passing null turns delete callbacks off.
	 */
	public void setOnDeleteButtonClickListener(OnDeleteClickListener onDeleteClickListener){
		mOnDeleteClickListener = onDeleteClickListener;
	}
}
