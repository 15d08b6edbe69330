/*
 * Shows the contents of one theme in a grid, using the same paging structure as the new-works
 * screen but fetching by theme id. onCreate reads themeId and themeTitle from the fragment
 * arguments. onActivityCreated binds ThemeContentListAdapter over mMovieContentList and starts the
 * first load. MovieListLoader passes only the theme id to the server, so start and count matter
 * only to the append check. mIsLoadingLocked keeps one request in flight and is released in
 * onPostExecute's finally block, which may chain another request. Item taps route to movie or
 * series detail through the parent MainFragment.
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Theme;
import com.garnodor.zendator.cms.model.ThemeList;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeContentListFragment extends Fragment {

    private static final String TAG = ThemeContentListFragment.class.getSimpleName();

    private MovieListLoader mMovieListLoader;
    private List<Theme> mMovieContentList;
    private ThemeContentListAdapter mAllMovieListAdapter;
    private GridView mAllMovieGridView;
    private View mLoadingFooterView;
    /**
     * Server total from the last result. It is 0 until the first response arrives.
     */
    private int mTotalMovieCount;
    /**
     * Theme id read from the arguments and passed to every loader.
     */
    private String mThemeId;

    /**
     * Requested page size. The theme call does not use it, but it feeds the duplicate check and
     * the append condition.
     */
    private final int LOADING_MOVIE_COUNT = 27;
    /**
     * Guards against overlapping requests. It is set in loadMoviesFromServer and cleared only in
     * onPostExecute's finally block.
     */
    private boolean mIsLoadingLocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null and must carry themeId. themeTitle is appended to the
        // action bar title.
        Bundle bundle = getArguments();
        mThemeId = bundle.getString("themeId");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("테마 - "+bundle.getString("themeTitle"));
        // Shared by reference with the adapter created in onActivityCreated.
        mMovieContentList = new ArrayList<Theme>();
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
        mAllMovieListAdapter = new ThemeContentListAdapter(getActivity(), mMovieContentList);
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
        // The lock is taken before the duplicate check, so the early return below must release it.
        mIsLoadingLocked = true;

        // Check duplicate loading
        int loadedItemCount = mMovieContentList.size();
        int lastKnownIndex = loadedItemCount - 1;
        // With 27 items loaded, lastKnownIndex is 26. A request (0, 20) is dropped, and a request
        // (10, 27) becomes start 26, count 11. The scroll listener always passes start equal to
        // the list size, which skips this block.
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

        // The loader keeps start only for the append check in onPostExecute.
        mMovieListLoader = new MovieListLoader(start, count,mThemeId);
        mMovieListLoader.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMovieListLoader != null) {
            // Requests cancellation so the loader skips its fetch or merge.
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
            // Position maps straight into mMovieContentList, the list the adapter renders.
            final Theme selectItem = mMovieContentList.get(position);
            // A region of "no" shows a notice dialog instead of navigating. getRegion must not
            // return null.
            if ( selectItem.getRegion().equals("no"))
            {

                BLDialog blDialog  = new BLDialog(getActivity());
                blDialog.setTitle("Service");
                blDialog.setMessage("     Not in service.    ");
                blDialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
                blDialog.show();

            } else {
                // Type "M" opens movie detail, and type "S" opens series detail with the id passed
                // as seasonId. Other types do nothing.
                if ("M".equals(selectItem.getContentType())) {

                    Bundle bundle = new Bundle();
                    bundle.putString("contentId", selectItem.getContentId());

                    // The cast requires a MainFragment parent.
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
            // No rows yet, so there is nothing to page against.
            if (totalItemCount == 0) {
                return;
            }

            // Once the server total is reached, the footer is hidden and paging stops. Before the
            // first response, 0 >= 0 also takes this branch.
            if (mMovieContentList.size() >= mTotalMovieCount) {
                if (mLoadingFooterView.getVisibility() == View.VISIBLE) {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
                return;
            }

            // Fires when the last row is visible. For example, 18 + 9 == 27 requests from index
            // 27, and the lock absorbs repeated callbacks.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                mLoadingFooterView.setVisibility(View.VISIBLE);

                loadMoviesFromServer(mMovieContentList.size(), LOADING_MOVIE_COUNT);
            }
        }
    };

    /**
     * Fetches the theme's contents off the UI thread and merges them on completion.
     */
    private class MovieListLoader extends AsyncTask<Integer, Void, ThemeList> {

        private int mStartIndex;
        private int mCount;
        private String mThemeId;

        public MovieListLoader(int start, int count, String themeId) {
            mStartIndex = start;
            mCount = count;
            mThemeId = themeId;
        }

        public void start() {
            this.execute();
        }

        public void stop() {
            this.cancel(true);
        }

        @Override
        protected ThemeList doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }

            // Only the theme id reaches the server, so each response holds the theme's whole list
            // regardless of the requested range.
            return CmsClient.getInstance().getThemeContentList(mThemeId);
        }

        @Override
        protected void onPostExecute(ThemeList result) {
            try {
                if (isCancelled()) {
                    return;
                }

                if (result == null) {
                    return;
                }

                mTotalMovieCount = result.getTotalCount();
                List<Theme> contentList = result.getNewWorkList();

                // Appends only when the request began at the current end. For example, the first
                // load at start 0 on an empty list appends, while a trimmed request at 26 with 27
                // items loaded is discarded.
                if (mStartIndex == mMovieContentList.size()) {
                    mMovieContentList.addAll(contentList);
                }

                mAllMovieListAdapter.notifyDataSetChanged();

                // An empty response shows a short toast, and the grid stays empty.
                if(result.getNewWorkList().size() == 0)
                {
                   Toast.makeText(getActivity(), "해당 테마는 컨텐츠가 없습니다 ",  Toast.LENGTH_SHORT).show();
                }

            } finally {
                // Runs on every exit, including cancellation and a null result. If fewer items are
                // loaded than the total and the grid already shows past the loaded end, another
                // request follows at once. Otherwise the footer is hidden.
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
