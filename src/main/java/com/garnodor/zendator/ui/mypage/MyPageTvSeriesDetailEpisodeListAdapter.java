/*
 * Binds a list of Episode objects to list rows and, for each row, shows exactly one action state:
 * purchase, download, or play together with study. The state is chosen from download status,
 * purchase status and the episode's free flags, in that order. Each button carries its row
 * position as its tag, so the shared click handler and the study listener can find the episode
 * without holding row references. A purchase click runs an age-rating check, opens a VAT dialog
 * that forwards to the purchase listener, and logs a Flurry event. The download and play listeners
 * are called directly from the click handler, so they are expected to be set before rows can be
 * clicked.
 */
package com.garnodor.zendator.ui.mypage;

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

public class MyPageTvSeriesDetailEpisodeListAdapter extends BaseAdapter {

	/**
	 * Callback shared by the purchase, download and play buttons; it receives the clicked button
	 * and the row position read from that button's tag.
	 */
	public interface OnTVListItemButtonClickListener {
		public void onClick(View v, int position);
	}

	/**
	 * Separate callback for the study button; it receives only the row position.
	 */
	public interface OnTVListBtnClickListener {
		public void onListStudyClick(int position);
	}

	private Context mContext;
	private List<Episode> mEpisodeList;

	private LayoutInflater mInflater;

	private OnTVListItemButtonClickListener mOnPurchaseButtonClickListener;
	private OnTVListItemButtonClickListener mOnDownloadButtonClickListener;
	private OnTVListItemButtonClickListener mOnPlayButtonClickListener;

	private OnTVListBtnClickListener listener;

	public void setOnPurchaseButtonClickListener(
			OnTVListItemButtonClickListener listener) {
		mOnPurchaseButtonClickListener = listener;
	}

	public void setOnDownloadButtonClickListener(
			OnTVListItemButtonClickListener listener) {
		mOnDownloadButtonClickListener = listener;
	}

	public void setOnPlayButtonClickListener(
			OnTVListItemButtonClickListener listener) {
		mOnPlayButtonClickListener = listener;
	}

	public void setListener(OnTVListBtnClickListener listener) {
		this.listener = listener;
	}

	public MyPageTvSeriesDetailEpisodeListAdapter(Context context,
			List<Episode> episodeList) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mEpisodeList = episodeList;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already holds its ViewHolder in its tag, so views are looked up and
		// listeners attached only when a new row is inflated.
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.row_main_mypage_tvseries_detail,
					parent, false);
			ViewHolder vh = new ViewHolder();
			vh.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			vh.btnPurchase = (Button) row.findViewById(R.id.btnPurchase);
			// The purchase, download and play buttons share one listener, which tells them apart
			// by view id.
			vh.btnPurchase.setOnClickListener(mButtonClickListener);
			vh.btnDownload = (Button) row.findViewById(R.id.btnDownload);
			vh.btnDownload.setOnClickListener(mButtonClickListener);
			vh.btnPlay = (Button) row.findViewById(R.id.btnPlay);
			vh.btnPlay.setOnClickListener(mButtonClickListener);
			vh.btnStudy = (Button) row.findViewById(R.id.btnStudy);

			vh.btnStudy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (listener != null) {
						// The tag is read at click time rather than captured, because a recycled
						// row is rebound to a new position by the setTag calls below.
						listener.onListStudyClick((Integer) arg0.getTag());
					}
				}
			});

			row.setTag(vh);
		}
		ViewHolder vh = (ViewHolder) row.getTag();

		Episode episode = mEpisodeList.get(position);

		// Tags are reset on every bind, not only on inflation, so a recycled row reports its
		// current position. For example, a row first shown at position 2 and later reused for
		// position 9 sends 9 on click.
		vh.btnPurchase.setTag(position);
		vh.btnDownload.setTag(position);
		vh.btnPlay.setTag(position);
		vh.btnStudy.setTag(position);
		vh.tvTitle.setText(episode.getTitle());

		// The billing price string is inserted into the price_format resource to give the purchase
		// button's text.
		String price = GoogleBilling.getInstance().getGooglePrice(
				episode.getProductId());

		vh.btnPurchase.setText(String.format(
				mContext.getString(R.string.price_format), price));

		// The order of these checks decides the state. An episode that is purchased and also
		// downloaded shows play and study, and a purchased episode that is also temporarily free
		// shows the plain download label.
		if (CmsDownloadManager.getInstance().isDownloadCompleted(episode)) {
			// Download Complete
			showPlayButton(vh);
		} else if (CmsClient.getInstance().isProductPurchased(episode)) {
			// Purchase Complete
			vh.btnDownload.setText(mContext.getString(R.string.download));
			showDownloadButton(vh);
		} else if (episode.getIsTempFree()) {
			vh.btnDownload.setText(mContext
					.getString(R.string.free_for_temporary));
			showDownloadButton(vh);
		} else if (episode.getPrice() == 0 || episode.getFreeCount() > 0) {
			vh.btnDownload.setText(mContext.getString(R.string.free));
			showDownloadButton(vh);
		} else {
			showPurchaseButton(vh);
		}
		return row;
	}

	/**
	 * Each helper sets all four buttons, so a recycled row keeps no visibility left over from its
	 * previous episode. INVISIBLE keeps the hidden buttons' layout space.
	 */
	private void showPurchaseButton(ViewHolder vh) {
		vh.btnPurchase.setVisibility(View.VISIBLE);
		vh.btnDownload.setVisibility(View.INVISIBLE);
		vh.btnPlay.setVisibility(View.INVISIBLE);
		vh.btnStudy.setVisibility(View.INVISIBLE);
	}

	private void showDownloadButton(ViewHolder vh) {
		vh.btnPurchase.setVisibility(View.INVISIBLE);
		vh.btnDownload.setVisibility(View.VISIBLE);
		vh.btnPlay.setVisibility(View.INVISIBLE);
		vh.btnStudy.setVisibility(View.INVISIBLE);
	}

	public void showPlayButton(ViewHolder vh) {
		vh.btnPurchase.setVisibility(View.INVISIBLE);
		vh.btnDownload.setVisibility(View.INVISIBLE);
		vh.btnPlay.setVisibility(View.VISIBLE);
		vh.btnStudy.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnPurchase) {
				Episode episode = mEpisodeList.get((Integer) v.getTag());
				// If the age-rating check fails, the dialog is not opened and no event is logged.
				if (CmsClient.getInstance().checkWatchEnable(mContext,
						episode.getAgeRating()) == false) {
					return;
				}

				VatIncludeInfoDialog vatIncludeDialog = new VatIncludeInfoDialog(
						mContext);
				// The purchase listener is handed to the dialog instead of being called here, so
				// the dialog decides whether the purchase callback runs.
				vatIncludeDialog.setOnTVListItemButtonClickListener(
						mOnPurchaseButtonClickListener, v,
						(Integer) v.getTag());
				vatIncludeDialog.show();

				// The analytics event is logged as soon as the dialog is shown, whatever the user
				// then chooses in it.
				Map<String, String> eventParam = new HashMap<String, String>();
				eventParam.put("TvSeriesEpisodeTitle", episode.getTitle());
				FlurryAgent.logEvent("TvDetailEpisodePurchaseClick_1",
						eventParam);

			} else if (id == R.id.btnDownload) {
				Episode episode = mEpisodeList.get((Integer) v.getTag());
				if (CmsClient.getInstance().checkWatchEnable(mContext,
						episode.getAgeRating()) == false) {
					return;
				}
				mOnDownloadButtonClickListener.onClick(v, (Integer) v.getTag());
			} else if (id == R.id.btnPlay) {
				// Play is forwarded without the age-rating check that purchase and download
				// perform.
				mOnPlayButtonClickListener.onClick(v, (Integer) v.getTag());
			}

		}
	};

	/**
	 * Caches the row's child views and is stored in the row's tag for reuse.
	 */
	private class ViewHolder {
		public TextView tvTitle;
		public Button btnPurchase;
		public Button btnDownload;
		public Button btnPlay;
		public Button btnStudy;

	}
}
