/*
 * Fills a list or grid with one cell per BestVideo in the TV-series layout, showing its title and
 * a portrait poster. getView inflates a cell only when no recycled view is offered, and keeps its
 * child views in a ViewHolder stored as the view's tag. The list is the caller's own and is read
 * on every call, so the caller refills it and then calls notifyDataSetChanged.
 */
package com.garnodor.zendator.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator2.R;

import java.util.List;

public class MainHomeBestTvSeriesListAdapter extends BaseAdapter {
    /**
     * Caches the thumbnail and title views of one inflated cell so recycled cells need no lookups.
     */
    private class ViewHolder {
        public ImageView videoThumbImageView;
        public TextView titleTextView;
    }

    // layout inflater
    private LayoutInflater mInflater;
    // video list
    private List<BestVideo> mVideoList;

    public MainHomeBestTvSeriesListAdapter(Context context, List<BestVideo> videoList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public BestVideo getItem(int position) {
        // The return type is narrowed to BestVideo, so callers need no cast; a position outside
        // the list throws from List.get.
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across refills.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view holder
        ViewHolder holder;

        // if view is null, create a new one
        if (convertView == null) {
            // inflate view
            convertView = mInflater.inflate(R.layout.list_item_main_home_best_tvseries, parent, false);

            // view holder
            holder = new ViewHolder();

            // set video content thumb image view & title text view
            holder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
            // The thumbnail and the title come from different id names than in the movie cell, so
            // each id must exist in the tvseries layout.
            holder.titleTextView = (TextView) convertView.findViewById(R.id.main_home_best_title_textview);

            // set tag
            convertView.setTag(holder);
        }
        else {
            // set view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // video content
        BestVideo video = mVideoList.get(position);

        // set title
        holder.titleTextView.setText(video.getTitle());

        // set image
        holder.videoThumbImageView.setImageDrawable(null);
        // The drawable is cleared first so a recycled cell does not show the previous poster while
        // the new one loads.
        ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(video.getPosterUrl(), holder.videoThumbImageView);

        return convertView;
    }
}
