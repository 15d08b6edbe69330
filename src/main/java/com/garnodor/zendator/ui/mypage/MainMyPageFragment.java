/*
 * Runs a personal page screen with two recently played slots, rows of purchased movies and TV
 * series, and a hidden two-page study pager that takes over from the main content while the user
 * studies. onCreate registers a recent-content listener on Settings and creates the purchase
 * lists. onCreateView inflates the root, onActivityCreated wires the study fragments, pager, slot
 * buttons and adapters, and every onResume reloads purchases and recent slots. Tapping a recent
 * slot or a movie runs storage, login and device-registration checks, then either plays the
 * downloaded files or starts a download through CmsDownloadManager, whose completion offers play
 * or retry. Study buttons open MainMyPageStudyDialogActivity for a result; onActivityResult passes
 * the choice to the OnStudyClickListener, which switches the pager and may first request storage
 * permission, finishing that step in onResume.
 */
package com.garnodor.zendator.ui.mypage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.MainFragment.ScreenType;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Settings.RecentContent;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.CmsDownloadManager.ContentDownloadCompleteCallback;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator.widget.TwoWayView;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.taptwo.android.widget.NonSwipeableViewPager;

/**
 * Several fields declared after the methods (currentStudyCategory, curType, listener,
 * isPermissionRequest) are shared by the button handlers, onActivityResult and onResume. They
 * carry a study choice across the result dialog and the permission prompt. Visibility of
 * R.id.mainPager and viewPager is toggled as a pair: home content shows while the pager is gone,
 * and the pager shows while home content is invisible.
 */
public class MainMyPageFragment extends Fragment {
    private static final String TAG = MainMyPageFragment.class.getSimpleName();

    /**
     * Request code for the storage permission prompt. onResume finishes the pending study step by
     * re-checking the permission once isPermissionRequest is set; it does not use this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7;

    /**
     * Page indexes into the pager's fragment list. They only hold while onActivityCreated adds the
     * studying fragment first and the result fragment second.
     */
    public static final int FRAGMENT_STUDYING = 0;
    public static final int FRAGMENT_RESULT = 1;

    /**
     * Root view from onCreateView. Every findViewById in this class goes through it, so it must be
     * inflated before onActivityCreated, onResume or the recent-content listener touch any view.
     */
    private View mHeaderView;
    private TwoWayView mPurchaseMovieListView;
    /**
     * Built over mPurchaseMovieContentList. refreshPurchaseContents refills that list with clear
     * and addAll instead of replacing it, so the adapter keeps working on the same list object.
     */
    private MainMyPagePurchaseMovieListAdapter mPurchaseMovieListAdapter;
    private TwoWayView mPurchaseTvSeriesListView;
    private MainMyPagePurchaseTvSeriesListAdapter mPurchaseTvSeriesListAdapter;

    /**
     * Created empty in onCreate and filled only by refreshPurchaseContents. The first
     * onActivityCreated therefore sees empty lists and shows the nothing views until onResume
     * loads purchases.
     */
    private List<Movie> mPurchaseMovieContentList;
    private List<TvSeries> mPurchaseTvSeriesContentList;

    /**
     * Views of the first recent slot. The play button's tag holds that slot's RecentContent, and
     * the study button reads the same tag, so the play button is the single source of the slot's
     * content.
     */
    private ImageView mRecentPlayingPosterImageView1;
    private TextView mRecentPlayingTitleTextView1;
    private TextView mRecentPlayingTimeTextView1;
    private Button mRecentPlayingButton1;
    private Button mRecentStudyingButton1;

    /**
     * Views of the second recent slot, wired the same way as the first through
     * mRecentPlayingButton2's tag.
     */
    private ImageView mRecentPlayingPosterImageView2;
    private TextView mRecentPlayingTitleTextView2;
    private TextView mRecentPlayingTimeTextView2;
    private Button mRecentPlayingButton2;
    private Button mRecentStudyingButton2;

    /**
     * Snapshot from Settings, refreshed by updateRecentListView; at most the first two entries are
     * shown.
     */
    private List<RecentContent> mRecentPlayingVideoContentList;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment. downloadRecentContent posts to it from its worker thread so that the download
     * start and its dialogs run back on that thread.
     */
    private Handler mUiHandler = new Handler();

    // for my study page
    private MainMyPageStudyingFragment studyingFragment;
    /**
     * Second pager page; onResult in the studying listener fills it with answers before it is
     * shown.
     */
    private MainMyPageStudyResultFragment resultFragment;
    /**
     * Pager that cannot be swiped. Pages change only through setCurrentItem calls in the listeners
     * below and in onResume.
     */
    private NonSwipeableViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.getInstance().setOnRecentContentChangedListener(mRecentContentChangedListener);
        mPurchaseMovieContentList = new ArrayList<Movie>();
        mPurchaseTvSeriesContentList = new ArrayList<TvSeries>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false, so the returned view is the layout's own
        // root and the fragment framework attaches it.
        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_top, null, false);

        return mHeaderView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captured by the anonymous FragmentPagerAdapter below; its order defines the page
        // indexes.
        ArrayList<Fragment> fragments = new ArrayList<>();
        lists = new ArrayList<>();

        // Callbacks from the studying page either return to the home content or move the pager to
        // the other page with fresh data.
        studyingFragment = new MainMyPageStudyingFragment();
        studyingFragment.setListener(new MainMyPageStudyingFragment.OnStudyingListener() {
            @Override
            public void onHomeClick() {
                // Returns to the home content: GONE removes the pager from layout, and home
                // content becomes visible again.
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onEmptyFavorite() {
                // With no favorites to study, shows an alert through the dialog activity, then
                // falls back to the home content exactly as onHomeClick does.
                Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
                intent.putExtra("type", MainMyPageStudyDialogActivity.TYPE_ALERT);
                intent.putExtra("content", "즐겨찾기가 없습니다.");
                startActivity(intent);

                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onResult(Map<Integer, Boolean> resultList, int id, StudyCategory category, List<KeyExpressionListItem> wrongList) {
                // INVISIBLE rather than GONE keeps the home content's layout space while the pager
                // is on top.
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                // Switches to the result page first, then hands it the answer map, the studied id
                // and category, and the wrong answers.
                viewPager.setCurrentItem(FRAGMENT_RESULT);
                resultFragment.refresh(resultList, id, category, wrongList);
            }

            // Goes back to the studying page and starts a fresh run for the same id and category.
            @Override
            public void onGoCheckUp(int id, StudyCategory category) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(id, category);
            }
        });

        resultFragment = new MainMyPageStudyResultFragment();
        // Callbacks from the result page: go home, retry only the wrong items, or retry
        // everything.
        resultFragment.setListener(new MainMyPageStudyResultFragment.OnResultClickListener() {
            @Override
            public void onHomeClick() {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onReWrongClick(int id, StudyCategory category, List<KeyExpressionListItem> wrongList) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                // Passing wrongList makes the studying page rerun only the missed items;
                // onReAllClick uses the two-argument refresh for the full set.
                studyingFragment.refresh(id, category, wrongList);
            }

            @Override
            public void onReAllClick(int id, StudyCategory category) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(id, category);
            }
        });

        // The fragment registers its own handler through the public setListener; onActivityResult
        // calls it. A later outside call to setListener would replace this handler.
        setListener(new OnStudyClickListener() {
            @Override
            public void onStudyClick(int id, StudyCategory category) {
                // Stored so onResume can repeat the same study step after the permission prompt
                // closes.
                curType = id;
                currentStudyCategory = category;

                // The category id must be numeric text; Integer.parseInt throws
                // NumberFormatException for anything else, for example an empty string.
                int curId = Integer.parseInt(currentStudyCategory.getId());

                // these category ids are studied from the local database, which needs storage permission
                if(curId != 660 && curId != 347 && curId != 475 && curId != 634) {
                    mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                    viewPager.setVisibility(View.VISIBLE);

                    viewPager.setCurrentItem(FRAGMENT_STUDYING);
                    studyingFragment.refresh(id, category);
                }
                else {
                    // With permission already granted, the studying page loads from the database
                    // at once; otherwise the step is deferred to onResume.
                    if(checkPermission()) {
                        mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                        viewPager.setVisibility(View.VISIBLE);

                        viewPager.setCurrentItem(FRAGMENT_STUDYING);
                        studyingFragment.refreshFromDB(id, category);
                    }
                    else {
                        // The flag is set before the prompt so the next onResume, which runs after
                        // the system prompt closes, knows a study step is waiting.
                        isPermissionRequest = true;
                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }

                }
            }
        });

        // The order of these two adds must match FRAGMENT_STUDYING and FRAGMENT_RESULT.
        fragments.add(studyingFragment);
        fragments.add(resultFragment);

        viewPager = (NonSwipeableViewPager) mHeaderView.findViewById(R.id.viewPager);
        // Uses the child fragment manager so both pages are nested in this fragment. getItem
        // returns the instances built above instead of creating new ones.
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

        // Recent list view...
        mRecentPlayingVideoContentList = Settings.getInstance().getRecenltyPlayedContents();
        // Only shown here when empty; updateRecentListView on resume sets both the visible and
        // gone states and fills the slots.
        View nothingView = mHeaderView.findViewById(R.id.mypage_recent_playing_nothing_view);
        if(mRecentPlayingVideoContentList.size() == 0) {
            nothingView.setVisibility(View.VISIBLE);
        }

        mRecentPlayingPosterImageView1 = (ImageView) mHeaderView.findViewById(R.id.mypage_recent_playing_thumb_1_imageview);
        mRecentStudyingButton1 = (Button)mHeaderView.findViewById(R.id.mypage_contents_recent_study1);
        mRecentPlayingButton1 = (Button) mHeaderView.findViewById(R.id.mypage_contents_recent_play1);
        // Plays or downloads the content stored in this slot's tag; an empty slot has a null tag
        // and the click does nothing.
        mRecentPlayingButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = mRecentPlayingButton1.getTag();
                if (tag == null || !(tag instanceof RecentContent))
                    return;

                RecentContent recentlyContent = (RecentContent)tag;
                downloadOrPlayRecentContent(recentlyContent);
            }
        });

        // Reads the play button's tag because only the play button carries the slot's
        // RecentContent.
        mRecentStudyingButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = mRecentPlayingButton1.getTag();
                if (tag == null || !(tag instanceof RecentContent))
                    return;

                RecentContent recentlyContent = (RecentContent)tag;

                // currentStudyCategory must be set before the dialog opens, because
                // onActivityResult passes it to the study listener when the dialog returns.
                currentStudyCategory = new StudyCategory(0, recentlyContent.id, recentlyContent.title, recentlyContent.keyExpressionPath);
                showDialog(MainMyPageStudyDialogActivity.TYPE_FIRST_DEPTH);
            }
        });

        mRecentPlayingTitleTextView1 = (TextView) mHeaderView.findViewById(R.id.mypage_recent_playing_title_1_textview);
        mRecentPlayingTimeTextView1 = (TextView) mHeaderView.findViewById(R.id.mypage_recent_playing_time_1_textview);

        mRecentPlayingPosterImageView2 = (ImageView) mHeaderView.findViewById(R.id.mypage_recent_playing_thumb_2_imageview);
        mRecentPlayingButton2 = (Button) mHeaderView.findViewById(R.id.mypage_contents_recent_play2);
        // Same flow as slot 1, driven by the second slot's tag.
        mRecentPlayingButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = mRecentPlayingButton2.getTag();
                if(tag == null || !(tag instanceof RecentContent))
                    return;

                RecentContent recentContent = (RecentContent)tag;
                downloadOrPlayRecentContent(recentContent);
            }
        });

        mRecentStudyingButton2 = (Button)mHeaderView.findViewById(R.id.mypage_contents_recent_study2);
        mRecentStudyingButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in slot 1, the study button takes its content from the play button of the
                // same slot.
                Object tag = mRecentPlayingButton2.getTag();
                if (tag == null || !(tag instanceof RecentContent))
                    return;

                RecentContent recentlyContent = (RecentContent)tag;

                currentStudyCategory = new StudyCategory(0, recentlyContent.id, recentlyContent.title, recentlyContent.keyExpressionPath);
                showDialog(MainMyPageStudyDialogActivity.TYPE_FIRST_DEPTH);
            }
        });
        mRecentPlayingTitleTextView2 = (TextView) mHeaderView.findViewById(R.id.mypage_recent_playing_title_2_textview);
        mRecentPlayingTimeTextView2 = (TextView) mHeaderView.findViewById(R.id.mypage_recent_playing_time_2_textview);

        // Purchased list view...

        mPurchaseMovieListAdapter = new MainMyPagePurchaseMovieListAdapter(getActivity(), mPurchaseMovieContentList);
        // The position indexes mPurchaseMovieContentList, the same list the adapter shows, so the
        // movie matches the row whose study button was tapped.
        mPurchaseMovieListAdapter.setListener(new MainMyPagePurchaseMovieListAdapter.OnMyPageBtnClickListener() {
            @Override
            public void onListStudyClick(int position) {
                Movie movie = mPurchaseMovieContentList.get(position);
                currentStudyCategory = new StudyCategory(0, movie.getId(), movie.getTitle(), movie.getKeyExpressionUrl());
                showDialog(MainMyPageStudyDialogActivity.TYPE_FIRST_DEPTH);
            }
        });

        mPurchaseMovieListView = (TwoWayView) mHeaderView.findViewById(R.id.main_mypage_purchase_movie_listview);
        nothingView = mHeaderView.findViewById(R.id.mypage_purchase_movie_nothing_view);
        // The click listener and adapter are attached only when movies exist;
        // refreshPurchaseContents attaches them later once purchases load.
        if(mPurchaseMovieContentList.size() > 0) {
            mPurchaseMovieListView.setOnItemClickListener(mPurchaseMovieListItemClickListener);
            mPurchaseMovieListView.setAdapter(mPurchaseMovieListAdapter);
        }
        else {
            nothingView.setVisibility(View.VISIBLE);
        }

        // This adapter has no study listener; taps on a series open its detail screen through
        // mPurchaseTvSeriesListItemClickListener.
        mPurchaseTvSeriesListAdapter = new MainMyPagePurchaseTvSeriesListAdapter(getActivity(), mPurchaseTvSeriesContentList);
        mPurchaseTvSeriesListView = (TwoWayView) mHeaderView.findViewById(R.id.main_mypage_purchase_tvseries_listview);
        nothingView = mHeaderView.findViewById(R.id.mypage_purchase_tvseries_nothing_view);
        if(mPurchaseTvSeriesContentList.size() > 0) {
            mPurchaseTvSeriesListView.setOnItemClickListener(mPurchaseTvSeriesListItemClickListener);
            mPurchaseTvSeriesListView.setAdapter(mPurchaseTvSeriesListAdapter);
        }
        else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Decides what a tap on a recent slot does, running a chain of checks in order: mounted
	 * storage, non-anonymous user, then device registration. Next comes a local-file test, then
	 * login and Wi-Fi. Any failing check shows a dialog, toast or screen and returns. Only
	 * downloaded content plays here, from the paths stored in the RecentContent; everything else
	 * goes to downloadRecentContent.
	 */
	private void downloadOrPlayRecentContent(final RecentContent content) {
        if(!Storages.isStorageMounted()) {
            DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
            return;
        }

        // An anonymous user is sent to login with a toast, and nothing downloads or plays.
        if(Storages.isAnonymous()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("initApp", true);
            getActivity().startActivity(intent);
            Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();

            return;
        }

        // The locally stored registration flag is checked first; the server is asked only when
        // that flag is false.
        if(!Settings.getInstance().getIsDeviceRegistered()) {
            if(!CmsClient.getInstance().isLogin()) {
                Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();

                // Fewer than two registered devices means this device can be added, so the
                // register dialog opens. With two or more (for example a list of 2) the manage
                // dialog lists them instead. Either way the method returns and the user must tap
                // again afterwards.
                if(deviceList.size() < 2) {
                    DeviceRegisterDialog deviceRegisterDialog = new DeviceRegisterDialog(getActivity());
                    deviceRegisterDialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            Log.d(TAG, "device register success: " + result);
                        }
                    });
                    deviceRegisterDialog.show();
                }
                else {
                    DeviceManageDialog deviceManageDialog = new DeviceManageDialog(getActivity());
                    deviceManageDialog.setDeviceList(deviceList);
                    deviceManageDialog.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            Log.d(TAG, "device manage success: " + result);
                        }
                    });
                    deviceManageDialog.show();
                }
            }

            // Reached whenever the local flag is false, even if the server reports the device as
            // registered, so no play or download happens in this pass.
            return;
        }

        // Already downloaded content plays straight from the file paths and resume position saved
        // in the RecentContent, with no network or purchase check.
        if(CmsDownloadManager.getInstance().isDownloadCompleted(content.id)) {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing player activity on the stack instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("content_id",content.id);
            intent.putExtra("title", content.title);
            intent.putExtra("video", content.videoPath);
            intent.putExtra("subtitle", content.subtitlePath);
            intent.putExtra("expression", content.keyExpressionPath);
            intent.putExtra("poster", content.thumbUrl);
            intent.putExtra("resumeTime", content.resumePos);
            intent.putExtra("relate_content_type", content.relateContentType);
            intent.putExtra("relate_content_id", content.relateContentId);

            // Rating and creation fields are passed as strings, the form these extras take in
            // every player launch in this class.
            intent.putExtra("ageRating", content.ageRating);
            intent.putExtra("gradeSubject", String.valueOf(content.gradeSubject));
            intent.putExtra("gradeSuggestive", String.valueOf(content.gradeSuggestive));
            intent.putExtra("gradeViolence", String.valueOf(content.gradeViolence));
            intent.putExtra("gradeLine", String.valueOf(content.gradeLine));
            intent.putExtra("gradeHorror", String.valueOf(content.gradeHorror));
            intent.putExtra("gradeDrug", String.valueOf(content.gradeDrug));
            intent.putExtra("gradeCopy", String.valueOf(content.gradeCopy));
            intent.putExtra("gradeNo", String.valueOf(content.gradeNo));
            intent.putExtra("createYear", String.valueOf(content.createYear));
            intent.putExtra("createMonth", String.valueOf(content.createMonth));

            getActivity().startActivity(intent);
        }
        else {
            // Download needs a logged-in session; otherwise login opens and the method stops.
            if(!CmsClient.getInstance().isLogin()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
                return;
            }

            // Off Wi-Fi, the dialog depends on whether metered downloads are allowed in Settings.
            // If they are, the user may pick Wi-Fi or download anyway. If not, the user may pick
            // Wi-Fi or open SetupActivity, and no download starts from that dialog.
            if(!Util.isWifiNetworkEnabled()) {
                if(Settings.getInstance().getChargeNetworkEnabled()) {
                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnDownloadButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadRecentContent(content);
                        }
                    });
                    dialog.show();
                }
                else {
                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnEnvironmentSettingButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                        }
                    });
                    dialog.show();
                }

                return;
            }

            downloadRecentContent(content);
        }
	}

	/**
	 * Starts a download for a recent item. It first rejects unknown or expired purchase dates on
	 * the calling thread. It then resolves the content on a worker thread, confirms it was
	 * purchased, and hands one DownloadContent to CmsDownloadManager. The completion dialogs offer
	 * play or retry, and a retry re-enters this method, so the date check runs again.
	 */
	private void downloadRecentContent(final RecentContent recentContent) {
        // Looks the purchase up by id alone; a negative value means no purchase date is known and
        // the download is refused.
        long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(null, recentContent.id);
        if(purchasedDate < 0) {
            Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // Calendar arithmetic adds five calendar years to the purchase time rather than a
            // fixed millisecond count, so leap years are handled. Once the current time is past
            // that point the download is refused.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTimeInMillis(purchasedDate);
            gregorianCalendar.add(GregorianCalendar.YEAR, 5);

            if(System.currentTimeMillis() > gregorianCalendar.getTimeInMillis()) {
                BLDialog dialog = new BLDialog(getActivity());
                dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                // The refusal message is formatted with the purchase time converted to a local
                // time string.
                dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dialog.show();

                return;
            }
        }

        final String contentId = recentContent.id;
        // An empty content id ends the attempt without any message.
        if(Util.isEmpty(contentId))
            return;

		// CmsClient lookups run on this worker thread; only the final download call is posted back
		// through mUiHandler.
		new Thread() {
			public void run() {
                final Video video = CmsClient.getInstance().getVideo(contentId);
                // An unknown id or failed lookup ends the attempt silently.
                if(video == null)
                    return;

                boolean isPurchased = false;
                String videoUrl = null, subtitleUrl = null, keyScriptUrl = null;

                // Only movies and episodes can be downloaded; each type supplies its own URLs and
                // purchase check, and any other Video type ends the attempt.
                if(video instanceof Movie) {
                    isPurchased = CmsClient.getInstance().isProductPurchased((Movie)video);
                    videoUrl = ((Movie)video).getVideoUrl();
                    subtitleUrl = ((Movie)video).getSubtitleUrl();
                    keyScriptUrl = ((Movie)video).getKeyExpressionUrl();
                }
                else if(video instanceof Episode) {
                    isPurchased = CmsClient.getInstance().isProductPurchased((Episode)video);
                    videoUrl = ((Episode)video).getVideoUrl();
                    subtitleUrl = ((Episode)video).getSubtitleUrl();
                    keyScriptUrl = ((Episode)video).getKeyExpressionUrl();
                }
                else {
                    return;
                }

                // Content not owned by the user is silently skipped.
                if(!isPurchased)
                    return;

                // Builds a one-item download request whose metadata carries the same id and title;
                // a null URL is simply left off, so that file type is not requested.
                List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();
                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.setContentId(video.getId());
                contentMetadata.setTitle(video.getTitle());

                DownloadContent downloadContent = new DownloadContent();
                downloadContent.setContentId(video.getId());
                downloadContent.setTitle(video.getTitle());
                if(videoUrl != null)
                    downloadContent.setUrl(DownloadContent.URLType.VIDEO_URL, videoUrl);
                if(subtitleUrl != null)
                    downloadContent.setUrl(DownloadContent.URLType.SUBTITLE_URL, subtitleUrl);
                if(keyScriptUrl != null)
                    downloadContent.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, keyScriptUrl);
                downloadContent.setContentMetadata(contentMetadata);
                downloadContentList.add(downloadContent);

                // The fragment may have detached while the network calls ran; without an activity
                // there is no context for the download or its dialogs.
                if(getActivity() == null)
                    return;

				// Moves the download start and its callback dialogs to the handler's thread.
				mUiHandler.post(new Runnable() {
					public void run() {
						CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList,
							new ContentDownloadCompleteCallback() {
								public void onDownloadCompleted(boolean success) {
									if(success) {
                                        if(getActivity() != null) {
	                                    // On success the user may play at once. Paths come from
	                                    // Storages for this content id, and the resume time comes
	                                    // from SemDatabase rather than from the RecentContent.
	                                    new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.downlaod_completed)
                                        .setMessage(R.string.download_completed_play)
                                        .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                intent.putExtra("content_id",video.getId());
                                                intent.putExtra("video", Storages.getVideoContentPath(video.getId()));
                                                intent.putExtra("subtitle", Storages.getSubtitleContentPath(video.getId()));
                                                intent.putExtra("expression", Storages.getKeyScriptContentPath(video.getId()));
                                                intent.putExtra("title", video.getTitle());
                                                intent.putExtra("poster", video.getBestLandscapePosterUrl());
                                                intent.putExtra("relate_content_type", video.getRelateContentType());
                                                intent.putExtra("relate_content_id", video.getRelateContentId());

                                                intent.putExtra("ageRating", String.valueOf(video.getAgeRating()));
                                                intent.putExtra("gradeSubject", String.valueOf(video.getGradeSubject()));
                                                intent.putExtra("gradeSuggestive", String.valueOf(video.getGradeSuggestive()));
                                                intent.putExtra("gradeViolence", String.valueOf(video.getGradeViolence()));
                                                intent.putExtra("gradeLine", String.valueOf(video.getGradeLine()));
                                                intent.putExtra("gradeHorror", String.valueOf(video.getGradeHorror()));
                                                intent.putExtra("gradeDrug", String.valueOf(video.getGradeDrug()));
                                                intent.putExtra("gradeCopy", String.valueOf(video.getGradeCopy()));
                                                intent.putExtra("gradeNo", String.valueOf(video.getGradeNo()));
                                                intent.putExtra("createYear", String.valueOf(video.getCreateYear()));
                                                intent.putExtra("createMonth", String.valueOf(video.getCreateMonth()));

                                                SemDatabase semDatabase = SemDatabase.getInstance(getActivity());
                                                int resumeTime = semDatabase.getContentResumeInfo(video.getId());

                                                // The resume time is sent as a string here, unlike
                                                // the recent-slot launch, which passes the
                                                // RecentContent's own resumePos value.
                                                intent.putExtra("resumeTime", String.valueOf(resumeTime));
                                                getActivity().startActivity(intent);
                                            }
                                        }).setOnCancelListener(new OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {

                                            }
                                        }).show().setCanceledOnTouchOutside(false);
                                        }
									}
									else {
                                        // On failure, retry runs the same Wi-Fi and
                                        // metered-network checks as the first attempt before
                                        // calling downloadRecentContent again; cancel just closes
                                        // the dialog.
                                        if(getActivity() != null) {
										new AlertDialog.Builder(getActivity())
		                                    .setTitle(R.string.download_failure)
		                                    .setMessage(R.string.network_disconnected)
		                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
		                                        @Override
		                                        public void onClick(DialogInterface dialog, int which) {
		                                            dialog.dismiss();

                                                    if (!Util.isWifiNetworkEnabled()) {
                                                        if (Settings.getInstance().getChargeNetworkEnabled()) {
                                                            ChargeNetworkDownloadDialog dialog1 = new ChargeNetworkDownloadDialog(getActivity());
                                                            dialog1.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                                }
                                                            });
                                                            dialog1.setOnDownloadButtonClickListener(new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    downloadRecentContent(recentContent);
                                                                }
                                                            });
                                                            dialog1.show();
                                                        } else {
                                                            ChargeNetworkEnableDialog dialog1 = new ChargeNetworkEnableDialog(getActivity());
                                                            dialog1.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                                }
                                                            });
                                                            dialog1.setOnEnvironmentSettingButtonClickListener(new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                                                }
                                                            });
                                                            dialog1.show();
                                                        }
                                                    }
                                                    else {
                                                        downloadRecentContent(recentContent);
                                                    }
		                                        }
		                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                                        @Override
		                                        public void onClick(DialogInterface dialog, int which) {
		                                            dialog.dismiss();
		                                        }
		                                    }).show().setCanceledOnTouchOutside(false);
                                        }
									}
                                    
									// Runs after every completion, success or failure, so the
									// purchase rows reflect the new download state.
									updateViews();
								}
							});
						}
					});
				}
		}.start();
	}

    /**
     * Movie version of downloadRecentContent for an item already in hand. It keeps the same
     * five-year purchase-date rule, has no worker thread and no purchase re-check, and calls
     * CmsDownloadManager directly on the calling thread. Retry from the failure dialog calls this
     * method again with the same movie.
     */
    private void downloadContent(final Movie movie) {
        // Purchase date looked up from the Movie object; a negative value means it is unknown.
        long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(movie);
        if(purchasedDate < 0) {
            Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTimeInMillis(purchasedDate);
            gregorianCalendar.add(GregorianCalendar.YEAR, 5);

            if(System.currentTimeMillis() > gregorianCalendar.getTimeInMillis()) {
                BLDialog dialog = new BLDialog(getActivity());
                dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dialog.show();

                return;
            }
        }

        List<DownloadContent> downloadContentList = new ArrayList<>();
        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.setContentId(movie.getId());
        contentMetadata.setTitle(movie.getTitle());

        DownloadContent downloadContent = new DownloadContent();
        downloadContent.setContentId(movie.getId());
        downloadContent.setTitle(movie.getTitle());
        if(movie.getVideoUrl() != null)
            downloadContent.setUrl(DownloadContent.URLType.VIDEO_URL, movie.getVideoUrl());
        if(movie.getSubtitleUrl() != null)
            downloadContent.setUrl(DownloadContent.URLType.SUBTITLE_URL, movie.getSubtitleUrl());
        if(movie.getKeyExpressionUrl() != null)
            downloadContent.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, movie.getKeyExpressionUrl());
        downloadContent.setContentMetadata(contentMetadata);
        downloadContentList.add(downloadContent);

        // Without an attached activity there is no context for the download manager or the
        // completion dialogs.
        if(getActivity() == null)
            return;

        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList, new ContentDownloadCompleteCallback() {
            @Override
            public void onDownloadCompleted(boolean success) {
                if(success) {
                    // Completion may arrive after the fragment detached, so each dialog is shown
                    // only while an activity exists.
                    if(getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.downlaod_completed)
                            .setMessage(R.string.download_completed_play)
                            .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    intent.putExtra("content_id",movie.getId());
                                    intent.putExtra("video", Storages.getVideoContentPath(movie.getId()));
                                    intent.putExtra("subtitle", Storages.getSubtitleContentPath(movie.getId()));
                                    intent.putExtra("expression", Storages.getKeyScriptContentPath(movie.getId()));
                                    intent.putExtra("title", movie.getTitle());
                                    intent.putExtra("poster", movie.getBestLandscapePosterUrl());
                                    intent.putExtra("relate_content_type", movie.getRelateContentType());
                                    intent.putExtra("relate_content_id", movie.getRelateContentId());

                                    intent.putExtra("ageRating", String.valueOf(movie.getAgeRating()));
                                    intent.putExtra("gradeSubject", String.valueOf(movie.getGradeSubject()));
                                    intent.putExtra("gradeSuggestive", String.valueOf(movie.getGradeSuggestive()));
                                    intent.putExtra("gradeViolence", String.valueOf(movie.getGradeViolence()));
                                    intent.putExtra("gradeLine", String.valueOf(movie.getGradeLine()));
                                    intent.putExtra("gradeHorror", String.valueOf(movie.getGradeHorror()));
                                    intent.putExtra("gradeDrug", String.valueOf(movie.getGradeDrug()));
                                    intent.putExtra("gradeCopy", String.valueOf(movie.getGradeCopy()));
                                    intent.putExtra("gradeNo", String.valueOf(movie.getGradeNo()));
                                    intent.putExtra("createYear", String.valueOf(movie.getCreateYear()));
                                    intent.putExtra("createMonth", String.valueOf(movie.getCreateMonth()));

                                    SemDatabase semDatabase = SemDatabase.getInstance(getActivity());
                                    // The resume position comes from the local database for this
                                    // movie id.
                                    int resumeTime = semDatabase.getContentResumeInfo(movie.getId());

                                    intent.putExtra("resumeTime", String.valueOf(resumeTime));
                                    getActivity().startActivity(intent);
                                }
                            }).setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    }).show().setCanceledOnTouchOutside(false);
                    }
                }
                else {
                    if(getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.download_failure)
                            .setMessage(R.string.network_disconnected)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Retry repeats the Wi-Fi and metered-network gate so a retry
                                    // on mobile data still asks first.
                                    if(!Util.isWifiNetworkEnabled()) {
                                        if(Settings.getInstance().getChargeNetworkEnabled()) {
                                            ChargeNetworkDownloadDialog dialog1 = new ChargeNetworkDownloadDialog(getActivity());
                                            dialog1.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                }
                                            });
                                            dialog1.setOnDownloadButtonClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    downloadContent(movie);
                                                }
                                            });
                                            dialog1.show();
                                        }
                                        else {
                                            ChargeNetworkEnableDialog dialog1 = new ChargeNetworkEnableDialog(getActivity());
                                            dialog1.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                }
                                            });
                                            dialog1.setOnEnvironmentSettingButtonClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                                }
                                            });
                                            dialog1.show();
                                        }
                                    }
                                    else {
                                        downloadContent(movie);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show().setCanceledOnTouchOutside(false);
                    }
                }

                // Refreshes purchase rows after success or failure alike.
                updateViews();
            }
        });
    }

    /**
     * Fills or clears the first slot. The poster is cleared before loading so an old image does
     * not stay while the new one loads or when the slot is empty. A null recentContent clears the
     * tag, which makes both slot buttons ignore taps, and hides the controls with INVISIBLE so the
     * layout keeps its size.
     */
    private void setFirstRecentPlayingView(String title, String posterUrl, String time, RecentContent recentContent) {
        mRecentPlayingPosterImageView1.setImageDrawable(null);
        if(recentContent != null) {
            ImageLoader.getInstance().getLandscapePosterImageFetcher().loadImage(posterUrl, mRecentPlayingPosterImageView1, true);
            mRecentPlayingButton1.setTag(recentContent);
            mRecentPlayingTitleTextView1.setText(title);
            mRecentPlayingTimeTextView1.setText(time);
            mRecentPlayingTimeTextView1.setVisibility(View.VISIBLE);
            mRecentPlayingButton1.setVisibility(View.VISIBLE);
            mRecentStudyingButton1.setVisibility(View.VISIBLE);
        }
        else {
            mRecentPlayingButton1.setTag(null);
            mRecentPlayingTitleTextView1.setText("");
            mRecentPlayingTimeTextView1.setText("");

            mRecentPlayingTimeTextView1.setVisibility(View.INVISIBLE);
            mRecentPlayingButton1.setVisibility(View.INVISIBLE);
            mRecentStudyingButton1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as setFirstRecentPlayingView for the second slot and its own views and tag.
     */
    private void setSecondRecentPlayingView(String title, String posterUrl, String time, RecentContent recentContent) {
        mRecentPlayingPosterImageView2.setImageDrawable(null);
        if(recentContent != null) {
            ImageLoader.getInstance().getLandscapePosterImageFetcher().loadImage(posterUrl, mRecentPlayingPosterImageView2, true);
            mRecentPlayingButton2.setTag(recentContent);
            mRecentPlayingTitleTextView2.setText(title);
            mRecentPlayingTimeTextView2.setText(time);
            mRecentPlayingTimeTextView2.setVisibility(View.VISIBLE);
            mRecentPlayingButton2.setVisibility(View.VISIBLE);
            mRecentStudyingButton2.setVisibility(View.VISIBLE);
        }
        else {
            mRecentPlayingButton2.setTag(null);
            mRecentPlayingTitleTextView2.setText("");
            mRecentPlayingTimeTextView2.setText("");

            mRecentPlayingTimeTextView2.setVisibility(View.INVISIBLE);
            mRecentPlayingButton2.setVisibility(View.INVISIBLE);
            mRecentStudyingButton2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isPermissionRequest) {
            // Cleared before use so later resumes, for example after returning from the player, do
            // not repeat the step.
            isPermissionRequest = false;

            if(checkPermission()) {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refreshFromDB(curType, currentStudyCategory);
            }
            else {
                mHeaderView.findViewById(R.id.mainPager).setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(curType, currentStudyCategory);
            }
        }

        // updateViews fetches purchase lists from CmsClient, so this reload happens every time the
        // fragment resumes.
        updateViews();
        updateRecentListView();

    }

    ////////////////////////////////////////////////////////////////////////////
    private StudyCategory currentStudyCategory;
    private ArrayList<StudyCategory> lists;

    ///////////////////
    private int curType;

    /**
     * Set in onActivityCreated to this fragment's own handler; onActivityResult calls it only when
     * non-null.
     */
    private OnStudyClickListener listener;
    /**
     * True only between requestPermissions and the next onResume.
     */
    private boolean isPermissionRequest;

    /**
     * id is the value returned in the dialog's CLICK extra and category is currentStudyCategory at
     * that moment.
     */
    public interface OnStudyClickListener {
        void onStudyClick(int id, StudyCategory category);
    }

    public void setListener(OnStudyClickListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////////
	// Utility
	private void updateViews() {
        // Reloads purchase data into the shared lists before telling both adapters their data
        // changed.
        refreshPurchaseContents();

		mPurchaseMovieListAdapter.notifyDataSetChanged();
        mPurchaseTvSeriesListAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows up to two recent items from Settings. With none the nothing view appears, with one the
	 * first slot is filled and the second cleared, and with two or more the first two entries are
	 * shown. resumePos is parsed as milliseconds; a non-numeric or null value counts as 0.
	 */
	private void updateRecentListView() {
		mRecentPlayingVideoContentList = Settings.getInstance().getRecenltyPlayedContents();

		View nothingView = mHeaderView.findViewById(R.id.mypage_recent_playing_nothing_view);
		if(mRecentPlayingVideoContentList.size() == 0) {
			nothingView.setVisibility(View.VISIBLE);
		}
		else {
			nothingView.setVisibility(View.GONE);
			if(mRecentPlayingVideoContentList.size() == 1) {
				RecentContent recentContent1 = mRecentPlayingVideoContentList.get(0);
				
				int time = 0;
                try {
                    time = Integer.valueOf(recentContent1.resumePos);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                
				// Converts milliseconds to whole seconds and flags positions of an hour or more
				// (3,600,000 ms). For example "3725000" gives 3725 seconds with the flag true, and
				// "59000" gives 59 seconds with it false.
				String timeString = Util.makeTimeString(GlobalApplication.getGlobalApplicationContext(), time / 1000, time >= 60 * 60 * 1000);
				setFirstRecentPlayingView(recentContent1.title, recentContent1.thumbUrl, timeString, recentContent1);
				setSecondRecentPlayingView("", "", "", null);
			}
			else {
				RecentContent recentContent1 = mRecentPlayingVideoContentList.get(0);
			   
				int time = 0;
                try {
                    time = Integer.valueOf(recentContent1.resumePos);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }

				String timeString = Util.makeTimeString(GlobalApplication.getGlobalApplicationContext(), time / 1000, time >= 60 * 60 * 1000);
				setFirstRecentPlayingView(recentContent1.title, recentContent1.thumbUrl, timeString, recentContent1);

				// Entries past index 1 are never displayed.
				RecentContent recentContent2 = mRecentPlayingVideoContentList.get(1);
				
				time = 0;
                try {
                    time = Integer.valueOf(recentContent2.resumePos);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
				
				timeString = Util.makeTimeString(GlobalApplication.getGlobalApplicationContext(), time / 1000, time >= 60 * 60 * 1000);
				setSecondRecentPlayingView(recentContent2.title, recentContent2.thumbUrl, timeString, recentContent2);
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

        // Unregisters by setting the Settings listener to null, pairing with the registration in
        // onCreate.
        Settings.getInstance().setOnRecentContentChangedListener(null);
    }

    /**
     * Created at construction, before onCreate registers it, so it exists by the time registration
     * happens.
     */
    private Settings.OnRecentContentChangedListener mRecentContentChangedListener = new Settings.OnRecentContentChangedListener() {
        @Override
        public void onRecentContentChaanged() {
            updateRecentListView();
        }
    };

    /**
     * Movie row tap that runs the same gate chain as a recent slot. The local-file test uses the
     * Movie object, and playback builds its paths from Storages and its resume time from
     * SemDatabase. When not downloaded it checks login and re-asks the server about device
     * registration before the Wi-Fi gate and downloadContent.
     */
    private OnItemClickListener mPurchaseMovieListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!Storages.isStorageMounted()) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            if(Storages.isAnonymous()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
                return;
            }

            if(!Settings.getInstance().getIsDeviceRegistered()) {
                if(!CmsClient.getInstance().isLogin()) {
                    Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                    List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();

                    if(deviceList.size() < 2) {
                        DeviceRegisterDialog deviceRegisterDialog = new DeviceRegisterDialog(getActivity());
                        deviceRegisterDialog.setOnResultListener(new OnResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                Log.d(TAG, "device register success: " + result);
                            }
                        });
                        deviceRegisterDialog.show();
                    }
                    else {
                        DeviceManageDialog deviceManageDialog = new DeviceManageDialog(getActivity());
                        deviceManageDialog.setDeviceList(deviceList);
                        deviceManageDialog.setOnResultListener(new OnResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                Log.d(TAG, "device manage success: " + result);
                            }
                        });
                        deviceManageDialog.show();
                    }
                }

                return;
            }

            // The position indexes the same list the adapter shows; it is read only after the
            // registration gate passes.
            final Movie movie = mPurchaseMovieContentList.get(position);

            if(CmsDownloadManager.getInstance().isDownloadCompleted(movie)) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("content_id",movie.getId());
                intent.putExtra("video", Storages.getVideoContentPath(movie.getId()));
                intent.putExtra("subtitle", Storages.getSubtitleContentPath(movie.getId()));
                intent.putExtra("expression", Storages.getKeyScriptContentPath(movie.getId()));
                intent.putExtra("title", movie.getTitle());
                intent.putExtra("poster", movie.getBestLandscapePosterUrl());
                intent.putExtra("relate_content_type", movie.getRelateContentType());
                intent.putExtra("relate_content_id", movie.getRelateContentId());

                intent.putExtra("ageRating", String.valueOf(movie.getAgeRating()));
                intent.putExtra("gradeSubject", String.valueOf(movie.getGradeSubject()));
                intent.putExtra("gradeSuggestive", String.valueOf(movie.getGradeSuggestive()));
                intent.putExtra("gradeViolence", String.valueOf(movie.getGradeViolence()));
                intent.putExtra("gradeLine", String.valueOf(movie.getGradeLine()));
                intent.putExtra("gradeHorror", String.valueOf(movie.getGradeHorror()));
                intent.putExtra("gradeDrug", String.valueOf(movie.getGradeDrug()));
                intent.putExtra("gradeCopy", String.valueOf(movie.getGradeCopy()));
                intent.putExtra("gradeNo", String.valueOf(movie.getGradeNo()));
                intent.putExtra("createYear", String.valueOf(movie.getCreateYear()));
                intent.putExtra("createMonth", String.valueOf(movie.getCreateMonth()));

                SemDatabase semDatabase = SemDatabase.getInstance(getActivity());
                int resumeTime = semDatabase.getContentResumeInfo(movie.getId());

                intent.putExtra("resumeTime", String.valueOf(resumeTime));
                
                getActivity().startActivity(intent);
			} 
			else {
				// When logged out, login opens and nothing else happens in this tap.
				if(!CmsClient.getInstance().isLogin()) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("initApp", true);
					getActivity().startActivity(intent);
				} 
				else {
                    // The server is asked again even though the local flag said registered. The
                    // same fewer-than-two rule picks the register or the manage dialog, and the
                    // tap ends there.
                    if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                        List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();

                        if(deviceList.size() < 2) {
                            DeviceRegisterDialog deviceRegisterDialog = new DeviceRegisterDialog(getActivity());
                            deviceRegisterDialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    Log.d(TAG, "device register success: " + result);
                                }
                            });
                            deviceRegisterDialog.show();
                        }
                        else {
                            DeviceManageDialog deviceManageDialog = new DeviceManageDialog(getActivity());
                            deviceManageDialog.setDeviceList(deviceList);
                            deviceManageDialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    Log.d(TAG, "device manage success: " + result);
                                }
                            });
                            deviceManageDialog.show();
                        }

                        return;
                    }

                    // Off Wi-Fi, the metered-network setting decides between offering a direct
                    // download and pointing to Wi-Fi or SetupActivity.
                    if(!Util.isWifiNetworkEnabled()) {
                        if(Settings.getInstance().getChargeNetworkEnabled()) {
                            ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                            dialog.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                }
                            });
                            dialog.setOnDownloadButtonClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadContent(movie);
                                }
                            });
                            dialog.show();
                        }
                        else {
                            ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                            dialog.setOnSystemSettingButtonClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                }
                            });
                            dialog.setOnEnvironmentSettingButtonClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                }
                            });
                            dialog.show();
                        }

                        return;
                    }

                    downloadContent(movie);
				}
			}
		}
	};

	/**
	 * Opens the series detail screen with the series object and its season id in a Bundle. It
	 * requires this fragment to sit two levels below a MainFragment, since the grandparent is cast
	 * to MainFragment.
	 */
	private OnItemClickListener mPurchaseTvSeriesListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();

            TvSeries tvSeries = mPurchaseTvSeriesContentList.get(position);
            bundle.putParcelable("series", tvSeries);
            bundle.putString("seasonId", tvSeries.getSeasonId());

			((MainFragment)getParentFragment().getParentFragment()).selectScreen(ScreenType.MY_TVSERIES_DETAIL, bundle, true);
		}
	};

	/**
	 * Orders episodes by episode number, breaking ties by numeric id. A non-numeric id counts as
	 * -1 and sorts first among equal numbers. Example: two episode 3 entries with ids "12" and "9"
	 * end up with "9" first, and equal numbers with equal ids compare as 0.
	 */
	private Comparator<Episode> mEpisodeAscendingOrderComparator = new Comparator<Episode>() {
		public int compare(Episode lhs, Episode rhs) {
			int lhsEpisodeNumber = lhs.getEpisodeNumber();
			int rhsEpisodeNumber = rhs.getEpisodeNumber();

			if(lhsEpisodeNumber > rhsEpisodeNumber)
				return 1;
			else if(lhsEpisodeNumber < rhsEpisodeNumber)
				return -1;
			else {
                int lhsEpisodeId = -1;
                try {
                    lhsEpisodeId = Integer.parseInt(lhs.getId());
                }
                catch (NumberFormatException e) {

                }

                int rhsEpisodeId = -1;
                try {
                    rhsEpisodeId = Integer.parseInt(rhs.getId());
                }
                catch (NumberFormatException e) {

                }

                if(lhsEpisodeId > rhsEpisodeId)
                    return 1;
                else if(lhsEpisodeId < rhsEpisodeId)
                    return -1;
                else
                    return 0;
			}
		}
	};

    /**
     * Opens the study dialog activity with the given type for a result. SINGLE_TOP keeps a repeat
     * call from stacking a second copy when it is already on top. Request code 1000 is not checked
     * in onActivityResult.
     */
    private void showDialog(int type) {
        Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            int checkedValue = data.getIntExtra("CLICK", -1);

            // these choices open the selection dialog again
            if(checkedValue == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE || checkedValue == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL) {
                // The returned value becomes the next dialog type, so these two choices keep the
                // user in the dialog flow with the same currentStudyCategory.
                showDialog(checkedValue);
            }
            else {
                if (this.listener != null) {
                    this.listener.onStudyClick(checkedValue, currentStudyCategory);
                }
            }
        }
    }

    /**
     * Any status other than PERMISSION_DENIED counts as granted.
     */
    private boolean checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_DENIED) {

            return false;
        }

        return true;


    }

    /**
     * Rebuilds both purchase rows. Series bought whole are keyed by id. Each purchased episode is
     * merged into its series from that map, or into its own series, which is then added to the
     * map. Each non-episode video goes to the movie list. Both lists are refilled in place, their
     * nothing views updated, and episodes in every series sorted.
     */
    private void refreshPurchaseContents() {
		List<Movie> movieList = new ArrayList<Movie>();
		Map<String, TvSeries> purchaseTvSeriesMap = new HashMap<String, TvSeries>();

		List<Purchase> tvSeriesPurchaseList = CmsClient.getInstance().getTvSeriesPurchaseList();
        for(Purchase purchase : tvSeriesPurchaseList) {
        	TvSeries tvSeries = purchase.getTvSeries();
        	// instanceof is false for null, so purchases without a series object are skipped.
        	if(tvSeries instanceof TvSeries)
        		purchaseTvSeriesMap.put(tvSeries.getId(), tvSeries);
        }

        List<Purchase> contentPurchaseList = CmsClient.getInstance().getContentPurchaseList();
        for(Purchase purchase : contentPurchaseList) {
        	Video video = purchase.getVideo();
        	if(video instanceof Episode) {
        		TvSeries tvSeries = purchase.getTvSeries();
        		// An episode purchase must carry its series; that series' id decides which map
        		// entry receives the episode.
        		TvSeries purchaseTvSeries = purchaseTvSeriesMap.get(tvSeries.getId());
        		if(purchaseTvSeries == null)
        			purchaseTvSeriesMap.put(tvSeries.getId(), tvSeries);
        		else
        			tvSeries = purchaseTvSeries;

        		boolean isExist = false;
        		// Skips an episode already listed by id. Example: a series bought whole with
        		// episodes e1 and e2 plus a separate purchase of e2 leaves two episodes, while a
        		// purchase of e3 appends a third.
        		for(Episode episode : tvSeries.getEpisodes()) {
        			if(episode.getId().equals(video.getId())) {
        				isExist = true;
        				break;
        			}
        		}

        		// Adds to the list returned by getEpisodes of the series held in the map, so the
        		// merge shows up through that series object.
        		if(!isExist)
        			tvSeries.getEpisodes().add((Episode)video);
        	}
        	else if(video instanceof Video) {
        		// Every non-episode video is cast to Movie; a Video of another type would fail
        		// with ClassCastException here.
        		movieList.add((Movie)video);
        	}
        }

        // Refilled in place so the adapter created with this list sees the new items before
        // notifyDataSetChanged.
        mPurchaseMovieContentList.clear();
        mPurchaseMovieContentList.addAll(movieList);
        View nothingView = mHeaderView.findViewById(R.id.mypage_purchase_movie_nothing_view);
        if(mPurchaseMovieContentList.size() > 0) {
            nothingView.setVisibility(View.GONE);
            // The click listener and adapter are attached again on each non-empty refresh,
            // covering the case where onActivityCreated found the list empty.
            mPurchaseMovieListView.setOnItemClickListener(mPurchaseMovieListItemClickListener);
            mPurchaseMovieListView.setAdapter(mPurchaseMovieListAdapter);
        }
        else {
            nothingView.setVisibility(View.VISIBLE);
        }

        // HashMap values come in no defined order, so the series row order does not follow
        // purchase order.
        List<TvSeries> tvSeriesList = new ArrayList<TvSeries>(purchaseTvSeriesMap.values());
        // Sorted after merging so that episodes appended from separate purchases fall into number
        // order.
        for(TvSeries tvSeries : tvSeriesList)
        	Collections.sort(tvSeries.getEpisodes(), mEpisodeAscendingOrderComparator);

        // Refilled in place so the series adapter keeps working on the same list object.
        mPurchaseTvSeriesContentList.clear();
        mPurchaseTvSeriesContentList.addAll(tvSeriesList);

        nothingView = mHeaderView.findViewById(R.id.mypage_purchase_tvseries_nothing_view);
        if(mPurchaseTvSeriesContentList.size() > 0) {
            nothingView.setVisibility(View.GONE);
            mPurchaseTvSeriesListView.setOnItemClickListener(mPurchaseTvSeriesListItemClickListener);
            mPurchaseTvSeriesListView.setAdapter(mPurchaseTvSeriesListAdapter);
        }
        else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// FlurryAgent
	@Override
	public void onStart() {
		// Starts a FlurryAgent analytics session with the activity's base context; onStop ends it
		// with the same context, so the two calls stay paired across start and stop.
		super.onStart();

		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
