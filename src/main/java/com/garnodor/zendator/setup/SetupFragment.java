/*
 * Shows the settings screens as child fragments in the fragment's own container, starting from the
 * settings menu list. selectFragment maps each FragmentType to a new child, applies optional
 * arguments, replaces the container and records the child in mCurFragment. onBackPressed offers
 * back presses to that child before BaseFragment. onCreate sets the action bar logo and title, so
 * the host must be an AppCompatActivity with a support action bar. onStart and onStop open and
 * close a Flurry session using the activity's base context.
 */
package com.garnodor.zendator.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator2.R;

public class SetupFragment extends BaseFragment {
    
    private final static String TAG = SetupFragment.class.getSimpleName();

    /**
     * Last child placed by selectFragment, or the child re-read after restore; the target of
     * back-press delegation.
     */
    private Fragment mCurFragment;

    public static enum FragmentType {
        SETUP_MENU_LIST,
        ACCOUNT,
        PLAY_MODE,
        DEVICE_MANAGE,
        STORAGE_CHANGE,
        CACHE_DELETE,
        COUPON_MANAGE,
        USE_GUIDE,
        FAQ,
        EMAIL_INQUERY,
        SEARCH
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.action_settings);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_fragment_frame, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null bundle means first creation, so the menu list is placed. Otherwise the child
        // manager has restored the previous child, so only the reference is re-read; it is null if
        // the container was empty.
        if (savedInstanceState == null) {
            selectFragment(FragmentType.SETUP_MENU_LIST, null, false);
        } else {
            mCurFragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }


    /**
     * Creates a new child on each call. Without addToBackStack the replaced child is discarded;
     * with it, a pop brings it back. A null args leaves the new fragment's arguments unset.
     */
    public void selectFragment(FragmentType type, Bundle args, boolean addToBackStack) {
        Fragment frag = null;
        switch(type) {
            case SETUP_MENU_LIST:
                frag = new SetupMenuListFragment();
                break;

            case ACCOUNT:
                frag = new AccountSetupFragment();
                break;

            case PLAY_MODE:
                frag = new PlayModeSetupFragment();
                break;

            case DEVICE_MANAGE:
                frag = new DeviceManageSetupFragment();
                break;

            case STORAGE_CHANGE:
                frag = new StorageChangeSetupFragment();
                break;

            case CACHE_DELETE:
                frag = new CacheDeleteSetupFragment();
                break;

            case COUPON_MANAGE:
                frag = new CouponManageFragment();
                break;

            case USE_GUIDE:
                frag = new UseGuideSetupFragment();
                break;

            case FAQ:
                frag = new FAQSetupFragment();
                break;

            case EMAIL_INQUERY:
                frag = new EmailInquirySetupFragment();
                break;


            case SEARCH:
                frag = new SearchMenuFragment();
                break;

            default:
                // Every enum constant has a case above, so this branch is not reached with the
                // current constants.
                return;
        }
        if (args != null) {
            frag.setArguments(args);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, frag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
        // Set as soon as the transaction is scheduled, before commit() has attached the fragment.
        mCurFragment = frag;
    }

    /**
     * Returns to the root settings menu without a back stack entry.
     */
    public void current() {
    	selectFragment(FragmentType.SETUP_MENU_LIST, null, false);
    }


    @Override
    public boolean onBackPressed() {
        // Only a BaseFragment child can consume the press; otherwise BaseFragment's default result
        // is used.
        if ((mCurFragment instanceof BaseFragment) && ((BaseFragment) mCurFragment).onBackPressed()) {
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the activity's base context for both start and end, so the pair refers to the same
        // context.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }


}
