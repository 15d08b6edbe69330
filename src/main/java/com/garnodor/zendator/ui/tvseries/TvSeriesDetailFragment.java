/*
 * Shows one TV season's detail screen: a header with poster, titles, rating, level badge, preview
 * and a purchase or download button, above a list that switches between a summary adapter and an
 * episode adapter. onCreate starts TvSeriesLoader with the required seasonId argument. When the
 * loader returns, the season is stored in mTvSeriesContent, the shared mEpisodeList is refilled in
 * place, and updateViews redraws the header and reattaches the current tab's adapter. Purchases go
 * through GoogleBilling and are then reported by an UpdatePurchaseThread, after which the purchase
 * list is refetched and updateViews is posted to mUiHandler. Downloads and previews pass storage,
 * login, device and network checks before CmsDownloadManager is called, and finished files are
 * played by starting VideoPlayerActivity with paths from Storages.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.ImageLoader;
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
import com.garnodor.zendator.cms.model.TvSeries;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Episode rows open a detail screen through getParentFragment(), so this fragment must be hosted
 * as a child of a MainFragment for that click to work.
 */
public class TvSeriesDetailFragment extends Fragment {
    private static final String TAG = TvSeriesDetailFragment.class.getSimpleName();

    /**
     * Holds mHeaderView as a list header and, below it, whichever adapter the selected tab has
     * attached.
     */
    private ListView TvSeriesDetailListView;
    private Button mSummaryTabButton;
    private Button mEpisodeTabButton;

    /**
     * This same list instance is handed to mEpisodeListAdapter, and TvSeriesLoader clears and
     * refills it rather than assigning a new list. Reassigning the field would leave the adapter
     * showing the old, empty list.
     */
    private List<Episode> mEpisodeList;
    /**
     * Stays null until TvSeriesLoader delivers a non-null result, so click handlers and
     * updateViews test it before use.
     */
    private TvSeries mTvSeriesContent;
    /**
     * Replaced by a new instance in TvSeriesLoader.onPostExecute. The replacement only reaches the
     * ListView when updateViews re-runs the summary tab listener, which calls setAdapter.
     */
    private TvSeriesDetailSummaryListAdapter mSummaryListAdapter;
    private TvSeriesDetailEpisodeListAdapter mEpisodeListAdapter;

    /**
     * Created with no Looper argument, so it is bound to the thread that constructed the fragment.
     * UpdatePurchaseThread callbacks post their view updates and dialogs through it, instead of
     * touching views from the calling thread.
     */
    private Handler mUiHandler = new Handler();
    private TvSeriesLoader mTvSeriesLoader;
    /**
     * Inflated in onCreateView but only searched for child views in onActivityCreated, after which
     * it is added to the ListView as its header.
     */
    private View mHeaderView;
    
    /**
     * Remembers which tab is active so that updateViews can re-run that tab's click listener. This
     * reapplies the adapter and the text colors after the data changes.
     */
    private Button mSelectedTabButton;

    private ImageView mThumbnailImageView;
    private TextView mEnglishTitleTextView;
    private TextView mDescriptionTextView;
    private TextView mPreviewTextView;
    private TextView mTitleTextView;
    private TextView mRatingTextView;
    private TextView mSaleRateTextView;
    private RatingBar mRatingBar;
    private Button mPurchaseButton;
    private Button mDownloadButton;
    private ImageView mLevelImageView;
    private View mPreviewContainer;
    private ImageView mPreviewImageView;

    /**
     * Mirrors the preview image's pressed state onto the "preview" label's color and shadow. It
     * keeps that styling in step with the image until the finger lifts, cancels or slides off the
     * view.
     */
    private View.OnTouchListener mPreviewImageViewTouchListener = new View.OnTouchListener() {
        // True only between ACTION_DOWN and the first UP, CANCEL or out-of-bounds MOVE, so the
        // MOVE branch resets the styling once and not on every later move event.
        private boolean isDown = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDown = true;
                    statePressed();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    isDown = false;
                    stateDefault();
                    break;
                case MotionEvent.ACTION_UP:
                    isDown = false;
                    stateDefault();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float posX = event.getX();
                    float posY = event.getY();

                    // Sliding outside the view's bounds while pressed drops the pressed look. It
                    // stays dropped even if the finger slides back in, because isDown is now false
                    // and only a new ACTION_DOWN sets it again.
                    if (isDown && (posX < 0 || posX > v.getWidth()
                        || posY < 0 || posY >= v.getHeight())) {
                        isDown = false;
                        stateDefault();
                    }

                    break;
            }
            
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs and mPreviewImageViewClickListener fires on release.
            return false;
        }
        
        // Needs getActivity() to be non-null for color lookups. Touches only reach this listener
        // while the header is on screen, which is when the fragment is attached.
        private void statePressed() {
            mPreviewImageView.setPressed(true);
            mPreviewTextView.setTextColor(getActivity().getResources().getColor(R.color.electric_blue));
            mPreviewTextView.setShadowLayer(1.0f, 2.0f, 1.0f, getActivity().getResources().getColor(R.color.bermuda_grey));
        }

        // Restores the label's resting white text with a black shadow, undoing statePressed.
        private void stateDefault() {
            mPreviewImageView.setPressed(false);
            mPreviewTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
            mPreviewTextView.setShadowLayer(1.0f, 1.0f, 1.0f, getActivity().getResources().getColor(R.color.black));
        }
    };

    /**
     * Plays the season preview if its files are already on storage. Otherwise it starts a preview
     * download, asking about metered networks first when Wi-Fi is off.
     */
    private View.OnClickListener mPreviewImageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps until TvSeriesLoader has supplied the season, since every later step
            // reads mTvSeriesContent.
            if (mTvSeriesContent == null) {
                return;
            }

            if (Storages.isStorageMounted() == false) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            // A completed preview goes straight to the player. Only a missing or incomplete
            // preview triggers a new download.
            boolean downloaded = CmsDownloadManager.getInstance().isPreviewDownloadCompleted(mTvSeriesContent);
            if (downloaded) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("content_id", mTvSeriesContent.getId());
                // The storage key is the season id prefixed with "s". It must match the content id
                // that downloadPreviewContent gives the DownloadContent item, or the player would
                // look for files in the wrong place.
                intent.putExtra("video", Storages.getPreviewVideoContentPath("s" + mTvSeriesContent.getId()));
                intent.putExtra("subtitle", Storages.getPreviewSubtitleContentPath("s" + mTvSeriesContent.getId()));
                intent.putExtra("title", mTvSeriesContent.getTitle());
                intent.putExtra("poster", mTvSeriesContent.getBestLandscapePosterUrl());
                // Marks the playback as a preview. The grade and date extras below are converted
                // to strings with String.valueOf before being passed.
                intent.putExtra("isPreview", true);
                intent.putExtra("ageRating", String.valueOf(mTvSeriesContent.getAgeRating()));
                intent.putExtra("gradeSubject", String.valueOf(mTvSeriesContent.getGradeSubject()));
                intent.putExtra("gradeSuggestive", String.valueOf(mTvSeriesContent.getGradeSuggestive()));
                intent.putExtra("gradeViolence", String.valueOf(mTvSeriesContent.getGradeViolence()));
                intent.putExtra("gradeLine", String.valueOf(mTvSeriesContent.getGradeLine()));
                intent.putExtra("gradeHorror", String.valueOf(mTvSeriesContent.getGradeHorror()));
                intent.putExtra("gradeDrug", String.valueOf(mTvSeriesContent.getGradeDrug()));
                intent.putExtra("gradeCopy", String.valueOf(mTvSeriesContent.getGradeCopy()));
                intent.putExtra("gradeNo", String.valueOf(mTvSeriesContent.getGradeNo()));
                intent.putExtra("createYear", String.valueOf(mTvSeriesContent.getCreateYear()));
                intent.putExtra("createMonth", String.valueOf(mTvSeriesContent.getCreateMonth()));
                getActivity().startActivity(intent);
            } else {
                // With Wi-Fi off, the download never starts directly. The saved metered-network
                // setting decides which dialog is shown.
                if (!Util.isWifiNetworkEnabled()) {
                    // Metered downloads are allowed. The dialog offers the system Wi-Fi picker, or
                    // a button that downloads over the current network.
                    if (Settings.getInstance().getChargeNetworkEnabled()) {
                        ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                        dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().startActivity(
                                        new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                            }
                        });
                        dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadPreviewContent(mTvSeriesContent);
                            }
                        });
                        dialog.show();
                    } else {
                        // Metered downloads are not allowed. This dialog has no download action,
                        // only the Wi-Fi picker or SetupActivity, so the user must tap the preview
                        // again afterwards.
                        ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                        dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().startActivity(
                                        new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                            }
                        });
                        dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().startActivity(
                                        new Intent(getActivity(), SetupActivity.class));
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Wi-Fi is on, so the preview download starts with no prompt.
                    downloadPreviewContent(mTvSeriesContent);
                }
            }
        }
    };

    /**
     * The caller must supply arguments containing a non-empty "seasonId". Both a null Bundle and a
     * null or empty id throw immediately, so the fragment never exists without a season to load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new NullPointerException("Arguments can't be null");
        }

        String seasonId = bundle.getString("seasonId");
        if (seasonId == null || seasonId.length() == 0) {
            throw new NullPointerException("Arguments should include a seasonId");
        }

        // Created before the loader starts, because onPostExecute fills this list and the episode
        // adapter later wraps the same instance.
        mEpisodeList = new ArrayList<Episode>();

        // The loader reference is kept so onDestroy can cancel it. The single seasonId is passed
        // as params[0], which doInBackground reads.
        mTvSeriesLoader = new TvSeriesLoader();
        mTvSeriesLoader.execute(new String[] {
                seasonId
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent and not attached. A view that will be added to a ListView
        // with addHeaderView must not already have a parent.
        View headerView = inflater.inflate(R.layout.fragment_tvseries_detail_top, null, false);
        mHeaderView = headerView;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tvseries_detail, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All header lookups go through mHeaderView, not getView(), because the header is not part
        // of the fragment's own layout until addHeaderView runs below.
        mThumbnailImageView = (ImageView) mHeaderView.findViewById(R.id.tvseries_thumbnail_imageview);
        mEnglishTitleTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_english_title_textview);
        mDescriptionTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_subtitle_textview);
        mLevelImageView = (ImageView) mHeaderView.findViewById(R.id.tvseries_level_imageview);
        mPreviewContainer = mHeaderView.findViewById(R.id.tvseries_preview_container);
        mPreviewImageView = (ImageView) mHeaderView.findViewById(R.id.tvseries_preview_imageview);
        // The touch listener handles only the pressed styling and returns false. The click
        // listener registered on the next line does the actual preview work.
        mPreviewImageView.setOnTouchListener(mPreviewImageViewTouchListener);
        mPreviewImageView.setOnClickListener(mPreviewImageViewClickListener);
        mPreviewTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_preview_textview);
        mTitleTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_title_textview);
        mRatingBar = (RatingBar) mHeaderView.findViewById(R.id.tvseries_grade_ratingbar);
        mRatingTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_rating_textview);

        mPurchaseButton = (Button) mHeaderView.findViewById(R.id.tvseries_purchase_button);
        mPurchaseButton.setOnClickListener(mPurchaseButtonClickListener);

        mDownloadButton = (Button) mHeaderView.findViewById(R.id.tvseries_download_button);
        mDownloadButton.setOnClickListener(mDownloadButtonClickListener);

        mSaleRateTextView = (TextView) mHeaderView.findViewById(R.id.tvseries_sale_rate_textivew);

        mSummaryTabButton = (Button) mHeaderView.findViewById(R.id.tvseries_summary_button);
        mSummaryTabButton.setOnClickListener(mSummaryButtonClickListener);

        mEpisodeTabButton = (Button) mHeaderView.findViewById(R.id.tvseries_episode_button);
        mEpisodeTabButton.setOnClickListener(mEpisodeButtonClickListener);
        // Sets the default tab label. updateViews replaces it with the temporary-free label when
        // the loaded season is temporarily free.
        mEpisodeTabButton.setText(getString(R.string.purchase_per_episode));

        // mTvSeriesContent is usually still null at this point. TvSeriesLoader later builds a
        // fresh summary adapter from the loaded season.
        mSummaryListAdapter = new TvSeriesDetailSummaryListAdapter(getActivity(), mTvSeriesContent);
        // Wraps the shared mEpisodeList, so later in-place refills plus notifyDataSetChanged are
        // enough to update the episode tab.
        mEpisodeListAdapter = new TvSeriesDetailEpisodeListAdapter(getActivity(), mEpisodeList);
        mEpisodeListAdapter.setOnPurchaseButtonClickListener(mOnEpisodePurchaseButtonClickListener);
        mEpisodeListAdapter.setOnDownloadButtonClickListener(mOnEpisodeDownloadButtonClickListener);
        mEpisodeListAdapter.setOnPlayButtonClickListener(mOnEpisodePlayButtonClickListener);
        
        TvSeriesDetailListView = (ListView) getView().findViewById(R.id.tvseries_detail_listview);
        TvSeriesDetailListView.setOnItemClickListener(mListItemClickListener);
        // The header is added before the first setAdapter call, which older Android ListView
        // versions require. Every later setAdapter call keeps the header in place.
        TvSeriesDetailListView.addHeaderView(mHeaderView);
        TvSeriesDetailListView.setAdapter(mSummaryListAdapter);

        // Starts on the summary tab. updateViews below re-runs the summary listener, which sets
        // the selected state and the tab colors.
        mSelectedTabButton = mSummaryTabButton;

        updateViews();
    }

    /**
     * Queues a one-item download of the season's preview video and subtitle, with a retry dialog
     * on failure. On success it opens the player in preview mode, using the same "s"-prefixed key
     * the click listener checks.
     */
    private void downloadPreviewContent(final TvSeries series) {
        List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();

        DownloadContent contentItem = new DownloadContent();
        contentItem.setContentId("s" + series.getId());  //previewId를 위해 s추가.
        contentItem.setTitle(series.getTitle() + " " + getActivity().getString(R.string.preview));

        // Only URLs that exist are registered, so a season that has a preview video but no
        // subtitle queues just the video URL.
        if (series.getPreviewVideoUrl() != null) {
            contentItem.setUrl(DownloadContent.URLType.PREVIEW_VIDEO_URL, series.getPreviewVideoUrl());
        }
        if (series.getPreviewSubtitleUrl() != null) {
            contentItem.setUrl(DownloadContent.URLType.PREVIEW_SUBTITLE_URL, series.getPreviewSubtitleUrl());
        }

        downloadContentList.add(contentItem);

        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList,
            new CmsDownloadManager.ContentDownloadCompleteCallback() {
                @Override
                public void onDownloadCompleted(boolean success) {
                    // The callback can arrive after the fragment has left its activity. Both
                    // branches check getActivity() before building intents or dialogs, and drop
                    // the result if it is null.
                    if (success) {
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("content_id", series.getId());
                        intent.putExtra("video", Storages.getPreviewVideoContentPath("s" + series.getId()));
                        intent.putExtra("subtitle", Storages.getPreviewSubtitleContentPath("s" + series.getId()));
                        intent.putExtra("title", series.getTitle());
                        intent.putExtra("poster", series.getBestLandscapePosterUrl());
                        intent.putExtra("isPreview", true);
                        intent.putExtra("ageRating", String.valueOf(series.getAgeRating()));
                        intent.putExtra("gradeSubject", String.valueOf(series.getGradeSubject()));
                        intent.putExtra("gradeSuggestive", String.valueOf(series.getGradeSuggestive()));
                        intent.putExtra("gradeViolence", String.valueOf(series.getGradeViolence()));
                        intent.putExtra("gradeLine", String.valueOf(series.getGradeLine()));
                        intent.putExtra("gradeHorror", String.valueOf(series.getGradeHorror()));
                        intent.putExtra("gradeDrug", String.valueOf(series.getGradeDrug()));
                        intent.putExtra("gradeCopy", String.valueOf(series.getGradeCopy()));
                        intent.putExtra("gradeNo", String.valueOf(series.getGradeNo()));
                        intent.putExtra("createYear", String.valueOf(series.getCreateYear()));
                        intent.putExtra("createMonth", String.valueOf(series.getCreateMonth()));

                        getActivity().startActivity(intent);
                    } else {
                        if (getActivity() != null) {
                            // On failure the user can retry or cancel. The retry path repeats the
                            // same Wi-Fi and metered-network decision as the preview click,
                            // instead of starting the download blindly.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.download_failure)
                                .setMessage(R.string.network_disconnected)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();

                                        // The network state is read again at the moment of retry,
                                        // so turning Wi-Fi on before pressing retry skips the
                                        // metered dialogs.
                                        if (!Util.isWifiNetworkEnabled()) {
                                            if (Settings.getInstance().getChargeNetworkEnabled()) {
                                                ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                                                dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        getActivity().startActivity(
                                                                new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                    }
                                                });
                                                dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Each retry calls downloadPreviewContent again with
                                                        // the captured series. Repeated failures simply show
                                                        // a new retry dialog each time.
                                                        downloadPreviewContent(series);
                                                    }
                                                });
                                                dialog.show();
                                            } else {
                                                ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                                                dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        getActivity().startActivity(
                                                                new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                    }
                                                });
                                                dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        getActivity().startActivity(
                                                                new Intent(getActivity(), SetupActivity.class));
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        } else {
                                            downloadPreviewContent(series);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                            // The builder's show() returns the dialog, and this call stops taps
                            // outside it from dismissing the retry choice.
                            dialog.setCanceledOnTouchOutside(false);
                        }
                    }
                }
        });
    }

    /**
     * Downloads one episode's video, subtitle and key-script files. It first applies a
     * purchase-age rule to paid episodes. After a successful download it registers a free purchase
     * for a zero-price episode not yet in the purchase list, then offers to play.
     */
    private void downloadContent(final Episode episode) {
        // The purchase-date rule applies only when the episode is not temporarily free, has no
        // free count left, and has a positive price. Temporarily free episodes, episodes with a
        // remaining free count, and zero-price episodes skip it.
        if (!episode.getIsTempFree() && episode.getFreeCount() <= 0 && episode.getPrice() > 0) {
            long purchaseData = CmsClient.getInstance().getProductPurchasedDate(episode);
            // A negative purchase date means CmsClient found no usable record. A toast is shown
            // and nothing is downloaded.
            if (purchaseData < 0) {
                Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(purchaseData);
                // The purchase stays downloadable for five calendar years. For example, a purchase
                // made at a given moment in year N is blocked once the current time passes that
                // same moment in year N+5, and the dialog shows the original purchase time.
                calendar.add(GregorianCalendar.YEAR, 5);
                long currTime = System.currentTimeMillis();
                if (currTime > calendar.getTimeInMillis()) {
                    BLDialog dialog = new BLDialog(getActivity());
                    dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                    dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help),
                            Util.convertLocalTimeString(purchaseData)));
                    dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                    dialog.show();
                    return;
                }
            }
        }

        // A list is built even for one episode because CmsDownloadManager.downloadContents takes a
        // list of items.
        final List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();

        // The metadata carries the same id and title as the download item and is attached to it
        // before queuing.
        ContentMetadata metadata = new ContentMetadata();
        metadata.setContentId(episode.getId());
        metadata.setTitle(episode.getTitle());

        DownloadContent contentItem = new DownloadContent();
        contentItem.setContentId(episode.getId());
        contentItem.setTitle(episode.getTitle());
        if (episode.getVideoUrl() != null) {
            contentItem.setUrl(DownloadContent.URLType.VIDEO_URL, episode.getVideoUrl());
        }
        if (episode.getSubtitleUrl() != null) {
            contentItem.setUrl(DownloadContent.URLType.SUBTITLE_URL, episode.getSubtitleUrl());
        }
        // The key-script URL is optional, like the video and subtitle URLs. Only non-null ones are
        // registered, and the player later receives a key-script path for the episode.
        if (episode.getKeyExpressionUrl() != null) {
           contentItem.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, episode.getKeyExpressionUrl());
        }
        contentItem.setContentMetadata(metadata);

        downloadContentList.add(contentItem);

        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList,
                new CmsDownloadManager.ContentDownloadCompleteCallback() {
                    @Override
                    public void onDownloadCompleted(boolean success) {
                        if (success) {
                            if (getActivity() != null) {
                                // Zero-price episodes are recorded as a purchase only after their
                                // first successful download, and only when the product is not
                                // already in CmsClient's purchase list. Paid episodes are recorded
                                // in the billing flow instead.
                                if (!CmsClient.getInstance().isProductPurchased(episode.getProductId()) && episode.getPrice() == 0) {
                                    Date curr = new Date();
                                    // The current time is formatted with a fixed pattern and
                                    // Locale.KOREA, so the order id has the form "F_" + date and
                                    // time + "_google_" + user id, independent of the device
                                    // locale.
                                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(curr);
                                    // A synthetic Purchase for the free item. Its price string
                                    // comes from episode.getPrice(), which is 0 on this path.
                                    Purchase purchaseObj = new Purchase("inapp-free", "F_" + date + "_google_" + CmsClient.getInstance().getUserId(), "com.garnodor.zendator2", episode.getProductId(), curr.getTime(), 0, CmsClient.getInstance().getUserId(), "FREE_TOKEN", "FREE_SIGNATURE", String.valueOf(episode.getPrice()));

                                    // Uses the "free" channel constructor, unlike the "google"
                                    // channel used for real billing results.
                                    UpdatePurchaseThread updatePurchaseThreadObj = new UpdatePurchaseThread(getActivity(), "free", purchaseObj);
                                    updatePurchaseThreadObj.setOnResultListener(new OnResultListener() {
                                        @Override
                                        public void onResult(
                                                final boolean naverCheckSuccess) {
                                            // The flag's value is only logged here and then
                                            // decides between refreshing and showing the error
                                            // dialog.
                                            Log.i(TAG, "naver purchase update result: " + naverCheckSuccess);

                                            if (naverCheckSuccess) {
                                                // The purchase list is refetched before the activity
                                                // check, so CmsClient's cache is updated even if the
                                                // fragment is already detached.
                                                CmsClient.getInstance().fetchAllPurchaseList();
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                // updateViews touches views, so it is posted through
                                                // mUiHandler instead of running on the thread that
                                                // delivers onResult.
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
                                                        // Rechecked inside the Runnable because the fragment
                                                        // can detach between posting and running.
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
                                    // The thread starts and this method continues without waiting.
                                    // The completion dialog below appears while the free-purchase
                                    // report may still be running.
                                    updatePurchaseThreadObj.start();
                                }
                                // This dialog is shown for every successful download, paid or
                                // free, and lets the user start playback directly.
                                new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.downlaod_completed)
                                    .setMessage(R.string.download_completed_play)
                                    .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The file paths come from Storages keyed by the
                                            // episode id, the same id given to the DownloadContent
                                            // item above, so they point at the files just
                                            // downloaded.
                                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.putExtra("content_id", episode.getId());
                                            intent.putExtra("video",
                                                    Storages.getVideoContentPath(episode.getId()));
                                            intent.putExtra("subtitle",
                                                    Storages.getSubtitleContentPath(episode.getId()));
                                            intent.putExtra("expression",
                                                    Storages.getKeyScriptContentPath(episode.getId()));
                                            intent.putExtra("title", episode.getTitle());
                                            intent.putExtra("poster", episode.getBestLandscapePosterUrl());
                                            // Related-content type and id are passed only for
                                            // episodes. The preview intents do not include them.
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
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    })
                                    .show().setCanceledOnTouchOutside(false);
                            }
                        } else {
                            if (getActivity() != null) {
                                // The failure path mirrors downloadPreviewContent: a retry that
                                // rechecks the network, or cancel.
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.download_failure)
                                    .setMessage(R.string.network_disconnected)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();

                                            if (!Util.isWifiNetworkEnabled()) {
                                                if (Settings.getInstance().getChargeNetworkEnabled()) {
                                                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                                                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            getActivity().startActivity(
                                                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // A retry re-enters downloadContent, so the
                                                            // purchase-age rule is checked again before the new
                                                            // attempt.
                                                            downloadContent(episode);
                                                        }
                                                    });
                                                    dialog.show();
                                                } else {
                                                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                                                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            getActivity().startActivity(
                                                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                                        }
                                                    });
                                                    dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            getActivity().startActivity(
                                                                    new Intent(getActivity(), SetupActivity.class));
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            } else {
                                                downloadContent(episode);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                                // The retry dialog cannot be dismissed by tapping outside it.
                                dialog.setCanceledOnTouchOutside(false);
                            }
                        }
                        // This runs for both success and failure while attached, so the header
                        // buttons reflect the latest download state, for example hiding the
                        // download button once the season is complete.
                        if (getActivity() != null) {
                            updateViews();
                        }
                    }
                });
    }

    /**
     * Queues every episode of the season as one batch. Apart from refreshing the views on success,
     * it gives no completion or failure dialog.
     */
    private void downloadContents(TvSeries series) {
        // For a paid season, the same five-year purchase-age rule as downloadContent applies, but
        // to the season's own purchase date. There are no temporarily-free or free-count
        // exemptions here.
        if (series.getPrice() > 0) {
            long purchaseData = CmsClient.getInstance().getProductPurchasedDate(series);
            if (purchaseData < 0) {
                Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(purchaseData);
                calendar.add(GregorianCalendar.YEAR, 5);
                long currTime = System.currentTimeMillis();
                if (currTime > calendar.getTimeInMillis()) {
                    BLDialog dialog = new BLDialog(getActivity());
                    dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
                    dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help),
                            Util.convertLocalTimeString(purchaseData)));
                    dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                    dialog.show();
                    return;
                }
            }
        }

        final List<DownloadContent> downloadContentList = new ArrayList<DownloadContent>();
        // One DownloadContent with matching metadata is built per episode, in the order
        // getEpisodes returns. The loop needs getEpisodes() to be non-null.
        for (Episode episode : series.getEpisodes()) {
            ContentMetadata metadata = new ContentMetadata();
            metadata.setContentId(episode.getId());
            metadata.setTitle(episode.getTitle());

            DownloadContent contentItem = new DownloadContent();
            contentItem.setContentId(episode.getId());
            contentItem.setTitle(episode.getTitle());
            if (episode.getVideoUrl() != null) {
                contentItem.setUrl(DownloadContent.URLType.VIDEO_URL, episode.getVideoUrl());
            }
            if (episode.getSubtitleUrl() != null) {
                contentItem.setUrl(DownloadContent.URLType.SUBTITLE_URL, episode.getSubtitleUrl());
            }
            if (episode.getKeyExpressionUrl() != null) {
                contentItem.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL, episode.getKeyExpressionUrl());
            }
            contentItem.setContentMetadata(metadata);

            downloadContentList.add(contentItem);
        }

        // The download manager is given the activity as its context, so the request is skipped
        // when the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContentList,
                new CmsDownloadManager.ContentDownloadCompleteCallback() {
                    @Override
                    public void onDownloadCompleted(boolean success) {
                        // A failed batch is silent. Only success while attached triggers a
                        // refresh.
                        if (success && getActivity() != null) {
                            updateViews();
                        }
                    }
                });
    }

    /**
     * Runs after the user confirms the VAT information dialog. It logs a Flurry event with the
     * season title, then starts Google billing for the season's product id.
     */
    private View.OnClickListener mVatIncludeInfoConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("TvSeriesSeasonTitle", mTvSeriesContent.getTitle());
            FlurryAgent.logEvent("TvDetailSeasonPurchaseClick", articleParams);

            GoogleBilling.getInstance().purchaseAsync(getActivity(), mTvSeriesContent.getProductId(),
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // On a failed billing result, response 1 returns with no message,
                            // response 7 re-registers the existing purchase through
                            // UpdatePurchaseThread using only the product id, and any other code
                            // shows a failure toast.
                            if (result.isFailure()) {
                                if (result.getResponse() == 1) {
                                    return;
                                } else if (result.getResponse() == 7) {
                                    //구글에서 이미 결제되었다고 한다.
                                    //이때에는 서버에 데이터를 검증하고, 아이템을 지급한다.
                               
                                UpdatePurchaseThread updatePurchaseThreadObj = new UpdatePurchaseThread(getActivity(), mTvSeriesContent.getProductId());
                                updatePurchaseThreadObj.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(
                                            final boolean naverCheckSuccess) {
                                        // Whatever the registration outcome, it is logged, then
                                        // either the purchase list is refreshed or an error dialog
                                        // is posted.
                                        Log.i(TAG, "purchase update result: " + naverCheckSuccess);

                                        if (naverCheckSuccess) {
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
                                updatePurchaseThreadObj.start();
                                } else {
                                    Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
                                }

                                // Every failure branch ends here, so the success-path registration
                                // below never runs for a failed result.
                                return;
                            }

                            // On success, the Purchase returned by billing is reported under the
                            // "google" channel. A positive report refreshes the purchase list, so
                            // updateViews can switch the header from purchase to download.
                            final UpdatePurchaseThread updatePurchaseThreadObj = new UpdatePurchaseThread(getActivity(), "google", info);
                            updatePurchaseThreadObj.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(
                                        final boolean naverCheckSuccess) {
                                    Log.i(TAG, "purchase update result: " + naverCheckSuccess);

                                    if (naverCheckSuccess) {
                                        // As in the free path, the purchase list refetch happens
                                        // even if the fragment has detached. Only the view update
                                        // depends on getActivity().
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
                                        
                                        // A failed report posts an error dialog through mUiHandler
                                        // and leaves the purchase button in place.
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
                            updatePurchaseThreadObj.start();
                        }
                    });
        }
    };

    /**
     * Gates season purchase on loaded data, the age check and login, then shows the VAT dialog.
     * Billing starts only from that dialog's positive button.
     */
    private View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTvSeriesContent == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // checkWatchEnable receives the activity and the age rating. When it returns false,
            // the purchase stops with no further UI from this listener.
            if (CmsClient.getInstance().checkWatchEnable(getActivity(), mTvSeriesContent.getAgeRating()) == false) {
                return;
            }

            if (CmsClient.getInstance().isLogin() == false) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Not logged in opens LoginActivity with initApp set, plus a toast. The purchase
                // is not resumed after login, so the user must tap again.
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);

                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_purchase_after_login), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // The VAT dialog's confirm button is wired to
            // mVatIncludeInfoConfirmButtonClickListener, which performs the actual purchase.
            VatIncludeInfoDialog dialog = new VatIncludeInfoDialog(getActivity());
            dialog.setOnPositiveButtonClickListener(mVatIncludeInfoConfirmButtonClickListener);
            dialog.show();
        }
    };

    /**
     * Season download checks run in this order: age rating, mounted storage, login, device
     * registration, then network. Each check that fails returns without queuing anything.
     */
    private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CmsClient.getInstance().checkWatchEnable(getActivity(), mTvSeriesContent.getAgeRating()) == false) {
                return;
            }

            if (Storages.isStorageMounted() == false) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            if (CmsClient.getInstance().isLogin() == false) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);

                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // The device is identified by Settings' device id. If the server does not list it as
            // registered, the user is sent to register or manage devices instead of downloading.
            if (CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()) == false) {
                List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
                // With 0 or 1 devices registered, the register dialog is offered. With 2 or more,
                // the manage dialog receives the current list. Either way this tap ends, and the
                // dialogs' results are only logged.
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

            // Same metered-network decision as the preview: download anyway, pick Wi-Fi, or open
            // SetupActivity, depending on the saved setting.
            if (!Util.isWifiNetworkEnabled()) {
                if (Settings.getInstance().getChargeNetworkEnabled()) {
                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadContents(mTvSeriesContent);
                        }
                    });
                    dialog.show();
                } else {
                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent(getActivity(), SetupActivity.class));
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
     * Switches the list to the summary adapter and marks the summary tab as selected. updateViews
     * also calls this to reattach a newly built summary adapter.
     */
    private View.OnClickListener mSummaryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectedTabButton = mSummaryTabButton;

            mSummaryTabButton.setSelected(true);
            mEpisodeTabButton.setSelected(false);

            // setAdapter replaces the list contents below the header, which stays attached across
            // adapter swaps.
            TvSeriesDetailListView.setAdapter(mSummaryListAdapter);

            mSummaryTabButton.setTextColor(getResources().getColor(R.color.rating_red));
            mEpisodeTabButton.setTextColor(getResources().getColor(R.color.black));
        }
    };

    /**
     * Switches the list to the episode adapter. Only while this tab is selected do row clicks open
     * episode details.
     */
    private View.OnClickListener mEpisodeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectedTabButton = mEpisodeTabButton;

            mSummaryTabButton.setSelected(false);
            mEpisodeTabButton.setSelected(true);

            TvSeriesDetailListView.setAdapter(mEpisodeListAdapter);

            mSummaryTabButton.setTextColor(getResources().getColor(R.color.black));
            mEpisodeTabButton.setTextColor(getResources().getColor(R.color.rating_red));
        }
    };
    
    /**
     * Opens the tapped episode's detail screen when the episode tab is selected. Taps on the
     * summary tab, or on the header row itself, are ignored.
     */
    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!mEpisodeTabButton.isSelected()) {
                return;
            }

            // ListView positions count the header rows. With one header, tapping list position 1
            // becomes index 0, the first episode, and the header itself gives -1 and is ignored.
            position -= TvSeriesDetailListView.getHeaderViewsCount();
            if (position < 0) {
                return;
            }

            Episode episode = mEpisodeList.get(position);

            Log.d(TAG, "episode: " + episode.getContentId() + ", position: " + position);

            Bundle arguments = new Bundle();
            // The episode's content id is passed as "contentId" to MainFragment.selectScreen with
            // the episode screen type.
            arguments.putString("contentId", episode.getContentId());
            ((MainFragment)getParentFragment()).selectScreen(MainFragment.ScreenType.TVSERIES_EPISODE, arguments, true);
        }
    };

    /**
     * Buys a single episode through Google billing. The flow matches the season purchase except
     * that there is no VAT or age dialog first, and the product id is the episode's.
     */
    private TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener mOnEpisodePurchaseButtonClickListener = new TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener() {
        @Override
        public void onClick(View v, int position) {
            // Login is checked before the position, so a logged-out user is sent to LoginActivity
            // even if the row index is stale.
            if (CmsClient.getInstance().isLogin() == false) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);

                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_purchase_after_login), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Rejects positions outside the current list. This can happen when the list has been
            // refilled since the row was drawn.
            if (position < 0 || position >= mEpisodeList.size()) {
                return;
            }

            final Episode episode = mEpisodeList.get(position);
            if (episode == null) {
                Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            GoogleBilling.getInstance().purchaseAsync(getActivity(), episode.getProductId(),
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isFailure()) {
                                // Response 1 ends silently, response 7 re-registers by product id,
                                // and any other failure code shows a toast.
                                if (result.getResponse() == 1) {
                                    // do nothing
                                    return;
                                } else if (result.getResponse() == 7) {
                                    //구글에서 이미 결제되었다고 한다.
                                    //이때에는 서버에 데이터를 검증하고, 아이템을 지급한다.

                                UpdatePurchaseThread updatePurchaseThreadObj = new UpdatePurchaseThread(getActivity(), episode.getProductId());
                                updatePurchaseThreadObj.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(final boolean naverCheckSuccess) {
                                        Log.i(TAG, "purchase update result: " + naverCheckSuccess);

                                        if (naverCheckSuccess) {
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
                                updatePurchaseThreadObj.start();
                                } else {
                                    Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
                                }

                                return;
                            }

                            // A successful billing result is reported with the "google" channel.
                            // On success the purchase list is refetched and the episode rows are
                            // redrawn through updateViews.
                            UpdatePurchaseThread updatePurchaseThreadObj = new UpdatePurchaseThread(getActivity(), "google", purchase);
                            updatePurchaseThreadObj.setOnResultListener(new OnResultListener() {
                                @Override
                                public void onResult(final boolean naverCheckSuccess) {
                                    Log.i(TAG, "purchase update result: " + naverCheckSuccess);

                                    if (naverCheckSuccess) {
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
                            updatePurchaseThreadObj.start();
                        }
                    });
        }
    };

    /**
     * Downloads one episode after checking mounted storage, login and device registration. The
     * network decision then runs the same way as for season downloads, ending in downloadContent.
     */
    private TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener mOnEpisodeDownloadButtonClickListener = new TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener() {
        @Override
        public void onClick(View v, int position) {
            if (Storages.isStorageMounted() == false) {
                DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
                return;
            }

            if (CmsClient.getInstance().isLogin() == false) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);

                Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // The same device gate as the season download: register when fewer than 2 devices are
            // listed, otherwise manage. The download does not continue from this tap.
            if (CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()) == false) {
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

            // The position comes from the adapter's button callback. The final episode is captured
            // for the network dialog's download button.
            final Episode episode = mEpisodeList.get(position);
            if (episode == null) {
                return;
            }

            if (!Util.isWifiNetworkEnabled()) {
                if (Settings.getInstance().getChargeNetworkEnabled()) {
                    ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadContent(episode);
                        }
                    });
                    dialog.show();
                } else {
                    ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(getActivity());
                    dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    });
                    dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(
                                    new Intent(getActivity(), SetupActivity.class));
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
     * Plays an episode from local storage after checking anonymous status and device registration.
     * It does not check whether the files were downloaded.
     */
    private TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener mOnEpisodePlayButtonClickListener = new TvSeriesDetailEpisodeListAdapter.OnListItemButtonClickListener() {
        @Override
        public void onClick(View v, int position) {
            // An anonymous storage state sends the user to LoginActivity with no toast.
            if (Storages.isAnonymous()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("initApp", true);
                getActivity().startActivity(intent);
                return;
            }

            // The locally saved registration flag is checked first. If it is false and the user is
            // logged in, the server list decides between the register and manage dialogs. If the
            // server already lists the device, nothing is shown and this tap ends.
            if (Settings.getInstance().getIsDeviceRegistered() == false) {
                if (CmsClient.getInstance().isLogin()) {
                    if (CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()) == false) {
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
                    // Not logged in with the local flag false gives only a toast. Playback is not
                    // attempted.
                    Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // Paths are built from the episode id the same way as after downloadContent succeeds,
            // so playback depends on files saved under those keys.
            Episode episode = mEpisodeList.get(position);

            Log.d(TAG, "play request episodeId:" + episode.getId());

            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("content_id", episode.getId());
            intent.putExtra("video",
                    Storages.getVideoContentPath(episode.getId()));
            intent.putExtra("subtitle",
                    Storages.getSubtitleContentPath(episode.getId()));
            intent.putExtra("expression",
                    Storages.getKeyScriptContentPath(episode.getId()));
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
    };

    /**
     * Redraws the header from mTvSeriesContent, chooses which of purchase, download or neither is
     * visible, shows any discount, and reattaches the selected tab's adapter. Without loaded data,
     * both buttons and the sale label are hidden.
     */
    private void updateViews() {
        // Purchase callbacks and download callbacks may call this after detach. Returning early
        // avoids resource lookups that need the activity.
        if (getActivity() == null) {
            return;
        }
        if (mTvSeriesContent != null) {
            mTitleTextView.setText(mTvSeriesContent.getTitle());

            ImageLoader.getInstance().getLandscapePosterImageFetcher()
                    .loadImage(mTvSeriesContent.getBestLandscapePosterUrl(), mThumbnailImageView);
            mEnglishTitleTextView.setText(mTvSeriesContent.getEnglishTitle());
            mDescriptionTextView.setText(mTvSeriesContent.getIntro());

            // Only switches the label to the temporary-free text. It is not switched back here if
            // a later load is not temporarily free.
            if (mTvSeriesContent.getIsTempFree()) {
                mEpisodeTabButton.setText(getString(R.string.free_service_for_temporary));
            }

            // Level 4 and above gets one badge, level 3 a second, and everything below 3,
            // including 0 or negative values, the third.
            if (mTvSeriesContent.getLevel() >= 4) {
                mLevelImageView.setImageResource(R.drawable.ic_stat_level_hc_main);
            } else if (mTvSeriesContent.getLevel() >= 3) {
                mLevelImageView.setImageResource(R.drawable.ic_stat_level_mc_main);
            } else {
                mLevelImageView.setImageResource(R.drawable.ic_stat_level_sc_main);
            }

            if (mTvSeriesContent.getHasPreview()) {
                mPreviewContainer.setVisibility(View.VISIBLE);
            } else {
                mPreviewContainer.setVisibility(View.GONE);
            }

            // The rating bar shows half the stored rating, so a rating of 8 fills 4 stars, while
            // the text shows the unhalved 8.
            mRatingBar.setRating(mTvSeriesContent.getRating() / 2.0f);
            mRatingTextView.setText(String.valueOf(mTvSeriesContent.getRating()));

            // The price string comes from GoogleBilling for this product id and is inserted into
            // the season price format.
            String googlePrice = GoogleBilling.getInstance().getGooglePrice(mTvSeriesContent.getProductId());
            mPurchaseButton.setText(String.format(getActivity().getString(R.string.season_price_format), googlePrice));
            
            // Buttons appear only for in-store seasons that are not temporarily free. A fully
            // downloaded season shows neither button. A purchased or zero-price season shows
            // download. Any other season shows purchase and may show a discount.
            if (mTvSeriesContent.getInStore() && (mTvSeriesContent.getIsTempFree() == false)) {
                if (CmsDownloadManager.getInstance().isDownloadCompleted(mTvSeriesContent)) {
                    hideButtons();
                    hideSaleRateTextView();
                } else if (CmsClient.getInstance().isProductPurchased(mTvSeriesContent.getProductId())
                || mTvSeriesContent.getPrice() == 0) {
                    showDownloadButton();
                    hideSaleRateTextView();
                } else {
                    showPurchaseButton();
                    
                    // The original price is rebuilt as discount plus current price, and the sale
                    // percent is computed with integer arithmetic before being widened to float.
                    // For example, discount 2000 and price 8000 give 200000 / 10000 = 20. Discount
                    // 50 and price 9950 give 5000 / 10000 = 0.
                    int discountPrice = mTvSeriesContent.getDiscountPrice();
                    int price = mTvSeriesContent.getPrice();
                    int originalPrice = discountPrice + price;
                    float salePercent = 0.0f;
                    // A zero original price leaves salePercent at 0, which avoids dividing by zero
                    // and hides the sale label.
                    if (originalPrice > 0) {
                        salePercent = discountPrice * 100 / originalPrice;
                    }
                    
                    // Only a whole percent of at least 1 is shown. Smaller discounts truncate to 0
                    // above and hide the label.
                    if (salePercent >= 1) {
                        showSaleRateTextView((int) salePercent);
                    } else {
                        hideSaleRateTextView();
                    }
                }
            } else {
                hideButtons();
                hideSaleRateTextView();
            }
        } else {
            hideButtons();
            hideSaleRateTextView();
        }

        // Re-running the current tab's listener calls setAdapter again. After TvSeriesLoader has
        // built a new summary adapter, this is what puts it on screen, and it also restores the
        // selected state and colors.
        if (mSelectedTabButton == mSummaryTabButton) {
        	mSummaryButtonClickListener.onClick(mSummaryTabButton);
        } else if (mSelectedTabButton == mEpisodeTabButton) {
        	mEpisodeButtonClickListener.onClick(mEpisodeTabButton);
        }
    }

    /**
     * Purchase and download are never visible together. The three helpers below cover the
     * purchase-only, download-only and neither states used by updateViews.
     */
    private void showPurchaseButton() {
        mPurchaseButton.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.GONE);
    }

    private void showDownloadButton() {
        mPurchaseButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.VISIBLE);
    }

    private void hideButtons() {
        mPurchaseButton.setVisibility(View.GONE);
        mDownloadButton.setVisibility(View.GONE);
    }
    
    /**
     * The percent is inserted into the sale format string as an integer, for example 20 from the
     * discount example in updateViews.
     */
    private void showSaleRateTextView(int percent) {
        mSaleRateTextView.setVisibility(View.VISIBLE);
        mSaleRateTextView.setText(String.format(getActivity().getString(R.string.sale_format), percent));
    }
    
    private void hideSaleRateTextView() {
        mSaleRateTextView.setVisibility(View.GONE);
    }

    /**
     * Loads the season for one id through CmsClient and applies it to the fragment. A null result
     * or a cancellation leaves the screen as it was.
     */
    private class TvSeriesLoader extends AsyncTask<String, Void, TvSeries> {
        @Override
        protected TvSeries doInBackground(String... params) {
            // Checked before the network call so a loader cancelled by onDestroy does no fetch.
            if (isCancelled()) {
                return null;
            }

            // No id was passed. Returning null makes onPostExecute ignore the load.
            if (params.length < 1) {
                return null;
            }

            String seasonId = params[0];

            // getTvSeries may return null, which onPostExecute treats like a failed load.
            return CmsClient.getInstance().getTvSeries(seasonId);
        }

        @Override
        protected void onPostExecute(TvSeries result) {
            // A cancelled loader must not touch the fragment, which may already be destroyed.
            if (isCancelled()) {
                return;
            }
            // A failed load leaves mTvSeriesContent null, so updateViews keeps both buttons hidden
            // and the handlers that check for null keep ignoring taps.
            if (result == null) {
                return;
            }

            // The season is stored even when detached, so handlers and updateViews see it if the
            // fragment returns to an activity.
            mTvSeriesContent = result;
            if (getActivity() != null) {
                // A new summary adapter is built for the loaded season. It replaces the field here
                // and reaches the ListView through updateViews.
                mSummaryListAdapter = new TvSeriesDetailSummaryListAdapter(getActivity(), mTvSeriesContent);

                // The shared list is refilled in place. A season with null episodes leaves it
                // empty rather than null.
                mEpisodeList.clear();
                if (mTvSeriesContent.getEpisodes() != null) {
                    mEpisodeList.addAll(mTvSeriesContent.getEpisodes());
                }
                // Tells the existing episode adapter, which wraps mEpisodeList, that its contents
                // changed.
                mEpisodeListAdapter.notifyDataSetChanged();

                updateViews();
            }
        }
    }

    /**
     * Cancels any pending load and clears the web view held by the summary adapter when one is
     * present.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTvSeriesLoader != null) {
            // Cancelling makes both doInBackground's early check and onPostExecute skip their
            // work.
            mTvSeriesLoader.cancel(true);
        }
        
        // Only adapters that created a web view need clearing.
        if(mSummaryListAdapter.getWebView() != null) {
            Log.d("dk", "TvSeriesDetailFragment onDestroy NULL NOT call");
            mSummaryListAdapter.clearWebView();
        }
    }

    /**
     * Opens a Flurry session with the activity's base context. onStop closes it, so sessions are
     * paired with the fragment's visible lifetime.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    /**
     * Ends the Flurry session opened in onStart, using the same base context.
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }
}
