/*
 * Lets the user review registered devices, mark some for removal and then register the current
 * device in their place. Devices given to setDeviceList fill a list that the inner
 * DeviceListAdapter shares by reference, and each delete tap moves a device from that list into
 * mDeleteDeviceList without contacting anything. The register button starts an UpdateDeviceThread
 * with the current device id plus up to two removed ids. Its callback, like cancelling, reports a
 * boolean through OnResultListener. setDeviceList has to be called before show, because show picks
 * the adapter from the list size at that moment.
 */
package com.garnodor.zendator.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.UpdateDeviceThread;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageDialog extends Dialog {

	private static final String	TAG	= DeviceManageDialog.class.getSimpleName();

	/**
	 * Used for toasts and handed to UpdateDeviceThread cast to Activity, so the dialog must be
	 * built with an Activity context.
	 */
	private final Context	mContext;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the dialog;
	 * failure toasts are posted through it.
	 */
	private final Handler	mUiHandler	= new Handler();

	private OnResultListener									mOnResultListener;

	private TextView	mMessageTextView;

	private ListView	mDevicesListView;
	private Button		mRegisterButton;
	private ImageView	mCloseButton;

	/**
	 * The same list instance is handed to DeviceListAdapter, so removals made in the adapter are
	 * what the register check sees; mDeleteDeviceList collects removed devices in tap order.
	 */
	private List<Device>	mDeviceList;
	private List<Device>	mDeleteDeviceList;

	private DeviceListAdapter								mDeviceListAdapter;
	private EmptyDeviceListAdapter							mEmptyDeviceListAdapter;

	// /////////////////////////////////////////////////////////////////////////
	// public Methods
	// /////////////////////////////////////////////////////////////////////////

	public DeviceManageDialog(Context context) {
		super(context);

		mContext = context;

		// initDialog must run before initViews, since requestWindowFeature is only accepted before
		// setContentView.
		initDialog(context);
		initViews(context);
	}

	/**
	 * Replaces the visible list with the given entries; null or empty input leaves it empty, and
	 * mDeleteDeviceList keeps whatever was removed earlier.
	 */
	public void setDeviceList(List<Device> deviceList) {
		mDeviceList.clear();

		if (deviceList != null && deviceList.size() > 0) {
			mDeviceList.addAll(deviceList);
		}
	}

	@Override
	public void show() {
		// With no devices, the EmptyDeviceListAdapter installed in initViews stays in place and
		// shows its single placeholder row.
		if (mDeviceList.size() > 0) {
			mDevicesListView.setAdapter(mDeviceListAdapter);
		}

		super.show();
	}

	public void setOnResultListener(OnResultListener listener) {
		mOnResultListener = listener;
	}

	// /////////////////////////////////////////////////////////////////////////
	// private Methods
	// /////////////////////////////////////////////////////////////////////////

	private void initDialog(Context context) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.matterhorn);
		// Touches outside don't cancel; cancelling comes from the close button or the back key,
		// and both report false through mCancelListener.
		setCanceledOnTouchOutside(false);
	}

	private void initViews(Context context) {

		setContentView(R.layout.dialog_device_manage);

		mMessageTextView = (TextView) findViewById(R.id.message_textview);
		// The colour is masked with 0xFFFFFF to drop the alpha byte, so a value such as 0xFFFFCC00
		// is passed to the format as just its RGB part, 0xFFCC00.
		mMessageTextView.setText(Html.fromHtml(String.format(context.getString(R.string.device_manage_help),
		                                                     mContext.getResources().getColor(R.color.golden_yellow) & 0xFFFFFF)));

		mDeviceList = new ArrayList<Device>();
		mDeleteDeviceList = new ArrayList<Device>();

		mEmptyDeviceListAdapter = new EmptyDeviceListAdapter(context);
		mDeviceListAdapter = new DeviceListAdapter(context, mDeviceList, mDeleteDeviceList);

		mDevicesListView = (ListView) findViewById(R.id.devices_listview);
		mDevicesListView.setAdapter(mEmptyDeviceListAdapter);

		mRegisterButton = (Button) findViewById(R.id.register_device_button);
		mRegisterButton.setOnClickListener(mRegisterButtonClickListener);

		mCloseButton = (ImageView) findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(mCloseButtonClickListener);

		setOnCancelListener(mCancelListener);
	}

	private View.OnClickListener	mRegisterButtonClickListener	= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			// Registration is allowed only once fewer than two
																			// devices remain; for example two loaded devices
																			// with one deleted leaves one, so the request
																			// carries that deleted id as oldDeviceId1 and null
																			// as oldDeviceId2.
																			if (mDeviceList.size() < 2) {
																				String deviceId = Settings.getInstance().getDeviceId();
																				String oldDeviceId1 = null;
																				String oldDeviceId2 = null;

																				if (mDeleteDeviceList.size() > 0) {
																					oldDeviceId1 = mDeleteDeviceList.get(0).getId();
																				}

																				if (mDeleteDeviceList.size() > 1) {
																					oldDeviceId2 = mDeleteDeviceList.get(1).getId();
																				}

																				// The result arrives later through
																				// mUpdateDeviceListener; the Activity cast throws
																				// ClassCastException if the dialog was built with
																				// another kind of Context.
																				UpdateDeviceThread updateDeviceThread = new UpdateDeviceThread(
																				        (Activity) mContext,
																						deviceId,
																						oldDeviceId1,
																						oldDeviceId2);
																				updateDeviceThread.setOnUpdateDeviceListener(mUpdateDeviceListener);
																				updateDeviceThread.start();
																			}
																			else {
																				Toast.makeText(mContext, "기기를 삭제하신 후 등록해주세요", Toast.LENGTH_SHORT).show();
																			}
																		}
																	};

	private View.OnClickListener	mCloseButtonClickListener	= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			// cancel() rather than dismiss(), so that
																			// mCancelListener reports false to the caller.
																			cancel();
																		}
																	};

	private UpdateDeviceThread.OnUpdateDeviceListener				mUpdateDeviceListener	= new UpdateDeviceThread.OnUpdateDeviceListener() {

																						@Override
																						public void onResult(List<Device> deviceList) {
																							// A non-null list, even an empty one, counts as
																							// success; dismiss() does not fire the cancel
																							// listener, so the caller gets a single true.
																							if (deviceList != null) {
																								dismiss();

																								if (mOnResultListener != null) {
																									mOnResultListener.onResult(true);
																								}
																							}
																							else {
																								// The toast is posted to the dialog's construction
																								// thread, while the listener is told false directly
																								// on whichever thread delivered the result.
																								mUiHandler.post(new Runnable() {

																									@Override
																									public void run() {
																										Toast.makeText(GlobalApplication.getGlobalApplicationContext(), "디바이스 등록이 실패했습니다.", Toast.LENGTH_SHORT)
																										        .show();
																									}
																								});

																								if (mOnResultListener != null) {
																									mOnResultListener.onResult(false);
																								}
																							}
																						}
																					};

	private DialogInterface.OnCancelListener	mCancelListener			= new DialogInterface.OnCancelListener() {

																				@Override
																				public void onCancel(DialogInterface dialog) {
																					if (mOnResultListener != null) {
																						mOnResultListener.onResult(false);
																					}
																				}
																			};

	// /////////////////////////////////////////////////////////////////////////
	// private Classes
	// /////////////////////////////////////////////////////////////////////////

	private class DeviceListAdapter extends BaseAdapter {

		private Context			mContext;
		private LayoutInflater	mInflater;

		private List<Device>	mDeviceList;
		private List<Device>	mDeleteDeviceList;

		public DeviceListAdapter(Context context, List<Device> deviceList, List<Device> deleteDeviceList) {
			mContext = context;
			mDeviceList = deviceList;
			mDeleteDeviceList = deleteDeviceList;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_dialog_device_manage_devices, parent, false);
			}

			Device device = mDeviceList.get(position);

			TextView modelTextView = (TextView) convertView.findViewById(R.id.model_textview);
			modelTextView.setText(Util.getModelAliasName(device.getModel()));

			TextView dateTextView = (TextView) convertView.findViewById(R.id.date_textview);
			dateTextView.setText(Util.convertLocalTimeString(device.getRegistrationTimeMillis()));

			Button deleteButton = (Button) convertView.findViewById(R.id.delete_button);
			// The row position is stored on the button because the view may be recycled for
			// another row; the shared click listener reads it back on tap.
			deleteButton.setTag(position);
			deleteButton.setOnClickListener(mDeleteButtonClickListener);

			return convertView;
		}

		private View.OnClickListener	mDeleteButtonClickListener	= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			int position = (Integer) v.getTag();

																			// Removes from the list shared with the outer
																			// dialog, so the register button's size check
																			// changes at once; the device is only queued for
																			// replacement here, nothing is sent.
																			Device device = mDeviceList.remove(position);

																			if (device != null) {
																				mDeleteDeviceList.add(device);
																			}

																			if (mDeviceList.size() > 0) {
																				notifyDataSetChanged();
																			}
																			else {
																				// When the last device goes, the placeholder adapter
																				// is swapped back in rather than refreshing an empty
																				// list.
																				mDevicesListView.setAdapter(mEmptyDeviceListAdapter);
																			}
																		}
																	};
	}

	private class EmptyDeviceListAdapter extends BaseAdapter {

		private Context			mContext;
		private LayoutInflater	mInflater;

		public EmptyDeviceListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Always one row, the empty-list placeholder; there is no backing data, hence getItem
			// returns null.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_dialog_device_manage_devices_empty, parent, false);
			}

			return convertView;
		}
	}
}
