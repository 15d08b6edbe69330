/*
 * Builds the home screen: a banner pager that flips on its own over promo banners, and one grid
 * that shows either best movies or best TV series, switched by two tab buttons. onCreate creates
 * the content lists and starts two background loaders. onActivityCreated wraps those same lists in
 * adapters, which each loader's onPostExecute uses when it clears, refills and notifies. A tap on
 * a banner or grid item either shows a "Not in service" dialog when its region is "no" or asks the
 * parent MainFragment to open a movie or series detail screen and logs an analytics event.
 * Flipping runs between onResume and onPause, and onDestroy cancels both loaders.
 */
package com.garnodor.zendator.ui.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator.cms.model.PromoBanner;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator.widget.ExpandableHeightGridView;
import com.garnodor.zendator.widget.InfinitePagerAdapter;
import com.garnodor.zendator.widget.InfiniteViewPager;
import com.garnodor.zendator.widget.TwoWayView;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainHomeFragment extends Fragment {
    private static final String TAG = MainHomeFragment.class.getSimpleName();

    /**
     * The only message code used with mHandler; onResume posts it and onPause removes it.
     */
    private final int ADJUST_LAYOUT_SIZE = 0;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADJUST_LAYOUT_SIZE:
                    break;
            }
        }
    };

    // best movie button
    private TextView mBestMovieButton;
    // best tvseries button
    private TextView mBestTVSeriesButton;

    // selected tab button
    private TextView mSelectedTabButton;

    // banner viewpager
    private InfiniteViewPager mBannerViewPager;
    // banner viewpager adapter
    private InfinitePagerAdapter mBannerPageAdapter;
    // banner video content list
    private List<PromoBanner> mBannerVideoContentList;
    // grid view for best movie & best tvseries
    private ExpandableHeightGridView mBestGridView;
    // two way view for best movie
    private TwoWayView mBestMovieListView;
    // two way view for best tvseries
    private TwoWayView mBestTvSeriesListView;
    // best movie adapter
    private MainHomeBestMovieListAdapter mBestMovieListAdapter;
    // best tvseries adapter
    private MainHomeBestTvSeriesListAdapter mBestTvSeriesListAdapter;
    // best movie content list
    private List<BestVideo> mBestMovieContentList;
    // best tvseries content list
    private List<BestVideo> mBestTvSeriesContentList;
    // promo banner loader
    private PromoBannerLoader mPromoBannerLoader;
    // best video loader
    private BestVideoLoader mBestVideoLoader;

    /**
     * best_movie_button click listener
     */
    private View.OnClickListener mBestMovieButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remembering the chosen tab lets onResume apply it again by calling this listener
            // directly.
            mSelectedTabButton = mBestMovieButton;

            // select best_movie_button
            mBestMovieButton.setSelected(true);
            // deselect best_tvseries_button
            mBestTVSeriesButton.setSelected(false);

            // select best list (movie)
            mBestGridView.setAdapter(mBestMovieListAdapter);
            // The adapter and the item-click listener change together, so a tapped position always
            // indexes the list the grid is showing; changing only one would open an item from the
            // other list or run past its end.
            mBestGridView.setOnItemClickListener(mBestMovieListItemClickListener);

            // Red text marks the chosen tab and black the other.
            mBestMovieButton.setTextColor(getResources().getColor(R.color.rating_red));
            mBestTVSeriesButton.setTextColor(getResources().getColor(R.color.black));
        }
    };

    /**
     * best_tvseries_button click listener
     */
    private View.OnClickListener mBestTVSeriesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirrors the movie listener with the roles of the two buttons swapped.
            mSelectedTabButton = mBestTVSeriesButton;

            // select best_tvseries_button
            mBestTVSeriesButton.setSelected(true);
            // deselect best_movie_button
            mBestMovieButton.setSelected(false);

            // select best list (tvseries)
            mBestGridView.setAdapter(mBestTvSeriesListAdapter);
            // Pairs the TV-series adapter with the listener that reads mBestTvSeriesContentList,
            // keeping the positions in step.
            mBestGridView.setOnItemClickListener(mBestTvSeriesListItemClickListener);

            mBestTVSeriesButton.setTextColor(getResources().getColor(R.color.rating_red));
            mBestMovieButton.setTextColor(getResources().getColor(R.color.black));
        }
    };

    /**
     * mBannerViewPager page click listener
     */
    private InfiniteViewPager.OnPageClickListener mBannerPageClickListener = new InfiniteViewPager.OnPageClickListener() {
        @Override
        public void onPageClick(InfiniteViewPager viewPager, View clickedView, int position) {
            // The position is used directly as an index into mBannerVideoContentList below.
            Log.d(TAG, "onPageClick, parent:" + viewPager + ", view: " + clickedView + ", position: " + position);

            PromoBanner video = mBannerVideoContentList.get(position);
            // A region of "no" shows a dialog instead of navigating; getRegion must not return
            // null, or equals throws.
            if(video.getRegion().equals("no")) {
                BLDialog dlg = new BLDialog(getActivity());
                dlg.setTitle("Service");
                dlg.setMessage("     Not in service.    ");
                dlg.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dlg.show();
            }else{

                // if banner (movie)
                if (video.isMovie()) {
                    // add params
                    Bundle args = new Bundle();
                    // Movie detail is opened with the id under "contentId", while the series
                    // branch uses "seasonId", so the banner id is read as one or the other
                    // depending on isMovie.
                    args.putString("contentId", video.getId());
                    // go to movie detail fragment
                    ((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, args, true);

                    // Both branches log the same "HomeBanner" event, and the parameter key tells a
                    // movie title from a series title.
                    Map<String, String> paramsFlurry = new HashMap<String, String>();
                    paramsFlurry.put("HomeBannerMovieTitle", video.getEnglishTitle());
                    FlurryAgent.logEvent("HomeBanner", paramsFlurry);
                } else {    // if banner (tvseries)
                    // add params
                    Bundle args = new Bundle();
                    // The series detail screen takes the banner id as "seasonId".
                    args.putString("seasonId", video.getId());
                    // go to tv series detail fragment
                    ((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, args, true);

                    Map<String, String> paramsFlurry = new HashMap<String, String>();
                    paramsFlurry.put("HomeBannerSeriesTitle", video.getEnglishTitle());
                    FlurryAgent.logEvent("HomeBanner", paramsFlurry);
                }
            }
        }
    };

    /**
     * best_movie_list click listener
     */
    private AdapterView.OnItemClickListener mBestMovieListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // video content
            BestVideo video = mBestMovieContentList.get(position);
            // This listener is only set together with the movie adapter, so the position indexes
            // mBestMovieContentList.
            if(video.getRegion().equals("no")) {
                BLDialog dlg = new BLDialog(getActivity());
                dlg.setTitle("Service");
                dlg.setMessage("     Not in service.    ");
                dlg.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dlg.show();
            }else {
                // add params
                Bundle args = new Bundle();
                // Movie detail is keyed by "contentId", the same key the banner path uses.
                args.putString("contentId", video.getId());
                // go to movie detail
                ((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.MOVIE_DETAIL, args, true);

                Map<String, String> paramsFlurry = new HashMap<String, String>();
                paramsFlurry.put("HomeBestMovieTitle", video.getTitle());
                FlurryAgent.logEvent("HomeBestMovie", paramsFlurry);
            }
        }
    };

    /**
     * best_tvseries_list click listener
     */
    private AdapterView.OnItemClickListener mBestTvSeriesListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // video content
            BestVideo video = mBestTvSeriesContentList.get(position);

            // The same region gate as the banner and the movie grid, applied to the series list.
            if(video.getRegion().equals("no")) {
                BLDialog dlg = new BLDialog(getActivity());
                dlg.setTitle("Service");
                dlg.setMessage("     Not in service.    ");
                dlg.setPositiveButton(getActivity().getString(R.string.confirm), null);
                dlg.show();
            }else {
                // add params
                Bundle args = new Bundle();
                // Series detail is keyed by "seasonId".
                args.putString("seasonId", video.getId());
                // go to tvseries detail
                ((MainFragment) getParentFragment()).selectScreen(MainFragment.ScreenType.TVSERIES_DETAIL, args, true);

                Map<String, String> paramsFlurry = new HashMap<String, String>();
                paramsFlurry.put("HomeBestTvSeriesTitle", video.getTitle());
                FlurryAgent.logEvent("HomeBestTvSeries", paramsFlurry);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loading starts here, before any view exists, so the network calls overlap with view
        // creation.
        super.onCreate(savedInstanceState);

        // init promo banner video list (banner)
        mBannerVideoContentList = new ArrayList<PromoBanner>();

        // load promo banner video list
        mPromoBannerLoader = new PromoBannerLoader();
        // The argument 0 is never read by doInBackground.
        mPromoBannerLoader.execute(0);

        // init best movie list
        mBestMovieContentList = new ArrayList<BestVideo>();
        // init best tvseries list
        mBestTvSeriesContentList = new ArrayList<BestVideo>();

        // load best content list
        mBestVideoLoader = new BestVideoLoader();
        // Both loaders run on their own and may finish in either order; each one touches only its
        // own lists and adapters.
        mBestVideoLoader.execute(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_main_home, container, false);
        // The views are looked up later in onActivityCreated through getView, which returns this
        // view.
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init banner page pager adapter
        mBannerPageAdapter = new InfinitePagerAdapter(new MainHomeBannerPagerAdapter(getActivity(), mBannerVideoContentList));

        // init best movie list adapter
        mBestMovieListAdapter = new MainHomeBestMovieListAdapter(getActivity(), mBestMovieContentList);
        // init best tvseries list adapter
        mBestTvSeriesListAdapter = new MainHomeBestTvSeriesListAdapter(getActivity(), mBestTvSeriesContentList);

        // This adapter is the one passed to the pager and notified by PromoBannerLoader; it reads
        // mBannerVideoContentList directly, so refills reach it.
        mBannerPageAdapter = new InfinitePagerAdapter(new MainHomeBannerPagerAdapter(getActivity(), mBannerVideoContentList));
        // set banner viewpager
        mBannerViewPager = (InfiniteViewPager) getView().findViewById(R.id.main_home_banner_viewflow);
        mBannerViewPager.setOnPageClickListener(mBannerPageClickListener);
        mBannerViewPager.setAdapter(mBannerPageAdapter);
        // Keeps one page on each side of the current one alive.
        mBannerViewPager.setOffscreenPageLimit(1);
        // Flipping is started again in onResume, which always follows this method.
        mBannerViewPager.startFlipping();

        mBestMovieButton = (TextView) getView().findViewById(R.id.home_best_movie_button);
        mBestTVSeriesButton = (TextView) getView().findViewById(R.id.home_best_tvseries_button);



        // Both tab buttons use the same bold font loaded from the app's assets.
        mBestTVSeriesButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/nanumgothicbold.ttf"));
        mBestMovieButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/nanumgothicbold.ttf"));

        mBestGridView = (ExpandableHeightGridView) getView().findViewById(R.id.main_home_best_gridview);
        mBestGridView.setExpanded(true);

        // set best_movie_button & best_tvseries_button click listener
        mBestMovieButton.setOnClickListener(mBestMovieButtonClickListener);
        mBestTVSeriesButton.setOnClickListener(mBestTVSeriesButtonClickListener);

        // Movies is the default tab; onResume runs after this and applies it by calling the movie
        // listener, which sets the grid's adapter.
        mSelectedTabButton = mBestMovieButton;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.ic_ab_logo);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the flipping stopped in onPause.
        mBannerViewPager.startFlipping();

        // Buttons are compared by identity; calling the listener again restores the grid adapter,
        // the click listener and the colors for the remembered tab.
        if(mSelectedTabButton == mBestMovieButton) {
            mBestMovieButtonClickListener.onClick(mBestMovieButton);
        }else if(mSelectedTabButton == mBestTVSeriesButton){
            mBestTVSeriesButtonClickListener.onClick(mBestTVSeriesButton);
        }
        // send adjust layout message
        mHandler.removeMessages(ADJUST_LAYOUT_SIZE);
        // Pending messages are removed first, so at most one is queued, delivered 20 ms later.
        mHandler.sendEmptyMessageDelayed(ADJUST_LAYOUT_SIZE, 20);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flipping stops while the fragment is not in the foreground.
        mBannerViewPager.stopFlipping();

        // stop send message using handler
        mHandler.removeMessages(ADJUST_LAYOUT_SIZE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop async task
        if (mPromoBannerLoader != null) {
            // Each loader checks isCancelled before and after its network call and again in
            // onPostExecute, so a cancelled load leaves the lists unchanged.
            mPromoBannerLoader.cancel(true);
        }

        // stop async task
        if (mBestVideoLoader != null) {
            mBestVideoLoader.cancel(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions are opened in onStart and closed in onStop, so each visible period
        // forms one session.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }

    /**
     * promo banner loader
     * Async Task 로 promo banner list 가져오기
     */
    private class PromoBannerLoader extends AsyncTask<Integer, Void, List<PromoBanner>> {
        @Override
        protected List<PromoBanner> doInBackground(Integer... params) {
            // if canceled, return null
            if (isCancelled()) {
                // An early check avoids the network call when the task was cancelled before it
                // ran.
                return null;
            }

            // get mainhome banner list task
            List<PromoBanner> banners = CmsClient.getInstance().getPromoBannerList();

            // if canceled, return null
            if (isCancelled()) {
                // Returning null makes onPostExecute return at once without touching the banners.
                return null;
            }

            // The list is handed to onPostExecute, which runs on the UI thread.
            return banners;
        }

        @Override
        protected void onPostExecute(List<PromoBanner> banners) {
            // if result is null, return
            if (banners == null) {
                // A null result, from cancellation or from the client, leaves the current banners
                // as they are.
                return;
            }

            // if canceled, return
            if (isCancelled()) {
                // Also stops here when the task was cancelled after doInBackground returned a
                // list.
                return;
            }

            // clear previous contents
            mBannerVideoContentList.clear();
            // add banner contents
            mBannerVideoContentList.addAll(banners);

            // update viewpager
            mBannerPageAdapter.notifyDataSetChanged();
            // notifyDataSetChanged has just discarded every page, because getItemPosition answers
            // POSITION_NONE, so the pager is set back onto its current real item with false passed
            // as the flag.
            mBannerViewPager.setRealCurrentItem(mBannerViewPager.getRealCurrentItem(), false);
        }
    }

    /**
     * 베스트 콘텐츠 가져오는 async task
     */
    private class BestVideoLoader extends AsyncTask<Integer, Void, List<BestVideo>> {
        @Override
        protected List<BestVideo> doInBackground(Integer... params) {
            // if canceled, return null
            if (isCancelled()) {
                // Skips the network call when the task is already cancelled.
                return null;
            }

            // get best content list
            List<BestVideo> bestContentList = CmsClient.getInstance().getBestContentList();

            // if canceled, return null
            if (isCancelled()) {
                // A null result makes onPostExecute leave both lists unchanged.
                return null;
            }

            // One combined list is returned; onPostExecute splits it by type.
            return bestContentList;
        }

        @Override
        protected void onPostExecute(List<BestVideo> bestContentList) {
            // if result is null, return
            if (bestContentList == null) {
                // A null result keeps the lists that are already shown.
                return;
            }

            // if canceled, return
            if (isCancelled()) {
                // A task cancelled after loading also leaves the lists untouched.
                return;
            }

            // The items are sorted into new lists first, so the shared lists are each cleared and
            // refilled in one step.
            List<BestVideo> bestMovieList = new ArrayList<BestVideo>();
            List<BestVideo> bestTvSeriesList = new ArrayList<BestVideo>();

            // video content
            for (BestVideo video : bestContentList) {
                // 베스트 콘텐츠 타입에 따라 리스트 결정 (0: movie)
                if (video.getType() == 0) {
                    // Type 0 goes to movies; any other value, for example 1 or an unknown type,
                    // goes to TV series.
                    bestMovieList.add(video);
                } else {
                    bestTvSeriesList.add(video);
                }
            }

            // The lists are refilled in place because the adapters and the item-click listeners
            // hold these same list objects.
            mBestMovieContentList.clear();
            mBestMovieContentList.addAll(bestMovieList);
            mBestTvSeriesContentList.clear();
            mBestTvSeriesContentList.addAll(bestTvSeriesList);
            mBestMovieListAdapter.notifyDataSetChanged();
            // Both adapters are notified, even though the grid shows only one, so the other tab is
            // up to date when selected.
            mBestTvSeriesListAdapter.notifyDataSetChanged();
        }
    }
}
