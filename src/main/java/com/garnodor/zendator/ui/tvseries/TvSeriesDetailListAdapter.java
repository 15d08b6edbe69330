/*
 * Binds a list of videos to rows that each show only a thumbnail, loaded through the shared
 * ImageLoader's portrait poster fetcher. Rows are inflated once and reused through a holder kept
 * in the view's tag.
 */
package com.garnodor.zendator.ui.tvseries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator2.R;

import java.util.List;

public class TvSeriesDetailListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Video> mVideoList;

	public TvSeriesDetailListAdapter(Context context, List<Video> videoList) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVideoList = videoList;
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it identifies a row only while the list order stays the
		// same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_main_home_best_movie, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Video video = mVideoList.get(position);
		
		// Runs on every bind, recycled rows included, so each reused image view is given the
		// current video's thumbnail to load.
		ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(video.getVideoThumbnailUri(), viewHolder.videoThumbImageView);

		return convertView;
	}

	private class ViewHolder {
		public ImageView videoThumbImageView;
	}
}
