/*
 * Shows KeyExpressionListItem entries as rows with two subtitle lines. Each line is parsed as
 * HTML, so markup in the text is rendered as styling. Rows alternate between two background
 * drawables by position parity. Views are recycled through a holder kept in the tag. The backing
 * list is used by reference, so changes its owner makes appear after notifyDataSetChanged.
 */
package com.garnodor.zendator.ui.movie;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.util.List;

public class MovieDetailPrimaryExpressionListAdapter extends BaseAdapter {
	/**
	 * Read live by getCount and getView; the caller owns and mutates it.
	 */
	private List<KeyExpressionListItem> mSusbtitleList;
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	public MovieDetailPrimaryExpressionListAdapter(Context context, List<KeyExpressionListItem> susbtitleList) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSusbtitleList = susbtitleList;
	}

	@Override
	public int getCount() {
		return mSusbtitleList.size();
	}

	@Override
	public KeyExpressionListItem getItem(int position) {
		return mSusbtitleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_movie_detail_primary_expression, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.container = convertView.findViewById(R.id.container);
			viewHolder.englishSubtitleTextView = (TextView) convertView.findViewById(R.id.subtitle1_textview);
			viewHolder.koreanSubtitleTextView = (TextView) convertView.findViewById(R.id.subtitle2_textview);
			convertView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		KeyExpressionListItem listItem = mSusbtitleList.get(position);
		
		// Set on every bind because a recycled row may still carry the other background. Position
		// 1 gets movie_listbg and position 0 or 2 gets movie_listbg2.
		if (position%2 == 1) {
			viewHolder.container.setBackgroundResource(R.drawable.movie_listbg);
		} else {
			viewHolder.container.setBackgroundResource(R.drawable.movie_listbg2);
		}
		
		// Html.fromHtml turns tags in the subtitle into styled spans and decodes entities, so
		// plain text containing '<' may not display literally.
		viewHolder.englishSubtitleTextView.setText(Html.fromHtml(listItem.getEnglishSubtitle()));
		viewHolder.koreanSubtitleTextView.setText(Html.fromHtml(listItem.getKoreanSubtitle()));
		
		return convertView;
	}
	
	/**
	 * Caches the row container and both subtitle views for recycled rows.
	 */
	private class ViewHolder {
		public View container;
		public TextView englishSubtitleTextView;
		public TextView koreanSubtitleTextView;
	}
}
