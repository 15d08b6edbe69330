/*
 * Shows a fixed notice title and message with a single confirm button whose action depends on
 * which setter the caller uses. The constructor adds no positive button; each setter installs it,
 * paired with one of two inner handlers. Both handlers give the plain View listener priority,
 * passing it null, and otherwise call the matching episode-list listener with the view and tag
 * stored by the setter.
 */
package com.garnodor.zendator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garnodor.zendator.ui.mypage.MyPageTvSeriesDetailEpisodeListAdapter;
import com.garnodor.zendator.ui.tvseries.TvSeriesDetailEpisodeListAdapter;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class VatIncludeInfoDialog extends BLDialog {

	private final static String TAG = VatIncludeInfoDialog.class.getSimpleName();

    private Context mContext;
    private View mView;
    /**
     * Shared by both list setters, so the last setter called decides which view and tag are passed
     * on.
     */
    private Integer mTag;

	private DialogInterface.OnClickListener mPositiveButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mOnPositiveButtonClickListener != null) {
				mOnPositiveButtonClickListener.onClick(null);
			} else if (mOnListItemButtonClickListener != null) {
                // Reached only when no plain listener is set; with neither set, the click triggers
                // no callback here.
                mOnListItemButtonClickListener.onClick(mView, mTag);
            }
		}
	};

	private DialogInterface.OnClickListener mTVPositiveButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mOnPositiveButtonClickListener != null) {
				mOnPositiveButtonClickListener.onClick(null);
			} else if (mOnTVListItemButtonClickListener != null) {
				mOnTVListItemButtonClickListener.onClick(mView, mTag);
			}
		}
	};

	private View.OnClickListener mOnPositiveButtonClickListener;
    private TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener mOnListItemButtonClickListener;
	private MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener mOnTVListItemButtonClickListener;

	public VatIncludeInfoDialog(Context context) {
		super(context);

		setTitle("부가세 공지");
		setMessage("국가에 따라 표시된 가격 이외에 부가세가 추가될 수 있습니다.");

        mContext = context;
	}

	public void setOnPositiveButtonClickListener(View.OnClickListener onClickListener) {
		mOnPositiveButtonClickListener = onClickListener;
		// Uses the list-item handler; because the plain listener is checked first there, this
		// works without any list listener.
		setPositiveButton(mContext.getString(R.string.confirm), mPositiveButtonClickListener);
	}

    public void setOnListItemButtonClickListener(TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener onListItemButtonClickListener, View view, Integer tag) {
        mOnListItemButtonClickListener = onListItemButtonClickListener;
        mView = view;
        mTag = tag;
        setPositiveButton(mContext.getString(R.string.confirm), mPositiveButtonClickListener);
    }

	public void setOnTVListItemButtonClickListener(MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener onListItemButtonClickListener, View view, Integer tag) {
		mOnTVListItemButtonClickListener = onListItemButtonClickListener;
		mView = view;
		mTag = tag;
		// Pairs the button with the TV handler, whose fallback is mOnTVListItemButtonClickListener
		// instead of the other list listener.
		setPositiveButton(mContext.getString(R.string.confirm), mTVPositiveButtonClickListener);
	}
}
