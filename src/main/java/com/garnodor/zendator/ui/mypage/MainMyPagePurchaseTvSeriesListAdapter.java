/*
 * Backs a list of purchased TV series in which each row shows only the series' portrait poster and
 * title. The row layout's play and study buttons are hidden, and no click handling is attached
 * here.
 */
package com.garnodor.zendator.ui.mypage;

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

public class MainMyPagePurchaseTvSeriesListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<TvSeries> mVideoList;

    /**
     * The context is kept in mContext and also used to get the inflater; getCount and getView read
     * videoList directly, so it must not be null.
     */
    public MainMyPagePurchaseTvSeriesListAdapter(Context context, List<TvSeries> videoList) {
    	mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public TvSeries getItem(int position) {
        // The return type is narrowed to TvSeries, so callers need no cast.
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed ahead of a
        // row.
        return position;
    }

    private class ViewHolder {
        public ImageView videoThumbImageView;
        public TextView titleTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 리스트가 길어지면서 현재 화면에 보이지 않는 아이템은 converView가 null인 상태로 들어 옴
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_main_mypage_purchase_tvseries, parent, false);

            holder = new ViewHolder();
            holder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            // The buttons are hidden once, when the row is inflated, and nothing makes them
            // visible again, so recycled rows keep them hidden.
            convertView.findViewById(R.id.mypage_contents_play).setVisibility(View.GONE);
            convertView.findViewById(R.id.mypage_contents_study).setVisibility(View.GONE);
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        TvSeries tvSeries = mVideoList.get(position);

        holder.titleTextView.setText(tvSeries.getTitle());

        // Clearing the image first keeps a recycled row from showing the previous series' poster
        // before the new one is set.
        holder.videoThumbImageView.setImageDrawable(null);
        ImageLoader.getInstance().getPortraitPosterImageFetcher()
            .loadImage(tvSeries.getBestPortraitPosterUrl(), holder.videoThumbImageView);

        return convertView;
    }

}
