/*
 * Acts as a container that swaps one child fragment at a time into its own frame through the child
 * fragment manager. selectFragment maps a FragmentType to a new fragment instance and replaces the
 * frame's content with it. It can record the change on the child back stack, and it keeps the new
 * child in mCurrentFragment. onActivityCreated shows the setup menu list first or recovers the
 * restored child. Back presses go to the current child before the base class.
 */
package com.garnodor.zendator.slidemenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.setup.AccountSetupFragment;
import com.garnodor.zendator.setup.CacheDeleteSetupFragment;
import com.garnodor.zendator.setup.CouponManageFragment;
import com.garnodor.zendator.setup.DeviceManageSetupFragment;
import com.garnodor.zendator.setup.EmailInquirySetupFragment;
import com.garnodor.zendator.setup.FAQSetupFragment;
import com.garnodor.zendator.setup.PlayModeSetupFragment;
import com.garnodor.zendator.setup.StorageChangeSetupFragment;
import com.garnodor.zendator.setup.SubtitleConfigFragment;
import com.garnodor.zendator.setup.UseGuideSetupFragment;
import com.garnodor.zendator2.R;

public class SlideMenuFragment extends BaseFragment {
    private static final String TAG = SlideMenuFragment.class.getSimpleName();

    /**
     * Several types share a screen: CUPON and COUPON_MANAGE both open CouponManageFragment.
     * NOTIFICATION opens the blog's notices and ETC its coming-soon page.
     */
    public enum FragmentType {
        SETUP_MENU_LIST,
        
        HOME,
        CUPON,
        NOTIFICATION,
        ETC,
        
        ACCOUNT,
        PLAY_MODE,
        SUBTITLE_CONFIG,
        DEVICE_MANAGE,
        STORAGE_CHANGE,
        CACHE_DELETE,
        
        COUPON_MANAGE,
        USE_GUIDE,
        FAQ,
        EMAIL_INQUERY,
        NOTICE,
    }

    /**
     * Set as soon as a transaction is committed, before the child is attached, because commit runs
     * later. onBackPressed reads it.
     */
    private Fragment mCurrentFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires an AppCompatActivity host; any other host throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_ab_logo);
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Reuses the activity's frame layout, so the child manager replaces content in this
        // fragment's own fragment_container, looked up within this view.
        View rootView = layoutInflater.inflate(R.layout.activity_fragment_frame, viewGroup, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The setup menu list is the first child when there is no saved state. It is the
        // root, so it is not added to the back stack.
        if (savedInstanceState == null) {
            selectFragment(FragmentType.SETUP_MENU_LIST, null, false);
        } else {
            // The child manager restores its children itself, so only the reference needs
            // recovering; calling selectFragment here would replace the restored screen.
            mCurrentFragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        }
     }

    /**
     * Each call builds a fresh instance. For example, selectFragment(NOTIFICATION, null, true)
     * from the activity menu builds a BlogNoticeFragment, leaves its arguments unset, replaces the
     * frame, and adds the step to the back stack.
     */
    public void selectFragment(FragmentType fragmentType, Bundle param, boolean add) {
        Fragment fragment = null;

        switch (fragmentType) {
        case SETUP_MENU_LIST:
            fragment = new SlideMenuSetupMenuListFragment();
            break;

        case PLAY_MODE:
            fragment = new PlayModeSetupFragment();
            break;
            
        case SUBTITLE_CONFIG:
            fragment = new SubtitleConfigFragment();
            break;

        case DEVICE_MANAGE:
            fragment = new DeviceManageSetupFragment();
            break;
            
        case STORAGE_CHANGE:
            fragment = new StorageChangeSetupFragment();
            break;
            
        case CACHE_DELETE:
            fragment = new CacheDeleteSetupFragment();
            break;
            
        case ACCOUNT:
            fragment = new AccountSetupFragment();
            break;
            
        case COUPON_MANAGE:
            fragment = new CouponManageFragment();
            break;
            
        case USE_GUIDE:
            fragment = new UseGuideSetupFragment();
            break;
            
        case FAQ:
            fragment = new FAQSetupFragment();
            break;
        
        case EMAIL_INQUERY:
            fragment = new EmailInquirySetupFragment();
            break;
            
        case NOTICE:
            fragment = new NoticeFragment();
            break;

        case HOME:
            fragment = new MainFragment();
            break;
        
        case CUPON:
            fragment = new CouponManageFragment();
            break;
            
        case NOTIFICATION:
            fragment = new BlogNoticeFragment();
            break;
        
        case ETC:
            fragment = new ComingSoonFragment();
            break;
            
        default:
            // A constant without a case returns here with no transaction, leaving the shown screen
            // and mCurrentFragment unchanged.
            return;
        }

        // param becomes the new child's arguments; null leaves them unset.
        if (param != null) {
            fragment.setArguments(param);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        
        // With add false, as for the initial list, the replace is not recorded and cannot be
        // popped.
        if (add) {
            fragmentTransaction.addToBackStack(null);
        }
        // The commit is asynchronous; the new child attaches when the manager runs its pending
        // transactions.
        fragmentTransaction.commit();

        mCurrentFragment = fragment;
    }

    @Override
    public boolean onBackPressed() {
        // Only BaseFragment children can consume back; a true from one stops the press here.
        if (mCurrentFragment instanceof BaseFragment) {
            boolean isFinished = ((BaseFragment) mCurrentFragment).onBackPressed();
            if (isFinished) {
                return true;
            }
        }

        // Otherwise the decision falls to BaseFragment's own handling, whose result goes back to
        // the activity.
        return super.onBackPressed();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The analytics session covers this fragment's visible period and is closed in onStop.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }
}
