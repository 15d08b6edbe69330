/*
 * Feeds an ExpandableListView with FAQ entries: every FAQ becomes one group row with a numbered
 * question and exactly one child row with its answer. Both row types reuse recycled views by
 * keeping a view holder in the view's tag, so findViewById runs only when a row is first inflated.
 * The list passed to the constructor is kept by reference and read on every call.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator.cms.model.FAQ;
import com.garnodor.zendator2.R;

import java.util.List;

public class FAQExpandableListAdapter extends BaseExpandableListAdapter {
    @SuppressWarnings("unused")
    private final static String TAG = FAQExpandableListAdapter.class.getSimpleName();

    private Context mContext;

    private LayoutInflater mInflater;
    private ExpandableListView mListView;
    
    private List<FAQ> mFAQList;
    
    public FAQExpandableListAdapter(Context context, List<FAQ> faqList) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFAQList = faqList;
    }
    
    public void setListView(ExpandableListView listView) {
    	mListView = listView;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has a single child, so the child is the group's own FAQ and childPosition is
        // ignored.
        return mFAQList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        // Only a fresh inflation creates a holder; recycled views already carry one in their tag,
        // which is read back below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_setup_faq_signup_child, parent, false);
            holder = new ChildViewHolder();

            holder.messageTextView = (TextView)convertView.findViewById(R.id.faq_message_textview);
            convertView.setTag(holder);
        }

        holder = (ChildViewHolder)convertView.getTag();
        FAQ faq = mFAQList.get(groupPosition);
        holder.messageTextView.setText(faq.getAnswer());

        return convertView;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // One answer row for every question.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mFAQList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mFAQList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and hasStableIds returns false, so an entry's id changes when the
        // list is reordered.
        return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_setup_faq_signup_group, parent, false);
            holder = new GroupViewHolder();
            holder.numberTextView = (TextView)convertView.findViewById(R.id.faq_number_textview);
            holder.titleTextView = (TextView)convertView.findViewById(R.id.faq_title_textview);
            holder.indicatorImageView = (ImageView)convertView.findViewById(R.id.faq_indicator_imageview);
            convertView.setTag(holder);
        }
        holder = (GroupViewHolder)convertView.getTag();

        FAQ faq = mFAQList.get(groupPosition);
        // Numbering is 1-based: position 0 shows "Q1" and position 4 shows "Q5".
        holder.numberTextView.setText("Q" + (groupPosition + 1));
        holder.titleTextView.setText(faq.getQuestion());
        // The indicator's selected state follows isExpanded, so it tracks whether the answer row
        // is showing.
        holder.indicatorImageView.setSelected(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected.
        return false;
    }

    /**
     * Caches the answer TextView of a child row.
     */
    private class ChildViewHolder {
        public TextView messageTextView;
    }
    
    /**
     * Caches the three views of a group row, so recycling avoids repeated lookups.
     */
    public class GroupViewHolder {
        public TextView numberTextView;
        public TextView titleTextView;
        public ImageView indicatorImageView;
    }
}
