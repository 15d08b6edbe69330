/*
 * Logs out of the CMS on a worker thread while a progress dialog is shown, then passes the success
 * flag to an OnResultListener unless terminate() was called before or after the logout call.
 * start() builds the dialog on the UI thread; when called from another thread it posts dialog
 * creation and the real thread start together. The constructor throws when the activity is null.
 */
package com.garnodor.zendator.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator2.R;

public class LogoutThread extends Thread {
	private static final String TAG = LogoutThread.class.getSimpleName();
	private Activity mActivity;
	private OnResultListener mOnLogoutResultListener;
	private volatile boolean mIsTerminated;
	private ProgressDialog mProgressDialog;

	public LogoutThread(Activity activity) {
		mActivity = activity;
		mIsTerminated = false;
		if (!available()) {
			throw new ExceptionInInitializerError("activity: " + activity);
		}
	}

	private boolean available() {
		if (mActivity == null) {
			return false;
		}
		return true;
	}

	public void run() {
		try {
			if (mIsTerminated) {
				return;
			}
			boolean success = CmsClient.getInstance().logout();
			// A terminate during the call still lets the logout happen; it only stops the result
			// from being reported.
			if (mIsTerminated) {
				return;
			}
			if (mOnLogoutResultListener != null) {
				mOnLogoutResultListener.onResult(success);
			}
		} finally {
			// the dialog may not exist yet when it is created on the UI thread
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	private void runOnUiThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	public void setOnLogoutResultListener(OnResultListener l) {
		mOnLogoutResultListener = l;
	}

	@Override
	public synchronized void start() {
		// The constructor already rejects a null activity, so this return only matters if that
		// check changes.
		if (mActivity == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(mActivity
					.getString(R.string.logging_out));
			mProgressDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog = new ProgressDialog(mActivity);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setMessage(mActivity
							.getString(R.string.logging_out));
					mProgressDialog.show();
					// Starting the thread from the posted runnable means the worker begins only
					// after mProgressDialog is set.
					LogoutThread.super.start();
				}
			});
			return;
		}
		// the worker starts once the dialog it dismisses is there
		super.start();
	}

	public void terminate() {
		mIsTerminated = true;
	}
}
