/*
 * Binds a list of episodes to rows that each show one of three actions: buy, download or play.
 * getView picks the action from the episode's download, purchase and price state and tags each
 * button with its row position. One click listener reads that tag back and forwards the click to
 * the listener the host set for that action. Buy and download first pass the episode's age rating
 * through CmsClient.checkWatchEnable, and buy goes through a VAT information dialog instead of
 * calling its listener directly.
 */
package com.garnodor.zendator.ui.tvseries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvSeriesDetailEpisodeListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<Episode> mEpisodeList;

	/**
	 * Callback for a row button; it receives the clicked view and the row position taken from the
	 * button's tag.
	 */
	public interface OnListItemButtonClickListener {
		public void onClick(View view, int position);
	}
	
	private OnListItemButtonClickListener mOnPurchaseButtonClickListener;
	private OnListItemButtonClickListener mOnDownloadButtonClickListener;
	private OnListItemButtonClickListener mOnPlayButtonClickListener;
	
	public TvSeriesDetailEpisodeListAdapter(Context context, List<Episode> episodeList) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEpisodeList = episodeList;
	}

	public void setOnPurchaseButtonClickListener(OnListItemButtonClickListener listener) {
		mOnPurchaseButtonClickListener = listener;
	}
	
	public void setOnDownloadButtonClickListener(OnListItemButtonClickListener listener) {
		mOnDownloadButtonClickListener = listener;
	}
	
	public void setOnPlayButtonClickListener(OnListItemButtonClickListener listener) {
		mOnPlayButtonClickListener = listener;
	}
	
	@Override
	public int getCount() {
		return mEpisodeList.size();
	}

	@Override
	public Object getItem(int position) {
		return mEpisodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Shared by every button of every row: the view id says which action, and the Integer tag set
	 * in getView says which episode.
	 */
	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.episode_purchase_button) {
				// When the age check fails, the click does nothing.
				if (!CmsClient.getInstance().checkWatchEnable(mContext, mEpisodeList.get((Integer)view.getTag()).getAgeRating())) {
					return;
				}
				
				VatIncludeInfoDialog vatInfoDialog = new VatIncludeInfoDialog(mContext);
				// The purchase listener is handed to the dialog together with the view and
				// position, so the listener runs from the dialog and not from here.
				vatInfoDialog.setOnListItemButtonClickListener(mOnPurchaseButtonClickListener, view, (Integer)view.getTag());
				vatInfoDialog.show();
				
				Map<String, String> parameters = new HashMap<String, String> ();
				parameters.put("TvSeriesEpisodeTitle", mEpisodeList.get((Integer)view.getTag()).getTitle());
				FlurryAgent.logEvent("TvDetailEpisodePurchaseClick_1", parameters);
			} 
			else if (viewId == R.id.episode_download_button) {
				if (!CmsClient.getInstance().checkWatchEnable(mContext, mEpisodeList.get((Integer)view.getTag()).getAgeRating())) {
					return;
				}
				
				// Called without a null check, so setOnDownloadButtonClickListener must be called
				// before rows can be clicked; the same holds for the play listener below.
				mOnDownloadButtonClickListener.onClick(view, (Integer)view.getTag());
			}
			else if (viewId == R.id.episode_play_button) {
				mOnPlayButtonClickListener.onClick(view, (Integer)view.getTag());
			}			
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A new row gets its holder and the shared listener once; recycled rows reuse both and
		// only have their data rebound below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_tvseries_detail_episode, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.container = convertView.findViewById(R.id.episode_item_container);
			viewHolder.episodeNumberTextView = (TextView) convertView.findViewById(R.id.episode_number_textview);
			viewHolder.englishTitleTextView = (TextView) convertView.findViewById(R.id.episode_title_textview);
			viewHolder.puchaseButton = (Button) convertView.findViewById(R.id.episode_purchase_button);
			viewHolder.puchaseButton.setOnClickListener(mButtonClickListener);
			viewHolder.downloadButton = (Button) convertView.findViewById(R.id.episode_download_button);
			viewHolder.downloadButton.setOnClickListener(mButtonClickListener);
			viewHolder.playButton = (Button) convertView.findViewById(R.id.episode_play_button);
			viewHolder.playButton.setOnClickListener(mButtonClickListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Episode episode = mEpisodeList.get(position);

		// Positions are re-tagged on every bind because a recycled row may have shown another
		// episode before.
		viewHolder.puchaseButton.setTag(position);
		viewHolder.downloadButton.setTag(position);
		viewHolder.playButton.setTag(position);

		if ((position%2) == 0) {
			viewHolder.container.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}
		else {
			viewHolder.container.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}

		viewHolder.episodeNumberTextView.setText(String.format(mContext.getString(R.string.episode_number_format), episode.getEpisodeNumber()));
		viewHolder.englishTitleTextView.setText(episode.getTitle());

		String googlePrice = GoogleBilling.getInstance().getGooglePrice(episode.getProductId());
		// The price label is set on every row, even when the purchase button ends up hidden.
		viewHolder.puchaseButton.setText(String.format(mContext.getString(R.string.price_format), googlePrice));

		// The first matching case wins: downloaded shows play; purchased shows download labelled
		// as a download; temporarily free shows download with its own label; a nonzero price with
		// no free count left shows purchase; anything else shows as free. For example, price 0 is
		// free, and a nonzero price with freeCount 2 is also free.
		if (CmsDownloadManager.getInstance().isDownloadCompleted(episode)) {
			showPlayButton(viewHolder);
		}
		else if (CmsClient.getInstance().isProductPurchased(episode)) {
			viewHolder.downloadButton.setText(mContext.getString(R.string.download));
			showDownloadButton(viewHolder);
		}
		else if(episode.getIsTempFree()){
			viewHolder.downloadButton.setText(mContext.getString(R.string.free_for_temporary));
			showDownloadButton(viewHolder);			
		}
		else if (episode.getPrice() != 0 && episode.getFreeCount() <= 0) {
			showPurchaseButton(viewHolder);
		}
		else {
			viewHolder.downloadButton.setText(mContext.getString(R.string.free));
			showDownloadButton(viewHolder);
		}

		return convertView;
	}

	/**
	 * Leaves exactly one of the three buttons visible; the two helpers below do the same for
	 * download and play.
	 */
	private void showPurchaseButton(ViewHolder viewHolder) {
		viewHolder.puchaseButton.setVisibility(View.VISIBLE);
		viewHolder.downloadButton.setVisibility(View.GONE);
		viewHolder.playButton.setVisibility(View.GONE);
	}

	private void showDownloadButton(ViewHolder viewHolder) {
		viewHolder.puchaseButton.setVisibility(View.GONE);
		viewHolder.downloadButton.setVisibility(View.VISIBLE);
		viewHolder.playButton.setVisibility(View.GONE);
	}

	public void showPlayButton(ViewHolder viewHolder) {
		viewHolder.puchaseButton.setVisibility(View.GONE);
		viewHolder.downloadButton.setVisibility(View.GONE);
		viewHolder.playButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when the row is first
	 * inflated.
	 */
	private class ViewHolder {
		public View container;
		public TextView episodeNumberTextView;
		public TextView englishTitleTextView;
		public Button puchaseButton;
		public Button downloadButton;
		public Button playButton;
	}
}
