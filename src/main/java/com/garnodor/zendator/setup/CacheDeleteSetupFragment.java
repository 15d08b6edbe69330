/*
 * Shows downloaded video content grouped by content id, along with storage usage, and lets the
 * user delete one content's files or every downloaded file. On activity creation a
 * GetDownloadContentThread shows a loading adapter and scans the user content directory off the UI
 * thread. It resolves titles from stored metadata or the CMS, sorts the items, then installs
 * either the real adapter or an empty one. mCacheDeleteItems is shared with
 * CacheDeleteListAdapter: each delete path edits it and calls updateViews, which rereads the
 * storage figures and notifies the adapter. Deleting everything reruns the scan through mUiHandler
 * once the files are gone.
 */
package com.garnodor.zendator.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.ContentMetadataManager;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheDeleteSetupFragment extends Fragment {
	private static final String TAG = CacheDeleteSetupFragment.class.getSimpleName();

	private View mHeaderView;
	private TextView mAvailableSpaceTextView;
	private ProgressBar mProgressBar;
	private Button mAllDeleteButton;

	private GetDownloadContentThread mGetDownloadContentThread;

	private ListView mListView;
	private CacheDeleteListAdapter mAdapter;

	private Handler mUiHandler = new Handler();

	private List<CacheDeleteItem> mCacheDeleteItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Data
		mCacheDeleteItems = new ArrayList<CacheDeleteItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The header is inflated without a parent because ListView.addHeaderView attaches it
		// later; it must exist before onActivityCreated looks up its children.
		mHeaderView = inflater.inflate(R.layout.fragment_setup_cache_delete_top, null, false);

		return inflater.inflate(R.layout.fragment_setup_cache_delete, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// HeaderView
		mAvailableSpaceTextView = (TextView) mHeaderView.findViewById(R.id.setup_cache_delete_available_space_textview);
		mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.setup_cache_delete_available_space_progress);

		mAllDeleteButton = (Button) mHeaderView.findViewById(R.id.setup_cache_delete_all_delete_button);
		mAllDeleteButton.setOnClickListener(mAllDeleteButtonClickListener);

		// ListView
		mAdapter = new CacheDeleteListAdapter(getActivity(), mCacheDeleteItems);
		// The adapter wraps mCacheDeleteItems itself, so later edits to that list appear after
		// notifyDataSetChanged.
		mAdapter.setOnDeleteButtonClickListener(mOnDeleteButtonClickListener);

		mListView = (ListView) getView().findViewById(R.id.setup_cache_delete_listview);
		// The header is added before setAdapter, which older Android versions require.
		mListView.addHeaderView(mHeaderView);
		mListView.setAdapter(mAdapter);

		// 동영상 파일 목록 갱신
		mGetDownloadContentThread = new GetDownloadContentThread(getActivity());
		mGetDownloadContentThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the storage figures are reread each time the fragment returns
		// to the foreground.
		updateViews();
	}

	private void updateViews() {
		File basePath = Storages.getBaseStorageDirectory();
		String available = Util.convertFileSizeFormat(StorageUtil.getStorageAvailableBytes(basePath));
		String total = Util.convertFileSizeFormat(StorageUtil.getStorageTotalBytes(basePath));

		// 예) total(30.79GB) 처리.
		int itotal = (int) (Float.parseFloat(total.substring(0, total.length() - 2)) * 100);
		// itotal drops the last two characters of the formatted total (its unit) and scales by
		// 100, so "30.79GB" gives 3079. iavailable is the available/total byte ratio times itotal:
		// half free gives 0.5 × 3079 = 1539.5, truncated to 1539. The bar therefore shows the free
		// fraction whatever the unit.
		int iavailable = (int) ((double) StorageUtil.getStorageAvailableBytes(basePath)
				/ StorageUtil.getStorageTotalBytes(basePath) * itotal);

		mAvailableSpaceTextView.setText(String.format("%s / %s", available, total));

		mProgressBar.setMax(itotal);
		mProgressBar.setProgress(iavailable);

		// Also refreshes the list rows after mCacheDeleteItems has been changed.
		mAdapter.notifyDataSetChanged();
	}

	private View.OnClickListener mAllDeleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The progress dialog is built up front but shown only after the user confirms. It
			// cannot be dismissed by touch or the back key while deletion runs.
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("동영상 파일을 삭제중입니다...");
			progressDialog.setCancelable(false);
			
			final BLDialog dialog = new BLDialog(getActivity());
			dialog.setTitle("캐시 삭제");
			dialog.setMessage("다운로드한 모든 동영상을 삭제합니다.");
			dialog.setPositiveButton("삭제", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.show();

					// Deletion runs on a plain worker thread. The finally block reloads the list
					// whether deletion finished, returned early or threw.
					new Thread() {
						public void run() {
							try {
								// 모든 컨텐츠 재생 정보 삭제
								SemDatabase.getInstance(getActivity()).deleteAllContentResumeInfo();

								// 최근 재생 목록 삭제
								Settings.getInstance().clearAllRecentlyPlayedContents();

								// 모든 컨텐츠 파일 삭제
								File filesDir = Storages.getFilesDirectory();

								// If the files directory is absent there is nothing to delete, but
								// the finally block still reloads the list.
								if (!filesDir.exists() || !filesDir.isDirectory()) {
									return;
								}

								File[] files = filesDir.listFiles();
								// Each entry, whether file or directory, is passed to
								// Util.deleteDirectory.
								for (File file : files) {
									Util.deleteDirectory(file);
								}
							}
							finally {
								// The reload touches list views, so it is posted to mUiHandler
								// rather than run on this worker thread.
								mUiHandler.post(new Runnable() {
									@Override
									public void run() {
										// A running load is cancelled first, so two tasks never
										// replace the adapter at the same time.
										if (mGetDownloadContentThread != null) {
											mGetDownloadContentThread.stop();
										}
										// The new task replaces the field, so onDestroy cancels
										// the most recent load.
										mGetDownloadContentThread = new GetDownloadContentThread(
												getActivity());
										mGetDownloadContentThread.start();
									}
								});
								progressDialog.dismiss();
							}
						}
					}.start();
				}
			});
			dialog.setNegativeButton("취소", null);
			dialog.show();
		}
	};

	private CacheDeleteListAdapter.OnDeleteClickListener mOnDeleteButtonClickListener = new CacheDeleteListAdapter.OnDeleteClickListener() {
		@Override
		public void onClick(View v, int pos) {
			// Guards against a stale position, such as a tap on a row that no longer exists after
			// a reload shortened the list.
			if (pos < 0 || pos >= mCacheDeleteItems.size()) {
				return;
			}

			final CacheDeleteItem item = mCacheDeleteItems.get(pos);

			// An anonymous user gets a toast and no confirmation dialog.
			if (Storages.isAnonymous()) {
				Toast.makeText(getActivity(), "로그인을 다시 해주시기 바랍니다", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			
			BLDialog dialog = new BLDialog(getActivity());
			dialog.setTitle(getActivity().getString(R.string.video_delete_dialog_title));
			dialog.setMessage(String.format(getActivity().getString(R.string.video_delete_dialog_help), item.getTitle()));
			dialog.setPositiveButton(getActivity().getString(R.string.delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Checked again on confirm because the anonymous state can change while the
					// dialog is open.
					if(Storages.isAnonymous()) {
						return;
					}

					String contentId = item.getContentId();

					// Removes the video, subtitle and metadata files for the content id. Each
					// delete result is ignored, so a missing file does not stop the others.
					File videoFile = new File(Storages.getVideoContentPath(contentId));
					videoFile.delete();
					new File(Storages.getSubtitleContentPath(contentId)).delete();
					new File(Storages.getContentMetadataFilePath(contentId)).delete();

					// Resume info is keyed by the video file path, so the same File that was
					// deleted supplies the key.
					SemDatabase.getInstance(getActivity()).deleteContentResumeInfo(videoFile.getPath());

					// 최근 재생 목록에서 삭제
					Settings.getInstance().clearRecentlyPlayedContents(Settings.getInstance().getId(), contentId);

					// The item is removed from the shared list. updateViews then both refreshes
					// the storage figures and notifies the adapter, so the row disappears.
					mCacheDeleteItems.remove(item);
					updateViews();
				}
			});
			dialog.setNegativeButton("취소", null);
			dialog.show();
		}
	};

	// 목록 갱신
	private class GetDownloadContentThread extends AsyncTask<Void, List<CacheDeleteItem>, List<CacheDeleteItem>> {
		/**
		 * The activity captured at creation, used to build the loading and empty placeholder
		 * adapters.
		 */
		private Context mContext;
		/**
		 * Set in onPreExecute and cleared in onPostExecute.
		 */
		private boolean mIsActive;
		private ProgressDialog mProgressDialog;

		public GetDownloadContentThread(Context context) {
			super();

			mContext = context;
		}

		public void start() {
			execute();
		}

		public void stop() {
			// Requests cancellation. doInBackground checks it only at its start, and onPostExecute
			// drops the result when cancelled.
			cancel(true);
		}

		public boolean isActive() {
			return mIsActive;
		}

		@Override
		protected void onPreExecute() {
			mIsActive = true;

			// A loading placeholder adapter is shown until onPostExecute installs the result; the
			// header view stays attached to the ListView.
			mListView.setAdapter(new SetupLoadingListAdapter(mContext));
		}

		@Override
		protected List<CacheDeleteItem> doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}

			Map<String, CacheDeleteItem> contentsMap = new HashMap<String, CacheDeleteItem>();

			// 사용자 컨텐츠 디렉터리 내의 모든 동영상 파일 정보 조회
			File videoContentDirectory = new File(Storages.getUserContentDirectoryPath());

			// A missing directory returns null, which onPostExecute shows as the empty list.
			if (!videoContentDirectory.exists() || !videoContentDirectory.isDirectory()) {
				return null;
			}

			File[] contentFiles = videoContentDirectory.listFiles();
			for (File file : contentFiles) {
				// The content id is the file name without its extension, and only names that parse
				// as an int count: "123.mp4" gives "123", while "thumb.jpg" is skipped.
				String contentId = getFilePureName(file);
				
				try {
					Integer.parseInt(contentId);
				}
				catch (NumberFormatException e) {
					// 동영상 파일이 아니므로 pass
					continue;
				}

				// 콘텐츠 정보 추가
				CacheDeleteItem item = contentsMap.get(contentId);
				// Several files can share one id. For example, 123.mp4 (100 bytes) and 123.smi (5
				// bytes) become one item with count 2 and size 105.
				if (item == null) {
					item = new CacheDeleteItem();

					// 메타데이터 조회하여 저장
					ContentMetadata metadata = ContentMetadataManager.getContentMetadata(contentId);
					// Metadata is looked up only for the first file of an id; later files find the
					// item already in the map.
					if (metadata != null) {
						item.setTitle(metadata.getTitle());
					}
				}
				item.setContentId(contentId);
				item.setCount(item.getCount() + 1);
				item.setSize(item.getSize() + file.length());

				// 리스트에 추가
				contentsMap.put(contentId, item);
			}

			// HashMap order is unspecified, so the list is sorted before it is returned.
			List<CacheDeleteItem> result = new ArrayList<CacheDeleteItem>(contentsMap.values());

			// 제목 갱신
			for (CacheDeleteItem item : result) {
				// 메타데이타의 제목이 없을 경우에만
				if (!Util.isEmpty(item.getContentId()) && Util.isEmpty(item.getTitle())) {
					// 동영상 정보 요청
					Video video = CmsClient.getInstance().getVideo(item.getContentId());
					// Items still without a title are fetched from the CMS, and the title is saved
					// as metadata so the next scan finds it locally. When the CMS returns null the
					// title stays empty and the item sorts last.
					if (video != null) {
						// 제목 설정
						item.setTitle(video.getTitle());

						// 메타 데이터 저장
						ContentMetadata metadata = new ContentMetadata();
						metadata.setContentId(item.getContentId());
						metadata.setTitle(item.getTitle());
						ContentMetadataManager.setContentMetadata(metadata);
					}
				}
			}

			Collections.sort(result, mAscendingOrderComparator);

			return result;
		}

		@Override
		protected void onPostExecute(List<CacheDeleteItem> result) {
			// A cancelled task leaves the list and the adapter untouched.
			if (isCancelled()) {
				return;
			}

			if (result == null) {
				mListView.setAdapter(new CacheDeleteEmptyListAdapter(mContext));
				mIsActive = false;
				updateViews();
				return;
			}

			// 결과 저장
			mCacheDeleteItems.clear();
			// The list is refilled in place, not reassigned, because mAdapter holds this same list
			// object.
			mCacheDeleteItems.addAll(result);

			// A scan that found no numeric file names also shows the empty adapter.
			if (mCacheDeleteItems.isEmpty()) {
				mListView.setAdapter(new CacheDeleteEmptyListAdapter(mContext));
			}
			else {
				mListView.setAdapter(mAdapter);
			}

			mIsActive = false;

			updateViews();
		}

		/**
		 * Sorts ascending by title with String.compareTo and puts null titles last; equal or
		 * both-null titles fall back to the numeric content id. For example ("B",7), (null,3),
		 * ("A",9), ("A",2) sorts to ("A",2), ("A",9), ("B",7), (null,3), and id 10 sorts after 9.
		 * parseInt cannot fail here because ids were filtered earlier.
		 */
		private Comparator<CacheDeleteItem> mAscendingOrderComparator = new Comparator<CacheDeleteItem>() {
			@Override
			public int compare(CacheDeleteItem arg0, CacheDeleteItem arg1) {
				String first = arg0.getTitle();
				String second = arg1.getTitle();

				if (first == null && second == null) {
					int contentId1 = Integer.parseInt(arg0.getContentId());
					int contentId2 = Integer.parseInt(arg1.getContentId());

					if (contentId1 > contentId2) {
						return 1;
					}
					else if (contentId1 < contentId2) {
						return -1;
					}
					else {
						return 0;
					}
				}

				if (first == null) {
					return 1;
				}
				if (second == null) {
					return -1;
				}

				int order = first.compareTo(second);

				if (order == 0) {
					int contentId1 = Integer.parseInt(arg0.getContentId());
					int contentId2 = Integer.parseInt(arg1.getContentId());

					if (contentId1 > contentId2) {
						return 1;
					}
					else if (contentId1 < contentId2) {
						return -1;
					}
					else {
						return 0;
					}
				}

				return order;
			}
		};
		
		/**
		 * 확장자를 제외한 순수 파일 이름을 반환하는 메소드
		 */
		private String getFilePureName(File file) {
			String fileName = file.getName();
			
			int lastIndexOfDot = fileName.lastIndexOf(".");
			// The dot must be neither first nor last: "123.mp4" gives "123" and "a.b.c" gives
			// "a.b", while ".hidden" and "123." are returned whole.
			if (lastIndexOfDot > 0 && lastIndexOfDot < fileName.length()-1) {
				return fileName.substring(0, lastIndexOfDot);
			}
			
			return fileName;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 스레드 종료
		if (mGetDownloadContentThread != null) {
			// Cancels a running load so it cannot swap adapters after the fragment is destroyed.
			mGetDownloadContentThread.stop();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The Flurry session opened here is closed in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
