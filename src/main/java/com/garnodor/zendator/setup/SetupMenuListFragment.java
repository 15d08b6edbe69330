/*
 * Shows the settings menu, links each row to a settings value or a child screen, and keeps the
 * login-dependent rows current. onActivityCreated looks up the views and attaches the listeners.
 * onResume and the logout callback both call updateViews, which reads CmsClient and Settings.
 * Checkbox changes write straight to Settings. Row clicks either ask the parent SetupFragment to
 * switch child screens or start LoginActivity. Logout runs on a LogoutThread, and its result is
 * posted back through mUiHandler before any views are touched.
 */
package com.garnodor.zendator.setup;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.LogoutThread;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

/**
 * Settings menu screen. It must be a child of SetupFragment, because the row clicks cast
 * getParentFragment() to SetupFragment and would throw ClassCastException under any other parent.
 */
public class SetupMenuListFragment extends BaseFragment
{
	/**
	 * Tag for the debug log written when the charged-network checkbox changes.
	 */
	private final static String TAG = SetupMenuListFragment.class.getSimpleName();
	
	private TextView mAppVersionTextView;
	private LinearLayout mContainer;
	private ScrollView mScrollView;
	private TextView mAccountPreference;
	private Button mLogout;
	private TextView mChargedNetworkPreference;
	private CheckBox mChkChargedNetworkPreference;
	private TextView mPushServicePreference;
	private CheckBox mChkPushServicePreference;
	private TextView mPlayModePreference;
	private TextView mDeviceRegisterPreference;
	private TextView mStorageChangePreference;
	private TextView mCacheDeletePreference;
	private TextView mCouponManagementPreference;
	private TextView mUseGuidePreference;
	private TextView mFAQPreference;
	private TextView mEmailInquiryPreference;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment. The
	 * logout result is posted through it so updateViews runs there, whatever thread delivers that
	 * result.
	 */
	private Handler mUiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setup_menu_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// getView() is non-null here because onCreateView returned the inflated layout before this
		// lifecycle step.
		mContainer = (LinearLayout)getView().findViewById(R.id.setup_account_container);
		mScrollView = (ScrollView)getView().findViewById(R.id.setup_account_scrollview);
		// Pushes the footer logo down when the content is shorter than the scroll view, so the
		// logo ends up at the bottom of the visible area. The heights are only known after layout,
		// so the work is done in a layout callback.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Suppresses the lint warning for the API 16 removal call; the Util.hasJellyBean check
			// below guards it at runtime.
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout()
			{
				// 스크롤뷰의 높이와 컨테이너의 높이를 얻는다.
				int scrollViewHeight = mScrollView.getHeight();
				int containerHeight = mContainer.getHeight();

				// 컨테이너의 높이가 스크롤뷰의 높이보다 작은 경우 위에 여백을 채워준다.
				if(scrollViewHeight > containerHeight) {
					View logoLayout = mContainer.findViewById(R.id.setup_account_footer_logo_layout);
					LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams)logoLayout.getLayoutParams();
					// The margin is added to, not replaced. For example, with a scroll view 800 px
					// high and a container 600 px high, topMargin grows by 200. This is why the
					// listener has to go after the first pass, including the pass that
					// requestLayout triggers.
					logoLayoutParams.topMargin += (scrollViewHeight - containerHeight);
					logoLayout.requestLayout();
				}
				
				// 딱 한번 호출되도록 하기위해서 리스너 제거
                if(Util.hasJellyBean()) {
                	mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                	mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
			}
		});
		mAppVersionTextView = (TextView)getView().findViewById(R.id.setup_app_version_textview);
		mAppVersionTextView.setText("v" + GlobalApplication.getAppVersionName());
		mAccountPreference = (TextView)getView().findViewById(R.id.setup_account_preference);
		mAccountPreference.setOnClickListener(mPreferenceClickListener);
		mLogout = (Button)getView().findViewById(R.id.btn_setup_account_preference);
		mLogout.setOnClickListener(mLogoutButtonClickListener);
		mChargedNetworkPreference = (TextView)getView().findViewById(R.id.setup_charged_network_preference);
		mChkChargedNetworkPreference = (CheckBox)getView().findViewById(R.id.chk_setup_charged_network_preference);
		// This listener is attached before updateViews calls setChecked, so every onResume that
		// changes the box also writes the same value back to Settings.
		mChkChargedNetworkPreference.setOnCheckedChangeListener(mChargeNetworkCheckedChangeListener);
		mPushServicePreference = (TextView)getView().findViewById(R.id.setup_push_service_preference);
		mChkPushServicePreference = (CheckBox)getView().findViewById(R.id.chk_setup_push_service_preference);
		// The listener is attached before the stored value is applied, so that initial setChecked
		// writes the value straight back to Settings when it differs from the layout default.
		mChkPushServicePreference.setOnCheckedChangeListener(mPushServiceCheckedChangeListener);
		mChkPushServicePreference.setChecked(Settings.getInstance().getIsPushService());
		mPlayModePreference = (TextView)getView().findViewById(R.id.setup_play_mode_preference);
		mPlayModePreference.setOnClickListener(mPreferenceClickListener);
		mDeviceRegisterPreference = (TextView)getView().findViewById(R.id.setup_device_register_preference);
		mDeviceRegisterPreference.setOnClickListener(mPreferenceClickListener);
		mStorageChangePreference = (TextView)getView().findViewById(R.id.setup_storage_change_preference);
		mStorageChangePreference.setOnClickListener(mPreferenceClickListener);
		mCacheDeletePreference = (TextView)getView().findViewById(R.id.setup_cache_delete_preference);
		mCacheDeletePreference.setOnClickListener(mPreferenceClickListener);
		mCouponManagementPreference = (TextView)getView().findViewById(R.id.setup_coupon_management_preference);
		mCouponManagementPreference.setOnClickListener(mPreferenceClickListener);
		mUseGuidePreference = (TextView)getView().findViewById(R.id.setup_use_guide_preference);
		mUseGuidePreference.setOnClickListener(mPreferenceClickListener);
		mFAQPreference = (TextView)getView().findViewById(R.id.setup_faq_preference);
		mFAQPreference.setOnClickListener(mPreferenceClickListener);
		mEmailInquiryPreference = (TextView)getView().findViewById(R.id.setup_email_inquiry_preference);
		mEmailInquiryPreference.setOnClickListener(mPreferenceClickListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The screen is refreshed on every resume, so returning from LoginActivity or from a child
		// screen shows the current login state and network flag.
		updateViews();
	}
	
	/**
	 * Rebuilds only the state that can change while the screen exists. When logged in, the account
	 * row shows the stored id and the logout button is visible. Otherwise the row shows the login
	 * label and the button is removed from layout. It needs an attached activity for getString.
	 */
	private void updateViews()
	{
		if(CmsClient.getInstance().isLogin() == true) {
			String accountId = Settings.getInstance().getId();
			mAccountPreference.setText(accountId);
			mLogout.setVisibility(View.VISIBLE);
		}
		else {
			mAccountPreference.setText(getActivity().getString(R.string.login));
			mLogout.setVisibility(View.GONE);
		}
		
		boolean isChargeNetwork = Settings.getInstance().getChargeNetworkEnabled();
		// Goes through the checked-change listener, so Settings receives the value it just
		// supplied.
		mChkChargedNetworkPreference.setChecked(isChargeNetwork);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Starts an analytics session for the host activity; onStop ends it with the same context.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
	
	/**
	 * Logout runs on its own thread. The stored password is cleared whatever the outcome, and the
	 * views refresh afterwards.
	 */
	private View.OnClickListener mLogoutButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			LogoutThread logoutThread = new LogoutThread(getActivity());
			logoutThread.setOnLogoutResultListener(new OnResultListener() {
				@Override
				public void onResult(boolean result)
				{
					// 로그아웃 요청이 실패하면 강제로 로그아웃 처리.
					if(result == false) {
						// When the server logout fails, the local login state is still cleared, so
						// the user always ends up logged out.
						CmsClient.getInstance().logoutForce();
					}
					Settings settings = Settings.getInstance();
					settings.setPassword(null);
					
					mUiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The fragment may have been detached by the time this runs.
							// updateViews calls getActivity().getString, which would throw with no
							// activity.
							if (getActivity() == null) return;
							updateViews();
						}
					});
				}
			});
			logoutThread.start();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mChargeNetworkCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isCheckedL)
		{
			Log.d(TAG, "onCheckedChanged, buttonView:" + button + ", isCheckedL:" + isCheckedL);
			// Persists each toggle immediately, whether it comes from a tap or from updateViews.
			Settings.getInstance().setChargeNetworkEnabled(isCheckedL);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mPushServiceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			Settings.getInstance().setIsPushService(isChecked);
		}
	};
	
	/**
	 * Dispatches on the clicked row's id. Most rows ask the parent SetupFragment to show the
	 * matching child screen.
	 */
	private View.OnClickListener mPreferenceClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int viewId = v.getId();
			
			if(viewId == R.id.setup_account_preference) {
				CmsClient cmsClient = CmsClient.getInstance();
				
				// A logged-in user opens the account child screen. Otherwise LoginActivity starts
				// with the "initApp" extra set to true, and onResume refreshes the row when the
				// user comes back.
				if(cmsClient.isLogin() == true) {
					((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.ACCOUNT, null, true);
				}
				else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("initApp", true);
					getActivity().startActivity(intent);
				}
			}
			else if(viewId == R.id.setup_charged_network_preference) {

			}
			else if(viewId == R.id.setup_play_mode_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.PLAY_MODE, null, true);
			}
			else if(viewId == R.id.setup_device_register_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.DEVICE_MANAGE, null, true);
			}
			else if(viewId == R.id.setup_storage_change_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.STORAGE_CHANGE, null, true);
			}
			else if(viewId == R.id.setup_cache_delete_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.CACHE_DELETE, null, true);
			}
			else if(viewId == R.id.setup_coupon_management_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.COUPON_MANAGE, null, true);
			}
			else if(viewId == R.id.setup_use_guide_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.USE_GUIDE, null, true);
			}
			else if(viewId == R.id.setup_faq_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.FAQ, null, true);
			}
			else if(viewId == R.id.setup_email_inquiry_preference) {
				((SetupFragment)getParentFragment()).selectFragment(SetupFragment.FragmentType.EMAIL_INQUERY, null, true);
			}
		}
	};
}
