/*
 * Backs a list of recently played videos, binding each row's title and a thumbnail requested with
 * the video's thumbnail URI. Inflated rows keep a ViewHolder in their tag, so recycled rows are
 * rebound without looking up their child views again.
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
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator2.R;

import java.util.List;

public class MainMyPageRecentPlayingVideoListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Video> mVideoList;

    public MainMyPageRecentPlayingVideoListAdapter(Context context, List<Video> videoList) {

        // Only the inflater is kept from the context; the list is stored by reference, must not be
        // null, and is read directly by getCount and getView.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Ids equal positions, so they change when items are added or removed ahead of a row.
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
            // A row is inflated only when no recycled view is offered, and it is not attached to
            // parent here.
            convertView = mInflater.inflate(R.layout.list_item_main_mypage_recent_playing_video, parent, false);

            holder = new ViewHolder();
            holder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);

            convertView.setTag(holder);
        }

        // Both fresh and recycled rows get their holder back from the tag set when the row was
        // inflated.
        holder = (ViewHolder) convertView.getTag();

        Video video = mVideoList.get(position);
        holder.titleTextView.setText(video.getTitle());

        // The request goes through the thumbnail fetcher with the video's thumbnail URI rather
        // than a poster URL.
        ImageLoader.getInstance().getThumbnailImageFetcher()
        .loadImage(video.getVideoThumbnailUri(), holder.videoThumbImageView);

        return convertView;
    }


}
