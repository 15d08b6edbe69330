/*
 * Backs a list of episodes, one row per episode showing its number and title and at most one
 * action button. Each row's buttons carry the row position in their tag. A single shared click
 * listener reads that tag and forwards the view and position to the download or play callback set
 * from outside. Which button shows is decided per row from the download manager's completion
 * state, then the purchase state and the price.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator2.R;

import java.util.List;

public class MyPagePurchaseEpisodeListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Episode> mVideoList;

    /**
     * Both callbacks must be set before a row's button can be clicked, since the shared listener
     * calls them directly.
     */
    private OnListItemButtonClickListener mOnDownloadButtonClickListener;
    private OnListItemButtonClickListener mOnPlayButtonClickListener;

    public MyPagePurchaseEpisodeListAdapter(Context context, List<Episode> videoList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }

    public void setOnDownloadButtonClickListener(OnListItemButtonClickListener listener) {
        mOnDownloadButtonClickListener = listener;
    }

    public void setOnPlayButtonClickListener(OnListItemButtonClickListener listener) {
        mOnPlayButtonClickListener = listener;
    }

    /**
     * One instance serves every row; it tells the buttons apart by view id and gets the row from
     * the Integer tag written in getView.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.episode_download_button:
                    mOnDownloadButtonClickListener.onClick(v, (int) v.getTag());
                    break;
                case R.id.episode_play_button:

                    mOnPlayButtonClickListener.onClick(v, (int) v.getTag());
                    break;
            }
        }
    };

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public Episode getItem(int position) {
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only stays with its episode while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a freshly inflated row gets its views looked up and its listeners attached; a
        // recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_main_mypage_purchase_episode, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.episodeNumberTextView = (TextView) convertView.findViewById(R.id.episode_number_textview);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.episode_title_textview);
            holder.downloadButton = (Button) convertView.findViewById(R.id.episode_download_button);
            holder.downloadButton.setOnClickListener(mButtonClickListener);
            holder.playButton = (Button) convertView.findViewById(R.id.episode_play_button);
            holder.playButton.setOnClickListener(mButtonClickListener);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Episode video = mVideoList.get(position);

        // Tags are rewritten on every bind, so a recycled row reports its current position, not
        // the one it was created for.
        holder.downloadButton.setTag(position);
        holder.playButton.setTag(position);

        holder.episodeNumberTextView.setText(String.format(mContext.getString(R.string.episode_number_format), video.getEpisodeNumber()));
        holder.titleTextView.setText(video.getTitle());

        // Download completion is checked first, so a downloaded episode shows play even if it is
        // paid and not purchased. One that is not downloaded but is purchased or free (price 0)
        // shows download, and any other shows neither.
        if(CmsDownloadManager.getInstance().isDownloadCompleted(video)) {

            showPlayButton(holder);

        } else if(CmsClient.getInstance().isProductPurchased(video) || video.getPrice() == 0) {

            showDownloadButton(holder);

        } else {

            // 구매 해야 하는 에피소드의 경우
            hideButtons(holder);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated lookups.
     */
    private class ViewHolder {

        public TextView episodeNumberTextView;
        public TextView titleTextView;
        public Button downloadButton;
        public Button playButton;
    }

    private void hideButtons(ViewHolder holder) {
        holder.downloadButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
    }

    private void showDownloadButton(ViewHolder holder) {
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.playButton.setVisibility(View.GONE);
    }

    public void showPlayButton(ViewHolder holder) {
        holder.downloadButton.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);
    }

    /**
     * position is the adapter position of the row whose button was clicked, read from that
     * button's tag.
     */
    public interface OnListItemButtonClickListener {
        void onClick(View view, int position);
    }
}
