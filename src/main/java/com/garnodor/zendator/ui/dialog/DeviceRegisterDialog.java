/*
 * Asks the user to confirm registering the current device and, on yes, starts an
 * UpdateDeviceThread with the stored device id and no devices to replace. The thread's callback
 * dismisses the dialog and reports true on success, or shows a toast and reports false on failure.
 * Cancelling also reports false through the same OnResultListener. Title, message and buttons come
 * from BLDialog setters called once in initViews.
 */
package com.garnodor.zendator.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.widget.Toast;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.UpdateDeviceThread;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.util.List;

public class DeviceRegisterDialog extends BLDialog {

	private static final String	TAG	= DeviceRegisterDialog.class.getSimpleName();

	/**
	 * Must be an Activity, since the yes handler casts it for UpdateDeviceThread.
	 */
	private Context	mContext;

	/**
	 * Bound to the constructing thread's Looper; the failure toast is posted through it.
	 */
	private Handler	mUiHandler	= new Handler();

	private OnResultListener	mOnResultListener;

	// /////////////////////////////////////////////////////////////////////////
	// public Methods
	// /////////////////////////////////////////////////////////////////////////

	public DeviceRegisterDialog(Context context) {
		super(context);

		mContext = context;

		initViews(context);
	}

	public void setOnResultListener(OnResultListener listener) {
		mOnResultListener = listener;
	}

	// /////////////////////////////////////////////////////////////////////////
	// private Methods
	// /////////////////////////////////////////////////////////////////////////

	private void initViews(Context context) {

		// Masking with 0xFFFFFF keeps only the RGB bytes of the colour, e.g. 0xFFFFCC00 becomes
		// 0xFFCC00, before it is formatted into the help HTML.
		String help = String.format(context.getString(R.string.device_register_help),
		                            context.getResources().getColor(R.color.golden_yellow) & 0xFFFFFF);

		setTitle(context.getString(R.string.device_register));
		setMessage(Html.fromHtml(help));
		setCloseButton(null);
		setPositiveButton(context.getString(R.string.yes), mYesButtonClickListener);
		setNegativeButton(context.getString(R.string.no), null);
		setOnCancelListener(mCancelListener);
	}

	private DialogInterface.OnClickListener	mYesButtonClickListener	= new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															String deviceId = Settings.getInstance().getDeviceId();

															// Both old device ids are null because this path
															// adds the device without replacing an existing one.
															UpdateDeviceThread updateDeviceThread = new UpdateDeviceThread((Activity) mContext, deviceId, null, null);
															updateDeviceThread.setOnUpdateDeviceListener(mUpdateDeviceListener);
															updateDeviceThread.start();
														}
													};

	private UpdateDeviceThread.OnUpdateDeviceListener	mUpdateDeviceListener	= new UpdateDeviceThread.OnUpdateDeviceListener() {

																				@Override
																				public void onResult(List<Device> deviceList) {
																					// Any non-null list counts as success; dismiss()
																					// does not trigger mCancelListener, so the listener
																					// hears only true.
																					if (deviceList != null) {
																						dismiss();

																						if (mOnResultListener != null) {
																							mOnResultListener.onResult(true);
																						}
																					}
																					else {
																						mUiHandler.post(new Runnable() {

																							@Override
																							public void run() {
																								Toast.makeText(GlobalApplication.getGlobalApplicationContext(), "디바이스 등록이 실패했습니다.", Toast.LENGTH_SHORT).show();
																							}
																						});

																						if (mOnResultListener != null) {
																							mOnResultListener.onResult(false);
																						}
																					}
																				}
																			};

	/**
	 * Reports false whenever the dialog is cancelled, so the caller is also told when the user
	 * backs out.
	 */
	private DialogInterface.OnCancelListener	mCancelListener			= new DialogInterface.OnCancelListener() {

																				@Override
																				public void onCancel(DialogInterface dialog) {
																					if (mOnResultListener != null) {
																						mOnResultListener.onResult(false);
																					}
																				}
																			};
}
