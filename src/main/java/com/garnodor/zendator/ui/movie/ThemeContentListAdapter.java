/*
 * Renders a list of Theme entries as grid cells, each with a title and a portrait poster. Each
 * cell is reused through a ViewHolder stored in the view's tag, so child views are looked up once
 * per inflated cell.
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
import com.garnodor.zendator.cms.model.Theme;
import com.garnodor.zendator2.R;

import java.util.List;

public class ThemeContentListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied. The owning fragment appends to this list and then calls
     * notifyDataSetChanged.
     */
    private List<Theme> mVideoList;

    public ThemeContentListAdapter(Context context, List<Theme> videoList) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public Theme getItem(int position) {
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookup happen only for a new cell. Recycled cells reuse the holder
        // already in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_theme_content_list, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.videoThumbImageView = (ImageView)convertView.findViewById(R.id.video_thumb_imageview);
            viewHolder.previewImageView = (ImageView)convertView.findViewById(R.id.preview_imageview);
            viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.title_textview);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        Theme video = mVideoList.get(position);
        viewHolder.titleTextView.setText(video.getTitle());

        // Recycled state is reset first. The preview image is always hidden, and the old thumbnail
        // is cleared so a previous poster is not shown while the new one loads.
        viewHolder.previewImageView.setVisibility(View.GONE);
        viewHolder.videoThumbImageView.setImageDrawable(null);

        // Hands the poster URL and target view to the shared ImageLoader's portrait fetcher.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.getPortraitPosterImageFetcher()
                .loadImage(video.getBestPortraitPosterUrl(), viewHolder.videoThumbImageView);

        return convertView;
    }

    private class ViewHolder {
        public ImageView videoThumbImageView;
        public ImageView previewImageView;
        public TextView titleTextView;
    }
}
