/*
 * Shows an endlessly scrolling grid of works for one difficulty level, taken from the "level"
 * fragment argument, and opens a movie or series detail screen on tap. The fragment owns the
 * backing list and shares it with the adapter. The first page is requested in onActivityCreated,
 * and later pages come from the scroll listener or are chained from each finished load, each time
 * re-reading the level from the arguments. A boolean lock set in loadMoviesFromServer and cleared
 * by the loader keeps requests from overlapping. The server's total count decides when loading
 * stops and the footer is hidden.
 */
package com.garnodor.zendator.ui.movie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.NewWorkList;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

public class LevelListMainAllMovieFragment extends Fragment {
	private static final String TAG = LevelListMainAllMovieFragment.class.getSimpleName();

	/**
	 * Page size for every level-list request.
	 */
	private final int LOADING_MOVIE_COUNT = 27;
	private View mLoadingFooterView;

	private LevelListMainAllMovieAllMovieListAdapter mAllMovieListAdapter;

	private GridView mAllMovieGridView;

	private List<NewWork> mMovieContentList;

	private MovieListLoader mMovieListLoader;
	/**
	 * The server's total for this level; it is 0 until the first response arrives, which the
	 * scroll listener treats as nothing more to load.
	 */
	private int mTotalMovieCount;

	/**
	 * Held while a request is running so that repeated scroll events start only one load.
	 */
	private boolean mIsLoadingLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present and carry a "level" string, which becomes part of the
		// action bar title; the host must be an AppCompatActivity with a support action bar.
		Bundle args = getArguments();

		((AppCompatActivity)getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("난이도 - " + args.getString("level"));
		// Created before onActivityCreated so the adapter built there shares this exact list.
		mMovieContentList = new ArrayList<NewWork>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_allmovie, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLoadingFooterView = getView().findViewById(R.id.main_allmovie_loading_footer);

		mAllMovieListAdapter = new LevelListMainAllMovieAllMovieListAdapter(getActivity(), mMovieContentList);

		mAllMovieGridView = (GridView) getView().findViewById(R.id.main_allmovie_allmovie_gridview);
		mAllMovieGridView.setOnItemClickListener(mAllMovieListItemClickListener);
		mAllMovieGridView.setOnScrollListener(mAllMovieListScrollListener);

		mAllMovieGridView.setAdapter(mAllMovieListAdapter);

		Bundle args = getArguments();
		// The scroll listener ignores an empty grid, so this call is what starts loading.
		loadMoviesFromServer(0, LOADING_MOVIE_COUNT, args.getString("level"));
	}

	/**
	 * Loads nLimit works for the given level from nOffset unless a load is already running. An
	 * offset before the last held item is moved to that index and the limit is stretched to keep
	 * the same end. With 10 items, offset 5 and limit 27 become offset 9 and limit 23. A range
	 * that ends at or before the last index, such as offset 2 with limit 5, releases the lock and
	 * loads nothing.
	 */
	private void loadMoviesFromServer(int nOffset, int nLimit, String level) {
		// A negative offset or a zero limit returns before the lock is touched.
		if (nOffset < 0 || nLimit == 0)
			return;

		if (mIsLoadingLocked) {
			return;
		}

		// Taken before starting the loader; it is released in onPostExecute's finally block or by
		// the early return below.
		mIsLoadingLocked = true;

		int nOldCount = mMovieContentList.size();
		if (nOffset < nOldCount - 1) {
			if (nOffset + nLimit > nOldCount - 1) {
				nLimit = nOffset + nLimit - (nOldCount - 1);
				nOffset = nOldCount - 1;
			} else {
				mIsLoadingLocked = false;

				return;
			}
		}

		mMovieListLoader = new MovieListLoader(nOffset, nLimit, level);
		mMovieListLoader.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels any pending load, so doInBackground skips the request and onPostExecute leaves
		// the list unchanged.
		if (mMovieListLoader != null) {
			mMovieListLoader.stop();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// NOTE: Flurry 측정 시작 지점
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		// NOTE: Flurry 측정 종료 지점
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}

	/**
	 * Fetches one page of works for a level in the background, then appends it to the shared list
	 * and either chains the next page or hides the footer.
	 */
	private class MovieListLoader extends AsyncTask<Integer, Void, NewWorkList> {
		private int mStartIndex;
		private int mCount;
		private String mLevel;

		public MovieListLoader(int startIndex, int count, String level) {
			mStartIndex = startIndex;
			mCount = count;
			mLevel = level;
		}

		public void start() {
			execute();
		}

		public void stop() {
			cancel(true);
		}

		@Override
		protected NewWorkList doInBackground(Integer... params) {
			if (isCancelled())
				return null;

			return CmsClient.getInstance().getLevelList(mStartIndex, mCount, mLevel);
		}

		@Override
		protected void onPostExecute(NewWorkList result) {
			try {
				if (isCancelled())
					return;

				if (result == null)
					return;

				// Updated on each response so that later checks use the server's latest total.
				mTotalMovieCount = result.getTotalCount();

				List<NewWork> newworkList = result.getNewWorkList();
				// The page is added only if it begins at the current list end; otherwise it is
				// discarded so that items are neither duplicated nor misplaced.
				if (mStartIndex == mMovieContentList.size()) {
					mMovieContentList.addAll(newworkList);
				}
				mAllMovieListAdapter.notifyDataSetChanged();
			} finally {
				// The finally block releases the lock whether the load was cancelled, returned
				// null or succeeded.
				mIsLoadingLocked = false;

				int allmovieListSize = mMovieContentList.size();
				if (allmovieListSize < mTotalMovieCount) {
					// When the grid's last visible position has reached the list size, the next
					// page is requested at once; otherwise the footer is hidden until a later
					// scroll asks for more.
					if (mAllMovieGridView.getLastVisiblePosition() >= allmovieListSize) {
						Bundle args = getArguments();
						loadMoviesFromServer(allmovieListSize, LOADING_MOVIE_COUNT, args.getString("level"));
					} else {
						mLoadingFooterView.setVisibility(View.GONE);
					}
				} else {
					mLoadingFooterView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Region "no" shows a not-in-service dialog. Otherwise type "M" opens the movie detail with a
	 * contentId and type "S" opens the series detail with a seasonId, and other types are ignored.
	 * The parent fragment must be a MainFragment.
	 */
	private AdapterView.OnItemClickListener mAllMovieListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick, parent:" + parent + ", view:" + view + ", position:" + position);
			NewWork newwork = mMovieContentList.get(position);

			if (newwork.getRegion().equals("no")) {
				BLDialog blDialog = new BLDialog(getActivity());
				blDialog.setTitle("Service");
				blDialog.setMessage("     Not in service.    ");
				blDialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
				blDialog.show();
			} else {
				if ("M".equals(newwork.getContentType())) {
					Bundle args = new Bundle();
					args.putString("contentId", newwork.getContentId());
					MainFragment fragment = (MainFragment) getParentFragment();
					fragment.selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, args, true);
				} else if ("S".equals(newwork.getContentType())) {
					Bundle args = new Bundle();
					args.putString("seasonId", newwork.getContentId());
					MainFragment fragment = (MainFragment) getParentFragment();
					fragment.selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, args, true);
				}
			}
		}
	};

	/**
	 * When the last row becomes visible and more works remain, shows the loading footer and
	 * requests the page that starts at the current list size. The loading lock absorbs the many
	 * repeated onScroll calls.
	 */
	private AbsListView.OnScrollListener mAllMovieListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (totalItemCount == 0) {
				return;
			}

			int movieListSize = mMovieContentList.size();
			// Before the first response both values are 0, so this branch returns early.
			if (movieListSize >= mTotalMovieCount) {
				if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
					mLoadingFooterView.setVisibility(View.GONE);
				}

				return;
			}

			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				mLoadingFooterView.setVisibility(View.VISIBLE);

				Bundle args = getArguments();
				loadMoviesFromServer(mMovieContentList.size(), LOADING_MOVIE_COUNT, args.getString("level"));
			}
		}
	};

}
