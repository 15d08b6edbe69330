/*
 * Shows new works in a grid and pages them in from the CMS in blocks of 27. onActivityCreated
 * binds the adapter to the shared mMovieContentList and requests the first block. The scroll
 * listener requests the next block when the last row is visible, and MovieListLoader fetches it
 * off the main thread and appends it when the result arrives. mIsLoadingLocked keeps one request
 * in flight: loadMoviesFromServer sets it, and onPostExecute clears it in its finally block, which
 * may also chain another request. Tapping an item opens a movie or series detail screen through
 * the parent MainFragment.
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

public class NewMainAllMovieFragment extends Fragment {

    private static final String TAG = NewMainAllMovieFragment.class.getSimpleName();

    private MovieListLoader mMovieListLoader;
    private List<NewWork> mMovieContentList;
    private NewMainAllMovieAllMovieListAdapter mAllMovieListAdapter;
    private GridView mAllMovieGridView;
    private View mLoadingFooterView;
    /**
     * Total reported by the server in the last result. It stays 0 until a response arrives.
     */
    private int mTotalMovieCount;

    /**
     * Page size for every request, so the first load asks for indexes 0 to 26.
     */
    private final int LOADING_MOVIE_COUNT = 27;
    /**
     * True while a request is in flight. Further calls to loadMoviesFromServer return at once
     * until onPostExecute clears it.
     */
    private boolean mIsLoadingLocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("신작");
        // Created once and shared by reference with the adapter, so appends made in onPostExecute
        // appear after notifyDataSetChanged.
        mMovieContentList = new ArrayList<NewWork>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_main_allmovie, container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoadingFooterView = getView().findViewById(R.id.main_allmovie_loading_footer);
        mAllMovieListAdapter = new NewMainAllMovieAllMovieListAdapter(getActivity(), mMovieContentList);
        mAllMovieGridView = (GridView)getView().findViewById(R.id.main_allmovie_allmovie_gridview);
        mAllMovieGridView.setOnItemClickListener(mAllMovieListItemClickListener);
        mAllMovieGridView.setOnScrollListener(mAllMovieListScrollListener);
        mAllMovieGridView.setAdapter(mAllMovieListAdapter);

        loadMoviesFromServer(0, LOADING_MOVIE_COUNT);
    }

    private void loadMoviesFromServer(int start, int count) {
        // A negative start is rejected.
        if (start < 0 || count == 0) {
            return;
        }

        if (mIsLoadingLocked) {
            return;
        }
        // The lock is taken before the duplicate check, so the early return below must release it
        // or no later load could start.
        mIsLoadingLocked = true;

        // Check duplicate loading
        int loadedItemCount = mMovieContentList.size();
        int lastKnownIndex = loadedItemCount - 1;
        // Only a start before the last loaded index is trimmed. With 27 items loaded,
        // lastKnownIndex is 26. A request (0, 20) ends at 20 <= 26 and is dropped. A request (10,
        // 27) ends at 37 and becomes start 26, count 11. A start equal to the list size, as the
        // scroll listener sends, passes unchanged.
        if (start < lastKnownIndex) {
            int requestLastIndex = start + count;
            if (requestLastIndex <= lastKnownIndex) {
                mIsLoadingLocked = false;
                return;
            } else {
                start = lastKnownIndex;
                count = requestLastIndex - lastKnownIndex;
            }
        }

        // The loader is kept so onDestroy can cancel it. Each call replaces the previous
        // reference.
        mMovieListLoader = new MovieListLoader(start, count);
        mMovieListLoader.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMovieListLoader != null) {
            // Requests cancellation of the last started loader. Its isCancelled checks then skip
            // the fetch or the merge.
            mMovieListLoader.stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics session start, paired with onEndSession in onStop.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }

    private AdapterView.OnItemClickListener mAllMovieListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick, parent:"+parent+", view:"+view+", position:"+position);
            // Position indexes mMovieContentList directly because the adapter is built over that
            // same list.
            final NewWork selectItem = mMovieContentList.get(position);
            // A region of "no" shows a notice dialog instead of navigating. getRegion must not
            // return null here.
            if ( selectItem.getRegion().equals("no"))
            {

                BLDialog blDialog  = new BLDialog(getActivity());
                blDialog.setTitle("Service");
                blDialog.setMessage("     Not in service.    ");
                blDialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                blDialog.show();

            } else {
                // Type "M" opens movie detail keyed by contentId. Type "S" opens series detail
                // with the same id passed as seasonId. Any other type does nothing.
                if ("M".equals(selectItem.getContentType())) {

                    Bundle bundle = new Bundle();
                    bundle.putString("contentId", selectItem.getContentId());

                    // The cast requires this fragment to be hosted as a child of MainFragment.
                    MainFragment mainFragment = (MainFragment) getParentFragment();
                    mainFragment.selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, bundle, true);

                } else if ("S".equals(selectItem.getContentType())) {

                    Bundle bundle = new Bundle();
                    bundle.putString("seasonId", selectItem.getContentId());

                    MainFragment mainFragment = (MainFragment) getParentFragment();
                    mainFragment.selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, bundle, true);
                }
            }


        }
    };

    private AbsListView.OnScrollListener mAllMovieListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0) {
                return;
            }

            // Once the loaded count reaches the server total, the footer is hidden and paging
            // stops. Before the first response both values are 0, so this branch also applies
            // then.
            if (mMovieContentList.size() >= mTotalMovieCount) {
                if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
                return;
            }

            // Fires when the last adapter row is on screen. For example, rows 18 to 26 visible out
            // of 27 give 18 + 9 == 27, which requests from index 27. Repeated scroll callbacks are
            // absorbed by the loading lock.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                mLoadingFooterView.setVisibility(View.VISIBLE);

                loadMoviesFromServer(mMovieContentList.size(), LOADING_MOVIE_COUNT);
            }
        }
    };

    private class MovieListLoader extends AsyncTask<Integer, Void, NewWorkList> {

        private int mStartIndex;
        private int mCount;

        public MovieListLoader(int start, int count) {
            mStartIndex = start;
            mCount = count;
        }

        public void start() {
            this.execute();
        }

        public void stop() {
            this.cancel(true);
        }

        @Override
        protected NewWorkList doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }

            // Blocking CMS call made off the UI thread. A null result is treated in onPostExecute
            // as a load that added nothing.
            return CmsClient.getInstance().getNewWorkList(mStartIndex, mCount);
        }

        @Override
        protected void onPostExecute(NewWorkList result) {
            try {
                if (isCancelled()) {
                    return;
                }

                if (result == null) {
                    return;
                }

                mTotalMovieCount = result.getTotalCount();
                List<NewWork> contentList = result.getNewWorkList();

                // Appends only when the page starts exactly at the current end, so a result for a
                // trimmed range is not merged out of order. For example, start 27 with 27 items
                // loaded appends, while start 26 does not.
                if (mStartIndex == mMovieContentList.size()) {
                    mMovieContentList.addAll(contentList);
                }

                mAllMovieListAdapter.notifyDataSetChanged();
            } finally {
                // Runs on every exit, including cancellation and a null result, so the lock is
                // released each time. If items remain and the grid's last visible position is
                // already at or past the loaded count, the next page is requested immediately.
                // Otherwise the footer is hidden until scrolling reaches the end again.
                mIsLoadingLocked = false;
                int loadedCount = mMovieContentList.size();
                if (loadedCount < mTotalMovieCount) {
                    if (mAllMovieGridView.getLastVisiblePosition() >= loadedCount) {
                        loadMoviesFromServer(loadedCount, LOADING_MOVIE_COUNT);
                    } else {
                        mLoadingFooterView.setVisibility(View.GONE);
                    }
                } else {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
            }
        }
    }
}
