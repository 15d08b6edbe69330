/*
 * Lets the user register a coupon code typed into three boxes and lists the coupons already
 * registered to the account, each with its usable, used, expired or suspended state. Background
 * tasks carry the CMS calls: CouponLoader fills one list that the fragment and its adapter share,
 * RegisterCoupon sends the joined code, and UseCoupon redeems a tapped usable coupon. A successful
 * register or use starts CouponLoader again, so the list follows the server. Each task reads a
 * text result code and matches it against the constants below to pick a toast. The tab bar, built
 * after the activity is created, is filled with four tabs.
 */
package com.garnodor.zendator.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Coupon;
import com.garnodor.zendator.ui.dialog.CouponDialog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.TabBarView;
import com.garnodor.zendator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CouponManageFragment extends Fragment {
    private static final String TAG = CouponManageFragment.class.getSimpleName();
    /**
     * Result codes are matched with exact, case-sensitive String.equals against the text that
     * CmsClient returns. RegisterCoupon and UseCoupon each check their own subset of codes. In
     * both, any code not matched falls through to the generic no_db_error toast.
     */
    private static final String NA = "NA"; // Success
    private static final String NOCPN = "NOCPN"; // Invalid coupon
    private static final String NOCNT = "NOCNT"; // Invalid content
    private static final String NOMAT = "NOMAT"; // Different items
    private static final String NOUSR = "NOUSR"; // No exist user id
    private static final String EXDAT = "EXDAT"; // Expired coupon
    private static final String CPUSE = "CPUSE"; // Already used coupon
    private static final String NTDID = "NTDID"; // Unregistered device
    private static final String NDUID = "NDUID"; // Different device user
    private static final String STUSE = "STUSE"; // Unavailable coupon
    private static final String DBERR = "DBERR";
    private static final String NXUSR = "NXUSR"; // No exist user id
    private static final String CPREG = "CPREG"; // Already registered coupon
    private static final String EXCOD = "EXCOD"; // No exist coupon code
    private static final String DIBLK = "DIBLK"; // Coupon registration blocked
    private static final String NCDUS = "NCDUS"; // No matched error

    /**
     * These views are looked up in onCreateView and are null before it runs, so every method that
     * touches them must run after the view exists.
     */
    private LinearLayout mListContainer;
    private TextView mNoCouponList;
    private ProgressBar mLoadCoupon;

    private ListView mCouponListView;
    private Button mRegisterButton;

    /**
     * Three boxes hold the coupon code's groups of 5, 4 and 4 characters. The click listener joins
     * them with hyphens.
     */
    private EditText mCouponDigitNumber_01;
    private EditText mCouponDigitNumber_02;
    private EditText mCouponDigitNumber_03;

    private TabBarView mMainTabBarView;

    /**
     * The adapter holds a reference to mCouponContentList, not a copy, so CouponLoader updates the
     * screen by changing that list in place and then notifying the adapter.
     */
    private CouponListAdapter mCouponAdapter;
    private List<Coupon> mCouponContentList;
    /**
     * Kept only so onDestroy can cancel the registration in progress and close its dialog.
     */
    private RegisterCoupon mRegisterCoupon;

    /**
     * Moves focus to the second box once the first holds five characters. For example, typing the
     * fifth character of "ABCDE" jumps the cursor forward, so the user can type the whole code
     * without tapping each box.
     */
    private TextWatcher mReg_01_TextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 5) {
                mCouponDigitNumber_02.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same as the first watcher, but the second box hands focus to the third at four characters.
     * The third box has no watcher, since it is the last.
     */
    private TextWatcher mReg_02_TextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 4) {
                mCouponDigitNumber_03.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TabBarView.TabListener mOnMainTabListener = new TabBarView.TabListener() {
        @Override
        public void onTabUnselected(TabBarView.Tab tab) {
        }

        @Override
        public void onTabSelected(TabBarView.Tab tab) {
        }

        @Override
        public void onTabReselected(TabBarView.Tab tab) {
        }
    };

    /**
     * Validates the three boxes and then starts a RegisterCoupon task. For example, " ABCDE",
     * "FGHI" and "JKLM" pass, because trimming gives lengths 5, 4 and 4. They are sent as
     * "ABCDE-FGHI-JKLM". Any failure shows the same setup_coupon_error toast, so the user is not
     * told which box is wrong.
     */
    View.OnClickListener mRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String couponNumber_01 = mCouponDigitNumber_01.getText().toString();
            String couponNumber_02 = mCouponDigitNumber_02.getText().toString();
            String couponNumber_03 = mCouponDigitNumber_03.getText().toString();

            // Every field must be non-empty, and the trimmed lengths must be 5, 4 and 4. The
            // length checks use trimmed text, and the joined number below uses the trimmed text
            // too.
            if (TextUtils.isEmpty(couponNumber_01) || TextUtils.isEmpty(couponNumber_02)
                    || TextUtils.isEmpty(couponNumber_03)) {
                Toast.makeText(getActivity(), R.string.setup_coupon_error, Toast.LENGTH_SHORT)
                        .show();
            } else if ((couponNumber_01.trim().length() != 5)) {
                Toast.makeText(getActivity(), R.string.setup_coupon_error, Toast.LENGTH_SHORT)
                        .show();
            } else if ((couponNumber_02.trim().length() != 4)) {
                Toast.makeText(getActivity(), R.string.setup_coupon_error, Toast.LENGTH_SHORT)
                        .show();
            } else if ((couponNumber_03.trim().length() != 4)) {
                Toast.makeText(getActivity(), R.string.setup_coupon_error, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Hides the keyboard before the progress dialog appears. The third box is passed
                // because it is the one that normally has focus at this point.
                Util.hideKeyBoard(getActivity(), mCouponDigitNumber_03);
                String couponNumber = couponNumber_01.trim() + "-" + couponNumber_02.trim() + "-"
                        + couponNumber_03.trim();
                // A new task is made for each click and the field is overwritten, so onDestroy can
                // cancel only the most recent registration.
                mRegisterCoupon = new RegisterCoupon();
                mRegisterCoupon.execute(couponNumber);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with a ClassCastException unless the host is an AppCompatActivity. The
        // chained call also needs that activity to have a support action bar.
        AppCompatActivity act = (AppCompatActivity)getActivity();
        act.getSupportActionBar().setLogo(R.drawable.ic_ab_logo);

        // Created here, before onCreateView, so the adapter built there receives this list rather
        // than null. It stays empty until CouponLoader delivers results.
        mCouponContentList = new ArrayList<Coupon>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setup_coupon_management, container, false);
        mListContainer = (LinearLayout)layout.findViewById(R.id.listContainer);
        mNoCouponList = (TextView)layout.findViewById(R.id.noCouponList);
        mLoadCoupon = (ProgressBar)layout.findViewById(R.id.loadCoupon);
        mCouponListView = (ListView)layout.findViewById(R.id.couponListView);
        mRegisterButton = (Button)layout.findViewById(R.id.setup_register_button);

        mCouponDigitNumber_01 = (EditText)layout.findViewById(R.id.couponDigitNumber_01);
        mCouponDigitNumber_01.addTextChangedListener(mReg_01_TextWatcher);

        mCouponDigitNumber_02 = (EditText)layout.findViewById(R.id.couponDigitNumber_02);
        mCouponDigitNumber_02.addTextChangedListener(mReg_02_TextWatcher);

        mCouponDigitNumber_03 = (EditText)layout.findViewById(R.id.couponDigitNumber_03);

        mRegisterButton.setOnClickListener(mRegisterClickListener);

        // The adapter gets the fragment's own list instance. This sharing is what lets
        // notifyDataSetChanged in CouponLoader show new rows.
        mCouponAdapter = new CouponListAdapter(getActivity(), mCouponContentList);
        mCouponListView.setAdapter(mCouponAdapter);

        // Starts in the empty state, showing the no-coupon text and hiding the list, until the
        // first load decides otherwise.
        setCouponListVisibility(false);

        return layout;
    }

    /**
     * Empties the three boxes after a successful registration, or when registration becomes
     * blocked. Clearing the first box does not move focus, because its watcher reacts only at
     * length 5.
     */
    private void clearCoupon() {
        mCouponDigitNumber_01.setText("");
        mCouponDigitNumber_02.setText("");
        mCouponDigitNumber_03.setText("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts here rather than in onCreate because its onPreExecute shows mLoadCoupon,
        // which exists only after onCreateView.
        new CouponLoader().execute();

        // getView() is non-null here because onCreateView has already returned the layout. The
        // transparent indicator hides the tab bar's selection marker.
        mMainTabBarView = (TabBarView)getView().findViewById(R.id.main_tabbarview);
        mMainTabBarView.setTabIndicator(getResources().getDrawable(android.R.color.transparent));

        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.HOME)
                .setCustomView(createTabView(R.drawable.ic_tab_home_normal, "Home")).setTabListener(mOnMainTabListener));

        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.MOVIE)
                .setCustomView(createTabView(R.drawable.ic_tab_best_normal, "Best")).setTabListener(mOnMainTabListener));

        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.TV_SERIES)
                .setCustomView(createTabView(R.drawable.ic_tab_all_normal, "ALL")).setTabListener(mOnMainTabListener));

        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.MY_PAGE)
                .setCustomView(createTabView(R.drawable.ic_tab_zendator_normal, "zendaTor")).setTabListener(mOnMainTabListener));
    }

    /**
     * Inflates with the tab bar as parent but attachToRoot false. The view therefore gets layout
     * params suited to that parent, and addTab is what actually adds it. mMainTabBarView must
     * already be assigned before this is called, which is why the tabs are built after the lookup.
     */
    private View createTabView(int drawableRes, String title) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.slide_menu_tab_menu, mMainTabBarView, false);
        ((ImageView)view.findViewById(R.id.slide_menu_icon_imageview)).setImageResource(drawableRes);
        ((TextView)view.findViewById(R.id.name_textview)).setText(title);
        return view;
    }

    public void selectScreen(MainFragment.ScreenType screen) {
        selectScreen(screen, null);
    }

    public void selectScreen(MainFragment.ScreenType screen, Bundle bundle) {

    }

    /**
     * Turns the three boxes and the button on or off together. CouponLoader calls it from the
     * server's block flag, and RegisterCoupon calls it when it receives DIBLK.
     */
    private void enableRegisterCoupon(boolean enable) {
        mCouponDigitNumber_01.setEnabled(enable);
        mCouponDigitNumber_02.setEnabled(enable);
        mCouponDigitNumber_03.setEnabled(enable);
        mRegisterButton.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Asks the register task to cancel; its isCancelled checks then skip the network result. The
     * task's dialog is also dismissed here so it does not remain on screen after the fragment is
     * gone. Nulling the reference keeps a later call from touching the task again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRegisterCoupon != null) {
            mRegisterCoupon.cancel(true);
            if (mRegisterCoupon.mProgressDialog != null && mRegisterCoupon.mProgressDialog.isShowing()) {
                mRegisterCoupon.mProgressDialog.dismiss();
                mRegisterCoupon.mProgressDialog = null;
            }
            mRegisterCoupon = null;
        }
    }

    /**
     * Fetches the account's coupon list off the main thread and moves it into the shared list. It
     * is started on creation, after a successful registration and after every coupon use that gets
     * a reply.
     */
    private class CouponLoader extends AsyncTask<String, Void, List<Coupon>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadCoupon.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Coupon> doInBackground(String... params) {
            // Cancellation is checked both before and after the blocking CmsClient call. A task
            // cancelled during the request therefore still returns null instead of the list.
            if (isCancelled()) {
                return null;
            }

            List<Coupon> coupons = CmsClient.getInstance().getCouponList();

            if (isCancelled()) {
                return null;
            }

            return coupons;
        }

        @Override
        protected void onPostExecute(List<Coupon> couponList) {
            // The spinner is hidden before any early return, so it never stays visible after a
            // detach, a null result or a cancel.
            mLoadCoupon.setVisibility(View.INVISIBLE);
            if (getActivity() == null) {
                return;
            }
            
            if (couponList == null) {
                setCouponListVisibility(false);
                return;
            }

            if (isCancelled()) {
                setCouponListVisibility(false);
                return;
            }

            // The block flag is read from the first element only, and it decides whether the
            // registration controls are usable. This runs before the single-entry check below, so
            // a blocked account with no coupons still has its controls disabled.
            boolean blocked = couponList.get(0).getBlock();
            if (blocked) {
                enableRegisterCoupon(false);
                Toast.makeText(getActivity(), R.string.block_coupon_registration_message,
                        Toast.LENGTH_SHORT).show();
            } else {
                enableRegisterCoupon(true);
            }

            // A one-element list whose coupon number is null is treated as having no coupons. It
            // keeps the empty state shown and returns before the shared list is touched. Longer
            // lists are sorted newest registration first before display.
            if (couponList.size() == 1) {
                if (couponList.get(0).getCouponNum() == null) {
                    setCouponListVisibility(false);
                    return;
                } else {
                    setCouponListVisibility(true);
                }
            } else {
                sort(couponList);
                setCouponListVisibility(true);
            }

            // The shared list is refilled in place, never replaced. Replacing it would leave the
            // adapter pointing at the old list.
            mCouponContentList.clear();
            mCouponContentList.addAll(couponList);

            mCouponAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the hyphen-joined code given as params[0] and reports the outcome as a toast. The
     * reply is a list whose first element carries the result code in getError().
     */
    private class RegisterCoupon extends AsyncTask<String, Void, List<Coupon>> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built from getActivity(), so the task must be started while the
            // fragment is attached. setCanceledOnTouchOutside(false) stops a stray tap from hiding
            // it while the request runs.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getActivity().getString(R.string.registering_coupon));
            mProgressDialog.show();
        }

        @Override
        protected List<Coupon> doInBackground(String... params) {
            List<Coupon> error = null;
            if (isCancelled()) {
                return null;
            }

            error = CmsClient.getInstance().registerCoupon(params[0]);
            if (isCancelled()) {
                return null;
            }

            return error;
        }

        @Override
        protected void onPostExecute(List<Coupon> error) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // A cancelled task, or one whose fragment has left its activity, returns without a
            // toast. A null result from a failed request shows the server error.
            if (isCancelled() || getActivity() == null) {
                return;
            }
            if (error == null) {
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                return;
            } else if (isCancelled()) {
                return;
            }

            // Success (NA) clears the boxes and reloads the list so the new coupon appears. DIBLK
            // clears the boxes and also disables them. Every other known code only shows its
            // message and leaves the typed code in place, so the user can correct it.
            String result = error.get(0).getError();
            if (result.equals(NA)) {
                clearCoupon();
                Toast.makeText(getActivity(), R.string.success_register_coupon, Toast.LENGTH_SHORT)
                        .show();
                new CouponLoader().execute();
            } else if (result.equals(EXCOD)) {
                Toast.makeText(getActivity(), R.string.no_exist_coupon_code, Toast.LENGTH_SHORT)
                        .show();
            } else if (result.equals(NXUSR)) {
                Toast.makeText(getActivity(), R.string.no_exist_user_id, Toast.LENGTH_SHORT).show();
            } else if (result.equals(CPREG)) {
                Toast.makeText(getActivity(), R.string.already_registered_coupon,
                        Toast.LENGTH_SHORT).show();
            } else if (result.equals(EXDAT)) {
                Toast.makeText(getActivity(), R.string.expired_coupon, Toast.LENGTH_SHORT).show();
            } else if (result.equals(CPUSE)) {
                Toast.makeText(getActivity(), R.string.already_used_coupon, Toast.LENGTH_SHORT)
                        .show();
            } else if (result.equals(NTDID)) {
                Toast.makeText(getActivity(), R.string.unregistered_device, Toast.LENGTH_SHORT)
                        .show();
            } else if (result.equals(NDUID)) {
                Toast.makeText(getActivity(), R.string.different_device_user, Toast.LENGTH_SHORT)
                        .show();
            } else if (result.equals(DIBLK)) {
                clearCoupon();
                enableRegisterCoupon(false);
                Toast.makeText(getActivity(), R.string.block_coupon_registration_message,
                        Toast.LENGTH_SHORT).show();
            } else if (result.equals(STUSE)) {
                Toast.makeText(getActivity(), R.string.unavailable_coupon, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(getActivity(), R.string.no_db_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Redeems one coupon for one content item, using the id and content id copied from the tapped
     * row. Unlike RegisterCoupon, it checks for cancellation only after the CmsClient call.
     */
    private class UseCoupon extends AsyncTask<Void, Void, String> {
        private ProgressDialog mProgressDialog = null;
        private int mCouponId;
        private String mContentId;

        public UseCoupon(int couponId, String contentId) {
            mCouponId = couponId;
            mContentId = contentId;

        }

        @Override
        protected String doInBackground(Void... params) {
            String error = null;
            error = CmsClient.getInstance().requestCoupon(mCouponId, mContentId);

            if (isCancelled()) {
                return null;
            }

            return error;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getActivity().getString(R.string.processing_coupon));
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String error) {
            // The dialog is dismissed before the result is examined, so it closes on every
            // outcome, including a null one.
            super.onPostExecute(error);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // A null reply means the request failed or was cancelled. It shows the server error
            // and reloads nothing.
            if (error == null) {
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                if (error.equals(NA)) {
                    Toast.makeText(getActivity(), R.string.success_use_coupon, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NOCPN)) {
                    Toast.makeText(getActivity(), R.string.invalid_coupon, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NOCNT)) {
                    Toast.makeText(getActivity(), R.string.invalid_content, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NOMAT)) {
                    Toast.makeText(getActivity(), R.string.different_items, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NOUSR)) {
                    Toast.makeText(getActivity(), R.string.no_exist_user_id, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(EXDAT)) {
                    Toast.makeText(getActivity(), R.string.expired_coupon, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(CPUSE)) {
                    Toast.makeText(getActivity(), R.string.already_used_coupon, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NTDID)) {
                    Toast.makeText(getActivity(), R.string.unregistered_device, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NDUID)) {
                    Toast.makeText(getActivity(), R.string.different_device_user,
                            Toast.LENGTH_SHORT).show();
                } else if (error.equals(STUSE)) {
                    Toast.makeText(getActivity(), R.string.unavailable_coupon, Toast.LENGTH_SHORT)
                            .show();
                } else if (error.equals(NCDUS)) {
                    Toast.makeText(getActivity(), R.string.no_matched_error, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_db_error, Toast.LENGTH_SHORT).show();
                }

                // Any non-null code, success or error, triggers a reload of both the coupon list
                // and the purchase list. After a success this lets the row's status change from
                // usable to used.
                new CouponLoader().execute();
                new PurchaseListLoader().execute();
            }
        }
    }

    /**
     * Refreshes the purchase list in the background and returns nothing. Whatever
     * fetchAllPurchaseList stores is not read here.
     */
    private class PurchaseListLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            CmsClient.getInstance().fetchAllPurchaseList();
            return null;
        }
    }

    /**
     * Sorts in place by registration date, newest first, because the comparator calls obj2's
     * compareTo with obj1. For example, values 1, 3, 2 come out as 3, 2, 1.
     */
    private void sort(List<Coupon> result) {
        Collections.sort(result, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon obj1, Coupon obj2) {
                return obj2.getRegDate().compareTo(obj1.getRegDate());
            }
        });
    }

    /**
     * true shows the list container and hides the no-coupon text; false does the opposite.
     * INVISIBLE is used rather than GONE, so each hidden view keeps its space in the layout.
     */
    private void setCouponListVisibility(boolean visibility) {
        if (visibility) {
            mNoCouponList.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            mNoCouponList.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds each coupon in the shared list to a row and opens a confirmation dialog when the user
     * taps a usable one. Its item count and items are read from that list live, so they always
     * match the fragment's current contents.
     */
    private class CouponListAdapter extends BaseAdapter {
        private static final int TYPE_MAX_COUNT = 2;

        private Activity mActivity;
        private LayoutInflater mInflater;
        private List<Coupon> mCouponContentList;
        private CouponDialog mDialog;

        /**
         * Today's date as an eight-digit yyyyMMdd string, taken once when the adapter is built.
         * Every row's expiry check compares against this same value.
         */
        private String mDate;
        private Resources mRes;

        /**
         * Caches the four TextViews on each row view, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            public TextView mCouponKind;
            public TextView mCouponNumber;
            public TextView mValidPeriod;
            public TextView mStatus;
        }

        public CouponListAdapter(Activity act, List<Coupon> couponList) {
            super();

            mActivity = act;
            mCouponContentList = couponList;
            mInflater = mActivity.getLayoutInflater();
            mRes = mActivity.getResources();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            mDate = formatter.format(new Date(System.currentTimeMillis()));
        }

        @Override
        public int getCount() {
            return mCouponContentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCouponContentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // A new row is inflated only when the ListView offers no recycled view. Either way the
            // holder is then read back from the tag.
            if (contentView == null) {
                contentView = mInflater.inflate(R.layout.list_item_setup_coupon_management,
                        null);

                ViewHolder holder = new ViewHolder();
                holder.mCouponKind = (TextView)contentView.findViewById(R.id.coupon_kind);
                holder.mCouponNumber = (TextView)contentView.findViewById(R.id.coupon_number);
                holder.mValidPeriod = (TextView)contentView.findViewById(R.id.valid_period);
                holder.mStatus = (TextView)contentView.findViewById(R.id.status);
                contentView.setTag(holder);
            }

            final ViewHolder viewHolder = (ViewHolder)contentView.getTag();

            final Coupon coupon = mCouponContentList.get(position);

            viewHolder.mCouponKind.setText(coupon.getContentName());
            viewHolder.mCouponNumber.setText(coupon.getCouponNum());
            viewHolder.mValidPeriod.setText(convert(coupon.getDate()));
            // Suspension takes priority over the status code. For an "R" coupon, the expiry date
            // string is compared lexically with mDate. This orders correctly only when both
            // strings are eight digits in yyyyMMdd form. For example, "12345677" compared with
            // "12345678" is below zero, so that row shows as expired. "U" rows keep normal
            // colours, and every other status shows as expired.
            if (coupon.getSuspend()) {
                viewHolder.mStatus.setText(R.string.setup_coupon_suspend);
                setTextColor(false, viewHolder.mCouponKind, viewHolder.mCouponNumber,
                        viewHolder.mValidPeriod, viewHolder.mStatus);
            } else {
                if (coupon.getStatus().equals("R")) {
                    if (coupon.getDate().toString().compareTo(mDate.toString()) < 0) {
                        viewHolder.mStatus.setText(R.string.setup_coupon_expired);
                        setTextColor(false, viewHolder.mCouponKind, viewHolder.mCouponNumber,
                                viewHolder.mValidPeriod, viewHolder.mStatus);
                    } else {
                        viewHolder.mStatus.setText(R.string.setup_coupon_usable);
                        setTextColor(true, viewHolder.mCouponKind, viewHolder.mCouponNumber,
                                viewHolder.mValidPeriod, viewHolder.mStatus);
                    }
                } else if (coupon.getStatus().equals("U")) {
                    viewHolder.mStatus.setText(R.string.setup_coupon_used);
                    setTextColor(true, viewHolder.mCouponKind, viewHolder.mCouponNumber,
                            viewHolder.mValidPeriod, viewHolder.mStatus);
                } else {
                    viewHolder.mStatus.setText(R.string.setup_coupon_expired);
                    setTextColor(false, viewHolder.mCouponKind, viewHolder.mCouponNumber,
                            viewHolder.mValidPeriod, viewHolder.mStatus);
                }
            }

            // A new listener is set on every bind, so a recycled row opens the dialog for the
            // coupon it now shows, not the one it first showed.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whether a row can be used is decided by comparing the displayed status text
                    // with the usable string. The label set above is therefore also the gate for
                    // redeeming.
                    if (viewHolder.mStatus.getText().equals(mRes.getString(R.string.setup_coupon_usable))) {
                        mDialog = new CouponDialog( mActivity,
                                String.format(mRes.getString(R.string.coupon_use_message), coupon.getContentName()));
                        
			            // The dialog is made 100 pixels narrower than the screen width that Util
			            // reports. For example, 1080 gives a width of 980.
			            Point point = Util.getScreenSize();
				        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( point.x - 100, ViewGroup.LayoutParams.WRAP_CONTENT );
                        mDialog.setDialogWidth(params);
                        mDialog.show();

                        mDialog.getCancel().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });

                        // The dialog closes before UseCoupon starts, so the task's own progress
                        // dialog replaces it rather than stacking on top of it.
                        mDialog.getConfirm().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                int couponId = coupon.getId();
                                String contentId = coupon.getContentId();
                                new UseCoupon(couponId, contentId).execute();
                            }
                        });
                    }
                }
            });

            return contentView;
        }

        /**
         * Inserts dots after the fourth and sixth characters. For example, "12345678" becomes
         * "1234.56.78". Input shorter than six characters throws StringIndexOutOfBoundsException.
         */
        private String convert(String date) {
            return date.substring(0, 4) + "." + date.substring(4, 6) + "."
                    + date.substring(6);
        }

        /**
         * true gives usable-looking colours, with the coupon number in main_color and the rest in
         * nero. false paints all four views in expired_color.
         */
        private void setTextColor(boolean visibility, TextView couponKind, TextView couponNumber,
                TextView validPeriod, TextView status) {
            if (visibility) {
                couponKind.setTextColor(mRes.getColor(R.color.nero));
                couponNumber.setTextColor(mRes.getColor(R.color.main_color));
                validPeriod.setTextColor(mRes.getColor(R.color.nero));
                status.setTextColor(mRes.getColor(R.color.nero));
            } else {
                couponKind.setTextColor(mRes.getColor(R.color.expired_color));
                couponNumber.setTextColor(mRes.getColor(R.color.expired_color));
                validPeriod.setTextColor(mRes.getColor(R.color.expired_color));
                status.setTextColor(mRes.getColor(R.color.expired_color));
            }
        }
    }
    
    /**
     * The analytics session is started here and ended in onStop, so it covers the time the
     * fragment is started. Both calls use the activity's base context.
     */
    @Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity().getBaseContext(),
				"YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
