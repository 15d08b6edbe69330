package com.garnodor.zendator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator.setup.AccountSetupFragment;
import com.garnodor.zendator.setup.CacheDeleteSetupFragment;
import com.garnodor.zendator.setup.CouponManageFragment;
import com.garnodor.zendator.setup.DeviceManageSetupFragment;
import com.garnodor.zendator.setup.EmailInquirySetupFragment;
import com.garnodor.zendator.setup.FAQSetupFragment;
import com.garnodor.zendator.setup.PlayModeSetupFragment;
import com.garnodor.zendator.setup.SearchMenuFragment;
import com.garnodor.zendator.setup.StorageChangeSetupFragment;
import com.garnodor.zendator.setup.SubtitleConfigFragment;
import com.garnodor.zendator.setup.UseGuideSetupFragment;
import com.garnodor.zendator.slidemenu.NoticeFragment;
import com.garnodor.zendator.ui.home.MainHomeFragment;
import com.garnodor.zendator.ui.movie.BBCMainAllMovieFragment;
import com.garnodor.zendator.ui.movie.LevelListMainAllMovieFragment;
import com.garnodor.zendator.ui.movie.MainAllMovieFragment;
import com.garnodor.zendator.ui.movie.MovieDetailFragment;
import com.garnodor.zendator.ui.movie.NewMainAllMovieFragment;
import com.garnodor.zendator.ui.movie.ThemeContentListFragment;
import com.garnodor.zendator.ui.mypage.MainMyPageTabFragment;
import com.garnodor.zendator.ui.mypage.MainMyPageTvSeriesDetailListFragment;
import com.garnodor.zendator.ui.tvseries.MainAllTvSeriesFragment;
import com.garnodor.zendator.ui.tvseries.TvSeriesDetailFragment;
import com.garnodor.zendator.ui.tvseries.TvSeriesEpisodeFragment;
import com.garnodor.zendator.widget.TabBarView;
import com.garnodor.zendator2.R;

/**
 * The main screen: the screen of the selected tab (home, movies, TV series, my page) over a four-tab
 * bar. Every screen is a child fragment in fragment_container, so the screens reach this fragment
 * through getParentFragment(); a screen opened with addToBackStack comes off again with back.
 */
public class MainFragment extends BaseFragment {
	private static final String TAG = MainFragment.class.getSimpleName();

	public enum ScreenType {
		HOME,
		MOVIE,
		TV_SERIES,
		MY_PAGE,

		MOVIE_DETAIL,
		TVSERIES_DETAIL,
		TVSERIES_EPISODE,
		MY_TVSERIES_DETAIL,

		NEW_WORK,
		BBC,
		LEVEL_LIST,
		THEME_CONTENT,
		SEARCH,
		SETUP_MENU,

		ACCOUNT,
		PLAY_MODE,
		SUBTITLE_CONFIG,
		DEVICE_MANAGE,
		STORAGE_CHANGE,
		CACHE_DELETE,
		COUPON_MANAGE,
		USE_GUIDE,
		FAQ,
		EMAIL_INQUERY,
		NOTICE,
	}

	private TabBarView mMainTabBarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mMainTabBarView = (TabBarView) getView().findViewById(R.id.main_tabbarview);
		mMainTabBarView.setTabIndicator(getResources().getDrawable(android.R.color.transparent));
		mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(ScreenType.HOME)
				.setCustomView(createTabView(R.drawable.ic_tab_home_normal, "Home")).setTabListener(mOnMainTabListener));
		mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(ScreenType.MOVIE)
				.setCustomView(createTabView(R.drawable.ic_tab_best_normal, "Best")).setTabListener(mOnMainTabListener));
		mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(ScreenType.TV_SERIES)
				.setCustomView(createTabView(R.drawable.ic_tab_all_normal, "ALL")).setTabListener(mOnMainTabListener));
		mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(ScreenType.MY_PAGE)
				.setCustomView(createTabView(R.drawable.ic_tab_zendator_normal, "zendaTor")).setTabListener(mOnMainTabListener));

		// A recreated fragment gets its children back from the fragment manager.
		if (savedInstanceState == null) {
			mMainTabBarView.selectTab(mMainTabBarView.getTabAt(0));
		}
	}

	private View createTabView(int id, String tabName) {
		View customView = getActivity().getLayoutInflater().inflate(R.layout.slide_menu_tab_menu, mMainTabBarView, false);
		((ImageView) customView.findViewById(R.id.slide_menu_icon_imageview)).setImageResource(id);
		((TextView) customView.findViewById(R.id.name_textview)).setText(tabName);
		return customView;
	}

	/**
	 * A tab shows its screen from the start: what was opened above it is dropped.
	 */
	private TabBarView.TabListener mOnMainTabListener = new TabBarView.TabListener() {
		@Override
		public void onTabSelected(TabBarView.Tab tab) {
			getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			selectScreen((ScreenType) tab.getTag(), null, false);
		}

		@Override
		public void onTabUnselected(TabBarView.Tab tab) {
		}

		@Override
		public void onTabReselected(TabBarView.Tab tab) {
			onTabSelected(tab);
		}
	};

	/**
	 * Shows the screen of the given type in fragment_container; a non-null args becomes the screen's
	 * arguments. With addToBackStack, back returns to the screen shown before. A type whose screen
	 * is not in this build shows nothing.
	 */
	public void selectScreen(ScreenType type, Bundle args, boolean addToBackStack) {
		Fragment fragment;
		switch (type) {
		case HOME:
			fragment = new MainHomeFragment();
			break;
		case MOVIE:
			fragment = new MainAllMovieFragment();
			break;
		case TV_SERIES:
			fragment = new MainAllTvSeriesFragment();
			break;
		case MY_PAGE:
			fragment = new MainMyPageTabFragment();
			break;
		case MY_TVSERIES_DETAIL:
			fragment = new MainMyPageTvSeriesDetailListFragment();
			break;
		case NEW_WORK:
			fragment = new NewMainAllMovieFragment();
			break;
		case BBC:
			fragment = new BBCMainAllMovieFragment();
			break;
		case LEVEL_LIST:
			fragment = new LevelListMainAllMovieFragment();
			break;
		case THEME_CONTENT:
			fragment = new ThemeContentListFragment();
			break;
		case SEARCH:
			fragment = new SearchMenuFragment();
			break;
		case SETUP_MENU:
			fragment = new SlideSetupMenuListFragment();
			break;
		case ACCOUNT:
			fragment = new AccountSetupFragment();
			break;
		case PLAY_MODE:
			fragment = new PlayModeSetupFragment();
			break;
		case SUBTITLE_CONFIG:
			fragment = new SubtitleConfigFragment();
			break;
		case DEVICE_MANAGE:
			fragment = new DeviceManageSetupFragment();
			break;
		case STORAGE_CHANGE:
			fragment = new StorageChangeSetupFragment();
			break;
		case CACHE_DELETE:
			fragment = new CacheDeleteSetupFragment();
			break;
		case COUPON_MANAGE:
			fragment = new CouponManageFragment();
			break;
		case USE_GUIDE:
			fragment = new UseGuideSetupFragment();
			break;
		case FAQ:
			fragment = new FAQSetupFragment();
			break;
		case EMAIL_INQUERY:
			fragment = new EmailInquirySetupFragment();
			break;
		case NOTICE:
			fragment = new NoticeFragment();
			break;
		case MOVIE_DETAIL:
			fragment = new MovieDetailFragment();
			break;
		case TVSERIES_DETAIL:
			fragment = new TvSeriesDetailFragment();
			break;
		case TVSERIES_EPISODE:
			fragment = new TvSeriesEpisodeFragment();
			break;
		default:
			return;
		}
		if (args != null) {
			fragment.setArguments(args);
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * The screen on show gets back first, then the child back stack.
	 */
	@Override
	public boolean onBackPressed() {
		Fragment current = getChildFragmentManager().findFragmentById(R.id.fragment_container);
		if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
			return true;
		}
		return super.onBackPressed();
	}
}
