/*
 * Shows the detail screen for one TV series episode: a header with title, price and action
 * buttons, placed above a ListView that switches between a summary adapter and a key expression
 * adapter. onCreate starts EpisodeLoader with the "contentId" argument. When the episode arrives,
 * the loader stores it in mEpisode, rebuilds the summary adapter, refreshes the header and starts
 * KeyExpressionLoader, which caches a subtitle file, parses it and fills the shared
 * mKeyExpressionList. The header buttons lead to four flows: preview download and playback, Google
 * in-app purchase followed by a server update thread, full download after device and network
 * checks, and playback in VideoPlayerActivity. updateViews decides which of the purchase, download
 * and play buttons is visible, and it runs again after loading, downloads and purchase updates.
 */
package com.garnodor.zendator.ui.tvseries;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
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
import com.garnodor.zendator.player.SubtitleParser;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The fragment's state moves from "no episode" to "episode loaded" to "key expressions loaded".
 * Every click handler reads the mEpisode field, which is only set on the UI thread in
 * EpisodeLoader.onPostExecute.
 */
public class TvSeriesEpisodeFragment extends Fragment {

    private static final String TAG = "TvSeriesEpisodeFragment";

    /**
     * The handler is created when the fragment object is constructed, so it is bound to that
     * thread's looper. The UpdatePurchaseThread result listeners post their UI work through it
     * instead of touching views from their own callback.
     */
    private Handler mUiHandler = new Handler();
    /**
     * The header is inflated without a parent and later added to the ListView as a header row. All
     * buttons and the title therefore scroll with the list, whichever adapter is active.
     */
    private View mHeaderView;
    private ListView mListView;
    private TextView mTitleTextView;
    private Button mPreviewButton;
    private Button mPurchaseButton;
    private Button mDownloadButton;
    private Button mPlayButton;
    private Button mSummaryTabButton;
    private Button mKeyExpressionTabButton;

    /**
     * Holds either mSummaryTabButton or mKeyExpressionTabButton. updateViews uses it to re-run the
     * matching tab listener, which reattaches that tab's adapter.
     */
    private Button mSelectedTabButton;
    /**
     * Replaced by EpisodeLoader once the episode is known, because the instance built in
     * onActivityCreated may have been given a null episode.
     */
    private TvSeriesEpisodeSummaryListAdapter mSummaryListAdapter;
    private TvSeriesEpisodeKeyExpressionListAdapter mKeyExpressionListAdapter;
    /**
     * Created once in onCreate and handed by reference to the key expression adapter.
     * KeyExpressionLoader clears and refills this same list, so reassigning the field would
     * disconnect the adapter from later results.
     */
    private List<KeyExpressionListItem> mKeyExpressionList;
    /**
     * Stays null until EpisodeLoader returns a non-null episode. The preview and purchase handlers
     * and updateViews check for null; the other handlers read it directly.
     */
    private Episode mEpisode;
    /**
     * Both loaders are kept in fields only so onDestroy can cancel them.
     */
    private EpisodeLoader mEpisodeLoader;
    private KeyExpressionLoader mKeyExpressionLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing argument bundle fails fast with an exception instead of leaving a screen that
        // can never load.
        if (args == null) {
            throw new NullPointerException("args can't be null");
        }
        String contentId = args.getString("contentId");
        // Both a null and an empty contentId (length 0) are rejected the same way.
        if (contentId == null || contentId.length() == 0) {
            throw new NullPointerException("Arguments should include a contentId");
        }
        // The list is created before the loader starts so KeyExpressionLoader and the adapter
        // built in onActivityCreated share one instance.
        mKeyExpressionList = new ArrayList<KeyExpressionListItem>();
        mEpisodeLoader = new EpisodeLoader();
        mEpisodeLoader.execute(contentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHeaderView = inflater.inflate(R.layout.fragment_tvseries_episode_top, null);
        View view = inflater.inflate(R.layout.fragment_tvseries_episode, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitleTextView = (TextView) mHeaderView.findViewById(R.id.episode_title_textview);
        mPreviewButton = (Button) mHeaderView.findViewById(R.id.episode_preview_button);
        mPreviewButton.setOnClickListener(mPreviewButtonClickListener);
        mPurchaseButton = (Button) mHeaderView.findViewById(R.id.episode_purchase_button);
        mPurchaseButton.setOnClickListener(mPurchaseButtonClickListener);
        mDownloadButton = (Button) mHeaderView.findViewById(R.id.episode_download_button);
        mDownloadButton.setOnClickListener(mDownloadButtonClickListener);
        mPlayButton = (Button) mHeaderView.findViewById(R.id.episode_play_button);
        mPlayButton.setOnClickListener(mPlayButtonClickListener);
        mSummaryTabButton = (Button) mHeaderView.findViewById(R.id.episode_summary_button);
        mSummaryTabButton.setOnClickListener(mSummaryButtonClickListener);
        mKeyExpressionTabButton = (Button) mHeaderView.findViewById(R.id.episode_expression_button);
        mKeyExpressionTabButton.setOnClickListener(mKeyExpressionButtonClickListener);

        // mEpisode may still be null at this point if the loader has not finished. EpisodeLoader
        // replaces this adapter once the episode arrives.
        mSummaryListAdapter = new TvSeriesEpisodeSummaryListAdapter(getActivity(), mEpisode);
        mKeyExpressionListAdapter = new TvSeriesEpisodeKeyExpressionListAdapter(getActivity(), mKeyExpressionList);

        mListView = (ListView) getView().findViewById(R.id.episode_views_listview);
        // The header is added before setAdapter; older ListView versions only accept header views
        // added before an adapter is set.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mSummaryListAdapter);
        mSelectedTabButton = mSummaryTabButton;
        // Applies the current episode state, or the "not loaded" state with a disabled purchase
        // button, and reapplies the summary tab styling.
        updateViews();
    }

    /**
     * Checks run in a fixed order: episode loaded, external storage mounted, preview already
     * downloaded, then network type. Only an already downloaded preview plays at once; every other
     * path either downloads first or only opens a settings dialog.
     */
    private View.OnClickListener mPreviewButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mEpisode == null) {
                // The episode is still loading, so there is nothing to play or download yet; a
                // short toast is shown.
                Toast.makeText(getActivity(), "아직 정보를 로딩하지 못했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Storages.isStorageMounted()) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }
            // If the preview files are already on storage, playback uses the local preview video
            // and subtitle paths and no network is touched.
            if (CmsDownloadManager.getInstance().isPreviewDownloadCompleted(mEpisode)) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing player activity on the back stack
                // instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("content_id", mEpisode.getId());
                intent.putExtra("video", Storages.getPreviewVideoContentPath(mEpisode.getId()));
                intent.putExtra("subtitle", Storages.getPreviewSubtitleContentPath(mEpisode.getId()));
                intent.putExtra("title", mEpisode.getTitle());
                intent.putExtra("poster", mEpisode.getBestLandscapePosterUrl());
                // The player receives isPreview true and no expression path. The full-content
                // launches in the play handler add the key script and related content extras
                // instead.
                intent.putExtra("isPreview", true);
                intent.putExtra("ageRating", String.valueOf(mEpisode.getAgeRating()));
                intent.putExtra("gradeSubject", String.valueOf(mEpisode.getGradeSubject()));
                intent.putExtra("gradeSuggestive", String.valueOf(mEpisode.getGradeSuggestive()));
                intent.putExtra("gradeViolence", String.valueOf(mEpisode.getGradeViolence()));
                intent.putExtra("gradeLine", String.valueOf(mEpisode.getGradeLine()));
                intent.putExtra("gradeHorror", String.valueOf(mEpisode.getGradeHorror()));
                intent.putExtra("gradeDrug", String.valueOf(mEpisode.getGradeDrug()));
                intent.putExtra("gradeCopy", String.valueOf(mEpisode.getGradeCopy()));
                intent.putExtra("gradeNo", String.valueOf(mEpisode.getGradeNo()));
                intent.putExtra("createYear", String.valueOf(mEpisode.getCreateYear()));
                intent.putExtra("createMonth", String.valueOf(mEpisode.getCreateMonth()));
                getActivity().startActivity(intent);
            }
            else {
                // There are three outcomes. On Wi-Fi the download starts at once. Off Wi-Fi, with
                // metered downloads allowed in Settings, a dialog lets the user proceed or pick a
                // Wi-Fi network. Off Wi-Fi, with them not allowed, a dialog only offers the Wi-Fi
                // picker or the in-app SetupActivity and never downloads.
                if (!Util.isWifiNetworkEnabled()) {
                    if (Settings.getInstance().getChargeNetworkEnabled()) {
                        // 직링크 다운로드 창
                        ChargeNetworkDownloadDialog chargeNetworkDownloadDialog =
                                new ChargeNetworkDownloadDialog(getActivity());
                        chargeNetworkDownloadDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 시스템 설정 팝업
                                getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                            }
                        });
                        chargeNetworkDownloadDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The download runs only after the user confirms in the
                                // metered-network dialog.
                                downloadPreviewContent(mEpisode);
                            }
                        });
                        chargeNetworkDownloadDialog.show();
                    }
                    else {
                        // 과금망
                        ChargeNetworkEnableDialog chargeNetworkEnableDialog =
                                new ChargeNetworkEnableDialog(getActivity());
                        chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 시스템 설정 팝업
                                getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                            }
                        });
                        chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // in-app setting..
                                getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                            }
                        });
                        chargeNetworkEnableDialog.show();
                    }
                }
                else {
                    downloadPreviewContent(mEpisode);
                }
            }
        }
    };

    /**
     * Builds a single-item download request with only the preview URLs that exist. On success it
     * launches the player on the downloaded preview files. On failure it shows a retry dialog that
     * repeats the network decision and calls this method again with the same episode. The episode
     * is passed in and captured as final, so the callbacks keep using it even if mEpisode changes
     * later.
     */
    private void downloadPreviewContent(final Episode episode) {
        List<DownloadContent> downloadContents = new ArrayList<DownloadContent>();
        DownloadContent downloadContent = new DownloadContent();
        downloadContent.setContentId(episode.getId());
        // For example, an episode titled "Pilot" gets "Pilot " plus the localized preview string,
        // which keeps the preview distinct from the full download in the manager.
        downloadContent.setTitle(episode.getTitle() + " " + getActivity().getString(R.string.preview));
        // A null URL is simply not registered, so the manager is given only the URL types the
        // episode actually has.
        if (episode.getPreviewVideoUrl() != null) {
            downloadContent.setUrl(DownloadContent.URLType.PREVIEW_VIDEO_URL, episode.getPreviewVideoUrl());
        }
        if (episode.getPreviewSubtitleUrl() != null) {
            downloadContent.setUrl(DownloadContent.URLType.PREVIEW_SUBTITLE_URL, episode.getPreviewSubtitleUrl());
        }
        downloadContents.add(downloadContent);
        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContents,
                new CmsDownloadManager.ContentDownloadCompleteCallback() {
                    @Override
                    public void onDownloadCompleted(boolean succeed) {
                        // The callback can arrive after the fragment has been detached. Without
                        // this check, getActivity() would be null when building the Intent.
                        if (succeed && getActivity() != null) {
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("content_id", episode.getId());
                            intent.putExtra("video", Storages.getPreviewVideoContentPath(episode.getId()));
                            intent.putExtra("subtitle", Storages.getPreviewSubtitleContentPath(episode.getId()));
                            intent.putExtra("title", episode.getTitle());
                            intent.putExtra("poster", episode.getBestLandscapePosterUrl());
                            intent.putExtra("isPreview", true);
                            intent.putExtra("ageRating", String.valueOf(episode.getAgeRating()));
                            intent.putExtra("gradeSubject", String.valueOf(episode.getGradeSubject()));
                            intent.putExtra("gradeSuggestive", String.valueOf(episode.getGradeSuggestive()));
                            intent.putExtra("gradeViolence", String.valueOf(episode.getGradeViolence()));
                            intent.putExtra("gradeLine", String.valueOf(episode.getGradeLine()));
                            intent.putExtra("gradeHorror", String.valueOf(episode.getGradeHorror()));
                            intent.putExtra("gradeDrug", String.valueOf(episode.getGradeDrug()));
                            intent.putExtra("gradeCopy", String.valueOf(episode.getGradeCopy()));
                            intent.putExtra("gradeNo", String.valueOf(episode.getGradeNo()));
                            intent.putExtra("createYear", String.valueOf(episode.getCreateYear()));
                            intent.putExtra("createMonth", String.valueOf(episode.getCreateMonth()));
                            getActivity().startActivity(intent);
                        }
                        else if (getActivity() != null) {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.download_failure)
                                    .setMessage(R.string.network_disconnected)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The network state is re-read on retry because it may
                                            // have changed since the first attempt, for example
                                            // after the user enabled Wi-Fi.
                                            if (!Util.isWifiNetworkEnabled()) {
                                                if (Settings.getInstance().getChargeNetworkEnabled()) {
                                                    // 직링크 다운로드 창
                                                    ChargeNetworkDownloadDialog chargeNetworkDownloadDialog =
                                                            new ChargeNetworkDownloadDialog(getActivity());
                                                    chargeNetworkDownloadDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // 시스템 설정 팝업
                                                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    chargeNetworkDownloadDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // This recursive call gets a fresh request and a
                                                            // fresh completion callback, so repeated failures
                                                            // keep offering retry.
                                                            downloadPreviewContent(episode);
                                                        }
                                                    });
                                                    chargeNetworkDownloadDialog.show();
                                                }
                                                else {
                                                    // 과금망
                                                    ChargeNetworkEnableDialog chargeNetworkEnableDialog =
                                                            new ChargeNetworkEnableDialog(getActivity());
                                                    chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // 시스템 설정 팝업
                                                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // in-app setting..
                                                            getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                                        }
                                                    });
                                                    chargeNetworkEnableDialog.show();
                                                }
                                            }
                                            else {
                                                downloadPreviewContent(episode);
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                            // show() has already returned the dialog, so this only stops a touch
                            // outside from dismissing it. The back key can still cancel it.
                            dialog.setCanceledOnTouchOutside(false);
                        }
                        // Runs after both outcomes, so a completed preview download is reflected
                        // in the header; updateViews itself returns when detached.
                        updateViews();
                    }
                });
    }

    /**
     * Takes the contentId as its single parameter and fetches the episode from CmsClient in the
     * background. The result is applied on the UI thread, and a null result leaves the fragment in
     * its "not loaded" state.
     */
    private class EpisodeLoader extends AsyncTask<String, Void, Episode> {
        @Override
        protected Episode doInBackground(String... contentIds) {
            // A task cancelled before it starts skips the network request entirely.
            if (isCancelled()) {
                return null;
            }
            // Calling execute() with no id yields null rather than an out-of-bounds exception.
            if (contentIds.length < 1) {
                return null;
            }
            String contentId = contentIds[0];
            // A null return from getEpisode is treated as a load failure in onPostExecute.
            return CmsClient.getInstance().getEpisode(contentId);
        }

        @Override
        protected void onPostExecute(Episode episode) {
            // onDestroy cancels this task, so nothing touches the fragment after it has been
            // destroyed.
            if (isCancelled()) {
                return;
            }
            // On failure mEpisode stays null. The buttons keep the state set in onActivityCreated,
            // with preview hidden and purchase disabled.
            if (episode == null) {
                return;
            }
            mEpisode = episode;
            // When the fragment is detached, mEpisode is still stored but no views are refreshed
            // and key expressions are never loaded.
            if (getActivity() != null) {
                // A new summary adapter is built because the old one may hold a null episode. If
                // the summary tab is selected, updateViews reattaches it through
                // mSummaryButtonClickListener; otherwise it is attached when the user switches
                // tabs.
                mSummaryListAdapter = new TvSeriesEpisodeSummaryListAdapter(getActivity(), mEpisode);
                updateViews();
                mKeyExpressionLoader = new KeyExpressionLoader();
                // KeyExpressionLoader reads mEpisode in the background, so it is only started once
                // that field is set.
                mKeyExpressionLoader.execute();
            }
        }
    }

    /**
     * Runs after the user confirms the VAT notice. It logs an analytics event carrying the episode
     * title, then starts the Google purchase. A new purchase is registered with the server
     * together with its Purchase info. An already owned item is registered by product id only, so
     * the server can catch up with a purchase it missed. Any other failure only shows a toast.
     */
    private View.OnClickListener mVatIncludeInfoConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("TvSeriesEpisodeTitle", mEpisode.getTitle());
            FlurryAgent.logEvent("TvDetailEpisodePurchaseClick_2", articleParams);

            // The product id on the episode is the Google Play SKU; the same id is used by
            // updateViews to look up the displayed price.
            GoogleBilling.getInstance().purchaseAsync(getActivity(), mEpisode.getProductId(), new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isFailure()) {
                        // 1: canceled by user, 7: item already owned
                        if (result.getResponse() == 1) {
                            return;
                        } else if (result.getResponse() == 7) {
                            // No Purchase object exists for an already owned item, so the thread
                            // is given the product id alone.
                            UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), mEpisode.getProductId());
                            thread.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean succeed) {
                                    Log.i(TAG, "purchase update result: " + succeed);
                                    if (succeed) {
                                        // The purchase list is refetched before the detach check,
                                        // so the client's cached purchases update even if the
                                        // screen has gone.
                                        CmsClient.getInstance().fetchAllPurchaseList();
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // Posted to the UI handler because updateViews touches
                                        // views and this listener belongs to a worker thread.
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateViews();
                                            }
                                        });
                                    } else {
                                        // Failure
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The fragment may detach between the post and the
                                                // run, so attachment is checked again inside the
                                                // runnable.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                BLDialog dialog = new BLDialog(getActivity());
                                                dialog.setTitle("결제 에러");
                                                // The same error text is used in all three purchase
                                                // registration failure paths in this file.
                                                dialog.setMessage("[2013]\uc394 \uacb0\uc81c \ub4f1\ub85d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc6b4\uc601\uc790\uc5d0\uac8c 1:1 \ubb38\uc758\ub97c \ud574 \uc8fc\uc2dc\uba74 \uac10\uc0ac\ud558\uaca0\uc2b5\ub2c8\ub2e4.");
                                                dialog.setPositiveButton(
                                                        getActivity().getString(R.string.confirm),
                                                        null);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        } else {
                            // Covers every failure response other than the two handled above.
                            Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
                        }
                        // Stops here so a failed purchase never reaches the server registration
                        // below.
                        return;
                    }
                    // A successful purchase is registered with the "google" source and the
                    // returned Purchase, then the purchase list and header are refreshed.
                    UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), "google", info);
                    thread.setOnResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean succeed) {
                            Log.i(TAG, "purchase update result: " + succeed);
                            if (succeed) {
                                CmsClient.getInstance().fetchAllPurchaseList();
                                if (getActivity() == null) {
                                    return;
                                }
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViews();
                                    }
                                });
                            } else {
                                // Failure
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        BLDialog dialog = new BLDialog(getActivity());
                                        dialog.setTitle("결제 에러");
                                        dialog.setMessage("[2013]\uc394 \uacb0\uc81c \ub4f1\ub85d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc6b4\uc601\uc790\uc5d0\uac8c 1:1 \ubb38\uc758\ub97c \ud574 \uc8fc\uc2dc\uba74 \uac10\uc0ac\ud558\uaca0\uc2b5\ub2c8\ub2e4.");
                                        dialog.setPositiveButton(
                                                getActivity().getString(R.string.confirm),
                                                null);
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    });
                    // The thread runs in the background; its listener is the only way its outcome
                    // reaches the UI.
                    thread.start();
                }
            });
        }
    };

    /**
     * Checks in order: episode loaded, age rating allowed, user logged in. A logged-out user is
     * sent to LoginActivity with a toast. A logged-in user sees the VAT notice, and its positive
     * button continues with mVatIncludeInfoConfirmButtonClickListener.
     */
    private View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mEpisode == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Returns when checkWatchEnable reports the episode's age rating as not allowed for
            // this user.
            if (!CmsClient.getInstance().checkWatchEnable(getActivity(), mEpisode.getAgeRating())) {
                return;
            }
            if (!CmsClient.getInstance().isLogin()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // initApp true is passed to LoginActivity the same way in every login redirect in
                // this fragment.
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_purchase_after_login), Toast.LENGTH_SHORT).show();
            } else {
                VatIncludeInfoDialog dialog = new VatIncludeInfoDialog(getActivity());
                // The purchase does not start here. It starts only from the VAT dialog's positive
                // button.
                dialog.setOnPositiveButtonClickListener(mVatIncludeInfoConfirmButtonClickListener);
                dialog.show();
            }
        }
    };

    /**
     * Checks in order: age rating, storage, login, device registration, then network. If the
     * device is not registered, the user registers it or manages existing devices. The dialog
     * results are only logged, so the user has to tap download again afterwards. Only after all
     * checks pass does downloadContent run, either directly on Wi-Fi or through the
     * metered-network dialog.
     */
    private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!CmsClient.getInstance().checkWatchEnable(getActivity(), mEpisode.getAgeRating())) {
                return;
            }
            if (!Storages.isStorageMounted()) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }
            if (!CmsClient.getInstance().isLogin()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
            } else {
                // The device id from Settings is compared against the server's registered device
                // list.
                if (!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                    List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                    // With fewer than two registered devices, a new one can be added directly.
                    // With two or more, for example two existing devices, the manage dialog opens
                    // instead so one can be removed.
                    if (deviceList.size() < 2) {
                        DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
                        dialog.setOnResultListener(new OnResultListener() {
                            @Override
                            public void onResult(boolean succeed) {
                                Log.d(TAG, "device register success: " + succeed);
                            }
                        });
                        dialog.show();
                    } else {
                        DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
                        dialog.setDeviceList(deviceList);
                        dialog.setOnResultListener(new OnResultListener() {
                            @Override
                            public void onResult(boolean succeed) {
                                Log.d(TAG, "device manage success: " + succeed);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Same three-way network decision as the preview flow, but it leads to
                    // downloadContent, which also applies the purchase-age check.
                    if (!Util.isWifiNetworkEnabled()) {
                        if (Settings.getInstance().getChargeNetworkEnabled()) {
                            // 직링크 다운로드 창
                            ChargeNetworkDownloadDialog chargeNetworkDownloadDialog =
                                    new ChargeNetworkDownloadDialog(getActivity());
                            chargeNetworkDownloadDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 시스템 설정 팝업
                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                }
                            });
                            chargeNetworkDownloadDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    downloadContent(mEpisode);
                                }
                            });
                            chargeNetworkDownloadDialog.show();
                        }
                        else {
                            // 과금망
                            ChargeNetworkEnableDialog chargeNetworkEnableDialog =
                                    new ChargeNetworkEnableDialog(getActivity());
                            chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 시스템 설정 팝업
                                    getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                }
                            });
                            chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // in-app setting..
                                    getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                }
                            });
                            chargeNetworkEnableDialog.show();
                        }
                    }
                    else {
                        downloadContent(mEpisode);
                    }
                }
            }
        }
    };

    /**
     * The first branch that matches wins: anonymous storage sends the user to login. A locally
     * unregistered device either opens the register or manage dialog (if logged in and the server
     * also reports it unregistered) or shows a toast (if not logged in). Otherwise the downloaded
     * full episode plays. When logged in and the server reports the device as registered, no
     * branch acts and the click does nothing.
     */
    private View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Storages.isAnonymous()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
            } else if (Settings.getInstance().getIsDeviceRegistered() == false) {
                if (CmsClient.getInstance().isLogin()) {
                    if (!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
                        List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                        if (deviceList.size() < 2) {
                            DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
                            dialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean succeed) {
                                    Log.d(TAG, "device register success: " + succeed);
                                }
                            });
                            dialog.show();
                        } else {
                            DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
                            dialog.setDeviceList(deviceList);
                            dialog.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(boolean succeed) {
                                    Log.d(TAG, "device manage success: " + succeed);
                                }
                            });
                            dialog.show();
                        }
                    }
                } else {
                    // A toast is shown when not logged in, since device registration needs a
                    // server session.
                    Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("content_id", mEpisode.getId());
                // These paths point at the full downloaded files. The play button is only shown by
                // updateViews when CmsDownloadManager reports the download complete.
                intent.putExtra("video", Storages.getVideoContentPath(mEpisode.getId()));
                intent.putExtra("subtitle", Storages.getSubtitleContentPath(mEpisode.getId()));
                // Full playback adds the key script path and the related content extras, which the
                // preview intents leave out.
                intent.putExtra("expression", Storages.getKeyScriptContentPath(mEpisode.getId()));
                intent.putExtra("title", mEpisode.getTitle());
                intent.putExtra("poster", mEpisode.getBestLandscapePosterUrl());
                intent.putExtra("relate_content_type", mEpisode.getRelateContentType());
                intent.putExtra("relate_content_id", mEpisode.getRelateContentId());
                intent.putExtra("ageRating", String.valueOf(mEpisode.getAgeRating()));
                intent.putExtra("gradeSubject", String.valueOf(mEpisode.getGradeSubject()));
                intent.putExtra("gradeSuggestive", String.valueOf(mEpisode.getGradeSuggestive()));
                intent.putExtra("gradeViolence", String.valueOf(mEpisode.getGradeViolence()));
                intent.putExtra("gradeLine", String.valueOf(mEpisode.getGradeLine()));
                intent.putExtra("gradeHorror", String.valueOf(mEpisode.getGradeHorror()));
                intent.putExtra("gradeDrug", String.valueOf(mEpisode.getGradeDrug()));
                intent.putExtra("gradeCopy", String.valueOf(mEpisode.getGradeCopy()));
                intent.putExtra("gradeNo", String.valueOf(mEpisode.getGradeNo()));
                intent.putExtra("createYear", String.valueOf(mEpisode.getCreateYear()));
                intent.putExtra("createMonth", String.valueOf(mEpisode.getCreateMonth()));
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Marks the key expression tab selected, swaps in its adapter and recolors both tabs.
     * updateViews also calls this directly to reapply the tab after a refresh.
     */
    private View.OnClickListener mKeyExpressionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedTabButton = mKeyExpressionTabButton;
            mSummaryTabButton.setSelected(false);
            mKeyExpressionTabButton.setSelected(true);
            // Swapping adapters keeps the header row, since the header was added to the ListView
            // itself rather than to an adapter.
            mListView.setAdapter(mKeyExpressionListAdapter);
            mSummaryTabButton.setTextColor(getResources().getColor(R.color.black));
            mKeyExpressionTabButton.setTextColor(getResources().getColor(R.color.rating_red));
        }
    };

    /**
     * Mirror of the key expression listener. Calling it also reattaches mSummaryListAdapter, which
     * is how a summary adapter rebuilt by EpisodeLoader reaches the list.
     */
    private View.OnClickListener mSummaryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedTabButton = mSummaryTabButton;
            mSummaryTabButton.setSelected(true);
            mKeyExpressionTabButton.setSelected(false);
            mListView.setAdapter(mSummaryListAdapter);
            mSummaryTabButton.setTextColor(getResources().getColor(R.color.rating_red));
            mKeyExpressionTabButton.setTextColor(getResources().getColor(R.color.black));
        }
    };

    /**
     * Paid content is only downloadable within five years of its purchase date. Free, temporarily
     * free and free-count content skips that check. The method then builds one download request
     * with every available full-content URL plus metadata. On completion it either registers a
     * zero-price free purchase and offers playback, or offers a retry that calls this method
     * again.
     */
    private void downloadContent(final Episode episode) {
        // The age check applies only when all three hold: not temporarily free, no free count
        // left, price above zero. For example, price 0 or freeCount 1 skips it.
        if (episode.getIsTempFree() == false && episode.getFreeCount() <= 0 && episode.getPrice() > 0) {
            long purchasedTime = CmsClient.getInstance().getProductPurchasedDate(episode);
            // A negative value means the purchase date could not be found, and the download stops
            // with a toast.
            if (purchasedTime < 0) {
                Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(purchasedTime);
            // The limit is the purchase time plus five calendar years. A download attempted even
            // one millisecond after that limit shows a dialog with the purchase time in local form
            // and stops.
            calendar.add(GregorianCalendar.YEAR, 5);
            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                BLDialog dialog = new BLDialog(getActivity());
                dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help),
                        Util.convertLocalTimeString(purchasedTime)));
                dialog.setPositiveButton(
                        getActivity().getString(R.string.confirm),
                        null);
                dialog.show();
                return;
            }
        }

        List<DownloadContent> downloadContents = new ArrayList<DownloadContent>();
        // Metadata carries only id and title; it is attached to the download entry so the manager
        // can keep it with the stored content.
        ContentMetadata metadata = new ContentMetadata();
        metadata.setContentId(episode.getId());
        metadata.setTitle(episode.getTitle());

        DownloadContent downloadContent = new DownloadContent();
        downloadContent.setContentId(episode.getId());
        downloadContent.setTitle(episode.getTitle());
        // Each URL type is added only when non-null, so an episode without key expressions
        // downloads just video and subtitle.
        if (episode.getVideoUrl() != null) {
            downloadContent.setUrl(DownloadContent.URLType.VIDEO_URL, episode.getVideoUrl());
        }
        if (episode.getSubtitleUrl() != null) {
            downloadContent.setUrl(DownloadContent.URLType.SUBTITLE_URL, episode.getSubtitleUrl());
        }
        if (episode.getKeyExpressionUrl() != null) {
            downloadContent.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, episode.getKeyExpressionUrl());
        }
        downloadContent.setContentMetadata(metadata);
        downloadContents.add(downloadContent);
        // The manager needs a live context; a detached fragment skips the download silently.
        if (getActivity() == null) {
            return;
        }
        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContents,
                new CmsDownloadManager.ContentDownloadCompleteCallback() {
                    @Override
                    public void onDownloadCompleted(boolean succeed) {
                        if (succeed) {
                            if (getActivity() != null) {
                                // A zero-price episode not yet recorded as purchased gets a
                                // purchase registered on the server after its first successful
                                // download. Free-count episodes with a price above zero are not
                                // registered here.
                                if (!CmsClient.getInstance().isProductPurchased(mEpisode) && episode.getPrice() == 0) {
                                    // 무료결제 처리
                                    Date purchaseTime = new Date();
                                    // The timestamp uses a fixed pattern with Locale.KOREA and the
                                    // device's default time zone. It goes into the order id as
                                    // "F_" plus the timestamp plus "_google_" plus the user id;
                                    // for user id "u1" that gives "F_<timestamp>_google_u1".
                                    String summarizeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(purchaseTime);
                                    long milliSecs = purchaseTime.getTime();
                                    Purchase purchase =  new Purchase(
                                            "inapp-free",
                                            "F_" + summarizeTime +
                                                    "_google_" + CmsClient.getInstance().getUserId(),
                                            "com.garnodor.zendator2",
                                            episode.getProductId(),
                                            milliSecs,
                                            0,
                                            CmsClient.getInstance().getUserId(),
                                            "FREE_TOKEN",
                                            "FREE_SIGNATURE",
                                            String.valueOf(episode.getPrice()));
                                    // Registered with the "free" source. The price is sent as
                                    // String.valueOf of the episode price, which is "0" on this
                                    // path.
                                    UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), "free", purchase);
                                    thread.setOnResultListener(new OnResultListener() {
                                        @Override
                                        public void onResult(boolean succeed) {
                                            Log.i(TAG, "naver purchase update result: " + succeed);
                                            // Success and failure handling matches the paid
                                            // purchase flow: refetch purchases and refresh on
                                            // success, show an error dialog on failure, each
                                            // posted to the UI thread.
                                            if (succeed) {
                                                CmsClient.getInstance().fetchAllPurchaseList();
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                mUiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateViews();
                                                    }
                                                });
                                            } else {
                                                // Failure
                                                mUiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (getActivity() == null) {
                                                            return;
                                                        }
                                                        BLDialog dialog = new BLDialog(getActivity());
                                                        dialog.setTitle("결제 에러");
                                                        dialog.setMessage("[2013]\uc394 \uacb0\uc81c \ub4f1\ub85d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc6b4\uc601\uc790\uc5d0\uac8c 1:1 \ubb38\uc758\ub97c \ud574 \uc8fc\uc2dc\uba74 \uac10\uc0ac\ud558\uaca0\uc2b5\ub2c8\ub2e4.");
                                                        dialog.setPositiveButton(
                                                                getActivity().getString(R.string.confirm),
                                                                null);
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    thread.start();
                                }

                                // The completion dialog is shown whether or not a free
                                // registration ran. The registration runs in the background and
                                // does not block playback.
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.downlaod_completed)
                                        .setMessage(R.string.download_completed_play)
                                        .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                intent.putExtra("content_id", episode.getId());
                                                intent.putExtra("video", Storages.getVideoContentPath(episode.getId()));
                                                intent.putExtra("subtitle", Storages.getSubtitleContentPath(episode.getId()));
                                                intent.putExtra("expression", Storages.getKeyScriptContentPath(episode.getId()));
                                                intent.putExtra("title", episode.getTitle());
                                                intent.putExtra("poster", episode.getBestLandscapePosterUrl());
                                                intent.putExtra("relate_content_type", episode.getRelateContentType());
                                                intent.putExtra("relate_content_id", episode.getRelateContentId());
                                                intent.putExtra("ageRating", String.valueOf(episode.getAgeRating()));
                                                intent.putExtra("gradeSubject", String.valueOf(episode.getGradeSubject()));
                                                intent.putExtra("gradeSuggestive", String.valueOf(episode.getGradeSuggestive()));
                                                intent.putExtra("gradeViolence", String.valueOf(episode.getGradeViolence()));
                                                intent.putExtra("gradeLine", String.valueOf(episode.getGradeLine()));
                                                intent.putExtra("gradeHorror", String.valueOf(episode.getGradeHorror()));
                                                intent.putExtra("gradeDrug", String.valueOf(episode.getGradeDrug()));
                                                intent.putExtra("gradeCopy", String.valueOf(episode.getGradeCopy()));
                                                intent.putExtra("gradeNo", String.valueOf(episode.getGradeNo()));
                                                intent.putExtra("createYear", String.valueOf(episode.getCreateYear()));
                                                intent.putExtra("createMonth", String.valueOf(episode.getCreateMonth()));
                                                getActivity().startActivity(intent);
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {

                                            }
                                        }).show();
                                // A touch outside cannot dismiss the dialog, so the user chooses
                                // play or presses back.
                                dialog.setCanceledOnTouchOutside(false);
                            }
                        }
                        else if (getActivity() != null) {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.download_failure)
                                    .setMessage(R.string.network_disconnected)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // Retry re-reads the network state, and then
                                            // downloadContent repeats the five-year purchase check
                                            // before downloading.
                                            if (!Util.isWifiNetworkEnabled()) {
                                                if (Settings.getInstance().getChargeNetworkEnabled()) {
                                                    // 직링크 다운로드 창
                                                    ChargeNetworkDownloadDialog chargeNetworkDownloadDialog =
                                                            new ChargeNetworkDownloadDialog(getActivity());
                                                    chargeNetworkDownloadDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // 시스템 설정 팝업
                                                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    chargeNetworkDownloadDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            downloadContent(episode);
                                                        }
                                                    });
                                                    chargeNetworkDownloadDialog.show();
                                                }
                                                else {
                                                // 과금망
                                                    ChargeNetworkEnableDialog chargeNetworkEnableDialog =
                                                            new ChargeNetworkEnableDialog(getActivity());
                                                    chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // 시스템 설정 팝업
                                                            getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // in-app setting..
                                                            getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
                                                        }
                                                    });
                                                    chargeNetworkEnableDialog.show();
                                                }
                                            }
                                            else {
                                                downloadContent(episode);
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                            dialog.setCanceledOnTouchOutside(false);
                        }
                        // Refreshes the header after both success and failure, so a finished
                        // download switches to the play button.
                        updateViews();
                    }
                });
    }

    /**
     * The branches are checked in priority order: downloaded shows play; purchased shows download;
     * temporarily free shows download with that label; price 0 or a free count above 0 shows
     * download labelled free; anything else shows an enabled purchase button. For example, a
     * price-0 episode that is already downloaded shows play, because the first check wins. Without
     * an episode the preview is hidden and purchase is disabled. The selected tab is then
     * reapplied.
     */
    private void updateViews() {
        // This is called from download and purchase callbacks that can outlive the fragment, so it
        // returns when detached.
        if (getActivity() == null) {
            return;
        }
        if (mEpisode != null) {
            String titleText = String.format(getActivity().getString(R.string.episode_title_format), mEpisode.getTitle());
            mTitleTextView.setText(titleText);
            // The price text comes from Google billing for the episode's product id, not from the
            // episode's own price field.
            String price = GoogleBilling.getInstance().getGooglePrice(mEpisode.getProductId());
            mPurchaseButton.setText(String.format(getActivity().getString(R.string.price_short_format), price));
            // The preview button is shown only when the episode reports having a preview,
            // independent of the purchase state.
            if (mEpisode.getHasPreview()) {
                mPreviewButton.setVisibility(View.VISIBLE);
            } else {
                mPreviewButton.setVisibility(View.GONE);
            }

            if (CmsDownloadManager.getInstance().isDownloadCompleted(mEpisode)) {
                showPlayButton();
            } else if (CmsClient.getInstance().isProductPurchased(mEpisode)) {
                mDownloadButton.setText(getActivity().getString(R.string.download));
                showDownloadButton();
            } else if (mEpisode.getIsTempFree()) {
                mDownloadButton.setText(getActivity().getString(R.string.free_for_temporary));
                showDownloadButton();
            } else if (mEpisode.getPrice() == 0
                    || mEpisode.getFreeCount() > 0) {
                mDownloadButton.setText(getActivity().getString(R.string.free));
                showDownloadButton();
            } else {
                mPurchaseButton.setEnabled(true);
                showPurchaseButton();
            }
        } else {
            mPreviewButton.setVisibility(View.GONE);
            mPurchaseButton.setEnabled(false);
            showPurchaseButton();
        }

        // Re-running the tab listener calls setAdapter again, which refreshes the list and picks
        // up a replaced summary adapter.
        if (mSelectedTabButton == mSummaryTabButton) {
            mSummaryButtonClickListener.onClick(mSummaryTabButton);
        } else if (mSelectedTabButton == mKeyExpressionTabButton) {
            mKeyExpressionButtonClickListener.onClick(mKeyExpressionTabButton);
        }
    }

    /**
     * Exactly one of the three action buttons is visible after each of these three methods;
     * updateViews relies on that to switch states.
     */
    public void showPurchaseButton() {
        mPurchaseButton.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
    }

    public void showDownloadButton() {
        mPurchaseButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.VISIBLE);
        mPlayButton.setVisibility(View.GONE);
    }

    public void showPlayButton() {
        mPurchaseButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEpisodeLoader != null) {
            mEpisodeLoader.cancel(true);
        }
        if (mKeyExpressionLoader != null) {
            mKeyExpressionLoader.cancel(true);
        }
        // clear WebView
        if (mSummaryListAdapter.getWebView() != null) {
            Log.d("webview", "MovieDetailFragment onDestroy NULL NOT call");
            mSummaryListAdapter.clearWebView();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is opened and closed in step with onStart and onStop, using the
        // activity's base context.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }

    /**
     * Ensures the key script file for the current episode exists on storage, then parses it and
     * pairs English and Korean lines into list items. An existing file is reused. Otherwise the
     * file is downloaded into a temp file, checked against Content-Length and the ETag, and
     * renamed into place. Any failure yields null, which onPostExecute turns into an empty list.
     */
    private class KeyExpressionLoader
            extends AsyncTask<Void, Void, List<KeyExpressionListItem>> {
        @Override
        protected List<KeyExpressionListItem> doInBackground(Void... values) {
            if (isCancelled()) {
                return null;
            }
            // The loader is only started after mEpisode is set, but the field is read again here
            // since it is not captured at start.
            if (mEpisode == null) {
                Log.w(TAG, "can't load key expression because episode is null.");
                return null;
            }
            if (!Storages.isStorageMounted()) {
                return null;
            }
            String url = mEpisode.getKeyExpressionUrl();
            if (url == null || url.length() == 0) {
                return null;
            }
            Log.d("trace", "content id = " + mEpisode.getId());
            File expressionFile = new File(Storages.getKeyScriptContentPath(mEpisode.getId()));
            File expressionTempFile = new File(Storages.getKeyScriptTempContentPath(mEpisode.getId()));
            // Download happens only when the final file is missing, so a previously validated file
            // is parsed without network access.
            if (expressionFile.exists() == false) {
                String checksum = null;
                // -1 means "length unknown"; the size check below runs only for a positive length.
                int contentLength = -1;
                InputStream in = null;
                OutputStream out = null;
                HttpClient client = null;
                try {
                    HttpGet httpRequest = new HttpGet(url);
                    httpRequest.addHeader("Content-Type", "application/json");
                    httpRequest.addHeader("Referer", "content-host.example");
                    // The user agent comes from Util.getHttpUserAgent; these headers are sent with
                    // every key script request.
                    httpRequest.addHeader("User-Agent", Util.getHttpUserAgent());
                    client = new DefaultHttpClient();
                    HttpResponse response = client.execute(httpRequest);

                    if (response.getStatusLine() == null) {
                        Log.e(TAG, "statusLine is null.");
                        return null;
                    }
                    // Any status other than 200, including redirects not followed by the client,
                    // yields no key expressions.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        Log.e(TAG, "failed response of MovieExpression, statusCode: "
                                + response.getStatusLine().getStatusCode());
                        return null;
                    }
                    if (response.getEntity() == null) {
                        Log.e(TAG, "entity is null.");
                        return null;
                    }

                    Header contentLengthHeader = response.getLastHeader("Content-Length");
                    if (contentLengthHeader != null) {
                        try {
                            // A non-numeric Content-Length is ignored, and contentLength stays at
                            // -1.
                            contentLength = Integer.parseInt(contentLengthHeader.getValue());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // The last ETag header, if any, becomes the expected checksum compared against
                    // the file's MD5 below.
                    Header etagHeader = response.getLastHeader("Etag");
                    if (etagHeader != null) {
                        checksum = etagHeader.getValue();
                    }
                    // Parent directories are created first, since FileOutputStream fails when the
                    // directory does not exist.
                    if (expressionTempFile.getParentFile().exists()
                            == false) {
                        expressionTempFile.getParentFile().mkdirs();
                    }
                    in = response.getEntity().getContent();
                    out = new FileOutputStream(expressionTempFile);
                    byte[] b = new byte[4096];
                    int count = -1;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while((count = in.read(b)) > 0) {
                        out.write(b, 0, count);
                    }
                    out.close();
                    in.close();
                }catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial temp file is deleted on I/O failure, so the existence check below
                    // stops the load.
                    expressionTempFile.delete();
                } finally {
                    // These closes repeat the explicit ones above, covering paths where an
                    // exception skipped them; the connection manager is shut down on every path.
                    Util.close(in);
                    Util.close(out);
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
                // A missing temp file here means the download did not produce any output.
                if (expressionTempFile.exists() == false) {
                    Log.d(TAG, "not found " + expressionTempFile);
                    return null;
                }
                if (contentLength > 0) {
                    // For example, a Content-Length of 1024 with a 1000-byte file returns null.
                    // The temp file stays in place and is overwritten on the next attempt.
                    if (expressionTempFile.length() != contentLength) {
                        Log.d(TAG, "not equals fileSize. contentLength: " + contentLength
                                + ", fileSize:" + expressionTempFile.length() + ", url: " + url);
                        return null;
                    }
                }
                String fileChecksum = Util.getMD5Checksum(expressionTempFile);
                // The comparison runs only when both checksums are known and ignores case. A
                // missing ETag or a failed MD5 computation skips it.
                if (fileChecksum != null && checksum != null) {
                    if (fileChecksum.equalsIgnoreCase(checksum) == false) {
                        Log.e(TAG, "not equals checksum. file checksum: " + fileChecksum
                                + ", expected: " + checksum);
                        return null;
                    }
                }
                if (expressionFile.getParentFile().exists() == false) {
                    expressionFile.getParentFile().mkdirs();
                }
                // The final file only appears after the size and checksum checks pass, so the
                // exists() check above never sees a partly written file from this code.
                boolean ret = expressionTempFile.renameTo(expressionFile);
                if (ret == false) {
                    Log.d(TAG, "failed to move " + expressionTempFile + " to " + expressionFile);
                    return null;
                }
            }

            if (isCancelled()) {
                return null;
            }
            SubtitleParser parser = new SubtitleParser(getActivity());
            try {
                // The parser reads the cached file for this content id. A false return stops the
                // load but keeps the file.
                if (!parser.loadSubtitle(getActivity(), expressionFile.getPath(), mEpisode.getId())) {
                    Log.d(TAG, "occured error while parsing " + expressionFile);
                    return null;
                }
            } catch (Exception e) {
                // Any exception while parsing deletes the cached file, so the next load downloads
                // it again instead of failing on the same file.
                expressionFile.delete();
                return null;
            }

            if (isCancelled()) {
                return null;
            }
            // The trimmed subtitles are keyed by language code; "en-us" and "ko" are the two
            // tracks used here.
            Map<String, LinkedList<SubtitleParser.SmiSubtitle>> smiSubtitles = parser.getTrimmedFullSubtitle();
            LinkedList<SubtitleParser.SmiSubtitle> enSubtitles = smiSubtitles.get("en-us");
            LinkedList<SubtitleParser.SmiSubtitle> koSubtitles = smiSubtitles.get("ko");
            // Items are keyed by start time in milliseconds. English lines create the items, and a
            // later English line with the same start replaces the earlier item.
            Map<Integer, KeyExpressionListItem> keyExpressionSubtitleMap = new HashMap<Integer, KeyExpressionListItem>();
            for (SubtitleParser.SmiSubtitle subtitle : enSubtitles) {
                KeyExpressionListItem keyExpressionListItem = new KeyExpressionListItem();
                keyExpressionListItem.setStartTimeMillis(subtitle.start);
                keyExpressionListItem.setEnglishSubtitle(subtitle.subtitle);
                Log.d("trace", "episode title = " + subtitle.start + "  " + subtitle.subtitle);
                keyExpressionSubtitleMap.put(subtitle.start, keyExpressionListItem);
            }
            // Korean lines only fill items whose start time exactly matches an English line. For
            // example, English at 1000 and 5000 with Korean at 1000 and 3000 gives two items; only
            // the first has Korean text, and the Korean line at 3000 is dropped.
            for (SubtitleParser.SmiSubtitle subtitle : koSubtitles) {
                KeyExpressionListItem keyExpressionListItem = keyExpressionSubtitleMap.get(subtitle.start);
                if (keyExpressionListItem != null) {
                    keyExpressionListItem.setKoreanSubtitle(subtitle.subtitle);
                }
            }
            // HashMap values come back in no defined order, so the list is sorted with
            // KeyExpressionListItem's own ordering before being returned.
            List<KeyExpressionListItem> keyExpressions = new ArrayList<KeyExpressionListItem>(
                    keyExpressionSubtitleMap.values());
            Collections.sort(keyExpressions);
            return keyExpressions;
        }

        @Override
        protected void onPostExecute(List<KeyExpressionListItem> keyExpressions) {
            if (isCancelled()) {
                return;
            }
            mKeyExpressionList.clear();
            if (keyExpressions != null) {
                mKeyExpressionList.addAll(keyExpressions);
            }
            mKeyExpressionListAdapter.notifyDataSetChanged();
        }
    }
}
