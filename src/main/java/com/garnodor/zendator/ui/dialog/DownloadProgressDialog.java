/*
 * Shows download progress: file name, a progress bar with a percentage, transfer speed and a file
 * counter. Each setter stores its value and, only when it changed, calls requestUpdate, which
 * redraws every view at once. On the main thread it redraws directly; from any other thread it
 * sends MSG_UI_UPDATE to mHandler. initDialog binds the views and draws the defaults, so setters
 * may be called right after construction.
 */
package com.garnodor.zendator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class DownloadProgressDialog extends Dialog {

	private final int	MSG_UI_UPDATE	= 0;

	/**
	 * Created without a Looper argument, so its messages are handled on the thread that builds the
	 * dialog.
	 */
	private Handler	mHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UI_UPDATE:
				update();
				break;
			}
		}
	};

	private TextView	mMessageTextView;
	private ProgressBar	mProgressBar;
	private TextView	mRateTextView;
	private TextView	mSpeedTextView;
	private TextView	mFileCountTextView;

	private String	mFileName	= null;
	private int		mFileCount	= 0;
	private int		mFileIndex	= 0;
	private int		mSpeed		= 0;
	private int		mMax		= 0;
	private int		mProgress	= 0;

	private final Thread	mUiThread	= Looper.getMainLooper().getThread();

	public DownloadProgressDialog(Context context) {
		super(context);

		initDialog(context);
	}

	public void initDialog(Context context) {
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dialog_download_progress);

		TextView titleTextView = (TextView) findViewById(R.id.title_textview);
		titleTextView.setText("다운로드 중");

		mMessageTextView = (TextView) findViewById(R.id.message_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mRateTextView = (TextView) findViewById(R.id.rate_textview);
		mSpeedTextView = (TextView) findViewById(R.id.speed_textview);
		mFileCountTextView = (TextView) findViewById(R.id.file_count_textview);

		update();
	}

	public void setFileName(String fileName) {
		// A null current name always counts as a change, so the first call redraws even when it
		// passes null.
		if (mFileName == null || mFileName.equals(fileName) == false) {
			mFileName = fileName;

			requestUpdate();
		}
	}

	public void setFileCount(int fileCount) {
		if (mFileCount != fileCount) {
			mFileCount = fileCount;

			requestUpdate();
		}
	}

	public void setFileIndex(int fileIndex) {
		if (mFileIndex != fileIndex) {
			mFileIndex = fileIndex;

			requestUpdate();
		}
	}

	public void setSpeed(int speed) {
		if (mSpeed != speed) {
			mSpeed = speed;

			requestUpdate();
		}
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		if (mMax != max) {
			mMax = max;

			requestUpdate();
		}
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		if (mProgress != progress) {
			mProgress = progress;

			requestUpdate();
		}
	}

	private void requestUpdate() {
		// Views may only be touched from the main thread, so calls from a download thread are
		// deferred through mHandler.
		if (Thread.currentThread() == mUiThread) {
			update();
		}
		else {
			mHandler.sendEmptyMessage(MSG_UI_UPDATE);
		}
	}

	private void update() {

		String message;

		if (mFileName != null) {
			message = String.format("'%s'영상 콘텐츠를 다운로드 중입니다. 잠시만 기다려주세요.", mFileName);
		}
		else {
			message = "다운로드 중입니다. 잠시만 기다려주세요.";
		}

		mMessageTextView.setText(message);
		mProgressBar.setMax(mMax);
		mProgressBar.setProgress(mProgress);

		// Avoids dividing by zero before setMax; the percentage is integer maths, e.g. 512 of 2048
		// gives 51200 / 2048 = 25%, and mProgress * 100 must fit in an int.
		if (mMax > 0) {
			mRateTextView.setText(String.valueOf(mProgress * 100 / mMax) + "%");
		}
		else {
			mRateTextView.setText("0%");
		}

		mSpeedTextView.setText(Util.convertTransferRateFormat(mSpeed));

		mFileCountTextView.setText(String.format("파일: %d/%d", mFileIndex, mFileCount));
	}

	@Override
	public void show() {

		super.show();
	}
}
