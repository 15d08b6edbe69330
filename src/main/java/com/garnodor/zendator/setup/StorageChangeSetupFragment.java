/*
 * Lets the user pick which storage root the app uses as its base storage directory, and optionally
 * delete the app's files on the storage it leaves. onCreate builds mStorageItems from
 * StorageUtil's directories, checks the one equal to Storages' base directory, and, when external
 * media is mounted, may add one more row for a removable volume. onActivityCreated binds that same
 * list to the ListView below a header row and fixes the initial check. A tap saves the new path in
 * Settings at once and then opens a confirm dialog. Its confirm callback either keeps the files or
 * starts ClearStorageThread on the previous storage, while its cancel callback restores the
 * previous path. Every change to a row's checked flag must be followed by updateViews, because the
 * adapter reads the shared list directly.
 */
package com.garnodor.zendator.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cache.Utils;
import com.garnodor.zendator.ui.dialog.StorageChangeConfirmDialog;
import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageChangeSetupFragment extends Fragment {

	private static final String TAG = StorageChangeSetupFragment.class.getSimpleName();

	private StorageChangeListAdapter mAdapter;
	private View mHeaderView;
	private ListView mListView;
	/**
	 * Deletion task started from the confirm callback; kept in a field so onDestroy can stop it.
	 */
	private ClearStorageThread mClearStorageThread;
	private Handler mUiHandler = new Handler();


	/**
	 * Rows in display order: StorageUtil's directories first, then at most one extra external row;
	 * the adapter holds this same list.
	 */
	private List<StorageChangeItem> mStorageItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		File baseStorageDirectory = Storages.getBaseStorageDirectory();
		File internalStorageDirectory = StorageUtil
				.getInternalStorageDirectory();

		mStorageItems = new ArrayList<StorageChangeItem>();


		for (File directory : StorageUtil.getStorageDirectorys()) {

			// The second argument flags the internal storage row; File.equals compares abstract
			// paths, not the files themselves.
			StorageChangeItem newItem = new StorageChangeItem(directory,
					internalStorageDirectory.equals(directory));

			// The base directory may be null here, so it is checked before comparing.
			if (baseStorageDirectory != null
					&& baseStorageDirectory.equals(directory)) {

				newItem.setIsChecked(true);
			}

			mStorageItems.add(newItem);
		}

			// The extra row is considered only when the primary external storage state is
			// MEDIA_MOUNTED.
			if(externalMemoryAvailable()) {

				if(Utils.hasKitKat()) {
					File[] externalMemory = getActivity().getExternalFilesDirs(null);

					for (int i = 0; i < externalMemory.length; i++) {
						// getExternalFilesDirs leaves null entries for volumes that are not
						// available, so they are skipped.
						if (externalMemory[i] == null)
							continue;
						String sdCard = externalMemory[i].getAbsolutePath();

						// Any app directory outside internal storage is taken as a removable
						// volume, and the text before "Android" is kept as its root, e.g.
						// "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234/";
						// if several match, the last one wins.
						if(!sdCard.startsWith(StorageUtil.getInternalStorageDirectory().getPath())) {

							String email[] = sdCard.split("Android");
							mPath = email[0];
						}
					}

					// No removable volume found leaves mPath empty, and no extra row is added.
					if(TextUtils.isEmpty(mPath))
						return;



					File newDir = new File(mPath);
					if (!newDir.exists())
						newDir.mkdir();
					StorageChangeItem newItem = new StorageChangeItem(newDir, false);
					mStorageItems.add(newItem);
				} else {
					// Before KitKat the external storage directory itself becomes the extra row,
					// unless its parent path contains "storage".
					mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					if(Environment.getExternalStorageDirectory().getParentFile().toString().contains("storage"))
						return;

					File newDir = new File(mPath);
					if (!newDir.exists())
						newDir.mkdir();
					StorageChangeItem newItem = new StorageChangeItem(newDir, false);
					mStorageItems.add(newItem);
				}

		}
	}

	/**
	 * Root of the extra storage row, set by onCreate; empty means none was found.
	 */
	private String mPath = "";

	/**
	 * The loop index is not used, so the result is the first space-separated token of
	 * Util.getMicroSDCardDirectory(), or "" when that is null or the array is empty.
	 */
	private String createFolder() {
		File[] externalFilesDirs = getActivity().getExternalFilesDirs(null);
		for(int i = 0; i < externalFilesDirs.length; i++) {
			String realRootSDcard = Util.getMicroSDCardDirectory();
			if(realRootSDcard != null) {
				String email[] = realRootSDcard.split(" ");
				return email[0];
			}
		}
		return "";
	}

	/**
	 * Copies recursively: directories are created one level at a time as the recursion descends,
	 * files are overwritten in 1024-byte chunks, and both streams are closed in finally blocks,
	 * output first.
	 */
	public void copyDirectory(File sourceLocation, File destination) {
		try {
			if (sourceLocation.isDirectory()) {
				if (!destination.exists()) {
					destination.mkdir();
				}
				String[] files = sourceLocation.list();
				for (int i = 0; i < files.length; i++) {
					File src1 = new File(sourceLocation, files[i]);
					File dest1 = new File(destination, files[i]);
					copyDirectory(src1, dest1);
				}
			} else {
				InputStream in = new FileInputStream(sourceLocation);
				try {
					OutputStream out = new FileOutputStream(destination);
					try {
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at end of stream, which ends the loop.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// I/O errors propagate to the caller unchecked
			throw sneakyThrow(e);
		}

	}

	private boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The header is inflated without a parent because onActivityCreated adds it to the list as
		// a header row.
		mHeaderView = inflater.inflate(R.layout.fragment_setup_storage_change_top, null, false);

		return inflater.inflate(R.layout.fragment_setup_storage_change,
				container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new StorageChangeListAdapter(getActivity(),
				mStorageItems);

		mListView = (ListView) getView().findViewById(
				R.id.setup_storage_change_listview);
		mListView.setOnItemClickListener(mStorageChangeListItemClickListener);
		// The header goes in before setAdapter, which older ListView versions require; it shifts
		// every click position by the header count.
		mListView.addHeaderView(mHeaderView);
		mListView.setAdapter(mAdapter);
		// A single row is always checked and saved as the base path. With more rows, only the
		// first two are considered: row 0 if it equals the base directory, otherwise row 1.
		if(mStorageItems.size() == 1) {
			mStorageItems.get(0).setIsChecked(true);
			File directory = mStorageItems.get(0).getDirectory();
			Settings.getInstance().setBaseStorageDirectoryPath(directory.getPath());
			updateViews();
		} else {

			if(Storages.getBaseStorageDirectory().getAbsolutePath().equals(mStorageItems.get(0).getDirectory().getAbsolutePath())) {
				mStorageItems.get(0).setIsChecked(true);
				mStorageItems.get(1).setIsChecked(false);
			} else {
				mStorageItems.get(0).setIsChecked(false);
				mStorageItems.get(1).setIsChecked(true);
			}
			updateViews();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateViews();
	}

	// Deletes the files directory of the previously used storage.
	private class ClearStorageThread extends AsyncTask<Void, Void, Void> {
		/**
		 * Non-cancelable progress dialog created in onPreExecute and dismissed in onPostExecute or
		 * stop.
		 */
		private ProgressDialog mProgressDialog;
		private Context mContext;
		private File mStorageDirectory;

		public ClearStorageThread(Context context, File storageDirectory) {

			mContext = context;
			mStorageDirectory = storageDirectory;

		}

		/**
		 * start and stop wrap execute and cancel(true); stop also dismisses a showing dialog so it
		 * does not outlive the fragment.
		 */
		public void start() {
			execute();
		}

		public void stop() {
			cancel(true);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("삭제 중입니다...\n잠시만 기다려주세요.");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no directory nothing is deleted, but onPostExecute still dismisses the dialog.
			if (mStorageDirectory == null) {
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			// Only the files subdirectory that Storages derives from the old storage is deleted,
			// not the storage root.
			File filesDirectory = Storages.getFilesDirectory(mStorageDirectory);
			Util.deleteDirectory(filesDirectory);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			updateViews();
		}
	}

	/**
	 * Redraws rows from the checked flags in mStorageItems; callers must run it after changing
	 * those flags.
	 */
	private void updateViews() {
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mClearStorageThread != null) {
			// Cancels a running deletion and closes its dialog when the fragment is destroyed.
			mClearStorageThread.stop();
		}
	}

	private AdapterView.OnItemClickListener mStorageChangeListItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {


            // Header taps are ignored; with one header, position 2 maps to itemPosition 1.
            if(position < mListView.getHeaderViewsCount()) {
                return;
            }
            final int itemPosition = position - mListView.getHeaderViewsCount();
            if(itemPosition < 0) {
                Toast.makeText(getActivity(), "잘못된 저장소가 선택되었습니다.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            StorageChangeItem storageChangeItem = mStorageItems.get(itemPosition);
            if(storageChangeItem == null) {
                Toast.makeText(getActivity(), "잘못된 저장소가 선택되었습니다.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            final File directory = storageChangeItem.getDirectory();
            if(directory == null || Util.isEmpty(directory.getPath())) {
                Toast.makeText(getActivity(), "저장소의 경로를 알 수 없습니다.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            final File baseStorageDirectory = Storages.getBaseStorageDirectory();

            // Tapping the storage already in use does nothing.
            if(baseStorageDirectory.equals(directory)) {
                return;
            }

            // All checks are cleared before the tapped row is marked.
            for( int i = 0; i < mStorageItems.size(); i++) {
                mStorageItems.get(i).setIsChecked(false);
                updateViews();
            }

            if(mStorageItems.size() == 1) {
                Settings.getInstance().setBaseStorageDirectoryPath(directory.getPath());
                mStorageItems.get(0).setIsChecked(true);
                updateViews();
            } else {

                // The new path is saved before the user answers; the cancel callback writes the
                // old one back.
                Settings.getInstance().setBaseStorageDirectoryPath(directory.getPath());

                // position-1 equals itemPosition while the list has exactly the one header added
                // in onActivityCreated.
                mStorageItems.get(position-1).setIsChecked(true);

                updateViews();

                StorageChangeConfirmDialog confirmDialog = new StorageChangeConfirmDialog(getActivity());
                confirmDialog.setStorageDirectory(directory);

                confirmDialog.setOnConfirmButtonListener(new StorageChangeConfirmDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, boolean confirmed) {
                        // Saves the tapped row's path again and checks only the row whose
                        // directory equals it.
                        File baseDirectoryMainThread = mStorageItems.get(itemPosition).getDirectory();
                        Settings.getInstance().setBaseStorageDirectoryPath(baseDirectoryMainThread.getPath());

                        for (int i = 0; i < mStorageItems.size(); i++) {
                            StorageChangeItem item = mStorageItems.get(i);
                            item.setIsChecked(item.getDirectory().equals(
                                    baseDirectoryMainThread));
                        }

                        // When confirmed is false, the files of the storage in use before the tap
                        // are deleted in the background; otherwise the list is just refreshed.
                        if (confirmed == false) {
                            mClearStorageThread = new ClearStorageThread(
                                    getActivity(), baseStorageDirectory);
                            mClearStorageThread.start();
                        } else {
                            updateViews();
                        }
                    }
                });
                confirmDialog.setOnCancelButtonListener(new StorageChangeConfirmDialog.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, boolean confirmed) {
                        // Restore the selection to the other storage
                        for (int i = 0; i < mStorageItems.size(); i++) {
                            mStorageItems.get(i).setIsChecked(false);
                            updateViews();
                        }
                        // Restores the storage that was in use before the tap.
                        Settings.getInstance().setBaseStorageDirectoryPath(baseStorageDirectory.getPath());
                        // Checks only the row matching the restored storage.
                        for (int i = 0; i < mStorageItems.size(); i++) {
                            StorageChangeItem item = mStorageItems.get(i);
                            item.setIsChecked(item.getDirectory().equals(baseStorageDirectory));
                        }


                        updateViews();
                    }
                });

                confirmDialog.show();
            }

        }
    };

	@Override
	public void onStart() {
		super.onStart();

		// The analytics session follows the fragment's visible lifetime and is ended in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(),
				"YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}

	/**
	 * The unchecked cast to an erased T lets any Throwable be thrown without declaring it; the
	 * method never returns, and its return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
