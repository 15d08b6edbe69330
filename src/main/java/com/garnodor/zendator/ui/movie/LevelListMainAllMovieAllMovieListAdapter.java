/*
 * Binds a list of NewWork items to grid cells, each showing the work's title and a portrait poster
 * loaded asynchronously through the shared ImageLoader, with the preview image hidden. The adapter
 * holds the caller's list reference, so items the owner appends appear after notifyDataSetChanged.
 * Recycled cells keep a ViewHolder in their tag, so child views are looked up only when a cell is
 * first inflated.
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

public class LevelListMainAllMovieAllMovieListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<NewWork> mVideoList = null;
	
	public LevelListMainAllMovieAllMovieListAdapter(Context context, List<NewWork> videoList) {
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
		// Ids are positions, so they are not stable when items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_main_allmovie_allmovie, parent, false);

			ViewHolder viewholder = new ViewHolder();
			viewholder.videoThumbImageView = (ImageView) view.findViewById(R.id.video_thumb_imageview);
			viewholder.previewImageView = (ImageView) view.findViewById(R.id.preview_imageview);
			viewholder.titleTextView = (TextView) view.findViewById(R.id.title_textview);

			view.setTag(viewholder);
		}

		// Every inflated view received its tag above, so recycled views have a holder too.
		ViewHolder viewholder = (ViewHolder) view.getTag();
		
		NewWork newwork = mVideoList.get(position);
		viewholder.titleTextView.setText(newwork.getTitle());
		viewholder.previewImageView.setVisibility(View.GONE);
		
		// Clearing the image keeps a reused cell from showing another work's poster while the new
		// one is fetched.
		viewholder.videoThumbImageView.setImageDrawable(null);
		ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(newwork.getBestPortraitPosterUrl(), viewholder.videoThumbImageView);
		return view;
	}
	
	private class ViewHolder {
		public ImageView videoThumbImageView;
		public ImageView previewImageView;
		public TextView titleTextView;
	}
}
