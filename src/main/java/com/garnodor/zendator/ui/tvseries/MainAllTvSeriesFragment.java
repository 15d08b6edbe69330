/*
 * Shows a grid of TV series fetched from the CMS in pages of 27 and loads more as the user scrolls
 * to the end. onActivityCreated wires the grid, adapter and listeners, then asks for the first
 * page. onScroll asks for the next page once the last item is visible. loadTvSeriesFromServer
 * trims the range to what is not yet held and starts a TvSeriesListLoader, whose result is
 * appended to the list the adapter shares and sets the total that ends paging. mIsLoadingLocked
 * lets only one request run at a time.
 */
package com.garnodor.zendator.ui.tvseries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.TvSeriesList;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAllTvSeriesFragment extends Fragment {

	private final static String TAG = MainAllTvSeriesFragment.class.getSimpleName();

	/**
	 * Backing list shared with the grid adapter by reference; it only grows, by pages appended in
	 * order.
	 */
	private List<TvSeries> mTvSeriesContentList;

	private MainAllTvSeriesAllTvSeriesListAdapter mAllTvSeriesListAdapter;

	private TvSeriesListLoader mTvSeriesListLoader;
	private GridView mAllTvSeriesGridView;
	private View mLoadingFooterView;

	/**
	 * Total reported by the server; it stays 0 until the first page arrives, so until then
	 * onScroll's size check returns early and cannot start a load.
	 */
	private int mTotalTvSeriesCount;
	private final int LOADING_TVSERIES_COUNT = 27;
	/**
	 * Set while a page request is outstanding; loadTvSeriesFromServer ignores calls while it is
	 * true.
	 */
	private boolean mIsLoadingLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTvSeriesContentList = new ArrayList<TvSeries>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_alltvseries, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLoadingFooterView = getView().findViewById(R.id.main_alltvseries_loading_footer);
		mAllTvSeriesListAdapter = new MainAllTvSeriesAllTvSeriesListAdapter(getActivity(), mTvSeriesContentList);
		mAllTvSeriesGridView = (GridView)getView().findViewById(R.id.main_alltvseries_alltvseries_gridview);
		mAllTvSeriesGridView.setOnItemClickListener(mAllTvSerieslistItemClickListener);
		mAllTvSeriesGridView.setOnScrollListener(mAllTvSeriesListScrollListener);
		mAllTvSeriesGridView.setAdapter(mAllTvSeriesListAdapter);
		// The first page is requested only here; later pages come from onScroll or from the
		// loader's follow-up in onPostExecute.
		loadTvSeriesFromServer(0, LOADING_TVSERIES_COUNT);
	}

	private AdapterView.OnItemClickListener mAllTvSerieslistItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick, parent:" + parent + ", view:" + view + ", position:" + position);
			
			TvSeries tvseries = mTvSeriesContentList.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("seasonId", tvseries.getSeasonId());

			MainFragment parentFragment = (MainFragment)getParentFragment();
			// Requires the fragment to be hosted inside a MainFragment; the season id is the only
			// argument the detail screen receives.
			parentFragment.selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, bundle, true);
			
			Map<String, String> parameters = new HashMap<String, String> ();
			parameters.put("TVSeriesTitle", tvseries.getTitle());
			FlurryAgent.logEvent("TVSeriesClick", parameters);
		}
	};

	private AbsListView.OnScrollListener mAllTvSeriesListScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Log.w(TAG, "onScroll, firstVisibleItem:" + firstVisibleItem + ", visibleItemCount:" + visibleItemCount +

					", totalItemCount:" + totalItemCount);
			Log.w(TAG, "onScroll, items: " + mTvSeriesContentList.size() + ", max:" + mTotalTvSeriesCount);

			if (totalItemCount == 0) {
				return;
			}

			// Once everything is loaded, the footer is hidden and no further request is made.
			if (mTvSeriesContentList.size() >= mTotalTvSeriesCount) {
				if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
					mLoadingFooterView.setVisibility(View.GONE);
				}
				return;
			}

			// True only when the last visible item is the last item; the lock in
			// loadTvSeriesFromServer stops repeated scroll events from sending duplicate requests.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				mLoadingFooterView.setVisibility(View.VISIBLE);
				loadTvSeriesFromServer(mTvSeriesContentList.size(), LOADING_TVSERIES_COUNT);
			}
		}
	};
	
	private void loadTvSeriesFromServer(int startIndex, int count) {
		if (startIndex < 0 || count == 0) {
			return;
		}

		if (mIsLoadingLocked) {
			return;
		}

		mIsLoadingLocked = true;

		int itemCount = mTvSeriesContentList.size();
		// Skips items already held. With 20 items, a request for start 0 and count 27 becomes
		// start 20 and count 7. With 30 items, the same request needs nothing, so the lock is
		// released and nothing is sent.
		if (startIndex < itemCount) {
			int endIndex = startIndex + count;
			if (endIndex <= itemCount) {
				mIsLoadingLocked = false;
				return;
			}
			startIndex = itemCount;
			count = endIndex - itemCount;
		}
		mTvSeriesListLoader = new TvSeriesListLoader(startIndex, count);
		mTvSeriesListLoader.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels the pending request, if any; onPostExecute checks for cancellation before
		// touching the list.
		if (mTvSeriesListLoader != null) {
			mTvSeriesListLoader.stop();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}

	private class TvSeriesListLoader extends AsyncTask <Integer, Void, TvSeriesList> {

		private int mStartIndex;
		private int mCount;
		
		public TvSeriesListLoader(int startIndex, int count) {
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
		protected TvSeriesList doInBackground(Integer... params) {
			// A task cancelled before it runs skips the network call.
			if (isCancelled()) {
				return null;
			}

			return CmsClient.getInstance().getTvSeriesList(mStartIndex, mCount);
		}
		
		@Override
		protected void onPostExecute(TvSeriesList result) {
			try {
				if (isCancelled()) {
					return;
				}

				if (result == null) {
					return;
				}

				mTotalTvSeriesCount = result.getTotalCount();

				List<TvSeries> newTvSeriesList = result.getTvSeriesList();
				// Appends only when the page starts exactly at the current end, so a page that no
				// longer lines up is dropped instead of leaving gaps or duplicates.
				if (mStartIndex == mTvSeriesContentList.size()) {
					mTvSeriesContentList.addAll(newTvSeriesList);
				}

				mAllTvSeriesListAdapter.notifyDataSetChanged();


			} finally {
				// Always release the lock so later pages can still be requested
				mIsLoadingLocked = false;
				// This runs even after a cancelled or null result. If series remain and the grid's
				// last visible position has reached the end of the data, the next page is
				// requested at once; otherwise the footer is hidden until scrolling asks again.
				int itemCount = mTvSeriesContentList.size();
				if (itemCount < mTotalTvSeriesCount) {
					if (mAllTvSeriesGridView.getLastVisiblePosition() >= itemCount) {
						loadTvSeriesFromServer(itemCount, LOADING_TVSERIES_COUNT);
					}
					else {
						mLoadingFooterView.setVisibility(View.GONE);
					}
				}
				else {
					mLoadingFooterView.setVisibility(View.GONE);
				}
			}
		}
	}
}
