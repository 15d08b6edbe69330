/*
 * Logs in to the CMS on a background thread while a cancelable progress dialog is shown, then
 * checks whether this device is among the account's registered devices. Between network steps it
 * polls a volatile status that terminate() or canceling the dialog can change; once stopped after
 * login it logs out, forcing the logout if the normal one fails, and reports onCanceled. Other
 * results go to OnLoginListener: HTTP 403 and 404 map to result codes, and a registered device
 * gives an OK result. An unregistered device opens a register or manage dialog on the UI thread,
 * whose result later reaches the listener as isValidDevice.
 */
package com.garnodor.zendator.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.List;

public class LoginThread extends Thread {
	public static interface OnLoginListener {
		public void onLoginResult(int resultCode, boolean logined,
				boolean isValidDevice);

		public void onCanceled();
	}

	private static final String TAG = LoginThread.class.getSimpleName();
	public static final int RESULT_CODE_OK = 0;
	public static final int RESULT_CODE_NOT_FOUND_ID = 1;
	public static final int RESULT_CODE_INVALID_PASSWORD = 2;
	public static final int RESULT_CODE_UNKNOWN = -1;
	private Activity mActivity;
	private String mId;
	private String mPassword;
	private OnLoginListener mOnLoginListener;
	private final int CANCELED = -2;
	private final int TERMINATED = -1;
	private final int IDLE = 0;
	private final int RUNNING = 1;
	private volatile int mStatus;
	private String mRegion;
	private ProgressDialog mProgressDialog;
	/**
	 * Fires only after a device dialog closes, so the login itself counts as successful and result
	 * says whether the device is now valid.
	 */
	private OnResultListener mDeviceRegisterResultListener = new OnResultListener() {
		@Override
		public void onResult(boolean result) {
			if (mOnLoginListener != null) {
				mOnLoginListener.onLoginResult(RESULT_CODE_OK, true, result);
			}
		}
	};
	private DialogInterface.OnCancelListener mProgressDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel();
		}
	};

	public LoginThread(Activity activity, String id, String password) {
		mActivity = activity;
		mStatus = IDLE;
		mId = id;
		mPassword = password;
		// The country code of the activity's current locale is sent with the login as the region.
		mRegion = mActivity.getResources().getConfiguration().locale
				.getCountry();
		if (!available()) {
			// The password is shown as asterisks, or as null when absent, so it never appears in
			// the error text.
			throw new ExceptionInInitializerError("activity: " + activity
					+ ", id: " + id + ", password: "
					+ (password == null ? null : "******"));
		}
	}

	private boolean available() {
		if (mActivity == null) {
			return false;
		}
		if (!Util.isValidEmail(mId)) {
			return false;
		}
		if (!Util.isValidPassword(mPassword)) {
			return false;
		}
		return true;
	}

	public void run() {
		try {
			// A cancel or terminate before the first network call means no logout is needed.
			if (isTerminated() || isCanceled()) {
				if (mOnLoginListener != null) {
					mOnLoginListener.onCanceled();
				}
				return;
			}
			List<Device> deviceList = CmsClient.getInstance().login(mId,
					mPassword, mRegion);
			// Holds the first two device ids that contain neither "google" nor "naver"; they go to
			// updateDevices, which replaces the list returned by login.
			String deviceId[] = new String[2];
			int size = 0;
			if (deviceList != null) {
				for (Device device : deviceList) {
					if (device.getId().contains("google")
							|| device.getId().contains("naver")) {
						continue;
					}
					deviceId[size++] = device.getId();
				}
			}
			// With no qualifying ids the list from login is kept, which may be null.
			if (size > 0) {
				deviceList = CmsClient.getInstance().updateDevices(null,
						deviceId[0], deviceId[1]);
			}
			if (isTerminated() || isCanceled()) {
				if (!CmsClient.getInstance().logout()) {
					CmsClient.getInstance().logoutForce();
				}
				if (mOnLoginListener != null) {
					mOnLoginListener.onCanceled();
				}
				return;
			}
			if (deviceList == null) {
				if (mOnLoginListener != null) {
					int resultCode = RESULT_CODE_UNKNOWN;
					// Any error code other than 403 or 404 leaves RESULT_CODE_UNKNOWN.
					switch (CmsClient.getInstance().getErrorCode()) {
					case 403:
						resultCode = RESULT_CODE_INVALID_PASSWORD;
						break;
					case 404:
						resultCode = RESULT_CODE_NOT_FOUND_ID;
						break;
					}
					mOnLoginListener.onLoginResult(resultCode, false, false);
				}
				return;
			}
			boolean isRegisted = false;
			for (Device device : deviceList) {
				if (device.getId().equals(
						Settings.getInstance().getDeviceId())) {
					isRegisted = true;
					break;
				}
			}
			if (isTerminated() || isCanceled()) {
				if (!CmsClient.getInstance().logout()) {
					CmsClient.getInstance().logoutForce();
				}
				if (mOnLoginListener != null) {
					mOnLoginListener.onCanceled();
				}
				return;
			}
			if (isRegisted) {
				dismissProgressDialog();
				if (mOnLoginListener != null) {
					mOnLoginListener.onLoginResult(RESULT_CODE_OK, true, true);
				}
				return;
			} else {
				// With zero or one device a new one can be registered; with two or more the user
				// is shown the list to manage instead.
				if (deviceList.size() < 2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DeviceRegisterDialog dialog = new DeviceRegisterDialog(mActivity);
							dialog.setOnResultListener(mDeviceRegisterResultListener);
							dialog.show();
						}
					});
				} else {
					final List<Device> devices = deviceList;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DeviceManageDialog dialog = new DeviceManageDialog(mActivity);
							dialog.setDeviceList(devices);
							dialog.setOnResultListener(mDeviceRegisterResultListener);
							dialog.show();
						}
					});
				}
			}
		} finally {
			// Runs on every path, so the progress dialog is gone and the status is TERMINATED even
			// while a device dialog is still open.
			dismissProgressDialog();
			mStatus = TERMINATED;
		}
	}

	private void runOnUiThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	public void setOnLoginListener(OnLoginListener l) {
		mOnLoginListener = l;
	}

	/**
	 * Only IDLE moves to RUNNING, so a terminate or cancel before start is kept and run reports
	 * onCanceled at once.
	 */
	@Override
	public synchronized void start() {
		if (mStatus == IDLE) {
			mStatus = RUNNING;
		}
		super.start();
		showProgressDialog();
	}

	private void showProgressDialog() {
		if (mActivity == null) {
			return;
		}
		// Dialogs must be built on the UI thread, so other callers post the same work to the
		// activity.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(mActivity
					.getString(R.string.logging_in));
			mProgressDialog.setOnCancelListener(mProgressDialogCancelListener);
			mProgressDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog = new ProgressDialog(mActivity);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setMessage(mActivity
							.getString(R.string.logging_in));
					mProgressDialog
							.setOnCancelListener(mProgressDialogCancelListener);
					mProgressDialog.show();
				}
			});
		}
	}

	private void dismissProgressDialog() {
		if (mActivity == null) {
			return;
		}
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "this exception is ignored to avoid app termination by force.", e);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} catch (IllegalArgumentException e) {
						Log.w(TAG, "this exception is ignored to avoid app termination by force.", e);
					}
				}
			});
		}
	}

	public void terminate() {
		mStatus = TERMINATED;
	}

	private void cancel() {
		mStatus = CANCELED;
	}

	private boolean isTerminated() {
		return mStatus == TERMINATED;
	}

	private boolean isCanceled() {
		return mStatus == CANCELED;
	}

	public String getUserId() {
		return mId;
	}

	public String getPassword() {
		return mPassword;
	}
}
