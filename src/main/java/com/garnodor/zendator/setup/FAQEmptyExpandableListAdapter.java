/*
 * Gives an expandable list one fixed group row, inflated from a layout and reused once created,
 * with no data behind it and nothing to expand; ids are simply the positions passed in.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.garnodor.zendator2.R;

/**
 * FAQ 검색 결과가 없을 때 보여 주는 어댑터: "no result" 그룹 하나, 자식 없음.
 */
public class FAQEmptyExpandableListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;

	public FAQEmptyExpandableListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids hold because the single group always has id 0.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Only the first call inflates; a recycled view is returned unchanged, which is enough
		// because the row has no per-position content to bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_setup_faq_empty, parent, false);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
