/*
 * Shows one movie's detail page and drives its preview, purchase, download and playback flows.
 * onCreate starts MovieLoader to fetch the movie named by the required contentId argument. When
 * the movie arrives, the summary adapter is rebuilt, updateViews picks which of the purchase,
 * download or play buttons to show, and KeyExpressionLoader fetches, checks and parses the
 * key-expression script into the second tab's list. Click listeners gate each action on the age
 * check, storage, login, device registration and Wi-Fi or mobile-data consent before downloading,
 * billing or starting the player. Background callbacks finish by calling updateViews so the
 * buttons follow the new purchase or download state.
 */
package com.garnodor.zendator.ui.movie;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabHelper.OnIabPurchaseFinishedListener;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.CmsDownloadManager.ContentDownloadCompleteCallback;
import com.garnodor.zendator.cms.UpdatePurchaseThread;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.DownloadContent.URLType;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.player.SubtitleParser;
import com.garnodor.zendator.player.SubtitleParser.SmiSubtitle;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator.ui.dialog.WebViewDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DevLog;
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
import java.util.Calendar;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MovieDetailFragment extends Fragment {
	private static final String TAG = "jdoe";

	private GlobalApplication mGlobalApplication;

	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that builds the
	 * fragment, normally the main thread; purchase-update callbacks post through it so that view
	 * changes run on that thread.
	 */
	private Handler mUiHandler = new Handler();

	/**
	 * Header inflated in onCreateView and added to mDetailPageListView, so it scrolls with
	 * whichever tab adapter is attached below it.
	 */
	private View mHeaderView;
	/**
	 * Built once with a possibly null movie in onActivityCreated and rebuilt by
	 * MovieLoader.onPostExecute once the movie is known.
	 */
	private MovieDetailSummaryListAdapter mSummaryListAdapter;
	private MovieDetailPrimaryExpressionListAdapter mPrimaryExpressionListAdapter;

	private ListView mDetailPageListView;
	private ImageView mThumbnailImageView;
	private TextView mEnglishTitleTextView;
	private TextView mDescriptionTextView;
	private ImageView mLevelImageView;
	private View mPreviewContainer;
	private ImageView mPreviewImageView;
	private TextView mPreviewTextView;
	private TextView mTitleTextView;
	private RatingBar mRatingBar;
    private TextView mRatingTextView;
	private Button mDownloadButton;
	private Button mPlayButton;
	private Button mPurchaseButton;
    private TextView mSaleRateTextView;
	private Button mSummaryTabButton;
	private Button mKeyExpressionTabButton;

	private MovieLoader mMovieLoader;
	private KeyExpressionLoader mKeyExpressionLoader;
	/**
	 * The same list instance is handed to mPrimaryExpressionListAdapter, so KeyExpressionLoader
	 * fills it in place rather than replacing it, and the adapter sees the new items.
	 */
	private List<KeyExpressionListItem> mKeyExpressionList;
	
	private WebViewDialog mWebViewDialog;

	/**
	 * Remembers the active tab so that updateViews can re-run that tab's click listener and
	 * re-attach its adapter after data changes.
	 */
	private Button mSelectedTabButton;

	/**
	 * Null until MovieLoader finishes; updateViews and the purchase button check for null, and the
	 * other handlers read it directly.
	 */
	private Movie mMovieContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment created without arguments, or with a missing or empty contentId, fails at
		// once with NullPointerException instead of showing an empty page.
		Bundle args = getArguments();
		if (args == null) {
			throw new NullPointerException("Arguments can't be null");
		}

		String contentId = args.getString("contentId");

		if( contentId == null || contentId.length() == 0 ) {
			throw new NullPointerException("Arguments should include a contentId");
		}

		mGlobalApplication = new GlobalApplication();

		// The fetch starts here, before any view exists, so the network call overlaps with view
		// creation; onPostExecute checks getActivity() before touching the UI.
		mMovieLoader = new MovieLoader();
		mMovieLoader.execute(contentId);

		// Must exist before onActivityCreated, which passes this list to the key-expression
		// adapter.
		mKeyExpressionList = new ArrayList<KeyExpressionListItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent because it is attached later through addHeaderView rather than
		// placed in the fragment's own layout.
		mHeaderView = inflater.inflate(R.layout.fragment_movie_detail_top, null, false);

		View v = inflater.inflate(R.layout.fragment_movie_detail, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// All header views are looked up on mHeaderView, not on getView(), because the header is a
		// separate inflated tree.
		mThumbnailImageView = (ImageView) mHeaderView.findViewById(R.id.movie_thumbnail_imageview);
		mEnglishTitleTextView = (TextView) mHeaderView.findViewById(R.id.movie_english_title_textview);
		mDescriptionTextView = (TextView) mHeaderView.findViewById(R.id.movie_subtitle_textview);
		mLevelImageView = (ImageView) mHeaderView.findViewById(R.id.movie_level_imageview);
		mPreviewContainer = mHeaderView.findViewById(R.id.movie_preview_container);
		mPreviewImageView = (ImageView) mHeaderView.findViewById(R.id.movie_preview_imageview);
		// Both a touch listener (for pressed styling) and a click listener are set; the touch
		// listener returns false, so the click still fires.
		mPreviewImageView.setOnTouchListener(mPreviewImageViewTouchListener);
		mPreviewImageView.setOnClickListener(mPreviewImageViewClickListener);
		mPreviewTextView = (TextView) mHeaderView.findViewById(R.id.movie_preview_textview);
		mTitleTextView = (TextView) mHeaderView.findViewById(R.id.movie_title_textview);
		mRatingBar = (RatingBar) mHeaderView.findViewById(R.id.movie_grade_ratingbar);
		mRatingTextView = (TextView) mHeaderView.findViewById(R.id.movie_rating_textview);

		mPurchaseButton = (Button) mHeaderView.findViewById(R.id.movie_purchase_button);
		mPurchaseButton.setOnClickListener(mPurchaseButtonClickListener);
		mDownloadButton = (Button) mHeaderView.findViewById(R.id.movie_download_button);
		mDownloadButton.setOnClickListener(mDownloadButtonClickListener);
		mPlayButton = (Button) mHeaderView.findViewById(R.id.movie_play_button);
		mPlayButton.setOnClickListener(mPlayButtonClickListener);
		mSaleRateTextView = (TextView) mHeaderView.findViewById(R.id.movie_sale_rate_textivew);
		mSummaryTabButton = (Button) mHeaderView.findViewById(R.id.movie_summary_button);
		mSummaryTabButton.setOnClickListener(mSummaryButtonClickListener);
		mKeyExpressionTabButton = (Button) mHeaderView.findViewById(R.id.movie_primary_expression_button);
		mKeyExpressionTabButton.setOnClickListener(mKeyExpressionButtonClickListener);

		// mMovieContent is usually still null here, since MovieLoader runs asynchronously;
		// MovieLoader replaces this adapter once the movie arrives.
		mSummaryListAdapter = new MovieDetailSummaryListAdapter(getActivity(), mMovieContent);
		mPrimaryExpressionListAdapter = new MovieDetailPrimaryExpressionListAdapter(getActivity(), mKeyExpressionList);

		mDetailPageListView = (ListView) getView().findViewById(R.id.movie_detail_listview);
		// The header is added before setAdapter; on older Android releases ListView accepts header
		// views only before an adapter is set.
		mDetailPageListView.addHeaderView(mHeaderView);
		mDetailPageListView.setAdapter(mSummaryListAdapter);

		// Starts on the summary tab; updateViews re-applies this choice, which sets the selected
		// states of both tab buttons.
		mSelectedTabButton = mSummaryTabButton;

		// Hides the action buttons while the movie is still loading, or fills the views at once if
		// the loader has already finished.
		updateViews();
		Log.d (TAG, "Parent Fragment: "+ getParentFragment());
	}
	/**
	 * Builds the player intent for a full movie or its preview; CLEAR_TOP with SINGLE_TOP makes an
	 * existing player instance further up the back stack be reused instead of stacking a second
	 * one.
	 */
	private Intent MakeVideoPlayerIntent(Movie movie, Boolean isPreview) {
		Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);

		videoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		videoIntent.putExtra("content_id", movie.getId());
		videoIntent.putExtra("title", movie.getTitle());
		videoIntent.putExtra("poster", movie.getBestLandscapePosterUrl());
		videoIntent.putExtra("ageRating", String.valueOf(movie.getAgeRating()));
		
		// Preview playback gets the preview video and subtitle paths plus an isPreview flag; full
		// playback gets the main video, subtitle and key-expression script paths instead.
		if (isPreview) {
			videoIntent.putExtra("isPreview", true);
			videoIntent.putExtra("video", Storages.getPreviewVideoContentPath(movie.getId()));
			videoIntent.putExtra("subtitle", Storages.getPreviewSubtitleContentPath(movie.getId()));
		} else {
			videoIntent.putExtra("video", Storages.getVideoContentPath(movie.getId()));
			videoIntent.putExtra("subtitle", Storages.getSubtitleContentPath(movie.getId()));
			videoIntent.putExtra("expression", Storages.getKeyScriptContentPath(movie.getId()));
		}
		// Content grades and creation date are passed as strings via String.valueOf, so the player
		// receives text even for numeric fields.
		videoIntent.putExtra("gradeSubject", String.valueOf(movie.getGradeSubject()));
		videoIntent.putExtra("gradeSuggestive", String.valueOf(movie.getGradeSuggestive()));
		videoIntent.putExtra("gradeViolence", String.valueOf(movie.getGradeViolence()));
		videoIntent.putExtra("gradeLine", String.valueOf(movie.getGradeLine()));
		videoIntent.putExtra("gradeHorror", String.valueOf(movie.getGradeHorror()));
		videoIntent.putExtra("gradeDrug", String.valueOf(movie.getGradeDrug()));
		videoIntent.putExtra("gradeCopy", String.valueOf(movie.getGradeCopy()));
		videoIntent.putExtra("gradeNo", String.valueOf(movie.getGradeNo()));
		videoIntent.putExtra("createYear", String.valueOf(movie.getCreateYear()));
		videoIntent.putExtra("createMonth", String.valueOf(movie.getCreateMonth()));
		return videoIntent;
	}

	/**
	 * Queues one DownloadContent holding the preview video and subtitle URLs that exist; on
	 * success it opens the player in preview mode, and on failure it offers a retry that
	 * re-applies the Wi-Fi and mobile-data checks.
	 */
	private void downloadPreviewContent(final Movie movie) {
		List<DownloadContent> downloadContents = new ArrayList<DownloadContent>();

		DownloadContent downloadContent = new DownloadContent();
		downloadContent.setContentId(movie.getId());
		// The download title is the movie title plus the localized preview label, keeping it apart
		// from the full movie's download entry for the same content ID.
		downloadContent.setTitle(movie.getTitle() + " " + getActivity().getString(R.string.preview));
		// URLs are set only when present, so a movie without a preview subtitle still queues its
		// video alone.
		if (movie.getPreviewVideoUrl() != null) {
			downloadContent.setUrl(URLType.PREVIEW_VIDEO_URL,	movie.getPreviewVideoUrl());
		}

		if (movie.getPreviewSubtitleUrl() != null) {
			downloadContent.setUrl(URLType.PREVIEW_SUBTITLE_URL, movie.getPreviewSubtitleUrl());
		}

		downloadContents.add(downloadContent);

		CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContents, new ContentDownloadCompleteCallback() {
			@Override
			public void onDownloadCompleted(boolean ret) {
				if (ret) {
					// The callback can arrive after the fragment has been detached; without an
					// activity nothing is shown or started.
					if (getActivity() != null) {
						Intent intent = MakeVideoPlayerIntent(movie, true);

						getActivity().startActivity(intent);
					}
				} else {
					if (getActivity() == null) {
						return;
					}

					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.download_failure)
							.setMessage(R.string.network_disconnected)
							.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									
									if ( Util.isWifiNetworkEnabled() == false ) {
										if(Settings.getInstance().getChargeNetworkEnabled()) {	//  모바일(3G) 다운로드 허용
											ChargeNetworkDownloadDialog chargeNetworkDownloadConfirmDialog = new ChargeNetworkDownloadDialog(getActivity());
											chargeNetworkDownloadConfirmDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
												}
											});
											chargeNetworkDownloadConfirmDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Retries use the field mMovieContent rather than
													// the movie parameter; both refer to the same movie
													// on this page.
													downloadPreviewContent(mMovieContent);
												}
											});
											chargeNetworkDownloadConfirmDialog.show();
										} else {	//  모바일(3G) 다운로드 허용하지 않음
											ChargeNetworkEnableDialog chargeNetworkEnableDialog = new ChargeNetworkEnableDialog(getActivity());
											chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
												}
											});
											chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
												}
											});
											chargeNetworkEnableDialog.show();
										}
									}
									else {
										downloadPreviewContent(mMovieContent);
									}
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();

					// Keeps the failure dialog open until the user chooses retry or cancel.
					dialog.setCanceledOnTouchOutside(false);
				}
			}
		});
	}

	/**
	 * Checks that a paid, purchased movie is still within its download window, then queues the
	 * video, subtitle and key-script download; on completion it may register a free purchase,
	 * offers playback, and refreshes the buttons.
	 */
	private void downloadContent(final Movie movie) {
		// The date checks apply only to paid content with no free copies left; a movie priced 0,
		// or one with free count above 0, skips straight to the download.
		if ((movie.getFreeCount() <= 0) && movie.getPrice() > 0) {
			long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(movie);

			// A negative purchase date means no purchase record was found, so the download is
			// refused with a toast.
			if (purchasedDate < 0) {
				Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}

			// The window is five years from purchase: a movie bought at time T can be downloaded
			// until T plus 5 calendar years, after which a dialog shows the original purchase date
			// and nothing is downloaded.
			GregorianCalendar purchasedDeadlineDate = new GregorianCalendar();
			purchasedDeadlineDate.setTimeInMillis(purchasedDate);
			purchasedDeadlineDate.add(Calendar.YEAR, 5);

			if (System.currentTimeMillis() > purchasedDeadlineDate.getTimeInMillis()) {
				BLDialog dialog = new BLDialog(getActivity());
				dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
				dialog.setMessage(String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help),
						Util.convertLocalTimeString(purchasedDate)));
				dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
				dialog.show();
				return;
			}
		}

		List<DownloadContent> downloadContents = new ArrayList<DownloadContent>();

		// Metadata with the ID and title goes along with the download so the manager can record
		// what the files belong to.
		ContentMetadata contentMetadata = new ContentMetadata();
		contentMetadata.setContentId(movie.getId());
		contentMetadata.setTitle(movie.getTitle());

		DownloadContent downloadContent = new DownloadContent();
		downloadContent.setContentId(movie.getId());
		downloadContent.setTitle(movie.getTitle());

		if (movie.getVideoUrl() != null) {
			downloadContent.setUrl(URLType.VIDEO_URL, movie.getVideoUrl());
		}

		if (movie.getSubtitleUrl() != null) {
			downloadContent.setUrl(URLType.SUBTITLE_URL, movie.getSubtitleUrl());
		}
		
		if( movie.getKeyExpressionUrl() != null ) {
			downloadContent.setUrl(URLType.KEY_SCRIPT_URL, movie.getKeyExpressionUrl());
		}

		downloadContent.setContentMetadata(contentMetadata);

		downloadContents.add(downloadContent);

		CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadContents, new ContentDownloadCompleteCallback() {
			@Override
			public void onDownloadCompleted(boolean ret) {
				if (ret) {
					if (getActivity() != null) {
						/*
						 * 수량무관
						 */
						if (!CmsClient.getInstance().isProductPurchased(mMovieContent.getProductId()) && (movie.getPrice() == 0)) {
					        Date now = new Date(); 
					        // The timestamp format is fixed to Locale.KOREA so the order ID text
					        // does not change with the device's locale.
					        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
							String purchaseDate = simpleDate.format(now);
							long purchaseTime = now.getTime();	// millisec

							// Builds a billing Purchase by hand with free placeholder token and
							// signature, an order ID made from the timestamp and user ID, and the
							// movie's price as the last field.
							Purchase google_purcahse = new Purchase(
									"inapp-free",
									"F_" + purchaseDate + "_google_" + CmsClient.getInstance().getUserId(),
									"com.garnodor.zendator2",
									movie.getProductId(),
									purchaseTime,
									0,
									CmsClient.getInstance().getUserId(),
									"FREE_TOKEN",
									"FREE_SIGNATURE",
									String.valueOf(movie.getPrice())
									);

							// The thread sends this record under the "free" source; its listener
							// runs off the main thread, so UI work below is posted to mUiHandler.
							UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), "free", google_purcahse);

							thread.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean result) {
									Log.i(TAG, "naver purchase update result: " + result);

									if (result) {
										// Refreshes the cached purchase list first, so that
										// updateViews sees the movie as purchased.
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
										DevLog.Logging(TAG, "getActivity():" + getActivity());
										mUiHandler.post(new Runnable() {
											@Override
											public void run() {
												// The activity is checked inside the posted
												// runnable, because the fragment may detach between
												// posting and running.
												if (getActivity() == null) {
													return;
												}
												BLDialog dialog = new BLDialog(getActivity());
												dialog.setTitle("결제 에러");
												dialog.setMessage("[2013]\uc394 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
												dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
												dialog.show();
											}
										});
									}	
								}
							});
							
							thread.start();	//결제등록시작
						}

						// The completion dialog can only be left by the play button or a cancel;
						// playback always uses the full, non-preview paths.
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.downlaod_completed)
								.setMessage(R.string.download_completed_play)
								.setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										Intent intent = MakeVideoPlayerIntent(movie, false);

										getActivity().startActivity(intent);
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								})
								.show()
								.setCanceledOnTouchOutside(false);
					}
				} else {
					// Failure handling mirrors downloadPreviewContent, but retries call
					// downloadContent for the full movie.
					if (getActivity() != null) {
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.download_failure)
								.setMessage(R.string.network_disconnected)
								.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
										
										if ( Util.isWifiNetworkEnabled() == false ) {
											if(Settings.getInstance().getChargeNetworkEnabled()) {	//  모바일(3G) 다운로드 허용
												ChargeNetworkDownloadDialog chargeNetworkDownloadConfirmDialog = new ChargeNetworkDownloadDialog(getActivity());
												chargeNetworkDownloadConfirmDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
													}
												});
												chargeNetworkDownloadConfirmDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														downloadContent(mMovieContent);
													}
												});
												chargeNetworkDownloadConfirmDialog.show();
											} else {	//  모바일(3G) 다운로드 허용하지 않음
												ChargeNetworkEnableDialog chargeNetworkEnableDialog = new ChargeNetworkEnableDialog(getActivity());
												chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
													}
												});
												chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
													}
												});
												chargeNetworkEnableDialog.show();
											}
										}
										else {
											downloadContent(mMovieContent);
										}
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();

						dialog.setCanceledOnTouchOutside(false);
					}
				}

				// Runs after both success and failure, so the action button switches to play once
				// isDownloadCompleted reports the files as present.
				if (getActivity() != null) {
					updateViews();
				}
			}
		});
	}

	/**
	 * Fills the header from mMovieContent and chooses the single action button to show, then
	 * re-applies the selected tab; it returns early when the fragment has no activity.
	 */
	private void updateViews() {
		if (getActivity() == null) {
			return;
		}
		if (mMovieContent != null) {
			ImageLoader.getInstance().getLandscapePosterImageFetcher()
					.loadImage(mMovieContent.getBestLandscapePosterUrl(), mThumbnailImageView);

			mEnglishTitleTextView.setText(mMovieContent.getEnglishTitle());
			mDescriptionTextView.setText(mMovieContent.getIntro());
			
			// Three level icons by threshold: a level of 4.5 gets the first icon, 3.0 the second,
			// and 2.9 or anything lower the third.
			if (mMovieContent.getLevel() >= 4f) {
				mLevelImageView.setImageResource(R.drawable.ic_stat_level_hc_main);
			} else if (mMovieContent.getLevel() >= 3f) {
				mLevelImageView.setImageResource(R.drawable.ic_stat_level_mc_main);
			} else {
				mLevelImageView.setImageResource(R.drawable.ic_stat_level_sc_main);
			}

			if (mMovieContent.getHasPreview()) {
				mPreviewContainer.setVisibility(View.VISIBLE);
			} else {
				mPreviewContainer.setVisibility(View.GONE);
			}

			mTitleTextView.setText(mMovieContent.getTitle());
			// The bar receives half the rating while the text shows the raw value; a rating of 8.0
			// fills the bar to 4.0 and displays "8.0".
			mRatingBar.setRating(mMovieContent.getRating() / 2);
			mRatingTextView.setText(String.valueOf(mMovieContent.getRating()));
			
			// The button shows the price text reported by GoogleBilling for this product,
			// formatted into the price_format string.
			String currencyText = GoogleBilling.getInstance().getGooglePrice(mMovieContent.getProductId());
			mPurchaseButton.setText(String.format(getActivity().getString(R.string.price_format), currencyText));

			// Button priority: a finished download shows play; otherwise a purchased movie shows
			// download; otherwise a zero price or remaining free copies show download labeled
			// free; otherwise the purchase button is shown.
			if (CmsDownloadManager.getInstance().isDownloadCompleted(mMovieContent)) {
				showPlayButton();
                hideSaleRateTextView();
			} else if (CmsClient.getInstance().isProductPurchased(mMovieContent.getProductId())) {
				mDownloadButton.setText(getActivity().getString(R.string.download));

				showDownloadButton();
                hideSaleRateTextView();
			} else {
				if ((mMovieContent.getPrice() == 0) ||
					(mMovieContent.getFreeCount() > 0)) {
					mDownloadButton.setText(getActivity().getString(R.string.free));	// 무료 수량 적용
					showDownloadButton();
                    hideSaleRateTextView();
				}
				else {
					showPurchaseButton();
	                // The discount is treated as the amount taken off, so the full price is price
	                // plus discount; with price 3000 and discount 1000 the full price is 4000 and
	                // the rate is 1000*100/4000 = 25, shown as 25.
	                int salePrice = mMovieContent.getDiscountPrice();
	                int fullPrice = mMovieContent.getPrice() + mMovieContent.getDiscountPrice();
	                // A full price of 0 gives a rate of 0 and avoids division by zero.
	                float saleRate =  (fullPrice > 0)? ((float) (salePrice * 100) / fullPrice) : 0;
	                
	                // Rates under 1 percent are hidden; a discount of 30 on a full price of 5000
	                // gives 0.6 and shows no label.
	                if (saleRate >= 1f) {
	                    // The cast truncates, so a rate of 33.3 shows as 33.
	                    showSaleRateTextView((int) saleRate);
	                } else {
	                    hideSaleRateTextView();
	                }
				}
			}
		} else {
			// Without movie data no action is offered, so nothing can be tapped before loading
			// completes.
			hideButtons();
            hideSaleRateTextView();
        }

			// Calling the tab listener directly re-attaches that tab's adapter, which is how the
			// summary adapter rebuilt by MovieLoader reaches the list view.
			if (mSelectedTabButton == mSummaryTabButton) {
				mSummaryButtonClickListener.onClick(mSummaryTabButton);
			} else if (mSelectedTabButton == mKeyExpressionTabButton) {
				mKeyExpressionButtonClickListener.onClick(mKeyExpressionTabButton);
			}
			
	}

	/**
	 * The three show helpers and hideButtons keep the purchase, download and play buttons mutually
	 * exclusive: at most one is visible.
	 */
	private void showPurchaseButton() {
		mPurchaseButton.setVisibility(View.VISIBLE);
		mDownloadButton.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.GONE);
	}

	private void showDownloadButton() {
		mPurchaseButton.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.GONE);
	}

	private void showPlayButton() {
		mPurchaseButton.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
	}
	
	private void hideButtons() {
		mPurchaseButton.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.GONE);
	}
    
    /**
     * Formats the integer rate into the sale_format string and makes the label visible.
     */
    private void showSaleRateTextView(final int saleRate) {
        mSaleRateTextView.setVisibility(View.VISIBLE);
        mSaleRateTextView.setText(String.format(getActivity().getString(R.string.sale_format), saleRate));
    }

    private void hideSaleRateTextView() {
        mSaleRateTextView.setVisibility(View.GONE);
    } 

    
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels both loaders so their onPostExecute checks of isCancelled skip UI updates after
		// the fragment is gone.
		if (mMovieLoader != null) {
			mMovieLoader.cancel(true);
		}

		if (mKeyExpressionLoader != null) {
			mKeyExpressionLoader.cancel(true);
		}
		
		// Releases the summary adapter's web view if it created one.
		if( mSummaryListAdapter.getWebView() != null ){
			Log.d("asmith","MovieDetailFragment onDestroy NULL NOT call");
			mSummaryListAdapter.clearWebView();
		}
	}

	/**
	 * Gives the preview image and its label a pressed look while a finger is down on the image,
	 * and resets it on lift, cancel or when the finger moves outside the view.
	 */
	private OnTouchListener mPreviewImageViewTouchListener = new OnTouchListener() {
		// Tracks whether a press is active so a move outside the bounds resets the styling only
		// once.
		private boolean isDown = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isDown = true;
					statePressed();
					break;

				case MotionEvent.ACTION_UP:
					isDown = false;
					stateDefault();
					break;

				case MotionEvent.ACTION_MOVE:
					float fX = event.getX();
					float fY = event.getY();
					// Any move beyond the left, top, right or bottom edge ends the pressed look,
					// much like a button losing its pressed state when dragged off.
					if( isDown == true && (fX < 0f || fX > (float) v.getWidth() || fY < 0f || fY >= (float) v.getHeight()) ) {
						isDown = false;
						stateDefault();
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					isDown = false;
					stateDefault();
					break;

				default:
					break;
			}

			// Returning false leaves the event unconsumed so the click listener still receives the
			// tap.
			return false;
		}

		// Pressed style: electric blue text with a shadow offset of 2 by 1 in bermuda grey.
		private void statePressed() {
			mPreviewImageView.setPressed(true);
			mPreviewTextView.setTextColor(getActivity().getResources().getColor(R.color.electric_blue));
			mPreviewTextView.setShadowLayer(1.0f, 2.0f, 1.0f, getActivity().getResources().getColor(R.color.bermuda_grey));
		}

		// Default style: white text with a 1 by 1 black shadow.
		private void stateDefault() {
			mPreviewImageView.setPressed(false);
			mPreviewTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
			mPreviewTextView.setShadowLayer(1.0f, 1.0f, 1.0f, getActivity().getResources().getColor(R.color.black));
		}
	};

	/**
	 * Plays the preview if its files are already downloaded; otherwise, after the storage check,
	 * it downloads the preview through the same Wi-Fi or mobile-data gate used elsewhere.
	 */
	private OnClickListener mPreviewImageViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without mounted external storage neither a stored preview nor a new download is
			// possible, so a dialog is shown instead.
			if ( Storages.isStorageMounted() == false ) {
				DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
				return;
			}

			if( CmsDownloadManager.getInstance().isPreviewDownloadCompleted( mMovieContent ) ) {
				Intent intent = MakeVideoPlayerIntent(mMovieContent, true);

				getActivity().startActivity(intent);
			} else {
				// Without Wi-Fi, downloads proceed only after consent: with mobile data enabled in
				// settings the dialog offers to download anyway, and without it the dialog offers
				// the Wi-Fi picker or the app's setup screen.
				if ( Util.isWifiNetworkEnabled() == false ) {
					if(Settings.getInstance().getChargeNetworkEnabled()) {	//  모바일(3G) 다운로드 허용
						ChargeNetworkDownloadDialog chargeNetworkDownloadConfirmDialog = new ChargeNetworkDownloadDialog(getActivity());
						chargeNetworkDownloadConfirmDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
							}
						});
						chargeNetworkDownloadConfirmDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadPreviewContent(mMovieContent);
							}
						});
						chargeNetworkDownloadConfirmDialog.show();
					} else {	//  모바일(3G) 다운로드 허용하지 않음
						ChargeNetworkEnableDialog chargeNetworkEnableDialog = new ChargeNetworkEnableDialog(getActivity());
						chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
							}
						});
						chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
							}
						});
						chargeNetworkEnableDialog.show();
					}
				}
				else {
					downloadPreviewContent(mMovieContent);
				}
			}
		}
	};

	/**
	 * Runs when the user confirms the VAT notice: logs an analytics event with the title, starts
	 * the billing flow, and registers the result with the server.
	 */
	private OnClickListener mVatIncludeInfoConfirmButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("MovieTitle", mMovieContent.getTitle());
			FlurryAgent.logEvent("MovieDetailPurchaseClick", flurryParams);

			GoogleBilling.getInstance().purchaseAsync(getActivity(), mMovieContent.getProductId(), new OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// Failure cases: a user cancel is silent; an already-owned item is
					// re-registered by product ID so the server records ownership; any other
					// failure shows a toast.
					if (result.isFailure()) {
						if( result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED ) {
							return;
						} else if( result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {
							// This constructor takes only the product ID, unlike the success path,
							// because no new Purchase object exists for an owned item.
							UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), mMovieContent.getProductId());

							thread.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean ret) {
									Log.i(TAG, "purchase update result: " + ret);

									if( ret ) {
										// The purchase list is refetched before the posted
										// updateViews so the buttons switch from purchase to
										// download.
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
												DevLog.Logging(TAG, "getActivity():" + getActivity());
												BLDialog dialog = new BLDialog(getActivity());
												dialog.setTitle("결제 에러");
												dialog.setMessage("[2013]\uc394 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
												dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
												dialog.show();
											}
										});
									}
								}
							});

							thread.start();
						} else {
							Toast.makeText(getActivity(), "결제가 실패했습니다.", Toast.LENGTH_SHORT).show();
						}
					} else {
						// A successful purchase is sent with the "google" source and the Purchase
						// record returned by billing.
						UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), "google", purchase);

						thread.setOnResultListener(new OnResultListener() {
							@Override
							public void onResult(boolean ret) {
								Log.i(TAG, "purchase update result: " + ret);

								if( ret ) {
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
									// A failed server registration shows an error dialog on the
									// main thread; the billing purchase itself has already
									// completed by this point.
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											DevLog.Logging(TAG, "getActivity():" + getActivity());
											BLDialog dialog = new BLDialog(getActivity());
											dialog.setTitle("결제 에러");
											dialog.setMessage("[2013]\uc394 결제 등록이 실패했습니다. 운영자에게 1:1 문의를 해 주시면 감사하겠습니다.");
											dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
											dialog.show();
										}
									});
								}
							}
						});

						thread.start();
					}
				}
			});
		}
	};


	/**
	 * Purchase is gated in order: movie loaded, age check passed, user logged in; only then is the
	 * VAT dialog shown, and its confirm button starts billing.
	 */
	private OnClickListener mPurchaseButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if( mMovieContent == null ) {
				Toast.makeText(getActivity(), "정보가 아직 로딩되지 않았습니다.", Toast.LENGTH_SHORT).show();
				return;
			}

			if( !CmsClient.getInstance().checkWatchEnable( getActivity(), mMovieContent.getAgeRating() ) ) {
				return;
			}

			// A logged-out user is sent to LoginActivity with initApp set and told to retry the
			// purchase after login; the purchase is not resumed automatically.
			if (CmsClient.getInstance().isLogin() == false) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("initApp", true);

				getActivity().startActivity(intent);

				Toast.makeText(getActivity(),
						getActivity().getString(R.string.try_to_purchase_after_login),
								Toast.LENGTH_SHORT).show();

				return;
			}

			VatIncludeInfoDialog dialog = new VatIncludeInfoDialog(getActivity());
			dialog.setOnPositiveButtonClickListener(mVatIncludeInfoConfirmButtonClickListener);
			dialog.show();
		}
	};

	/**
	 * Download is gated in order: age check, external storage, login, device registration, then
	 * network consent; only the last step leads to downloadContent.
	 */
	private OnClickListener mDownloadButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if( !CmsClient.getInstance().checkWatchEnable( getActivity(), mMovieContent.getAgeRating() ) ) {
					return;
			}

			if ( Storages.isStorageMounted() == false ) {
				DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
				return;
			}

			if (CmsClient.getInstance().isLogin() == false) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("initApp", true);

				getActivity().startActivity(intent);

				Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();

				return;
			}

			// An unregistered device is handled by a dialog instead of a download; the dialog
			// results are only logged, so the user must tap download again afterward.
			if( !CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()) ) {
				List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();

				// With fewer than two registered devices this one can be added directly; with two
				// or more the manage dialog lists the devices instead.
				if( deviceList.size() < 2 ) {
					DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
					dialog.setOnResultListener(new OnResultListener() {
						@Override
						public void onResult(boolean ret) {
							Log.d(TAG, "device register success: " + ret);
						}
					});

					dialog.show();
				} else {
					DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
					dialog.setDeviceList(deviceList);
					dialog.setOnResultListener(new OnResultListener() {
						@Override
						public void onResult(boolean ret) {
							Log.d(TAG, "device manage success: " + ret);
						}
					});

					dialog.show();
				}
			} else {
				if ( Util.isWifiNetworkEnabled() == false ) {
					if(Settings.getInstance().getChargeNetworkEnabled()) {	//  모바일(3G) 다운로드 허용
						ChargeNetworkDownloadDialog chargeNetworkDownloadConfirmDialog = new ChargeNetworkDownloadDialog(getActivity());
						chargeNetworkDownloadConfirmDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
							}
						});
						chargeNetworkDownloadConfirmDialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadContent(mMovieContent);
							}
						});
						chargeNetworkDownloadConfirmDialog.show();
					} else {	//  모바일(3G) 다운로드 허용하지 않음
						ChargeNetworkEnableDialog chargeNetworkEnableDialog = new ChargeNetworkEnableDialog(getActivity());
						chargeNetworkEnableDialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
							}
						});
						chargeNetworkEnableDialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
							}
						});
						chargeNetworkEnableDialog.show();
					}
				}
				else {
					downloadContent(mMovieContent);
				}
			}
		}
	};

	/**
	 * Plays the full movie after checking that the user is not anonymous and the device is
	 * registered.
	 */
	private OnClickListener mPlayButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Storages.isAnonymous()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("initApp", true);

				getActivity().startActivity(intent);

				return;
			}

			// When the local setting says the device is not registered, playback never starts: a
			// logged-in user on a device the server also lists as unregistered gets the register
			// or manage dialog, a logged-in user on a device the server lists as registered gets
			// no dialog, and a logged-out user gets a toast.
			if (Settings.getInstance().getIsDeviceRegistered() == false) {
				if (CmsClient.getInstance().isLogin()) {
					if( !CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()) ) {
						List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();

						if( deviceList.size() < 2 ) {
							DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
							dialog.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean ret) {
									Log.d(TAG, "device register success: " + ret);
								}
							});

							dialog.show();
						} else {
							DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
							dialog.setDeviceList(deviceList);
							dialog.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean ret) {
									Log.d(TAG, "device manage success: " + ret);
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

			Intent videoIntent = MakeVideoPlayerIntent(mMovieContent, false);

			getActivity().startActivity(videoIntent);
		}
	};

	/**
	 * Both tab listeners swap the adapter on the one shared list view; the header stays because it
	 * belongs to the list view, not to the adapter.
	 */
	private OnClickListener mSummaryButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mSelectedTabButton = mSummaryTabButton;

			mSummaryTabButton.setSelected(true);
			mKeyExpressionTabButton.setSelected(false);

			// Reassigning the adapter also picks up a summary adapter rebuilt since the last call.
			mDetailPageListView.setAdapter(mSummaryListAdapter);
		}
	};

	private OnClickListener mKeyExpressionButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mSelectedTabButton = mKeyExpressionTabButton;

			mSummaryTabButton.setSelected(false);
			mKeyExpressionTabButton.setSelected(true);

			mDetailPageListView.setAdapter(mPrimaryExpressionListAdapter);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		
		// Analytics sessions are bracketed by onStart and onStop so each visible period of the
		// page counts as one session.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}

	/**
	 * Fetches the movie by content ID off the main thread, then stores it, rebuilds the summary
	 * adapter, refreshes the views and starts the key-expression load.
	 */
	private class MovieLoader extends AsyncTask<String, Void, Movie> {
		@Override
		protected Movie doInBackground(String... params) {
			if( isCancelled() ) {
				return null;
			}

			// With no content ID parameter there is nothing to fetch, and a null result is ignored
			// in onPostExecute.
			if( params.length < 1 ) {
				return null;
			}

			String contentId = params[0];

			return CmsClient.getInstance().getMovie(contentId);
		}

		@Override
		protected void onPostExecute(Movie result) {
			if( isCancelled() ) {
				return;
			}

			// A null movie leaves the page in its loading state with all action buttons hidden.
			if( result == null ) {
				return;
			}

			mMovieContent = result;
			
			if (getActivity() != null) {
				// The summary adapter is rebuilt because the first one was created before the
				// movie was known; updateViews re-attaches it through the summary tab listener.
				mSummaryListAdapter = new MovieDetailSummaryListAdapter(getActivity(), mMovieContent);
				updateViews();
	
				mKeyExpressionLoader = new KeyExpressionLoader();
				// The key-expression load starts only after mMovieContent is set, since its
				// background work reads that field; the integer argument is not read.
				mKeyExpressionLoader.execute(0);
			}
		}
	}

	/**
	 * Builds the key-expression tab's list: it reuses the local script if present, otherwise
	 * downloads and checks it, then parses it and pairs English and Korean lines by start time.
	 */
	private class KeyExpressionLoader extends AsyncTask<Integer, Void, List<KeyExpressionListItem>> {
		@Override
		protected List<KeyExpressionListItem> doInBackground(Integer... params) {
			if( isCancelled() ) {
				return null;
			}

			if( mMovieContent == null ) {
				Log.w(TAG, "can't load key expression because movie is null.");
				return null;
			}

			if( Storages.isStorageMounted() == false ) {
				return null;
			}

			String keyScriptUrl = mMovieContent.getKeyExpressionUrl();

			if (keyScriptUrl == null || keyScriptUrl.length() == 0) {
				return null;
			}

			Log.d(TAG, "content id = " + mMovieContent.getId());
			File keyScriptFile = new File(Storages.getKeyScriptContentPath(mMovieContent.getId()));
			File keyScriptTempFile = new File(Storages.getKeyScriptTempContentPath(mMovieContent.getId()));

			// An existing local script counts as already verified, so it is parsed without any
			// network access.
			boolean isOnlineResource = true;

			// Stays -1 when the server sends no Content-Length or an unparsable one, which turns
			// off the size check below.
			int contentLength = -1;

			if (keyScriptFile.exists()) {
				isOnlineResource = false;
			}

			if( isOnlineResource ) {
				InputStream in = null;
				OutputStream out = null;
				String etag = null;
				DefaultHttpClient client = null;

				try {
					HttpGet get = new HttpGet(keyScriptUrl);
					get.addHeader("Content-Type", "application/json");
					get.addHeader("Referer", "media-site.example");
					get.addHeader("User-Agent", Util.getHttpUserAgent());

					client = new DefaultHttpClient();

					HttpResponse response = client.execute(get);

					if (response.getStatusLine() == null) {
						Log.e(TAG, "statusLine is null.");
						return null;
					}

					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(TAG, "failed response of MovieExpression, statusCode: " + response.getStatusLine().getStatusCode());
						return null;
					}

					if (response.getEntity() == null) {
						Log.e(TAG, "entity is null.");
						return null;
					}

					Header lenghHeader = response.getLastHeader("Content-Length");
					if (lenghHeader != null) {
						try {
							contentLength = Integer.parseInt(lenghHeader.getValue());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					Header etagHeader = response.getLastHeader("Etag");
					if (etagHeader != null) {
						etag = etagHeader.getValue();
					}

					// The download goes to a temp path first, so a partial file never sits at the
					// final path that the existence check above trusts.
					if( keyScriptTempFile.getParentFile().exists() == false ) {
						keyScriptTempFile.getParentFile().mkdirs();
					}

					in = response.getEntity().getContent();
					out = new FileOutputStream(keyScriptTempFile);

					Log.w(TAG, "output file = " + keyScriptTempFile.getAbsolutePath().toString());

					byte[] b = new byte[4096];
					int length;

					// Copies in 4 KB chunks until read reports end of stream.
					while( ( length = in.read( b ) ) > 0 ) {
						out.write(b, 0, length);
					}

					out.close();
					in.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O error the partial temp file is deleted, so the existence check
					// below returns null.
					keyScriptTempFile.delete();
				} finally {
					// The finally block also hands both streams to Util.close and shuts down the
					// client's connection manager, releasing connections even when a step fails.
					Util.close(in);
					Util.close(out);
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}

				if( !keyScriptTempFile.exists() ) {
					Log.d(TAG, "not found " + keyScriptTempFile);
					return null;
				}

				// Size check: with a Content-Length of 2048, a temp file of 2000 bytes is rejected
				// and left at the temp path.
				if( contentLength > 0 ) {
					if( keyScriptTempFile.length() != contentLength ) {
						Log.d(TAG, "not equals fileSize. contentLength: " + contentLength + ", fileSize:" + keyScriptTempFile.length() + ", url: " + keyScriptUrl);
						return null;
					}
				}

				String checksum = Util.getMD5Checksum(keyScriptTempFile);

				// The MD5 of the file must equal the ETag, ignoring case, only when both values
				// are present; a missing ETag skips this check.
				if( checksum != null && etag != null ) {
					if( !checksum.equalsIgnoreCase(etag) ) {
						Log.e(TAG, "not equals checksum. file checksum: " + checksum + ", expected: " + etag);
						return null;
					}
				}

				if( keyScriptFile.getParentFile().exists() == false ) {
					keyScriptFile.getParentFile().mkdirs();
				}

				// Only a file that passed both checks is renamed into place, where later loads
				// will find it and skip the download.
				if( keyScriptTempFile.renameTo(keyScriptFile) == false ) {
					Log.d(TAG, "failed to move " + keyScriptTempFile + " to " + keyScriptFile);
					return null;
				}
			}

			if( isCancelled() ) {
				return null;
			}

			SubtitleParser subtitleParser = new SubtitleParser(getActivity());

			try {
				// Parses the script as subtitle data keyed by language; a false return means it
				// could not be parsed.
				if( subtitleParser.loadSubtitle(getActivity(), keyScriptFile.getPath(), mMovieContent.getId()) == false ) {
					Log.d(TAG, "occured error while parsing " + keyScriptFile);
					return null;
				}
			} catch(Exception e) {
				// A script that throws while parsing is deleted so the next load downloads it
				// again instead of parsing the same file.
				keyScriptFile.delete();
				return null;
			}

			if( isCancelled() ) {
				return null;
			}

			Map<String, LinkedList<SmiSubtitle>> subtitles = subtitleParser.getTrimmedFullSubtitle();

			LinkedList<SmiSubtitle> englishSubtitleList = subtitles.get("en-us");
			LinkedList<SmiSubtitle> koreanSubtitleList = subtitles.get("ko");

			// English entries are keyed by start time in milliseconds; two English lines with the
			// same start keep only the later one.
			Map<Integer,KeyExpressionListItem> keyExpressions = new HashMap<Integer, KeyExpressionListItem>();

			for( SmiSubtitle subtitle : englishSubtitleList ) {
				KeyExpressionListItem keyExpression = new KeyExpressionListItem();

				keyExpression.setStartTimeMillis(subtitle.start);
				keyExpression.setEnglishSubtitle(subtitle.subtitle);
				Log.d(TAG, "movie title = " + subtitle.start + "  " + subtitle.subtitle);
				keyExpressions.put( subtitle.start, keyExpression );
			}

			// A Korean line is attached only when its start time exactly matches an English line;
			// Korean lines with no English match are dropped.
			for( SmiSubtitle subtitle : koreanSubtitleList ) {
				KeyExpressionListItem keyExpression = keyExpressions.get(subtitle.start);

				if( keyExpression != null ) {
					keyExpression.setKoreanSubtitle(subtitle.subtitle);
				}
			}

			ArrayList<KeyExpressionListItem> keyExpressionList = new ArrayList<KeyExpressionListItem>(keyExpressions.values());

			// HashMap values come out in no set order, so the list is sorted using
			// KeyExpressionListItem's own ordering.
			Collections.sort(keyExpressionList);

			return keyExpressionList;
		}

		@Override
		protected void onPostExecute(List<KeyExpressionListItem> result) {
			if( isCancelled() ) {
				return;
			}

			// The shared list is cleared even when the result is null, so a failed load shows an
			// empty tab rather than old entries.
			mKeyExpressionList.clear();

			if( result != null ) {
				mKeyExpressionList.addAll(result);
			}

			// Notifying the adapter refreshes the tab because it holds this same list instance.
			mPrimaryExpressionListAdapter.notifyDataSetChanged();
		}
	}
}
