/*
 * Builds the slide-menu settings list: onActivityCreated looks up each row, attaches the click and
 * checked-change listeners, and stretches the footer once the first layout has measured the views.
 * onResume calls updateViews to show the current login state and charged-network flag, so changes
 * made in the login screen or by logout appear when the list is shown again. Row clicks all go
 * through one listener that switches on the view id and either asks the parent fragment to show a
 * sub-screen or starts LoginActivity. Checkbox toggles write straight to the Settings singleton,
 * and the logout checkbox runs a LogoutThread whose result is posted back through mUiHandler
 * before the views are refreshed.
 */
package com.garnodor.zendator.slidemenu;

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
 * Settings list shown in the slide menu. Each row either opens a screen in the parent fragment or
 * toggles a stored setting, so this fragment must be hosted as a child of SlideMenuFragment for the
 * casts in the click listener to hold.
 */
public class SlideMenuSetupMenuListFragment extends BaseFragment {
    
    private static final String TAG = "SlideMenuSetupMenuListFragment";
    
    /**
     * Bound to the thread that constructs the fragment, normally the main thread, so work posted
     * from the logout callback runs where views may be touched.
     */
    private Handler mUiHandler = new Handler();
    
    private LinearLayout mContainer;
    private ScrollView mScrollView;
    private TextView mAccountPreference;
    private Button mBtnAccountPreference;
    private CheckBox mLogout;
    private TextView mPlayModePreference;
    private TextView mSubtitlePreference;
    private TextView mDeviceRegisterPreference;
    private TextView mPushServicePreference;
    private TextView mStorageChangePreference;
    private TextView mCacheDeletePreference;
    private TextView mUseGuidePreference;
    private TextView mFAQPreference;
    private TextView mEmailInquiryPreference;
    private CheckBox mChkChargedNetworkPreference;
    private TextView mChargedNetworkPreference;
    private CheckBox mChkPushServicePreference;
    private TextView mAppVersionTextView;
    private TextView mCouponManagementPreference;
    

    public SlideMenuSetupMenuListFragment() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_menu_list, container, false);
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mContainer = (LinearLayout)getView().findViewById(R.id.setup_account_container);
        mScrollView = (ScrollView)getView().findViewById(R.id.setup_account_scrollview);
        // Heights are zero until the first layout pass, so the footer adjustment waits for a
        // global layout callback instead of running here.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                
                int scrollViewHeight = mScrollView.getHeight();
                int containerHeight = mContainer.getHeight();
                
                // Push the footer logo down so the content fills the scroll view
                if (scrollViewHeight > containerHeight) {
                    View footerLogo = mContainer.findViewById(R.id.setup_account_footer_logo_layout);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)footerLogo.getLayoutParams();
                    // E.g. a scroll view 800 px tall holding a 650 px container adds 150 px to the
                    // footer's top margin, so the footer's bottom meets the bottom of the
                    // viewport.
                    layoutParams.topMargin += scrollViewHeight - containerHeight;
                    footerLogo.requestLayout();
                }
                
                // The listener is removed after its first run so the extra margin is added only
                // once; removeOnGlobalLayoutListener exists from API 16, and older releases only
                // have the deprecated removeGlobalOnLayoutListener.
                if (Util.hasJellyBean()) {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        
        mAppVersionTextView = (TextView)getView().findViewById(R.id.setup_app_version_textview);
        mAppVersionTextView.setText("v" + GlobalApplication.getAppVersionName());
        

        mAccountPreference = (TextView)getView().findViewById(R.id.setup_account_preference);
        mAccountPreference.setOnClickListener(mPreferenceClickListener);
        // This checkbox acts as a plain logout button: it gets a click listener, and its checked
        // state is never read.
        mLogout = (CheckBox)getView().findViewById(R.id.btn_setup_account_preference);
        mLogout.setOnClickListener(mLogoutButtonClickListener);
        mChargedNetworkPreference = (TextView)getView().findViewById(R.id.setup_charged_network_preference);
        mChkChargedNetworkPreference = (CheckBox)getView().findViewById(R.id.chk_setup_charged_network_preference);
        mChkChargedNetworkPreference.setOnCheckedChangeListener(mChargeNetworkCheckedChangeListener);
        mPushServicePreference = (TextView)getView().findViewById(R.id.setup_push_service_preference);
        mChkPushServicePreference = (CheckBox)getView().findViewById(R.id.chk_setup_push_service_preference);
        // The listener is attached before setChecked, so if the stored value is true the change
        // from unchecked fires it and writes the same value back to Settings.
        mChkPushServicePreference.setOnCheckedChangeListener(mPushServiceCheckedChangeListener);
        mChkPushServicePreference.setChecked(Settings.getInstance().getIsPushService());
        
        mPlayModePreference = (TextView)getView().findViewById(R.id.setup_play_mode_preference);
        mPlayModePreference.setOnClickListener(mPreferenceClickListener);
        
        mSubtitlePreference = (TextView)getView().findViewById(R.id.setup_subtitle_preference);
        mSubtitlePreference.setOnClickListener(mPreferenceClickListener);
        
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
    public void onResume() {
        super.onResume();
        
        // Refreshing here rather than once in onActivityCreated picks up a login done in
        // LoginActivity or a logout finished while the list was hidden.
        updateViews();
    }

    private void updateViews() {
        // When logged in, the account row shows the stored id and the logout button; otherwise it
        // shows the login label and the logout button is removed from layout with GONE.
        if (CmsClient.getInstance().isLogin()) {
            String id = Settings.getInstance().getId();
            mAccountPreference.setText(id);
            mLogout.setVisibility(View.VISIBLE);
        } else {
            mAccountPreference.setText(getActivity().getString(R.string.login));
            mLogout.setVisibility(View.GONE);
        }
        
        boolean chargeNetworkEnabled = Settings.getInstance().getChargeNetworkEnabled();
        // The charged-network listener is already attached, so this call writes to Settings again
        // whenever the stored value differs from the checkbox's current state.
        mChkChargedNetworkPreference.setChecked(chargeNetworkEnabled);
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
         // The analytics session is opened in onStart and closed in onStop with the same base
         // context, so each visible period of the fragment forms one session.
         FlurryAgent.onStartSession(this.getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.getActivity().getBaseContext());
    }

    private View.OnClickListener mLogoutButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The logout work runs on a LogoutThread, and its outcome comes back through the
            // listener set before start().
            LogoutThread logoutThread = new LogoutThread(getActivity());
            logoutThread.setOnLogoutResultListener(new OnResultListener() {
                @Override
                public void onResult(boolean succeeded) {
                    // If the server logout fails, the client is still logged out locally with
                    // logoutForce, so the user ends up logged out either way.
                    if (!succeeded) {
                        CmsClient.getInstance().logoutForce();
                    }
                    // The saved password is cleared on both success and failure.
                    Settings.getInstance().setPassword(null);
                    // The view refresh is posted to mUiHandler instead of being run in the
                    // callback, which need not be on the main thread.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached while the logout ran;
                            // updateViews needs getActivity() for the login label string, so it is
                            // skipped when there is no activity.
                            if (getActivity() == null) return;
                            updateViews();
                        }
                    });
                    
                }
            });
            logoutThread.start();
        }
    };
    
    private CompoundButton.OnCheckedChangeListener mChargeNetworkCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isCheckedL) {
            Log.d(TAG, "onCheckedChanged, buttonView:" + buttonView + ", isCheckedL:" + isCheckedL);
            // The stored flag follows the checkbox directly; nothing here asks for confirmation
            // before it is turned on.
            Settings.getInstance().setChargeNetworkEnabled(isCheckedL);
        }
    }; 
    
    private CompoundButton.OnCheckedChangeListener mPushServiceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Settings.getInstance().setIsPushService(isChecked);
        }
    }; 


    private View.OnClickListener mPreferenceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All row clicks share this listener; the id picks the target, and an id that matches
            // no branch does nothing.
            int id = v.getId();
            
            if (id == R.id.setup_account_preference) {
                // A logged-in user sees the account screen inside the slide menu; otherwise
                // LoginActivity is started with the initApp extra set to true.
                if (CmsClient.getInstance().isLogin()) {
                    ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.ACCOUNT, null, true);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("initApp", true);
                    getActivity().startActivity(intent);
                }
                
            } else if (id == R.id.setup_charged_network_preference) {
                // handled by the checkbox
                
            } else if (id == R.id.setup_play_mode_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.PLAY_MODE, null, true);
                
            } else if (id == R.id.setup_subtitle_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.SUBTITLE_CONFIG, null, true);
                
            } else if (id == R.id.setup_device_register_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.DEVICE_MANAGE, null, true);
                
            } else if (id == R.id.setup_storage_change_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.STORAGE_CHANGE, null, true);
                
            } else if (id == R.id.setup_cache_delete_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.CACHE_DELETE, null, true);
                
            } else if (id == R.id.setup_coupon_management_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.COUPON_MANAGE, null, true);
            
            } else if (id == R.id.setup_use_guide_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.NOTICE, null, true);
                
            } else if (id == R.id.setup_faq_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.FAQ, null, true);
                
            } else if (id == R.id.setup_email_inquiry_preference) {
                ((SlideMenuFragment)getParentFragment()).selectFragment(SlideMenuFragment.FragmentType.EMAIL_INQUERY, null, true);
                
            }
        }
    };

}
