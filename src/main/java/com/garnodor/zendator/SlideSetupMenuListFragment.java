/*
 * Builds the settings menu screen shown inside a parent MainFragment. Most rows share one click
 * listener that either opens the login activity or asks the parent to switch screens, while the
 * charged-network and push checkboxes write straight into Settings. The account row, logout button
 * and charged-network box are refreshed from login state and Settings on every resume. Logout runs
 * on a LogoutThread whose callback clears the stored password and posts a refresh back through a
 * Handler. Views are looked up in onActivityCreated, so the refresh in onResume depends on that
 * having run first.
 */
package com.garnodor.zendator;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.LogoutThread;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class SlideSetupMenuListFragment extends BaseFragment {
	private final static String TAG = SlideSetupMenuListFragment.class.getSimpleName();

	private TextView mAppVersionTextView;

	// 충전 네트워크 사용하기 pref
	private TextView mChargedNetworkPreference;
	private CheckBox mChkChargedNetworkPreference;

	// 푸쉬 서비스 받기 pref
	private TextView mPushServicePreference;
	private CheckBox mChkPushServicePreference;
	
	private LinearLayout mContainer;
	private ScrollView mScrollView;
	private TextView mAccountPreference;
	private Button mLogout;
	private TextView mPlayModePreference;
	private TextView mSubtitlePreference;
	private TextView mDeviceRegisterPreference;
	private TextView mStorageChangePreference;
	private TextView mCacheDeletePreference;
	private TextView mCouponManagementPreference;
	private TextView mUseGuidePreference;
	private TextView mFAQPreference;
	private TextView mEmailInquiryPreference;

	/**
	 * Created with no arguments, so it is bound to the looper of the thread that constructs the
	 * fragment; logout results are posted through it so that views are updated on that thread.
	 */
	private Handler mUiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_menu_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContainer = (LinearLayout) getView().findViewById(R.id.setup_account_container);
		// Both views must be fetched before the layout listener below runs, because it reads their
		// heights.
		mScrollView = (ScrollView) getView().findViewById(R.id.setup_account_scrollview);
		// push the footer logo down so the content fills the scroll view height
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Worked example: a scroll view 1000 px tall holding a container 800 px tall adds
				// 200 px to the logo's top margin, pushing the logo to the bottom edge. When the
				// container is as tall as the scroll view or taller, nothing changes and the
				// content simply scrolls.
				int scrollHeight = mScrollView.getHeight();
				int containerHeight = mContainer.getHeight();
				if (scrollHeight > containerHeight) {
					View logo = mContainer.findViewById(R.id.setup_account_footer_logo_layout);
					// The cast holds only while the logo's parent in the layout is a LinearLayout.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logo.getLayoutParams();
					lp.topMargin += scrollHeight - containerHeight;
					logo.requestLayout();
				}
				
				// The listener removes itself after its first call, so the margin is added only
				// once, from the first completed layout. The non-deprecated removal method exists
				// only from Jelly Bean, and older releases need the deprecated name.
				if (Util.hasJellyBean()) {
					mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		// app version textview
		mAppVersionTextView = (TextView) getView().findViewById(R.id.setup_app_version_textview);
		// The version name is shown with a leading "v", for example "v2.1".
		mAppVersionTextView.setText("v" + GlobalApplication.getAppVersionName());

		// account preference(login/logout)
		mAccountPreference = (TextView) getView().findViewById(R.id.setup_account_preference);
		mAccountPreference.setOnClickListener(mPreferenceClickListener);
		mLogout = (Button) getView().findViewById(R.id.btn_setup_account_preference);
		mLogout.setOnClickListener(mLogoutButtonClickListener);

		// charged network preference
		mChargedNetworkPreference = (TextView) getView().findViewById(R.id.setup_charged_network_preference);
		mChkChargedNetworkPreference = (CheckBox) getView().findViewById(R.id.chk_setup_charged_network_preference);
		// The listener is attached before updateViews sets the box in onResume, so that first
		// programmatic change also goes through it.
		mChkChargedNetworkPreference.setOnCheckedChangeListener(mChargeNetworkCheckedChangeListener);

		// push service preference
		mPushServicePreference = (TextView)getView().findViewById(R.id.setup_push_service_preference);
		mChkPushServicePreference = (CheckBox)getView().findViewById(R.id.chk_setup_push_service_preference);
		mChkPushServicePreference.setOnCheckedChangeListener(mPushServiceCheckedChangeListener );
		// The listener is attached first, so this call fires it when the stored value differs from
		// the layout default; it writes the same value back to Settings.
		mChkPushServicePreference.setChecked(Settings.getInstance().getIsPushService());

		// play mode preference
		mPlayModePreference = (TextView) getView().findViewById(R.id.setup_play_mode_preference);
		mPlayModePreference.setOnClickListener(mPreferenceClickListener);
		
		// subtitle preference
		mSubtitlePreference = (TextView) getView().findViewById(R.id.setup_subtitle_preference);
		mSubtitlePreference.setOnClickListener(mPreferenceClickListener);
		
		// device register preference
		mDeviceRegisterPreference = (TextView) getView().findViewById(R.id.setup_device_register_preference);
		mDeviceRegisterPreference.setOnClickListener(mPreferenceClickListener);
		
		// storage change preference
		mStorageChangePreference = (TextView) getView().findViewById(R.id.setup_storage_change_preference);
		mStorageChangePreference.setOnClickListener(mPreferenceClickListener);
		
		// cache delete preference
		mCacheDeletePreference = (TextView) getView().findViewById(R.id.setup_cache_delete_preference);
		mCacheDeletePreference.setOnClickListener(mPreferenceClickListener);
		
		// coupon management preference
		mCouponManagementPreference = (TextView) getView().findViewById(R.id.setup_coupon_management_preference);
		mCouponManagementPreference.setOnClickListener(mPreferenceClickListener);
		
		// use guide preference
		mUseGuidePreference = (TextView) getView().findViewById(R.id.setup_use_guide_preference);
		mUseGuidePreference.setOnClickListener(mPreferenceClickListener);
		
		// faq preference
		mFAQPreference = (TextView) getView().findViewById(R.id.setup_faq_preference);
		mFAQPreference.setOnClickListener(mPreferenceClickListener);
		
		// email inquiry preference
		mEmailInquiryPreference = (TextView) getView().findViewById(R.id.setup_email_inquiry_preference);
		mEmailInquiryPreference.setOnClickListener(mPreferenceClickListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshing on every resume lets the account row show the new state after returning from
		// LoginActivity or the account screen.
		updateViews();
	}
	
	/**
	 * When logged in, the account row shows the stored id and the logout button is visible;
	 * otherwise the row shows the login string and the button is removed from the layout. It calls
	 * getActivity(), so it must only run while the fragment is attached.
	 */
	private void updateViews() {
		if (CmsClient.getInstance().isLogin()) {
			String id = Settings.getInstance().getId();
			mAccountPreference.setText(id);
			mLogout.setVisibility(View.VISIBLE);
		} else {
			mAccountPreference.setText(getActivity().getString(R.string.login));
			mLogout.setVisibility(View.GONE);
		}
		
		boolean enabled = Settings.getInstance().getChargeNetworkEnabled();
		// The change listener fires only if the state actually flips, and it then stores the same
		// value again.
		mChkChargedNetworkPreference.setChecked(enabled);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Flurry
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Flurry
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}

	/**
	 * Starts the logout without blocking the UI. A failure does not stop the local logout: the
	 * callback forces it and then refreshes the views.
	 */
	private View.OnClickListener mLogoutButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogoutThread logoutThread = new LogoutThread(getActivity());
			logoutThread.setOnLogoutResultListener(new OnResultListener() {
				@Override
				public void onResult(boolean success) {
					// A failed server logout still ends in a logged-out state, because logoutForce
					// is called. The stored password is cleared whether or not the logout
					// succeeded.
					if (!success) {
						CmsClient.getInstance().logoutForce();
					}

					Settings.getInstance().setPassword(null);

					// The refresh is posted to the UI handler because onResult is not assumed to
					// run on that thread.
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							// The fragment may have been detached by the time the post runs, and
							// updateViews would then fail on getActivity().
							if (getActivity() == null) return;
							updateViews();
						}
					});
				}
			});
			// start() returns at once, and the result arrives later through the listener set
			// above.
			logoutThread.start();
		}
	};

	private CompoundButton.OnCheckedChangeListener mChargeNetworkCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isCheckedL) {
			DevLog.Logging(TAG, "onCheckedChanged, buttonView:"+buttonView+", isCheckedL:"+isCheckedL) ;
			Settings.getInstance().setChargeNetworkEnabled(isCheckedL);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mPushServiceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Settings.getInstance().setIsPushService(isChecked);
		}
	} ;

	/**
	 * Each branch is chosen by the clicked view's id. Every screen switch casts the parent
	 * fragment to MainFragment, so this fragment must be hosted as a child of one. The
	 * charged-network row does nothing on its own, because its checkbox does the work.
	 */
	private View.OnClickListener mPreferenceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.setup_account_preference) {
				if (CmsClient.getInstance().isLogin()) {
					((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.ACCOUNT, null, true);
				} else {
					// Not logged in: LoginActivity starts with the "initApp" extra set to true.
					// The account row updates in onResume after the user comes back.
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("initApp", true);
					getActivity().startActivity(intent);
				}
			} else if (id == R.id.setup_charged_network_preference) {
				// handled by the checkbox listener
			} else if (id == R.id.setup_play_mode_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.PLAY_MODE, null, true);
			} else if (id == R.id.setup_subtitle_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.SUBTITLE_CONFIG, null, true);
			} else if (id == R.id.setup_device_register_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.DEVICE_MANAGE, null, true);
			} else if (id == R.id.setup_storage_change_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.STORAGE_CHANGE, null, true);
			} else if (id == R.id.setup_cache_delete_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.CACHE_DELETE, null, true);
			} else if (id == R.id.setup_coupon_management_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.COUPON_MANAGE, null, true);
			} else if (id == R.id.setup_use_guide_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.USE_GUIDE, null, true);
			} else if (id == R.id.setup_faq_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.FAQ, null, true);
			} else if (id == R.id.setup_email_inquiry_preference) {
				((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.EMAIL_INQUERY, null, true);
			}
		}
	};
}
