/*
 * Binds a list of NewWork items to the same grid cell layout the Movie grid adapter uses, showing
 * a title and a portrait poster fetched through the shared ImageLoader. The list is held by
 * reference, so its owner mutates it and calls notifyDataSetChanged. The item id is the position,
 * and cells are recycled through a holder kept in each view's tag.
 */
package com.garnodor.zendator.ui.movie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator2.R;

import java.util.List;

public class NewMainAllMovieAllMovieListAdapter extends BaseAdapter {
	/**
	 * Read live by getCount and getView; only the caller changes it, and that must happen on the
	 * UI thread.
	 */
	private List<NewWork> mVideoList;
	
	private LayoutInflater mInflater;
	
	public NewMainAllMovieAllMovieListAdapter(Context context, List<NewWork> videoList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVideoList = videoList;
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public NewWork getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New cells inflate the layout and cache their child views once; recycled cells reuse the
		// holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_main_allmovie_allmovie, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
			viewHolder.previewImageView = (ImageView) convertView.findViewById(R.id.preview_imageview);
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);			
			convertView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		NewWork video = mVideoList.get(position);
		viewHolder.titleTextView.setText(video.getTitle());
		// A recycled cell keeps its old poster until cleared, so it is blanked before the new
		// asynchronous load starts, and the preview overlay stays hidden.
		viewHolder.previewImageView.setVisibility(View.GONE);
		viewHolder.videoThumbImageView.setImageDrawable(null);
		
		ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(video.getBestPortraitPosterUrl(), viewHolder.videoThumbImageView);

		return convertView;
	}
	
	/**
	 * Holds the cell's child views so rebinding avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		public ImageView videoThumbImageView;
		public ImageView previewImageView;
		public TextView titleTextView;
	}
}
