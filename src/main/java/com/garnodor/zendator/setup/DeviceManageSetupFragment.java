/*
 * Shows the signed-in user's registered devices during setup and lets the user register this
 * device or delete a listed one. A GetDeviceThread loads the list when the activity is created.
 * The register button and the per-row delete callback start an UpdateDeviceThread, which reports a
 * new list through mUpdateDeviceListener. Both paths refill the shared mDevices list and call
 * updateViews, which swaps the ListView between the device adapter and the one-row empty adapter.
 */
package com.garnodor.zendator.setup;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.UpdateDeviceThread;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 셋업 화면 중 1개
 */
public class DeviceManageSetupFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = "DeviceManageSetupFragment";
	
	/**
	 * The two adapters updateViews chooses between, depending on whether mDevices is empty.
	 */
	private DevicesEmptyListAdapter mDevicesEmptyListAdapter;
	private DevicesListAdapter mDevicesListAdapter;
	private ListView mDevicesListView;
	private Button mDeviceRegisterButton;
	
	private GetDeviceThread mGetDeviceThread;
	private UpdateDeviceThread mUpdateDeviceThread;
	
	/**
	 * Shared by reference with mDevicesListAdapter and only cleared and refilled in place, never
	 * replaced, so the adapter always reads the current contents.
	 */
	private List<Device> mDevices;
	
	/**
	 * Results from UpdateDeviceThread's listener are posted through this handler before they touch
	 * mDevices or the ListView.
	 */
	private Handler mUiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so the list exists before onActivityCreated builds the adapter around it.
		mDevices = new ArrayList<Device>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_device_manage, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialize variables
		mDevicesListAdapter = new DevicesListAdapter(getActivity(), mDevices);
		mDevicesListAdapter.setOnDeleteButtonClickListener(mOnDeleteButtonClickListener);
		
		mDevicesEmptyListAdapter = new DevicesEmptyListAdapter(getActivity());
		mDevicesListView = (ListView) getView().findViewById(R.id.devices_listview);
		mDevicesListView.setAdapter(mDevicesListAdapter);
		mDeviceRegisterButton = (Button) getView().findViewById(R.id.register_device_button);
		mDeviceRegisterButton.setOnClickListener(mDeviceRegisterButtonClickListener);
		
		// Devices are fetched only when logged in; otherwise mGetDeviceThread stays null, so
		// updateViews treats loading as finished and shows the empty row.
		if (CmsClient.getInstance().isLogin()) {
			mGetDeviceThread = new GetDeviceThread();
			mGetDeviceThread.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}
	
	private void updateViews() {
		// While the first load runs, the loading row set in onPreExecute stays in place.
		// Afterwards, three devices select the list adapter and zero select the empty adapter with
		// its single placeholder row. Calling setAdapter again also redraws rows after mDevices
		// changed.
		if (mGetDeviceThread == null || mGetDeviceThread.isCompletedBackgroundLoading()) {
            if (mDevices.size() > 0) {
            	mDevicesListView.setAdapter(mDevicesListAdapter);
            } else {
            	mDevicesListView.setAdapter(mDevicesEmptyListAdapter);
            }
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// GetDeviceThread's terminate only sets a flag, which doInBackground checks before
		// fetching and onPostExecute checks before touching mDevices.
		if (mGetDeviceThread != null && mGetDeviceThread.isAlive()) {
			mGetDeviceThread.terminate();
		}
		if (mUpdateDeviceThread != null && mUpdateDeviceThread.isAlive()) {
			mUpdateDeviceThread.terminate();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session opened here and closed in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
	
	private DevicesListAdapter.OnDeleteClickListener mOnDeleteButtonClickListener = new DevicesListAdapter.OnDeleteClickListener() {

		@Override
		public void onClick(View v, int position) {
			// The position comes from the row's button tag, and the range check ignores an index
			// that no longer fits mDevices.
			if (position >= 0 && position < mDevices.size()) {
				Device device = mDevices.get(position);
				if (device != null) {
					// For deletion the id goes in the second argument, while registration passes
					// it in the first.
					mUpdateDeviceThread = new UpdateDeviceThread(getActivity(), null, device.getId(), null);
					mUpdateDeviceThread.setOnUpdateDeviceListener(mUpdateDeviceListener);
					mUpdateDeviceThread.start();
				}
			}
		}
	};
	
	private View.OnClickListener mDeviceRegisterButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Registration requires a login; the toast asks the user to register the device after
			// logging in.
			if (!CmsClient.getInstance().isLogin()) {
				Toast.makeText(getActivity(), "로그인 후 기기 등록을 해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String deviceId = Settings.getInstance().getDeviceId();
			boolean hasDevice = false;
			// Compares this device's id with each loaded device; on a match a toast says it is
			// already registered and no request is sent.
			for (Device device : mDevices) {
				if (device.getId().equals(deviceId)) {
					hasDevice = true;
					Toast.makeText(getActivity(), "디바이스가 이미 등록되어 있습니다", Toast.LENGTH_SHORT).show();
				}
			}
			
			if (!hasDevice) {
				mUpdateDeviceThread = new UpdateDeviceThread(getActivity(), deviceId, null, null);
				mUpdateDeviceThread.setOnUpdateDeviceListener(mUpdateDeviceListener);
				mUpdateDeviceThread.start();
			}
		}
	};
	
	private UpdateDeviceThread.OnUpdateDeviceListener mUpdateDeviceListener = new UpdateDeviceThread.OnUpdateDeviceListener() {
		@Override
		public void onResult(final List<Device> devices) {
			// A null list is ignored and the current list kept; if the fragment has no activity
			// the result is also dropped.
			if (devices != null) {
				if (getActivity() == null) {
					return;
				}
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						mDevices.clear();
						mDevices.addAll(devices);
						
						updateViews();
					}
				});
			}
		}
	};
	
	/**
	 * Loads the device list, showing a loading row meanwhile; mIsCompletedBackgroundLoading tells
	 * updateViews when it may replace that row.
	 */
	private class GetDeviceThread extends AsyncTask<Void, Void, List<Device>> {
		
		private boolean mIsCompletedBackgroundLoading = false;
		private boolean mIsTerminated = false;
		
		public void start() {
			execute();
		}
		
		public void terminate() {
			mIsTerminated = true;
		}
		
		public boolean isAlive() {
			return this.getStatus() == AsyncTask.Status.RUNNING;
		}
		
		public boolean isCompletedBackgroundLoading() {
			return mIsCompletedBackgroundLoading;
		}
		
		@Override
		protected void onPreExecute() {
			mIsCompletedBackgroundLoading = false;
			mDevicesListView.setAdapter(new SetupLoadingListAdapter(getActivity()));
		}

		@Override
		protected List<Device> doInBackground(Void... params) {
			if (mIsTerminated) {
				return null;
			}
			
			List<Device> devices = CmsClient.getInstance().getDevices();
			
			boolean isMyDeviceExists = false;
			
			if (devices != null && devices.size() > 0) {
				for (Device device : devices) {
					if (device.getId().equals(Settings.getInstance().getDeviceId())) {
						isMyDeviceExists = true;
					}
				}
			}
			
			// If this device's id is missing from the server list, or the list is null or empty,
			// the local registered flag is cleared; it is never set to true here.
			if (!isMyDeviceExists) {
				Settings.getInstance().setIsDeviceRegistered(false);
			}

			return devices;
		}

		@Override
		protected void onPostExecute(List<Device> result) {
			// Set before the termination check, so completion is reported even when the result is
			// discarded.
			mIsCompletedBackgroundLoading = true;
			
			if (mIsTerminated) {
				return;
			}
			
			mDevices.clear();
			// A null result leaves mDevices empty, so updateViews shows the empty row.
			if (result != null) {
				mDevices.addAll(result);
			}
			
			updateViews();
		}
	}
}
