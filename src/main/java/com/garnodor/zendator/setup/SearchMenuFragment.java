/*
 * Searches content by keyword and shows the results in a paged grid. Submitting the keyboard's
 * search action cancels any running loader, clears the list and requests the first page of 30 from
 * CmsClient.getSearchList. Scrolling to the last cell requests the next page while fewer items are
 * loaded than the server's total. Each MovieListLoader appends its page in onPostExecute and may
 * chain another load. mIsLoadingLocked allows one load at a time, and the newest loader's keyword
 * is reused for later pages. Tapping a result opens a movie or series detail screen through the
 * parent MainFragment.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.NewWorkList;
import com.garnodor.zendator.ui.movie.LevelListMainAllMovieAllMovieListAdapter;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

public class SearchMenuFragment extends BaseFragment {

    private static final String TAG = SearchMenuFragment.class.getSimpleName();

    /**
     * Page size for every request, both the first page of a search and each later page.
     */
    private final int LOADING_MOVIE_COUNT = 30;

    private List<NewWork> mMovieContentList;
    private LevelListMainAllMovieAllMovieListAdapter mAllMovieListAdapter;
    private View mLoadingFooterView;
    private MovieListLoader mMovieListLoader;
    /**
     * Total reported by the latest response. It starts at 0, so before any search onScroll treats
     * the empty list as fully loaded.
     */
    private int mTotalMovieCount;
    private GridView mAllMovieGridView;
    private EditText mSearchEditText;
    /**
     * Set just before a loader starts. It is cleared in onPostExecute's finally block, when the
     * requested range is already loaded, and when a new search begins.
     */
    private boolean mIsLoadingLocked = false;
    private TextView mNoListTextView;
    private View mSearchContainer;
    private View mDefaultContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and handed to the adapter by reference in onActivityCreated, so adding or
        // clearing items followed by notifyDataSetChanged() updates the grid.
        mMovieContentList = new ArrayList<NewWork>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search_all, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoadingFooterView = (LinearLayout) getView().findViewById(R.id.main_allmovie_loading_footer);

        mSearchEditText = (EditText)getView().findViewById(R.id.search_edittext);
        mSearchEditText.setOnEditorActionListener(mSearchEditorActionListener);

        mAllMovieListAdapter = new LevelListMainAllMovieAllMovieListAdapter(getActivity(), mMovieContentList);

        mAllMovieGridView = (GridView) getView().findViewById(R.id.main_allmovie_allmovie_gridview);
        mAllMovieGridView.setOnItemClickListener(mAllMovieListItemClickListener);
        mAllMovieGridView.setOnScrollListener(mAllMovieListScrollListener);

        mAllMovieGridView.setAdapter(mAllMovieListAdapter);

        mNoListTextView = (TextView)getView().findViewById(R.id.nolist_text);
        mNoListTextView.setVisibility(View.GONE);

    }

    /**
     * The grid position indexes mMovieContentList directly, since the adapter was built on that
     * same list.
     */
    private AdapterView.OnItemClickListener mAllMovieListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick, parent:" + parent + ", view:" + view + ", position:" + position);
            NewWork work = mMovieContentList.get(position);

            // A region of "no" shows a notice dialog and stops. getRegion() must not be null here,
            // because equals() is called on it.
            if(work.getRegion().equals("no")) {
                BLDialog dialog = new BLDialog(getActivity());
                dialog.setTitle("Service");
                dialog.setMessage("     Not in service.    ");
                dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dialog.show();

                return;
            }

            // Content type "M" opens movie detail keyed by contentId, and "S" opens series detail
            // keyed by seasonId. Any other type does nothing. Both branches require the parent
            // fragment to be a MainFragment.
            if ("M".equals(work.getContentType())) {
                Bundle args = new Bundle();
                args.putString("contentId", work.getContentId());
                ((MainFragment)getParentFragment()).selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, args, true);
            } else if ("S".equals(work.getContentType())) {
                Bundle args = new Bundle();
                args.putString("seasonId", work.getContentId());
                ((MainFragment)getParentFragment()).selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, args, true);
            }
        }
    };

    private AbsListView.OnScrollListener mAllMovieListScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// An empty grid has no end to reach, so there is nothing to page.
			if (totalItemCount == 0) {
				return;
			}

			// Everything the server reported is loaded: hide the footer and request nothing more.
			if (mMovieContentList.size() >= mTotalMovieCount) {
				if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
					mLoadingFooterView.setVisibility(View.GONE);
				}

				return;
			}

			// True only when the last item is on screen. The keyword is the one of the last
			// submitted search.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
				// Reaching here means the list is non-empty and a load has run, so
				// mMovieListLoader is set. onScroll fires many times while the last cell stays
				// visible; the lock in loadMoviesFromServer drops the repeats.
				mLoadingFooterView.setVisibility(View.VISIBLE);
                loadMoviesFromServer(mMovieContentList.size(), LOADING_MOVIE_COUNT, mMovieListLoader.mSearchKeyword);
			}
		}
    	
    };


    /**
     * Ignores a negative start or a zero count, and ignores any call while a load is running.
     * listSize is the last index (size - 1), not the size. Every caller passes the current list
     * size or 0 after a clear, so the skip branch below is not taken. For example, with 30 items,
     * start 30 gives 30 < 29, which is false, so 30..59 is requested as asked. A start of 10 with
     * count 30 would become start 29, count 11.
     */
    private void loadMoviesFromServer(int startIndex, int count, String searchKeyword) {
        if (startIndex < 0 || count == 0) {
            return;
        }

        if (mIsLoadingLocked) {
            return;
        }

        // Locked before the range check, which is why the early return inside it has to unlock
        // again.
        mIsLoadingLocked = true;

        int actualStartIndex = startIndex;
        int actualLoadCount = count;
        int listSize = mMovieContentList.size() - 1;

        // Skip the part of the requested range that is already loaded
        if (actualStartIndex < listSize) {
            if (actualStartIndex + actualLoadCount <= listSize) {
                mIsLoadingLocked = false;

                return;
            } else {
                actualStartIndex = listSize;
                actualLoadCount = startIndex + actualLoadCount - listSize;
            }
        }

        // Replaces the previous loader reference. The scroll listener reads this loader's keyword
        // for the next page.
        mMovieListLoader = new MovieListLoader(actualStartIndex, actualLoadCount, searchKeyword);
        mMovieListLoader.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the outstanding request so its result is not applied after the fragment is gone.
        if (mMovieListLoader != null) {
            mMovieListLoader.stop();
        }
    }

    /**
     * One ranged search request. The fields fix the start index, page size and keyword when the
     * loader is created.
     */
    private class MovieListLoader extends AsyncTask<Integer, Void, NewWorkList> {
        private int mCount;
        private int mStartIndex;
        private String mSearchKeyword;

        public MovieListLoader(int startIndex, int count, String searchKeyword) {
            mStartIndex = startIndex;
            mCount = count;
            mSearchKeyword = searchKeyword;
        }

        /**
         * Hides the empty-result text each time a fetch begins; onPostExecute shows it again only
         * when the server total is 0.
         */
        public void start() {
            execute();
            mNoListTextView.setVisibility(View.GONE);
        }

        public void stop() {
            cancel(true);
        }

        @Override
        protected NewWorkList doInBackground(Integer... params) {
            // A loader cancelled before it runs skips the network call; onPostExecute then takes
            // the cancelled path.
            if (isCancelled()) {
                return null;
            }

            return CmsClient.getInstance().getSearchList(mStartIndex, mCount, mSearchKeyword);
        }

        @Override
        protected void onPostExecute(NewWorkList newWorkList) {
            try {
                // The finally block still runs after these early returns, so the lock is released
                // and a further page may still be requested.
                if (isCancelled()) {
                    mLoadingFooterView.setVisibility(View.GONE);
                    return;
                }

                // A null result is treated as a failed fetch: no total or items are updated.
                if (newWorkList == null) {
                    mLoadingFooterView.setVisibility(View.GONE);
                    return;
                }

                mTotalMovieCount = newWorkList.getTotalCount();

                // A total of 0 shows the empty-result text that start() hid.
                if(mTotalMovieCount == 0)
                    mNoListTextView.setVisibility(View.VISIBLE);

                List<NewWork> list = newWorkList.getNewWorkList();

                // Appends only when the page begins exactly at the current end. For example, if a
                // new search cleared the list to 0 and an older loader for start 30 returns, 30 !=
                // 0 and its items are dropped.
                if (mStartIndex == mMovieContentList.size()) {
                    mMovieContentList.addAll(list);
                }

                mAllMovieListAdapter.notifyDataSetChanged();
            } finally {
                mIsLoadingLocked = false;

                int listSize = mMovieContentList.size();

                // Keeps loading while the grid's last visible position is at or past the loaded
                // count. For example, with 30 loaded, a total of 100 and last visible position 30,
                // the next page starts at 30. Otherwise the footer hides and the next scroll to
                // the end triggers the next page.
                if (mTotalMovieCount == 0 || listSize >= mTotalMovieCount) {
                    mLoadingFooterView.setVisibility(View.GONE);
                } else {
                    int lastVisiblePosition = mAllMovieGridView.getLastVisiblePosition();

                    if (lastVisiblePosition >= listSize) {
                        loadMoviesFromServer(listSize, LOADING_MOVIE_COUNT, mSearchKeyword);
                    } else {
                        mLoadingFooterView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the keyboard's search action. A blank or whitespace-only keyword shows a
     * toast and returns false, leaving the current results untouched.
     */
    private TextView.OnEditorActionListener mSearchEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                String keyword = mSearchEditText.getText().toString();

                if (keyword.trim().length() == 0) {
                    Toast.makeText(getActivity(), "검색 키워드를 입력하세요", Toast.LENGTH_SHORT).show();

                    return false;
                }

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the results grid is not covered.
                inputManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

                if (mMovieListLoader != null) {
                    mMovieListLoader.stop();
                }
                // Unlocked after stopping the old loader so the new search's first request is not
                // dropped by a lock that an in-flight load still held.
                mIsLoadingLocked = false;
                // Cleared before the request so the first page, which starts at index 0, passes
                // the start == size check in onPostExecute.
                mMovieContentList.clear();
                mAllMovieListAdapter.notifyDataSetChanged();

                mLoadingFooterView.setVisibility(View.VISIBLE);

                loadMoviesFromServer(0, LOADING_MOVIE_COUNT, keyword);
                return true;
            }
            // Other editor actions get false so their default handling proceeds.
            return false;
        }
    };
}
