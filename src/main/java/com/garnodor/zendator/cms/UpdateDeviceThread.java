package com.garnodor.zendator.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.List;

/**
 * Registers one device id and unregisters up to two on the server, then passes the confirmed
 * device list to the listener.
 */
public class UpdateDeviceThread extends Thread {
	public interface OnUpdateDeviceListener {
		void onResult(List<Device> devices);
	}

	private static final String TAG = "UpdateDeviceThread";

	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private OnUpdateDeviceListener mOnUpdateDeviceListener;
	private volatile boolean mIsTerminated;

	private String mRegDevId;
	private String mUnregDevId1;
	private String mUnregDevId2;

	/**
	 * Activity 정보와 디바이스 정보를 입력받는다.
	 *
	 * @param activity 현재 activity를 뜻한다.
	 * @param regDevId 등록하려는 디바이스 아이디이다.
	 * @param unregDevId1 제거하려는 디바이스 아이디이다.
	 * @param unregDevId2 제거하려는 디바이스 아이디이다.
	 * @throws ExceptionInInitializerError activity가 null이거나 regDevId, unregDevId1, unregDevId2가 모두 비어 있을 경우
	 */
	public UpdateDeviceThread(Activity activity, String regDevId, String unregDevId1, String unregDevId2) {
		mActivity = activity;
		mIsTerminated = false;
		mRegDevId = regDevId;
		mUnregDevId1 = unregDevId1;
		mUnregDevId2 = unregDevId2;

		if (!available()) {
			throw new ExceptionInInitializerError("activity:" + activity + ", regDevId:" + regDevId + ", unregDevId1:" + unregDevId1 + ", unregDevId2:" + unregDevId2);
		}
	}

	/**
	 * 정상적인 인스턴스 값을 가지고 있는지 여부를 반환한다.
	 *
	 * @return 정상적인 값을 가지고 있으면 true, 아니면 false
	 */
	private boolean available() {
		// At least one of the three ids must be non-empty. ("A", null, null) passes, but
		// (activity, "", null, null) fails.
		if (mActivity == null || (Util.isEmpty(mRegDevId) && Util.isEmpty(mUnregDevId1) && Util.isEmpty(mUnregDevId2))) {
			return false;
		}

		return true;
	}

	/**
	 * 디바이스를 업데이트한다 디바이스를 업데이트 중 사용자가 UI를 조작하지 못하도록 ProgressDialog를 보여주고 업데이트 과정 중
	 * 에러가 발생하거나 업데이트에 성공하였을 때는 ProgressDialog를 지운다.
	 * 서버의 결과가 확인되지 않으면 listener에 null을 넘겨준다.
	 */
	@Override
	public void run() {
		// This stays null unless the server's list confirms the change, so the listener receives
		// null on every other path.
		List<Device> devices = null;

		try {
			if (mIsTerminated) {
				return;
			}

			// 디바이스를 업데이트한다.
			List<Device> updatedDevices = CmsClient.getInstance().updateDevices(mRegDevId, mUnregDevId1, mUnregDevId2);

			// The flag is checked again after the server call. Returning here still runs finally,
			// so the listener gets null.
			if (mIsTerminated) {
				return;
			}

			if (updatedDevices == null) {
				return;
			}

			boolean registeredDevicesFound = false;
			boolean unregisteredDevicesFound = false;
			// The registered id must appear in the list. If either unregistered id is still
			// present, the result is rejected, so the scan stops there.
			for(Device device : updatedDevices) {
				if (device.getId().equals(mRegDevId)) {
					registeredDevicesFound = true;
				} else if (device.getId().equals(mUnregDevId1) || device.getId().equals(mUnregDevId2)) {
					unregisteredDevicesFound = true;
					break;
				}
			}

			// 서버로부터 등록하려는 디바이스 아이디가 맞는 것이 확인되었는지 체크한다.
			if ((Util.isEmpty(mRegDevId) || registeredDevicesFound) && !unregisteredDevicesFound) {
				devices = updatedDevices;
				// 디바이스 아이디를 저장한다.
				Settings.getInstance().setDeviceId(mRegDevId);
			}
		} finally {
			// 프로그래스 다이얼로그를 치우고 콜백으로 결과를 넘겨준다.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
				}
			});
			if (mOnUpdateDeviceListener != null) {
				// This is called on this worker thread, not the UI thread.
				mOnUpdateDeviceListener.onResult(devices);
			}
		}
	}

	/**
	 * UI 쓰레드를 실행시키기 위한 메소드이다.
	 */
	private void runOnUiThread(Runnable r) {
		mActivity.runOnUiThread(r);
	}

	/**
	 * 디바이스 아이디를 저장하기 위해 서버에 등록 요청하는 쓰레드를 시작한다.
	 */
	@Override
	public synchronized void start() {

		// The dialog has to be built on the main thread. From any other thread, it is posted to
		// the UI thread.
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
				}
			});
		}
		// the worker posts its dismiss to the UI thread after the dialog creation
		super.start();
	}

	/**
	 * 디바이스 아이디를 업데이트하는 것을 강제로 종료시킨다.
	 */
	public void terminate() {
		// This only sets a flag. run checks it before and after the server call, and the call in
		// progress is not interrupted.
		mIsTerminated = true;
	}

	/**
	 * 디바이스를 업데이트하고 결과를 전달 받을 listener를 등록한다.
	 *
	 * @param onUpdateDeviceListener 디바이스를 업데이트하고 결과를 가져갈 listener다
	 */
	public void setOnUpdateDeviceListener(OnUpdateDeviceListener onUpdateDeviceListener) {
		mOnUpdateDeviceListener = onUpdateDeviceListener;
	}
}
