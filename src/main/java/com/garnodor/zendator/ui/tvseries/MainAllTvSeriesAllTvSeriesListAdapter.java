/*
 * Supplies one list row per TvSeries in the list given to the constructor, showing its title and
 * its best portrait poster fetched through ImageLoader. Rows are inflated only when no recycled
 * view is passed in. Their child views are found once and cached in a ViewHolder stored as the
 * view's tag. The list is held by reference, so the caller's later changes show up once the
 * adapter is notified.
 */
package com.garnodor.zendator.ui.tvseries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator2.R;

import java.util.List;

public class MainAllTvSeriesAllTvSeriesListAdapter extends BaseAdapter {
	private static final String TAG = "MainAllTvSeriesAllTvSeriesListAdapter";
	private List<TvSeries> mTvSeriesList;
	private LayoutInflater mInflater;
	private Context mContext;

	public MainAllTvSeriesAllTvSeriesListAdapter(Context context,
			List<TvSeries> tvSeriesList) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTvSeriesList = tvSeriesList;
	}

	@Override
	public int getCount() {
		return mTvSeriesList.size();
	}

	@Override
	public TvSeries getItem(int position) {
		return mTvSeriesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	private class ViewHolder {
		public ImageView videoThumbImageView;
		public ImageView previewImageView;
		public TextView titleTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_item_main_allmovie_allmovie, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.videoThumbImageView = (ImageView) convertView
					.findViewById(R.id.video_thumb_imageview);
			holder.previewImageView = (ImageView) convertView
					.findViewById(R.id.preview_imageview);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.title_textview);

			convertView.setTag(holder);
		}

		// Works for both new and recycled rows, since both carry a holder in their tag.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		TvSeries item = mTvSeriesList.get(position);
		holder.titleTextView.setText(item.getTitle());
		holder.previewImageView.setVisibility(View.GONE);
		// now loading
		holder.videoThumbImageView.setImageDrawable(null);
		ImageLoader.getInstance().getPortraitPosterImageFetcher()
				.loadImage(item.getBestPortraitPosterUrl(),
						holder.videoThumbImageView);

		return convertView;
	}

}
