/*
 * Lists the purchased episodes of one TV series, with download and play buttons on each row and a
 * footer button that opens the series detail screen to buy other episodes. The series arrives as
 * the parcelable "series" argument. onCreate seeds the list with all of its episodes, and each
 * onResume starts a TvSeriesLoader that refetches the series and keeps only the episodes CmsClient
 * reports as purchased. A download tap passes storage, login, device and network checks before
 * downloadContent, which checks the purchase age, queues one DownloadContent, may record a free
 * purchase, and then offers playback or a retry. mEpisodeList is the adapter's backing list, so it
 * is changed in place and shown through updateViews.
 */
package com.garnodor.zendator.ui.mypage;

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

import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.UpdatePurchaseThread;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MyPagePurchaseEpisodeFragment extends Fragment {

	private static final String TAG = MyPagePurchaseEpisodeFragment.class.getSimpleName();

	private TextView mTitleTextView;
	/**
	 * Set from the arguments in onCreate and replaced by each loader result; the footer listener
	 * reads its season id from here.
	 */
	private TvSeries mTvSeries;
	private ListView mEpisodeListView;
	private MyPagePurchaseEpisodeListAdapter mEpisodeListAdapter;
	/**
	 * Passed by reference to the adapter, so the loader clears and refills this same instance
	 * rather than assigning a new list.
	 */
	private List<Episode> mEpisodeList;
	/**
	 * A new loader is created on every resume; onDestroy cancels only the most recent one.
	 */
	private TvSeriesLoader mTvSeriesLoader;

	/**
	 * Created with the fragment on the main thread; UpdatePurchaseThread results are posted
	 * through it so views and dialogs are touched on that thread.
	 */
	private Handler mUiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment must be created with an arguments bundle holding a parcelable "series"; if
		// either is missing, onCreate throws NullPointerException.
		Bundle args = getArguments();
		if(args == null) {
			throw new NullPointerException("Arguments can't be null");
		}

		TvSeries series = args.getParcelable("series");
		if(series == null) {
			throw new NullPointerException("tvseries can't be null");
		}
		mTvSeries = series;

		mEpisodeList = new ArrayList<Episode>();
		// Until the first loader result arrives, every episode of the series is listed, purchased
		// or not.
		mEpisodeList.addAll(mTvSeries.getEpisodes());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_mypage_purchase_episode, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated root.
		mTitleTextView = (TextView) getView().findViewById(R.id.mypage_purchase_episode_title_textview);
		mTitleTextView.setText(mTvSeries.getTitle());

		mEpisodeListAdapter = new MyPagePurchaseEpisodeListAdapter(getActivity(), mEpisodeList);
		mEpisodeListAdapter.setOnDownloadButtonClickListener(mOnEpisodeDownloadButtonClickListener);
		mEpisodeListAdapter.setOnPlayButtonClickListener(mOnEpisodePlayButtonClickListener);

		mEpisodeListView = (ListView) getView().findViewById(R.id.mypage_purchase_episode_listview);
		// The footer is added before setAdapter, the order ListView requires on older platform
		// versions.
		mEpisodeListView.addFooterView(createFooterView());
		mEpisodeListView.setAdapter(mEpisodeListAdapter);
	}

	@Override
	public void onResume() {
		// The series is refetched on every resume, so the list reflects purchases made elsewhere.
		// The constructor throws IllegalArgumentException if the series id is empty.
		mTvSeriesLoader = new TvSeriesLoader(mTvSeries.getId());
		mTvSeriesLoader.execute();

		super.onResume();
	}

	/**
	 * The checks run in a fixed order: storage, login, device registration, then network. Any
	 * failing check shows a screen, toast or dialog and returns, so downloadContent runs only when
	 * all of them pass.
	 */
	private MyPagePurchaseEpisodeListAdapter.OnListItemButtonClickListener mOnEpisodeDownloadButtonClickListener = new MyPagePurchaseEpisodeListAdapter.OnListItemButtonClickListener() {

		@Override
		public void onClick(View v, int position) {
			if(!Storages.isStorageMounted()) {
				DialogUtil.showNotFoundExternalSdCardDialog(getActivity());
				return;
			}

			if(!CmsClient.getInstance().isLogin()) {
				Intent intentActivity = new Intent(getActivity(), LoginActivity.class);
				intentActivity.putExtra("initApp", true);
				getActivity().startActivity(intentActivity);

				Toast.makeText(getActivity(), getActivity().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
				return;
			}

			// Devices are counted as the server reports them. With 0 or 1 registered device the
			// register dialog is shown; with 2 or more, the manage dialog lets the user free a
			// slot. The result is only logged, so the user has to tap download again afterwards.
			if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
				List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
				if(deviceList.size() < 2){
					DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
					dialog.setOnResultListener(new OnResultListener() {
						@Override
						public void onResult(boolean success) {
							Log.d(TAG, "device register success: "+success);
						}
					});
					dialog.show();
				}else{
					DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
					dialog.setDeviceList(deviceList);
					dialog.setOnResultListener(new OnResultListener() {
						@Override
						public void onResult(boolean success) {
							Log.d(TAG, "device manage success: "+success);
						}
					});
					dialog.show();
				}
				return;
			}

			// position indexes mEpisodeList, the list the adapter was built from.
			final Episode episode = mEpisodeList.get(position);
			if(episode == null) {
				return;
			}

			// On Wi-Fi the download starts at once. Otherwise, if the charge-network setting is
			// on, a dialog lets the user download anyway or pick Wi-Fi. If it is off, the dialog
			// offers only Wi-Fi or the setup screen, so no download starts.
			if(Util.isWifiNetworkEnabled()) {
				downloadContent(episode);
			} else {
				if(Settings.getInstance().getChargeNetworkEnabled()) {
					ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(getActivity());
					dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// PICK_WIFI_NETWORK is the platform action that opens the Wi-Fi
							// network picker.
							getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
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
							getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
						}
					});
					dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
						}
					});
					dialog.show();
				}
			}
		}

	};

	/**
	 * Plays the episode from its local files, located through Storages by episode id. Anonymous
	 * users are sent to login first.
	 */
	private MyPagePurchaseEpisodeListAdapter.OnListItemButtonClickListener mOnEpisodePlayButtonClickListener = new MyPagePurchaseEpisodeListAdapter.OnListItemButtonClickListener() {

		@Override
		public void onClick(View v, int position) {

			if(Storages.isAnonymous()){
				Intent intentActivity = new Intent(getActivity(), LoginActivity.class);
				intentActivity.putExtra("initApp", true);
				getActivity().startActivity(intentActivity);

				return;
			}

			// While the local registration flag is false, this branch always ends at the return
			// below, even when the server reports the device registered, so playback needs the
			// flag set.
			if(!Settings.getInstance().getIsDeviceRegistered()){
				if(CmsClient.getInstance().isLogin()){
					if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId())) {
						List<Device> deviceList = CmsClient.getInstance().getRegisteredDeviceList();
						if(deviceList.size() < 2){
							DeviceRegisterDialog dialog = new DeviceRegisterDialog(getActivity());
							dialog.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean success) {
									Log.d(TAG, "device register success: "+success);
								}
							});
							dialog.show();
						}else{
							DeviceManageDialog dialog = new DeviceManageDialog(getActivity());
							dialog.setDeviceList(deviceList);
							dialog.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean success) {
									Log.d(TAG, "device manage success: "+success);
								}
							});
							dialog.show();
						}
					}
				}
				else{
					// Not logged in: only a toast is shown, because the server cannot be asked
					// about devices.
					Toast.makeText(getActivity(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
				}
				return;
			}

			Episode episode = mEpisodeList.get(position);
			Log.d(TAG, "play request episodeId:" + episode.getId());
			Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing player instance: any activities above
			// it are cleared and it receives the new intent instead of a second player being
			// stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("content_id", episode.getId());
			intent.putExtra("video", Storages.getVideoContentPath(episode.getId()));
			intent.putExtra("subtitle", Storages.getSubtitleContentPath(episode.getId()));
			intent.putExtra("expression", Storages.getKeyScriptContentPath(episode.getId()));
			intent.putExtra("title", episode.getTitle());
			intent.putExtra("poster", episode.getBestLandscapePosterUrl());

            intent.putExtra("relate_content_type", episode.getRelateContentType());
            intent.putExtra("relate_content_id", episode.getRelateContentId());
            // From here each extra is converted with String.valueOf, so all of them are Strings
            // whatever type the getter returns.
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

			SemDatabase db = SemDatabase.getInstance(getActivity());
			// The saved resume position is read from the database and passed as a string.
			int resumeTime = db.getContentResumeInfo(episode.getId());
			intent.putExtra("resumeTime", String.valueOf(resumeTime));
			getActivity().startActivity(intent);
		}

	};

	/**
	 * Opens the series detail screen by season id so the user can buy other episodes. The cast
	 * requires this fragment to be nested in a MainFragment; otherwise it throws
	 * ClassCastException.
	 */
	private View.OnClickListener mOtherEpisodePurchaseButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mTvSeries == null) {
				return;
			}

			Bundle b = new Bundle();
			b.putString("seasonId", mTvSeries.getSeasonId());

			MainFragment parentFragment = (MainFragment) getParentFragment();
			parentFragment.selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, b, true);
		}
	};

	/**
	 * Entered only after the caller's network decision. It checks the purchase age, builds a
	 * one-item download list and handles the manager's completion callback.
	 */
	private void downloadContent(final Episode episode) {

		// A negative value means the purchase date is unknown; a toast is shown and nothing is
		// downloaded.
		long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(episode);
		if(purchasedDate < 0){
			Toast.makeText(getActivity(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		// The limit is the purchase time plus five calendar years, added by the calendar rather
		// than as fixed milliseconds. For example, a purchase made six years ago shows the expiry
		// dialog, while one made four years ago proceeds.
		GregorianCalendar d = new GregorianCalendar();
		d.setTimeInMillis(purchasedDate);
		d.add(Calendar.YEAR, 5);

		if(System.currentTimeMillis() > d.getTimeInMillis()){
			BLDialog dialog = new BLDialog(getActivity());
			dialog.setTitle(getActivity().getString(R.string.pass_purchased_date_dialog_title));
			dialog.setMessage(
					String.format(getActivity().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
			dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
			dialog.show();
			return;
		}

		// The manager takes a list, so a single episode is wrapped in a one-element list.
		List<DownloadContent> downloadList = new ArrayList<DownloadContent>();

		ContentMetadata metadata = new ContentMetadata();
		metadata.setContentId(episode.getId());
		metadata.setTitle(episode.getTitle());

		DownloadContent downloadContent = new DownloadContent();
		downloadContent.setContentId(episode.getId());
		downloadContent.setTitle(episode.getTitle());
		// Only non-null URLs are registered, so an episode without subtitles or a key script
		// downloads just the parts it has.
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
		downloadList.add(downloadContent);

		// The fragment may have detached while the earlier checks and dialogs ran; without an
		// activity the manager is not called.
		if(getActivity() == null) {
			return;
		}

		// The callback may arrive after the fragment has left its activity, which is why every UI
		// step inside re-checks getActivity().
		CmsDownloadManager.getInstance().downloadContents(getActivity(), downloadList, new CmsDownloadManager.ContentDownloadCompleteCallback() {
			@Override
			public void onDownloadCompleted(boolean success) {
				if (success) {
					if (getActivity() != null) {

						// a free episode that is not yet registered as purchased gets a free purchase record
						if(!CmsClient.getInstance().isProductPurchased(episode.getProductId()) && episode.getPrice() == 0){
							// The order id joins the "F_" prefix, the current time in pattern
							// yyyy-MM-dd HH:mm:ss and the user id. Price and purchase state are 0,
							// and fixed token and signature strings mark the record as free.
							Date purchaseDate = new Date();
							String purchaseDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(purchaseDate);
							long purchaseTime = purchaseDate.getTime();
							Purchase purchase = new Purchase(
									"inapp-free",
									"F_"+purchaseDateStr+"_google_"+CmsClient.getInstance().getUserId(),
									"com.garnodor.zendator2",
									episode.getProductId(),
									purchaseTime,
									0,
									CmsClient.getInstance().getUserId(),
									"FREE_TOKEN",
									"FREE_SIGNATURE",
									String.valueOf(episode.getPrice())
							);

							// The record is sent on a separate thread. The completion dialog below
							// is shown without waiting for this result.
							UpdatePurchaseThread thread = new UpdatePurchaseThread(getActivity(), "free", purchase);
							thread.setOnResultListener(new OnResultListener() {
								@Override
								public void onResult(boolean success) {
									Log.i(TAG, "naver purchase update result: "+success);
									// On success the purchase list is refetched before the rows
									// refresh, so purchase markers reflect the new record.
									if(success){
										CmsClient.getInstance().fetchAllPurchaseList();
										if(getActivity() == null) {
											return;
										}
										mUiHandler.post(new Runnable() {
											@Override
											public void run() {
												updateViews();
											}
										});
									}else{
										mUiHandler.post(new Runnable() {
											@Override
											public void run() {
												if (getActivity() == null) {
													return;
												}
												BLDialog dialog = new BLDialog(getActivity());
												dialog.setTitle("결제 에러");
												dialog.setMessage("[2013]\uc394 \uacb0\uc81c \ub4f1\ub85d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc6b4\uc601\uc790\uc5d0\uac8c 1:1 \ubb38\uc758\ub97c \ud574 \uc8fc\uc2dc\uba74 \uac10\uc0ac\ud558\uaca0\uc2b5\ub2c8\ub2e4.");
												dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
												dialog.show();
											}
										});
									}
								}
							});
							thread.start();
						}


						// setCanceledOnTouchOutside(false) is applied to the shown dialog, so only
						// back or the play button closes it; the cancel listener does nothing.
						new AlertDialog.Builder(getActivity()).setTitle(R.string.downlaod_completed)
								.setMessage(R.string.download_completed_play)
								.setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										// This intent repeats the one built by the play listener,
										// so extras added there must be added here too.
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

										SemDatabase db = SemDatabase.getInstance(getActivity());
										int resumeTime = db.getContentResumeInfo(episode.getId());
										intent.putExtra("resumeTime", String.valueOf(resumeTime));
										getActivity().startActivity(intent);
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						}).show().setCanceledOnTouchOutside(false);
					}
				} else {
					if (getActivity() != null) {
						// Retry repeats only the network decision from the download listener.
						// Storage, login and device are not re-checked because they passed before
						// this download started.
						new AlertDialog.Builder(getActivity()).setTitle(R.string.download_failure).setMessage(R.string.network_disconnected)
								.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										if (Util.isWifiNetworkEnabled()) {
											downloadContent(episode);
										} else {
											if (Settings.getInstance().getChargeNetworkEnabled()) {
												ChargeNetworkDownloadDialog dlg = new ChargeNetworkDownloadDialog(getActivity());
												dlg.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
													}
												});
												dlg.setOnDownloadButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														downloadContent(episode);
													}
												});
												dlg.show();
											} else {
												ChargeNetworkEnableDialog dlg = new ChargeNetworkEnableDialog(getActivity());
												dlg.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
													}
												});
												dlg.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														getActivity().startActivity(new Intent(getActivity(), SetupActivity.class));
													}
												});
												dlg.show();
											}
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
				// Rows are refreshed on both outcomes, whether or not a dialog was shown.
				updateViews();
			}
		});
	}

	/**
	 * Requires onActivityCreated to have run, since the adapter is created there; the adapter
	 * redraws from mEpisodeList.
	 */
	public void updateViews() {
		mEpisodeListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onPostExecute checks isCancelled, so a cancelled loader leaves the list untouched even
		// if its fetch has finished.
		if(mTvSeriesLoader != null) {
			mTvSeriesLoader.cancel(true);
		}
	}

	private View createFooterView() {
		// The footer is inflated without a parent, so the ListView supplies its layout params when
		// it is added.
		View footerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_main_mypage_purchase_episode_footer, null, false);
		Button purchaseButton = (Button) footerView.findViewById(R.id.mypage_purchase_episode_footer_other_episode_purchase_button);
		purchaseButton.setOnClickListener(mOtherEpisodePurchaseButtonClickListener);
		return footerView;
	}

	/**
	 * Fetches the series in the background and rebuilds mEpisodeList with only the purchased
	 * episodes.
	 */
	private class TvSeriesLoader extends AsyncTask<Void, Void, TvSeries> {

		private String mTvSeriesId;

		public TvSeriesLoader(String id) {
			mTvSeriesId = id;

			if(Util.isEmpty(id)) {
				throw new IllegalArgumentException("seriesId can't be empty.");
			}
		}

		@Override
		protected TvSeries doInBackground(Void... params) {
			// A loader cancelled before it starts skips the server call.
			if(isCancelled()) return null;

			return CmsClient.getInstance().getTvSeries(mTvSeriesId);
		}

		@Override
		protected void onPostExecute(TvSeries result) {
			if(isCancelled()) return;

			// A null result, such as a failed fetch, keeps the list already shown.
			if(result == null) {
				return;
			}

			mTvSeries = result;
			// The list is cleared and refilled in place. For example, a series with 10 episodes of
			// which 3 are purchased ends up with 3 rows.
			mEpisodeList.clear();

			if(mTvSeries.getEpisodes() != null) {
				for(Episode episode : mTvSeries.getEpisodes()) {
					if(CmsClient.getInstance().isProductPurchased(episode)) {
						mEpisodeList.add(episode);
					}
				}
			}
			updateViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so the two calls pair up across
		// every start and stop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
