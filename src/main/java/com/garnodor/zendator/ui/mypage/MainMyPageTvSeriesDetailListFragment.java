/*
 * Shows the purchased episodes of one TV season on the my-page screen, and hosts a two-page study
 * flow (studying and result) on top of that list. onCreate reads the season id and a parcelled
 * series from the arguments, and onActivityCreated wires the list, buttons and child pagers.
 * onResume then starts a TvSeriesLoader that refetches the series, keeps only purchased episodes
 * in mEpisodeList and calls updateViews. Row and season buttons pass through login, device,
 * storage and network checks before calling GoogleBilling, UpdatePurchaseThread or
 * CmsDownloadManager. Their callbacks reach the views through mUiHandler. A study tap opens
 * MainMyPageStudyDialogActivity for a result, and onActivityResult forwards the chosen type to the
 * OnStudyClickListener, which swaps the main pager for the study view pager.
 */
package com.garnodor.zendator.ui.mypage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.UpdatePurchaseThread;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator.ui.tvseries.TvSeriesDetailSummaryListAdapter;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.taptwo.android.widget.NonSwipeableViewPager;

/**
 * 마이페이지 > TV 시리즈 상세 에피소드 리스트 화면
 */
public class MainMyPageTvSeriesDetailListFragment extends Fragment {
    private static final String TAG = MainMyPageTvSeriesDetailListFragment.class.getSimpleName();

    /**
     * Episode list view, bound in onActivityCreated and fed by mEpisodeListAdapter.
     */
    private ListView lvTvSeries;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment. Purchase
     * and download callbacks post view updates through it instead of touching views directly.
     */
    private Handler mUiHandler = new Handler();

    /**
     * Root of the inflated layout, kept from onCreateView; every findViewById in this class goes
     * through it, so it must exist before onActivityCreated runs.
     */
    private View mHeaderView;

    private TextView mTitle;

    /**
     * Page indexes inside viewPager. They must match the order in which onActivityCreated adds the
     * two fragments. They also form the "android:switcher:<viewId>:<index>" tags used to find
     * restored pages.
     */
    public static final int FRAGMENT_STUDYING = 0;
    public static final int FRAGMENT_RESULT = 1;
    /**
     * Assigned only at the end of onActivityCreated; every listener that switches pages reads it,
     * so those listeners rely on user actions arriving after that point.
     */
    private NonSwipeableViewPager viewPager;
    private MainMyPageStudyingFragment studyingFragment;
    private MainMyPageStudyResultFragment resultFragment;



    /**
     * Study categories built by refreshPurchaseContents. Each entry's number is the list size at
     * the moment it is added, so numbers run 0, 1, 2 in insertion order.
     */
    private ArrayList<StudyCategory> lists;
    /**
     * Category the user last picked; set by a row study tap or by onStudyClick, and read again in
     * onActivityResult and in onResume after a permission request.
     */
    private StudyCategory currentStudyCategory;


    private TvSeriesDetailSummaryListAdapter mSummaryListAdapter;
    private MyPageTvSeriesDetailEpisodeListAdapter mEpisodeListAdapter;
    /**
     * The same list object is handed to mEpisodeListAdapter, so TvSeriesLoader clears and refills
     * it in place; assigning a new list after onActivityCreated would leave the adapter showing
     * the old one.
     */
    private List<Episode> mEpisodeList;
    /**
     * Comes from the "series" argument, and the loader replaces it after each successful fetch;
     * onResume needs its id to start the loader.
     */
    private TvSeries mTvSeries;
    /**
     * Set only by TvSeriesLoader, so it stays null until the first fetch returns a series; the
     * season purchase and download buttons treat null as "not loaded yet".
     */
    private TvSeries mTvSeriesContent;
    /**
     * A new loader is created and started on every onResume.
     */
    private TvSeriesLoader mTvSeriesLoader;
    private String mSeasonId = null;
    /**
     * Raised just before the storage permission request and consumed by the next onResume, which
     * runs the study start that was put off.
     */
    private boolean isPermissionRequest;
    /**
     * Study type from the last onStudyClick, kept so onResume can restart the same study after the
     * permission prompt.
     */
    private int curType;


    /**
     * Titles that are equal once each "[" and the digits right after it are removed (case ignored)
     * sort by the number from extractNumber; all other titles use case-sensitive compareTo. For
     * "Ep[3] A" and "Ep[12] A" both stripped titles are "Ep] A", so the result is 3 - 12 = -9 and
     * "Ep[3] A" sorts first.
     */
    Comparator<StudyCategory> titleComparator = new Comparator<StudyCategory>() {
        @Override
        public int compare(StudyCategory o1, StudyCategory o2) {
            if (o1.getTitle().replaceAll("\\[(\\d*)", "").equalsIgnoreCase(o2.getTitle().replaceAll("\\[(\\d*)", "")))
                return extractNumber(o1.getTitle()) - extractNumber(o2.getTitle());
            return o1.getTitle().compareTo(o2.getTitle());
        }

        // Removes each whitespace character together with any digits that follow it, then drops
        // every non-digit and parses what is left. "Ep[3] A" gives 3, "Ep[3] 2" also gives 3
        // because " 2" is removed first, and a title with no digits gives 0. A digit run beyond
        // int range makes parseInt throw NumberFormatException.
        int extractNumber(String title) {
            int n = 0;
            title = title.replaceAll("\\s(\\d*)", "");
            title = title.replaceAll("\\D", "");
            if (title.isEmpty()) return n;

            n = Integer.parseInt(title);
            return n;
        }
    };




    /**
     * Orders categories by ascending getNo(). It returns 1 whenever o1's number is greater than or
     * equal to o2's, so it never returns 0.
     */
    Comparator<StudyCategory> numberComparator = new Comparator<StudyCategory>() {
        @Override
        public int compare(StudyCategory o1, StudyCategory o2) {
            if (o1.getNo() >= o2.getNo()) return 1;
            return -1;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required; without them the fragment fails fast rather than showing an
        // empty screen.
        Bundle args = getArguments();

        if (args == null) {
            throw new NullPointerException("Arguments can't be null");
        }

        // An empty seasonId is rejected the same way as a missing one.
        String seasonId = args.getString("seasonId");
        if (seasonId == null || seasonId.length() == 0)
            throw new NullPointerException("Arguments should include a seasonId");

        mEpisodeList = new ArrayList<Episode>();

        mSeasonId = seasonId;

        try {
            // Any exception here, including the explicit one for a missing series, is caught
            // below, which leaves mTvSeries null and mEpisodeList empty.
            TvSeries tvSeries = (TvSeries)args.getParcelable("series");

            if (tvSeries == null) {
                throw new NullPointerException("tvseries can't be null");
            }

            mTvSeries = tvSeries;

            // Until the first TvSeriesLoader result, the list holds every episode of the parcelled
            // series, not only purchased ones.
            mEpisodeList = new ArrayList<Episode>();
            mEpisodeList.addAll(mTvSeries.getEpisodes());

        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned as the fragment's root; the fragment manager
        // attaches it to the container.
        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_tvseries_detail_list, null, false);
        return mHeaderView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The series is refetched on every resume so purchases made elsewhere show up. A loader
        // started by an earlier resume is not cancelled here.
        mTvSeriesLoader = new TvSeriesLoader(mTvSeries.getId());
        mTvSeriesLoader.execute();
        // Shows the current list right away; the loader calls updateViews again once its fetch
        // completes.
        updateViews();
        // The permission request goes to the activity, so this fragment learns the outcome only
        // when it resumes after the system dialog closes. With permission granted the study loads
        // from the database; otherwise it falls back to refresh for the same type and category.
        if (isPermissionRequest) {
            isPermissionRequest = false;
            if (checkPermission()) {
                // mainPager is set INVISIBLE, so it keeps its space, while the study pager is
                // shown on its first page.
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                studyingFragment.refreshFromDB(curType, currentStudyCategory);
            } else {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                studyingFragment.refresh(curType, currentStudyCategory);
            }
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and onActivityCreated
     * installs the one this screen uses.
     */
    public void setListener(OnStudyClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Final local list captured by the pager adapter below; entries are added in page-index
        // order.
        ArrayList<Fragment> fragments = new ArrayList<>();
        lvTvSeries = (ListView) mHeaderView.findViewById(R.id.lvTvSeriesDetailList);

        mTitle = (TextView) mHeaderView.findViewById(R.id.mypage_tvseries_detail_list_title);

        // mTvSeries may already be set from the arguments, so the title appears before the loader
        // returns.
        if (mTvSeries != null)
            mTitle.setText(mTvSeries.getTitle());

        lists = new ArrayList<>();
        // Builds the study categories synchronously from the purchase lists CmsClient holds at
        // this moment.
        refreshPurchaseContents();

        mHeaderView.findViewById(R.id.mypage_tvseries_detail_list_other_episode_purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the user to the full season detail page; the cast assumes the parent
                // fragment is a MainFragment and throws ClassCastException otherwise.
                if (mSeasonId == null)
                    return;

                // 페이지 이동
                Bundle args = new Bundle();
                args.putString("seasonId", mSeasonId);
                MainFragment fragment = (MainFragment) getParentFragment();
                fragment.selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, args, true);
            }
        });

        mHeaderView.findViewById(R.id.mypage_tvseries_detail_list_purchase_button).setOnClickListener(mPurchaseButtonClickListener);
        mHeaderView.findViewById(R.id.mypage_tvseries_detail_list_download_button).setOnClickListener(mDownloadButtonClickListener);
        // Sharing mEpisodeList with the adapter is what lets the loader and updateViews refresh
        // the rows without a new adapter.
        mEpisodeListAdapter = new MyPageTvSeriesDetailEpisodeListAdapter(getActivity(), mEpisodeList);
        mEpisodeListAdapter.setOnPurchaseButtonClickListener(mOnEpisodePurchaseButtonClickListener);
        mEpisodeListAdapter.setOnDownloadButtonClickListener(mOnEpisodeDownloadButtonClickListener);
        mEpisodeListAdapter.setOnPlayButtonClickListener(mOnEpisodePlayButtonClickListener);
        mEpisodeListAdapter.setListener(new MyPageTvSeriesDetailEpisodeListAdapter.OnTVListBtnClickListener() {
            @Override
            public void onListStudyClick(int position) {
                // Builds a category numbered 0 from the tapped episode and opens the first study
                // menu; the option picked there comes back through onActivityResult.
                Episode episode = mEpisodeList.get(position);
                currentStudyCategory = new StudyCategory(0,episode.getId(),episode.getTitle(),episode.getKeyExpressionUrl());
                showDialog(MainMyPageStudyDialogActivity.TYPE_FIRST_DEPTH);
            }
        });
        lvTvSeries.setAdapter(mEpisodeListAdapter);

        // FragmentPagerAdapter files its pages under "android:switcher:<viewId>:<position>" tags.
        // Looking them up reuses pages restored by the child fragment manager instead of creating
        // duplicates, and the listeners below are attached again either way.
        Fragment restoredResult = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + FRAGMENT_RESULT);
        Fragment restoredStudying = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + FRAGMENT_STUDYING);
        resultFragment = restoredResult instanceof MainMyPageStudyResultFragment ? (MainMyPageStudyResultFragment) restoredResult : new MainMyPageStudyResultFragment();
        studyingFragment = restoredStudying instanceof MainMyPageStudyingFragment ? (MainMyPageStudyingFragment) restoredStudying : new MainMyPageStudyingFragment();
        // Each callback switches between the two layers: home and an empty favourite list return
        // to mainPager and hide the study pager (GONE); a result opens page 1 and a check-up
        // reopens page 0.
        studyingFragment.setListener(new MainMyPageStudyingFragment.OnStudyingListener() {
            @Override
            public void onHomeClick() {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onEmptyFavorite() {
                // The alert activity is started on its own, not for a result, so onActivityResult
                // is not involved.
                Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
                intent.putExtra("type", MainMyPageStudyDialogActivity.TYPE_ALERT);
                intent.putExtra("content", "즐겨찾기가 없습니다.");
                startActivity(intent);
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onResult(Map<Integer, Boolean> wrongNumbers, int totals, StudyCategory category,List<KeyExpressionListItem> listItems) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
                resultFragment.refresh(wrongNumbers, totals,category,listItems);
            }

            @Override
            public void onGoCheckUp(int type,StudyCategory category) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                studyingFragment.refresh(type,category);
            }
        });

        // Home returns to mainPager. A retry of the wrong answers restarts page 0 with only the
        // items it is given, and a full retry restarts page 0 with the type and category alone.
        resultFragment.setListener(new MainMyPageStudyResultFragment.OnResultClickListener() {
            @Override
            public void onHomeClick() {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onReWrongClick(int type, StudyCategory category,List<KeyExpressionListItem> listItems) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                studyingFragment.refresh(type, category,listItems);
            }

            @Override
            public void onReAllClick(int type,StudyCategory category) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                studyingFragment.refresh(type,category);
            }
        });


        // Receives the study type chosen in the dialog activity through onActivityResult.
        setListener(new OnStudyClickListener() {

            @Override
            public void onStudyClick(int type, StudyCategory category) {
                // Kept in fields so onResume can repeat the start once the permission dialog
                // returns.
                curType = type;
                currentStudyCategory = category;
                // The category id must be a decimal integer; any other text makes parseInt throw
                // NumberFormatException.
                int num = Integer.parseInt(category.getId());
                // 이 콘텐츠들은 DB에서 불러오므로 저장소 권한이 필요
                if (num == 660 || num == 347 || num == 475 || num == 634) {
                    if (checkPermission()) {
                        mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(0);
                        studyingFragment.refreshFromDB(type, category);
                    }
                    else {
                        // Marks the pending start before asking; the request is made on the
                        // activity with code 7, and the work resumes in onResume, not in a
                        // permission callback here.
                        isPermissionRequest = true;
                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }
                else {
                    mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(0);
                    studyingFragment.refresh(type, category);
                }
            }
        });
        // Studying is added first and result second, matching FRAGMENT_STUDYING and
        // FRAGMENT_RESULT and the setCurrentItem(0) and setCurrentItem(1) calls.
        fragments.add(studyingFragment);
        fragments.add(resultFragment);
        viewPager = (NonSwipeableViewPager) mHeaderView.findViewById(R.id.viewPager);
        // Built on the child fragment manager so the pages are nested in this fragment; getItem is
        // only asked for a page when no fragment already sits under that page's tag.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration follows the view lifecycle and is paired with the unregister in
        // onDestroyView, so the bus never holds this fragment after its view is gone.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }


    /**
     * Refetches one series by id and turns it into the purchased-episode list that the adapter
     * shows.
     */
    private class TvSeriesLoader extends AsyncTask<Void, Void, TvSeries> {
        private String mTvSeriesId;

        public TvSeriesLoader(String seriesId) {
            // The id is stored before the check, but an empty id still throws
            // IllegalArgumentException, so no loader ever runs with an empty id.
            mTvSeriesId = seriesId;

            if (Util.isEmpty(seriesId)) {
                throw new IllegalArgumentException("seriesId can't be empty.");
            }
        }

        @Override
        protected TvSeries doInBackground(Void... voids) {
            // A cancelled task returns null, which onPostExecute ignores.
            if (isCancelled())
                return null;

            return CmsClient.getInstance().getTvSeries(mTvSeriesId);
        }

        @Override
        protected void onPostExecute(TvSeries tvSeries) {
            // A cancelled task or a null fetch keeps the previous list and title untouched.
            if (isCancelled())
                return;

            if (tvSeries == null)
                return;

            // Both fields are set here, so from now on the season purchase and download buttons
            // have content to work with.
            mTvSeries =  tvSeries;
            mTvSeriesContent = tvSeries;

            // 화면에 표시할 에피소드 만들기
            mEpisodeList.clear();
            // Rebuilds the shared list in place. For a season of 10 episodes of which 3 are
            // purchased, the list ends with those 3 in series order, and a series without episodes
            // leaves it empty.
            if (mTvSeries.getEpisodes() != null) {
                for (Episode episode : mTvSeries.getEpisodes()) {
                    if (CmsClient.getInstance().isProductPurchased(episode)) {
                        mEpisodeList.add(episode);
                    }
                }
            }

            updateViews();
        }
    }

    /**
     * Buys a single episode: it requires login, then a valid row, then starts Play billing for
     * that episode's product id.
     */
    private MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener mOnEpisodePurchaseButtonClickListener = new MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener() {
        @Override
        public void onClick(View view, int position) {
            if (!CmsClient.getInstance().isLogin()) {
                // 로그인 화면으로 들어가야 함
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // "initApp" is passed to LoginActivity on every login redirect in this class.
                intent.putExtra("initApp", true);
                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_purchase_after_login), Toast.LENGTH_SHORT).show();
                return;
            }

            // Guards against a tap that arrives after the list has shrunk.
            if (position < 0 || position >= mEpisodeList.size()) {
                return;
            }

            final Episode episode = mEpisodeList.get(position);

            if (episode == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Play billing result handling: a user cancel is silent. "Already owned" re-registers
            // the product with the server by product id alone, any other failure shows a toast,
            // and a success sends the full Purchase to the server with the "google" channel.
            GoogleBilling.getInstance().purchaseAsync(getActivity(), episode.getProductId(), new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
                            return;
                        else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                            // Only the product id is sent here, because a failed purchase returns
                            // no Purchase object.
                            UpdatePurchaseThread updatePurchaseThread = new UpdatePurchaseThread(getActivity(), episode.getProductId());
                            updatePurchaseThread.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    Log.i(TAG, "purchase update result: " + success);
                                    if (success) {
                                        // The purchase list is refreshed before the views.
                                        // updateViews only tells the adapter to redraw;
                                        // mEpisodeList itself is refiltered on the next
                                        // TvSeriesLoader run.
                                        CmsClient.getInstance().fetchAllPurchaseList();
                                        // Skips the UI update once the fragment has left its
                                        // activity. The failure branch makes the same check inside
                                        // the posted runnable, because the activity can go away
                                        // before the runnable runs.
                                        if (getActivity() == null)
                                            return;
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateViews();
                                            }
                                        });
                                    } else {
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                BLDialog dialog = new BLDialog(getActivity());
                                                dialog.setTitle("결제 에러");
                                                dialog.setMessage("[2013]쎔 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
                                                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                            // The thread is started only after its listener is set, so the result
                            // cannot be missed.
                            updatePurchaseThread.start();
                        } else {
                            Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
                        }

                        return;
                    }

                    // 구매 성공 진행
                    UpdatePurchaseThread updatePurchaseThread = new UpdatePurchaseThread(getActivity(), "google", purchase);
                    updatePurchaseThread.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.i(TAG, "purchase update result: " + success);
                            if (success) {
                                CmsClient.getInstance().fetchAllPurchaseList();
                                if (getActivity() == null)
                                    return;
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViews();
                                    }
                                });
                            } else {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        BLDialog dialog = new BLDialog(getActivity());
                                        dialog.setTitle("결제 에러");
                                        dialog.setMessage("[2013]쎔 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
                                        dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    });
                    updatePurchaseThread.start();
                }
            });
        }
    };
    /**
     * Request code passed with the storage permission request in onStudyClick.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7;
    /**
     * Downloads one episode after checks in a fixed order: storage mounted, logged in, this device
     * registered, then network. Each failing check shows its own screen or dialog and stops, so
     * the user has to tap again afterwards.
     */
    private MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener mOnEpisodeDownloadButtonClickListener = new MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener() {
        @Override
        public void onClick(View view, int position) {
            if (!Storages.isStorageMounted()) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            if (!CmsClient.getInstance().isLogin()) {
                // 로그인 화면으로 들어가야 함
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
                return;
            }

            // With fewer than two registered devices (0 or 1) the user may register this one; with
            // two or more the manage dialog lists them so one can be removed first.
            if (!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                // 먼저 등록을 요청
                List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                if (deviceList.size() < 2) {
                    DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
                    dialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.d(TAG, "device register success: " + success);
                        }
                    });
                    dialog.show();
                } else {
                    DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
                    dialog.setDeviceList(deviceList);
                    dialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.d(TAG, "device manage success: " + success);
                        }
                    });
                    dialog.show();
                }

                return;
            }

            final Episode episode = mEpisodeList.get(position);
            if (episode == null)
                return;

            // Off Wi-Fi, the download goes ahead only through ChargeNetworkDownloadDialog when
            // mobile-data downloads are allowed in settings. Otherwise ChargeNetworkEnableDialog
            // offers the Wi-Fi picker or the app's SetupActivity. On Wi-Fi the download starts at
            // once.
            if (!Util.isWifiNetworkEnabled()) {
                // 3g/LTE 망 사용을 강제로 하는 경우
                if (Settings.getInstance().getChargeNetworkEnabled()) {
                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "android.net.wifi.PICK_WIFI_NETWORK" is the platform action that
                            // opens the Wi-Fi network picker.
                            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadContent(episode);
                        }
                    });
                    dialog.show();
                } else {
                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                        }
                    });
                    dialog.show();
                }
            } else {
                downloadContent(episode);
            }
        }
    };

    /**
     * Plays an already downloaded episode from local storage; anonymous users go to login, and a
     * device that is not marked registered in Settings never reaches the player.
     */
    private MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener mOnEpisodePlayButtonClickListener = new MyPageTvSeriesDetailEpisodeListAdapter.OnTVListItemButtonClickListener() {
        @Override
        public void onClick(View view, int position) {
            if (Storages.isAnonymous()) {
                // 로그인 화면으로 들어가야 함
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(intent);
                return;
            }

            // 디바이스 등록 여부 확인
            if (!Settings.getInstance().getIsDeviceRegistered()) {
                // Logged in and not registered on the server, the register or manage dialog is
                // shown. Logged in and already registered on the server, nothing is shown and
                // nothing is played. Logged out, a toast is shown.
                if (CmsClient.getInstance().isLogin()) {
                    if (!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                        List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                        if (deviceList.size() < 2) {
                            DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
                            dialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    Log.d(TAG, "device register success: " + success);
                                }
                            });
                            dialog.show();
                        } else {
                            DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
                            dialog.setDeviceList(deviceList);
                            dialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    Log.d(TAG, "device manage success: " + success);
                                }
                            });
                            dialog.show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            Episode episode = mEpisodeList.get(position);
            Log.d(TAG, "play request episodeId:" + episode.getId());
            // CLEAR_TOP together with SINGLE_TOP reuses an existing player activity on the back
            // stack instead of stacking a second one.
            Intent player = new Intent(getActivity(), VideoPlayerActivity.class);
            player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            player.putExtra("content_id", episode.getId());
            // File paths come from Storages keyed by the episode id, so they point where the
            // download manager stored that episode's video, subtitle and key script.
            player.putExtra("video", Storages.getVideoContentPath(episode.getId()));
            player.putExtra("subtitle", Storages.getSubtitleContentPath(episode.getId()));
            player.putExtra("expression", Storages.getKeyScriptContentPath(episode.getId()));
            player.putExtra("title", episode.getTitle());
            player.putExtra("poster", episode.getBestLandscapePosterUrl());
            player.putExtra("relate_content_type", episode.getRelateContentType());
            player.putExtra("relate_content_id", episode.getRelateContentId());
            // 콘텐츠 등급 정보 전달
            player.putExtra("ageRating", String.valueOf(episode.getAgeRating()));
            player.putExtra("gradeSubject", String.valueOf(episode.getGradeSubject()));
            player.putExtra("gradeSuggestive", String.valueOf(episode.getGradeSuggestive()));
            player.putExtra("gradeViolence", String.valueOf(episode.getGradeViolence()));
            player.putExtra("gradeLine", String.valueOf(episode.getGradeLine()));
            player.putExtra("gradeHorror", String.valueOf(episode.getGradeHorror()));
            player.putExtra("gradeDrug", String.valueOf(episode.getGradeDrug()));
            player.putExtra("gradeCopy", String.valueOf(episode.getGradeCopy()));
            player.putExtra("gradeNo", String.valueOf(episode.getGradeNo()));
            player.putExtra("createYear", String.valueOf(episode.getCreateYear()));
            player.putExtra("createMonth", String.valueOf(episode.getCreateMonth()));

            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(player);
        }
    };

    /**
     * Runs only from the positive button of the VAT dialog opened by mPurchaseButtonClickListener,
     * which has already made sure mTvSeriesContent is loaded.
     */
    private View.OnClickListener mVatIncludeInfoConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 유료 결제 로그 생성
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("TvSeriesSeasonTitle", mTvSeriesContent.getTitle());
            // Logs the season title to Flurry before the purchase starts, so a purchase the user
            // later cancels is still counted.
            FlurryAgent.logEvent("TvDetailSeasonPurchaseClick", articleParams);

            // The season's own product id is bought; result handling matches the episode purchase:
            // cancel is silent, "already owned" re-registers, other failures toast, success
            // registers the Purchase.
            GoogleBilling.getInstance().purchaseAsync(getActivity(), mTvSeriesContent.getProductId(), new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
                            return;
                        else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                            UpdatePurchaseThread updatePurchaseThread = new UpdatePurchaseThread(getActivity(), mTvSeriesContent.getProductId());
                            updatePurchaseThread.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    Log.i(TAG, "purchase update result: " + success);
                                    if (success) {
                                        CmsClient.getInstance().fetchAllPurchaseList();
                                        if (getActivity() == null)
                                            return;
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateViews();
                                            }
                                        });
                                    } else {
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                BLDialog dialog = new BLDialog(getActivity());
                                                dialog.setTitle("결제 에러");
                                                dialog.setMessage("[2013]쎔 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
                                                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                            updatePurchaseThread.start();
                        } else {
                            Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
                        }

                        return;
                    }

                    // 구매 성공 진행
                    UpdatePurchaseThread updatePurchaseThread = new UpdatePurchaseThread(getActivity(), "google", purchase);
                    updatePurchaseThread.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.i(TAG, "purchase update result: " + success);
                            if (success) {
                                CmsClient.getInstance().fetchAllPurchaseList();
                                if (getActivity() == null)
                                    return;
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViews();
                                    }
                                });
                            } else {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        BLDialog dialog = new BLDialog(getActivity());
                                        dialog.setTitle("결제 에러");
                                        dialog.setMessage("[2013]쎔 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
                                        dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    });
                    updatePurchaseThread.start();
                }
            });
        }
    };

    /**
     * Buys the whole season: it needs loaded content, a passing age check from checkWatchEnable
     * and login, then asks the user to confirm the VAT notice.
     */
    private View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mTvSeriesContent == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A false result just stops here; any message to the user comes from checkWatchEnable.
            if (!CmsClient.getInstance().checkWatchEnable(getActivity(), mTvSeriesContent.getAgeRating()))
                return;

            if (!CmsClient.getInstance().isLogin()) {
                // 로그인 화면으로 들어가야 함
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_purchase_after_login), Toast.LENGTH_SHORT).show();
                return;
            }

            VatIncludeInfoDialog dialog = new VatIncludeInfoDialog(getActivity());
            dialog.setOnPositiveButtonClickListener(mVatIncludeInfoConfirmButtonClickListener);
            dialog.show();
        }
    };

    /**
     * Downloads the whole season. It stops first if the season is not loaded yet, then runs the
     * age check. The remaining checks follow the episode download order.
     */
    private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mTvSeriesContent == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!CmsClient.getInstance().checkWatchEnable(getActivity(), mTvSeriesContent.getAgeRating()))
                return;

            if (!Storages.isStorageMounted()) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            if (!CmsClient.getInstance().isLogin()) {
                // 로그인 화면으로 들어가야 함
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
                return;
            }

            // The device check uses the same two-device rule as the episode download.
            if (!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                // 먼저 등록을 요청
                List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                if (deviceList.size() < 2) {
                    DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
                    dialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.d(TAG, "device register success: " + success);
                        }
                    });
                    dialog.show();
                } else {
                    DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
                    dialog.setDeviceList(deviceList);
                    dialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            Log.d(TAG, "device manage success: " + success);
                        }
                    });
                    dialog.show();
                }

                return;
            }

            if (!Util.isWifiNetworkEnabled()) {
                // 3g/LTE 망 사용을 강제로 하는 경우
                if (Settings.getInstance().getChargeNetworkEnabled()) {
                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // mTvSeriesContent is read when the dialog button is pressed, so if a
                            // loader finishes in between, the newer series is downloaded.
                            downloadContents(mTvSeriesContent);
                        }
                    });
                    dialog.show();
                } else {
                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                        }
                    });
                    dialog.show();
                }
            } else {
                downloadContents(mTvSeriesContent);
            }
        }
    };



    /**
     * Opens the study menu at the given depth; onActivityResult answers every result it gets,
     * because it does not check request code 1000.
     */
    private void showDialog(int type) {
        Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1000);
    }

    /**
     * The title is refreshed once mTvSeriesContent is set; the list shows mEpisodeList as it is now.
     */
    private void updateViews() {
        // mTitle and mEpisodeListAdapter are assigned in onActivityCreated, so this must not run
        // before that; onResume and the async callbacks all come later.
        if (mTvSeriesContent != null)
            mTitle.setText(mTvSeriesContent.getTitle());
        mEpisodeListAdapter.notifyDataSetChanged();
    }

    /**
     * A missing "CLICK" extra gives -1, which goes to the listener like any other type. The two
     * check-up types reopen the menu at that depth instead, so the user stays in the dialog until
     * another option is picked. A null Intent does nothing, and resultCode is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            int result = data.getIntExtra("CLICK", -1);
            if (result != MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE && result != MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL) {
                if (listener != null) {
                    // currentStudyCategory here is the one set when the menu was first opened from
                    // a row.
                    listener.onStudyClick(result, currentStudyCategory);
                }
            } else {
                showDialog(result);
            }
        }
    }

    /**
     * Writes one int to the private "PREFERENCE" file. commit writes synchronously, and its
     * success flag is ignored.
     */
    private void saveSharedPreferences(String key, int i) {
        SharedPreferences pref = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, i);
        edit.commit();
    }

    /**
     * Returns defVal when the key has never been stored in the "PREFERENCE" file.
     */
    private int loadSharedPreferences(String key, int defVal) {
        SharedPreferences pref = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        return pref.getInt(key, defVal);
    }

    /**
     * Downloads one episode's video, subtitle and key script, then offers to play it. A free
     * episode that is not yet owned is also registered as a purchase.
     */
    private void downloadContent(final Episode episode) {

        //구매한 콘텐츠 다운로드 유효기간 5년(60개월)
        //무료콘텐츠의 경우는 분기 필요 없음
        if (!episode.getIsTempFree() && episode.getFreeCount() <= 0 && episode.getPrice() > 0) {
            final long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(episode);
            // A negative purchase date means the purchase time cannot be found, so the download is
            // refused.
            if (purchasedDate < 0) {
                //구매 날짜를 판단할 수 없는 경우
                Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The limit is the same calendar day five years after purchase. GregorianCalendar.add
            // moves a purchase made on February 29 to February 28 when the target year is not a
            // leap year.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(purchasedDate);
            calendar.add(GregorianCalendar.YEAR, 5);

            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                //구매시간으로 부터 5년간(60개월) 유효
                final BLDialog dialog = new BLDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dialog.show();
                return;
            }
        }

        List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();

        ContentMetadata metadata = new ContentMetadata();
        metadata.setContentId(episode.getId());
        metadata.setTitle(episode.getTitle());

        DownloadContent content = new DownloadContent();
        content.setContentId(episode.getId());
        content.setTitle(episode.getTitle());
        // Only URLs that are present are added, so a missing subtitle or key script simply leaves
        // that part out of the download.
        if (episode.getVideoUrl() != null)
            content.setUrl(DownloadContent.URLType.VIDEO_URL, episode.getVideoUrl());
        if (episode.getSubtitleUrl() != null)
            content.setUrl(DownloadContent.URLType.SUBTITLE_URL, episode.getSubtitleUrl());
        if (episode.getKeyExpressionUrl() != null)
            content.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, episode.getKeyExpressionUrl());

        content.setContentMetadata(metadata);

        downloadContentList.add(content);

        // The callback handles success and failure separately and then calls updateViews in both
        // cases.
        CmsDownloadManager.getInstance().downloadContents(MainMyPageTvSeriesDetailListFragment.this.getActivity(), downloadContentList, new CmsDownloadManager.ContentDownloadCompleteCallback() {
            @Override
            public void onDownloadCompleted(boolean success) {
                if (success) {
                    if (MainMyPageTvSeriesDetailListFragment.this.getActivity() != null) {
                        // 무료 콘텐츠를 다운로드받은 경우 구매 내역으로 등록 후 서버에 업데이트
                        if (CmsClient.getInstance().isProductPurchased(episode.getProductId()) || episode.getPrice() != 0) {

                        } else {
                            // 구매내역을 서버로 전송
                            Date now = new Date();
                            // The order id joins "F_", the time formatted to the second,
                            // "_google_" and the user id, so two free downloads by one user within
                            // the same second produce the same order id.
                            String purchaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(now);
                            // Current time in milliseconds, used as the purchase time of the
                            // record.
                            long FREE_ORDER_NUMBER = now.getTime();
                            Purchase freeItemPurchase = new Purchase(
                                    "inapp-free",                                                                          // type
                                    "F_" + purchaseDate + "_google_" + CmsClient.getInstance().getUserId(),            // order id
                                    "com.garnodor.zendator2",                                                                  // package name
                                    episode.getProductId(),                                                                // product id
                                    FREE_ORDER_NUMBER,                                                                     // purchase time
                                    0,                                                                                     // purchase state
                                    CmsClient.getInstance().getUserId(),                                                      // developer payload
                                    "FREE_TOKEN",                                                                          // token
                                    "FREE_SIGNATURE",                                                                      // signature
                                    String.valueOf(episode.getPrice())                                                             // original json
                            );

                            // Sent through the "free" channel rather than "google", since no Play
                            // billing purchase exists for it.
                            UpdatePurchaseThread updatePurchaseThread = new UpdatePurchaseThread(MainMyPageTvSeriesDetailListFragment.this.getActivity(), "free", freeItemPurchase);
                            updatePurchaseThread.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    Log.i(TAG, "naver purchase update result: " + success);
                                    if (success) {
                                        CmsClient.getInstance().fetchAllPurchaseList();
                                        if (MainMyPageTvSeriesDetailListFragment.this.getActivity() == null)
                                            return;
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateViews();
                                            }
                                        });
                                    } else {
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                BLDialog dialog = new BLDialog(getActivity());
                                                dialog.setTitle("결제 에러");
                                                dialog.setMessage("[2013]쎔 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
                                                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                            updatePurchaseThread.start();
                        }

                        // Offers to play the episode that just finished downloading, using the
                        // same extras as the play button.
                        AlertDialog alert = new AlertDialog.Builder(MainMyPageTvSeriesDetailListFragment.this.getActivity()).setTitle(R.string.downlaod_completed).setMessage(R.string.download_completed_play).setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                Intent player = new Intent(getActivity(), VideoPlayerActivity.class);
                                player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                player.putExtra("content_id", episode.getId());
                                player.putExtra("video", Storages.getVideoContentPath(episode.getId()));
                                player.putExtra("subtitle", Storages.getSubtitleContentPath(episode.getId()));
                                player.putExtra("expression", Storages.getKeyScriptContentPath(episode.getId()));
                                player.putExtra("title", episode.getTitle());
                                player.putExtra("poster", episode.getBestLandscapePosterUrl());
                                //영상 종류에 따른 구분자 필요
                                player.putExtra("relate_content_type", episode.getRelateContentType());
                                player.putExtra("relate_content_id", episode.getRelateContentId());
                                // 콘텐츠 등급 정보 전달
                                player.putExtra("ageRating", String.valueOf(episode.getAgeRating()));
                                player.putExtra("gradeSubject", String.valueOf(episode.getGradeSubject()));
                                player.putExtra("gradeSuggestive", String.valueOf(episode.getGradeSuggestive()));
                                player.putExtra("gradeViolence", String.valueOf(episode.getGradeViolence()));
                                player.putExtra("gradeLine", String.valueOf(episode.getGradeLine()));
                                player.putExtra("gradeHorror", String.valueOf(episode.getGradeHorror()));
                                player.putExtra("gradeDrug", String.valueOf(episode.getGradeDrug()));
                                player.putExtra("gradeCopy", String.valueOf(episode.getGradeCopy()));
                                player.putExtra("gradeNo", String.valueOf(episode.getGradeNo()));
                                player.putExtra("createYear", String.valueOf(episode.getCreateYear()));
                                player.putExtra("createMonth", String.valueOf(episode.getCreateMonth()));
                                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(player);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                            }
                        }).show();
                        // Set after show so that a touch outside does not close the dialog; the
                        // back key still cancels it, and the cancel listener does nothing.
                        alert.setCanceledOnTouchOutside(false);
                    }
                } else {
                    if (MainMyPageTvSeriesDetailListFragment.this.getActivity() != null) {
                        // Retry repeats the network decision of the row download button and then
                        // calls downloadContent again, which also repeats the expiry check; cancel
                        // just dismisses.
                        AlertDialog alert = new AlertDialog.Builder(MainMyPageTvSeriesDetailListFragment.this.getActivity()).setTitle(R.string.download_failure).setMessage(R.string.network_disconnected).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                if (!Util.isWifiNetworkEnabled()) {
                                    // 3g/LTE 망 사용을 강제로 하는 경우
                                    if (Settings.getInstance().getChargeNetworkEnabled()) {
                                        ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                                        dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                            }
                                        });
                                        dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                downloadContent(episode);
                                            }
                                        });
                                        dialog.show();
                                    } else {
                                        ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                                        dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                            }
                                        });
                                        dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MainMyPageTvSeriesDetailListFragment.this.getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                            }
                                        });
                                        dialog.show();
                                    }
                                } else {
                                    downloadContent(episode);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        alert.setCanceledOnTouchOutside(false);
                    }
                }

                // 다운로드 완료 처리
                updateViews();
            }
        });
    }

    /**
     * Downloads every episode of the given series in one batch. Expiry is checked on the series
     * purchase instead of per episode, and only when the series price is above 0.
     */
    private void downloadContents(final TvSeries tvSeries) {

        //구매한 콘텐츠 다운로드 유효기간 5년(60개월)
        //무료콘텐츠의 경우는 분기 필요 없음
        if (tvSeries.getPrice() > 0) {
            final long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(tvSeries);
            if (purchasedDate < 0) {
                //구매 날짜를 판단할 수 없는 경우
                Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(purchasedDate);
            calendar.add(GregorianCalendar.YEAR, 5);

            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                //구매시간으로 부터 5년간(60개월) 유효
                BLDialog dialog = new BLDialog(MainMyPageTvSeriesDetailListFragment.this.getActivity());
                dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dialog.show();
                return;
            }
        }

        List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();
        // Takes all of tvSeries.getEpisodes(), not the filtered mEpisodeList, so the batch
        // includes episodes that are not shown in the list.
        for (Episode episode : tvSeries.getEpisodes()) {
            ContentMetadata metadata = new ContentMetadata();
            metadata.setContentId(episode.getId());
            metadata.setTitle(episode.getTitle());

            DownloadContent content = new DownloadContent();
            content.setContentId(episode.getId());
            content.setTitle(episode.getTitle());
            if (episode.getVideoUrl() != null)
                content.setUrl(DownloadContent.URLType.VIDEO_URL, episode.getVideoUrl());
            if (episode.getSubtitleUrl() != null)
                content.setUrl(DownloadContent.URLType.SUBTITLE_URL, episode.getSubtitleUrl());
            if (episode.getKeyExpressionUrl() != null)
                content.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, episode.getKeyExpressionUrl());

            content.setContentMetadata(metadata);

            downloadContentList.add(content);
        }

        // A download started from a dialog button can arrive after the fragment has left its
        // activity, so nothing is queued without one.
        if (getActivity() == null)
            return;
        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList, new CmsDownloadManager.ContentDownloadCompleteCallback() {
            @Override
            public void onDownloadCompleted(boolean success) {
                // Only success refreshes the list; a failed season download shows nothing.
                if (success) {
                    // 다운로드 완료 처리
                    updateViews();
                }
            }
        });
    }



    /**
     * Study listener set by setListener and called from onActivityResult.
     */
    private OnStudyClickListener listener;

    @Override
    public void onStart() {
        // The Flurry session follows the fragment's start and stop, paired with onEndSession in
        // onStop.
        super.onStart();
        //Flurry Start Session
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();

        //Flurry Stop Session
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }

    private boolean checkPermission() {
        // ContextCompat reports only GRANTED or DENIED, so any result other than DENIED counts as
        // granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            return false;
        return true;
    }

    /**
     * Fills lists from two sources. First, purchased episodes of each purchased series, skipping
     * ids 508, 550–551, 578–580, 635–637 and 745–747 (579 is skipped, 581 is kept). Second, single
     * content purchases: an episode brings in the purchased episodes of its series when that
     * series has not been seen yet, limited to ids up to 900; any other video is added as a movie.
     */
    private void refreshPurchaseContents() {
        // Series ids seen so far, so a series reached through a single episode purchase is not
        // walked again when it was already handled.
        Map<String, TvSeries> series = new HashMap<String, TvSeries>();
        for (com.garnodor.zendator.cms.model.Purchase purchase : CmsClient.getInstance().getTvSeriesPurchaseList()) {
            TvSeries tvSeries = purchase.getTvSeries();
            // Also false for a null series, so purchases without a series are skipped.
            if (tvSeries instanceof TvSeries) {
                series.put(tvSeries.getId(), tvSeries);
                for (Episode episode : tvSeries.getEpisodes()) {

                    if (CmsClient.getInstance().isProductPurchased(episode)) {
                        // Episode ids must be decimal integers, or parseInt throws
                        // NumberFormatException.
                        int num = Integer.parseInt(episode.getId());
                        if((num >=578 && num <= 580) || (num >=745 && num <= 747) || (num >=635 && num <= 637) || (num >= 550 && num <=551)||num==508)continue;
                        lists.add(new StudyCategory(lists.size(),episode.getId(), episode.getTitle(),episode.getKeyExpressionUrl()));
                    }
                }
            }
        }

        for (com.garnodor.zendator.cms.model.Purchase purchase : CmsClient.getInstance().getContentPurchaseList()) {
            Video video = purchase.getVideo();
            if (video instanceof Episode) {
                TvSeries tvSeries = purchase.getTvSeries();
                TvSeries temp = series.get(tvSeries.getId());
                // Only the first episode purchase of an unseen series walks its episodes, so later
                // purchases from the same series add nothing.
                if (temp == null) {    // 에피소드가 시리즈에 포함되지 않은 경우
                    series.put(tvSeries.getId(), tvSeries);
                    for (Episode episode : tvSeries.getEpisodes()) {
                        if (CmsClient.getInstance().isProductPurchased(episode) && Integer.parseInt(episode.getId())<=900) {
                            lists.add(new StudyCategory(lists.size(),episode.getId(), episode.getTitle(),episode.getKeyExpressionUrl()));
                        }
                    }
                }

            } else if (video instanceof Video) {            // 영화
                // Every non-episode video is cast to Movie for its key expression URL, so any
                // other Video subtype would throw ClassCastException.
                lists.add(new StudyCategory(lists.size(),video.getId(), video.getTitle(),((Movie)video).getKeyExpressionUrl()));

            }
        }




    }

    /**
     * Called with the study type picked in the dialog activity and the category it applies to.
     */
    public interface OnStudyClickListener {
        void onStudyClick(int type,StudyCategory category);
    }

}
