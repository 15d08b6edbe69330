/*
 * Shows every movie in a grid that pages in batches of 27 from the CMS client on demand.
 * onActivityCreated connects the grid to an adapter over mMovieContentList and requests the first
 * page. The scroll listener asks for the next page when the last cell comes into view. Each
 * finished load records the server's total, appends the page, and may chain another request.
 * mIsLoadingLocked keeps a second request from starting while one is in flight;
 * loadMoviesFromServer sets it and onPostExecute clears it in its finally block. Tapping a cell
 * opens the detail screen in the parent fragment and logs an analytics event.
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
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.MovieList;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAllMovieFragment extends Fragment {
	private static final String TAG = "MainAllMovieFragment";
	
	/**
	 * Page size for each server request.
	 */
	private final int LOADING_MOVIE_COUNT = 27;
	
	private GridView mAllMovieGridView;
	private MainAllMovieAllMovieListAdapter mAllMovieListAdapter;
	
	private List<Movie> mMovieContentList;
	/**
	 * Total reported by the most recent server response; stays 0 until the first page arrives.
	 */
	private int mTotalMovieCount;
	
	private MovieListLoader mMovieListLoader;
	
	private View mLoadingFooterView;
	
	/**
	 * True from the moment a request is accepted until its onPostExecute finishes.
	 */
	private boolean mIsLoadingLocked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppCompatActivity)getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
		mMovieContentList = new ArrayList<Movie>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_allmovie, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLoadingFooterView = getView().findViewById(R.id.main_allmovie_loading_footer);
		
		// The adapter and this fragment share mMovieContentList, so appending here plus
		// notifyDataSetChanged updates the grid.
		mAllMovieListAdapter = new MainAllMovieAllMovieListAdapter(getActivity(), mMovieContentList);
		
		mAllMovieGridView = (GridView) getView().findViewById(R.id.main_allmovie_allmovie_gridview);
		mAllMovieGridView.setOnItemClickListener(mAllMovieListItemClickListener);
		mAllMovieGridView.setOnScrollListener(mAllMovieListScrollListener);
		mAllMovieGridView.setAdapter(mAllMovieListAdapter);
		
		// Initial page covers indexes 0 to 26.
		loadMoviesFromServer(0, LOADING_MOVIE_COUNT);
	}
	
	private AdapterView.OnItemClickListener mAllMovieListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick, parent:" + parent + ", view:" + view + ", position:" + position);
			
			// Grid positions map directly to list indexes because the adapter reads the same list.
			Movie movie = mMovieContentList.get(position);
			Bundle arguments = new Bundle();
			// The detail screen receives the movie only by its content id under the key
			// "contentId".
			arguments.putString("contentId", movie.getContentId());
			((MainFragment)getParentFragment()).selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, arguments, true);
			
			//Log flurry
			Map<String, String> params = new HashMap<String, String>();
			params.put("MovieTitle", movie.getTitle());
			FlurryAgent.logEvent("MovieClick", params);
		}
	};
	
	private AbsListView.OnScrollListener mAllMovieListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// An empty grid has nothing to page from; the first page is requested from
			// onActivityCreated instead.
			if (totalItemCount == 0) {
				return;
			}
			
			// Everything the server reports is loaded, so the footer is hidden and no request is
			// made.
			if (mMovieContentList.size() >= mTotalMovieCount) {
				if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
					mLoadingFooterView.setVisibility(View.GONE);
				}
				return;
			}
			
			// Fires when the last cell is visible, for example first 18 plus 9 visible equals 27
			// items, which requests from index 27. Repeated onScroll calls during one load are
			// dropped by the lock.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				mLoadingFooterView.setVisibility(View.VISIBLE);
				loadMoviesFromServer(mMovieContentList.size(), LOADING_MOVIE_COUNT);
			}
		}
	};
	
	private void loadMoviesFromServer(int startIndex, int count) {
		if (startIndex < 0 || count == 0)
			return;
		
		if (mIsLoadingLocked)
			return;
		mIsLoadingLocked = true;
		
		int totalMovieCount = mMovieContentList.size();
		// The whole range is already loaded, e.g. size 54 with start 0 and count 27, so the lock
		// is released and nothing is fetched.
		if (startIndex < totalMovieCount && startIndex + count <= totalMovieCount) {
			mIsLoadingLocked = false;
			return;
		} else if (totalMovieCount > startIndex && totalMovieCount < startIndex + count) {
			int offset = startIndex + count - totalMovieCount;
			startIndex = totalMovieCount;
			count = offset;
		}

		// Kept in a field so onDestroy can cancel the latest request.
		mMovieListLoader = new MovieListLoader(startIndex, count);
		mMovieListLoader.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMovieListLoader != null) {
			mMovieListLoader.stop();
		}
	}
	
	private class MovieListLoader extends AsyncTask<Integer, Void, MovieList> {
		private int mStartIndex;
		private int mCount;

		public MovieListLoader(int startIndex, int count) {
			mStartIndex = startIndex;
			mCount = count;
		}

		public void start() {
			execute();
		}

		public void stop() {
			cancel(true);
		}

		@Override
		protected MovieList doInBackground(Integer... params) {
			if (isCancelled()) {
				return null;
			}
			
			// Runs off the UI thread; a null result is treated as a failed load in onPostExecute.
			return CmsClient.getInstance().getMovieList(mStartIndex, mCount);
		}

		@Override
		protected void onPostExecute(MovieList movieList) {
			try {
				if (isCancelled())
					return;
				
				if (movieList == null)
					return;
				
				// The total is updated before appending, so the size-versus-total checks below use
				// the fresh count.
				MainAllMovieFragment.this.mTotalMovieCount = movieList.getTotalCount();
				
				List<Movie> result = movieList.getMovieList();
				// A page is appended only if it starts exactly where the list ends; a page for any
				// other start index is dropped, so items are never duplicated or out of order.
				if (mStartIndex == mMovieContentList.size()) {
					mMovieContentList.addAll(result);
				}
				
				mAllMovieListAdapter.notifyDataSetChanged();
				
			} finally {
				// The finally block also runs after the early returns for cancellation or a null
				// result, so the lock is always released here.
				MainAllMovieFragment.this.mIsLoadingLocked = false;
				int size = mMovieContentList.size();
				if (size < mTotalMovieCount) {
					// A new page is chained only while the grid's last visible position already
					// reaches the loaded count. Otherwise the footer is hidden and the next scroll
					// to the end triggers the load.
					if (mAllMovieGridView.getLastVisiblePosition() >= size) {
						loadMoviesFromServer(size, LOADING_MOVIE_COUNT);
					} else {
						mLoadingFooterView.setVisibility(View.GONE);
					}
				} else {
					mLoadingFooterView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session spans the fragment's started state and is closed in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
