/*
 * Binds a list of Movie objects to grid cells that show a title and a portrait poster fetched
 * through the shared ImageLoader. The list is kept by reference, so its owner appends to it and
 * then calls notifyDataSetChanged for new cells to appear. The item id is simply the position, and
 * cells are recycled through a holder stored in each view's tag.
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
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator2.R;

import java.util.List;

public class MainAllMovieAllMovieListAdapter extends BaseAdapter {
	/**
	 * Same list object the caller passed in; getCount and getView read it live, so it must only
	 * change on the UI thread, followed by notifyDataSetChanged.
	 */
	private List<Movie> mVideoList;
	
	private LayoutInflater mInflater;
	
	public MainAllMovieAllMovieListAdapter(Context context, List<Movie> videoList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVideoList = videoList;
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Movie getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a newly inflated cell pays for the findViewById lookups; a recycled convertView
		// already carries its holder in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_main_allmovie_allmovie, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
			viewHolder.previewImageView = (ImageView) convertView.findViewById(R.id.preview_imageview);
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
			convertView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		Movie video = mVideoList.get(position);
		viewHolder.titleTextView.setText(video.getTitle());
		
		// A recycled cell still shows the previous movie's poster, so the image is cleared before
		// the new asynchronous load and the preview overlay is kept hidden.
		viewHolder.previewImageView.setVisibility(View.GONE);
		viewHolder.videoThumbImageView.setImageDrawable(null);
		
		ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(video.getBestPortraitPosterUrl(), viewHolder.videoThumbImageView);
		return convertView;
	}
	
	/**
	 * Caches the cell's child views so rebinding a recycled cell skips the view lookups.
	 */
	private class ViewHolder {
		public ImageView videoThumbImageView;
		public ImageView previewImageView;
		public TextView titleTextView;
	}
}
