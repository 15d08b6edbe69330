package com.garnodor.zendator.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator2.R;

/**
 * Sends user info to the server and passes the user the server returns to the listener.
 */
public class UpdateUserThread extends Thread {
	public interface OnResultListener {
		void onResult(User user);
	}

	private static final String TAG = "UpdateUserThread";

	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private OnResultListener mOnUpdateUserResultListener;
	private volatile boolean mIsTerminated;

	private User mUser;

	/**
	 * 사용자 정보를 업데이트하기 위해 Activity 정보와 사용자 정보를 입력받는다.
	 *
	 * @param activity 현재 activity를 뜻한다.
	 * @param user 업데이트할 사용자 정보이다.
	 * @throws ExceptionInInitializerError activity 또는 user가 null일 경우
	 */

	public UpdateUserThread(Activity activity, User user) {
		mActivity = activity;
		mIsTerminated = false;
		mUser = user;

		if(!available()){
			throw new ExceptionInInitializerError("activity: " + activity);
		}
	}

	/**
	 * activity와 user 값을 가지고 있는지 여부를 반환한다.
	 *
	 * @return 둘 다 가지고 있으면 true, 아니면 false
	 */
	private boolean available() {
		// Both the activity and the user are required. The constructor throws otherwise.
		if (mActivity == null || mUser == null) {
			return false;
		}

		return true;
	}

	/**
	 * 사용자 정보를 업데이트한다. 업데이트 중 사용자가 UI를 조작하지 못하도록 ProgressDialog를 보여주고 업데이트 후
	 * 에러가 발생하거나 업데이트에 성공하였을 때는 ProgressDialog를 지운다.
	 */
	@Override
	public void run() {
		User user = null;

		try {
			if (mIsTerminated) {
				return;
			}

			user = CmsClient.getInstance().updateUserInfo(mUser);

			// If terminated during the call, the listener is never called, and only the dialog is
			// dismissed.
			if (mIsTerminated) {
				return;
			}

			// This is called on this worker thread, before the dialog is dismissed. The user may
			// be whatever updateUserInfo returned.
			if (mOnUpdateUserResultListener != null) {
				mOnUpdateUserResultListener.onResult(user);
			}
		} finally {
			// 프로그래스 다이얼로그를 치운다.
			mProgressDialog.dismiss();
		}
	}

	/**
	 * UI 쓰레드를 실행시키기 위한 메소드이다.
	 */
	private void runOnUiThread(Runnable r) {
		mActivity.runOnUiThread(r);
	}

	/**
	 * 업데이트 결과를 받을 listener를 등록한다.
	 *
	 * @param resultListener 등록할 콜백 listener이다.
	 */
	public void setOnUserResultListener(OnResultListener resultListener) {
		mOnUpdateUserResultListener = resultListener;
	}

	/**
	 * 사용자 정보를 업데이트하기 위해 서버에 등록 요청하는 쓰레드를 시작한다.
	 */
	@Override
	public synchronized void start() {
		// The dialog is built on the main thread. From any other thread, it is posted to the UI
		// thread.
		if (mActivity != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(mActivity.getString(R.string.please_wait));
				mProgressDialog.show();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog = new ProgressDialog(mActivity);
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setMessage(mActivity.getString(R.string.please_wait));
						mProgressDialog.show();
						UpdateUserThread.super.start();
					}
				});
				return;
			}
		}
		// the worker starts once the dialog it dismisses is there
		super.start();
	}

	/**
	 * 사용자 정보를 업데이트하는 것을 강제로 종료시킨다.
	 */
	public void terminate() {
		// This only sets a flag, which is checked before and after the server call.
		mIsTerminated = true;
	}
}
