/*
 * Drives MainActivity under Robolectric through its tabs, slide menu, action-bar items and back
 * key, checking which child fragment fills the main fragment's container and what its grids show.
 * Before each test, setUp takes a CmsServer from StandIns.cms(), forces a logout and starts the
 * Picasso provider; each test then opens the activity through start(). The screen, grid and titles
 * helpers give the usual path: idle the main looper so posted fragment transactions run, find the
 * current child fragment, then wait with await until a grid's adapter holds the expected rows
 * before reading their titles. addCaStore registers a key-store provider named AndroidCAStore,
 * backed by the empty AndroidCaStore class, once per JVM.
 */
package com.garnodor.zendator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnodor.zendator.cms.AppUpdateActivity;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.setup.SearchMenuFragment;
import com.garnodor.zendator.ui.home.MainHomeFragment;
import com.garnodor.zendator.ui.login.RegionSpinnerAdapter;
import com.garnodor.zendator.ui.movie.MainAllMovieFragment;
import com.garnodor.zendator.ui.mypage.MainMyPageTabFragment;
import com.garnodor.zendator.ui.tvseries.MainAllTvSeriesFragment;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator.widget.InfinitePagerAdapter;
import com.garnodor.zendator.widget.InfiniteViewPager;
import com.garnodor.zendator.widget.TabBarView;
import com.garnodor.zendator2.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import standin.CmsServer;
import standin.StandIns;

/** The main screen, its tabs, home, the catalogue lists, search and the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
	/**
	 * The tests add users to this server and read its requests log.
	 */
	private CmsServer mCms;
	/**
	 * Set only by start(), so a test must call start() before using it.
	 */
	private MainActivity mActivity;

	/**
	 * The platform's CA store, which CmsClient's pooled, thread-safe client trusts; without it CmsClient falls back
	 * to a one-connection client that home's two loaders can't share. Empty here: the stand-in speaks plain HTTP.
	 */
	public static final class AndroidCaStore extends KeyStoreSpi {
		/**
		 * Every lookup answers as if the store were empty: no keys, certificates or aliases, size
		 * zero, and store and load do nothing.
		 */
		public Key engineGetKey(String alias, char[] password) { return null; }
		public Certificate[] engineGetCertificateChain(String alias) { return null; }
		public Certificate engineGetCertificate(String alias) { return null; }
		public Date engineGetCreationDate(String alias) { return null; }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
		public void engineSetCertificateEntry(String alias, Certificate cert) { }
		public void engineDeleteEntry(String alias) { }
		public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
		public boolean engineContainsAlias(String alias) { return false; }
		public int engineSize() { return 0; }
		public boolean engineIsKeyEntry(String alias) { return false; }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(OutputStream stream, char[] password) { }
		public void engineLoad(InputStream stream, char[] password) { }
	}

	@BeforeClass
	public static void addCaStore() {
		// The check by name keeps a second run in the same JVM from adding the provider twice.
		if (Security.getProvider("AndroidCAStore") == null) {
			// An anonymous subclass, since Provider's constructors are protected.
			Provider provider = new Provider("AndroidCAStore", "1", "the platform's CA store") { };
			// The property KeyStore.AndroidCAStore maps that KeyStore type to this class by name,
			// so KeyStore.getInstance creates it reflectively; that is why AndroidCaStore is
			// public, static and has a no-argument constructor.
			provider.put("KeyStore.AndroidCAStore", AndroidCaStore.class.getName());
			Security.addProvider(provider);
		}
	}

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		// The forced logout makes each test start signed out, whatever an earlier test in the same
		// JVM left in the CmsClient singleton.
		CmsClient.getInstance().logoutForce();
		// a device starts the manifest's providers with the app; Robolectric starts them when asked
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
	}

	/** Opens the main screen as the login screen does. */
	private MainFragment start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setup() runs create, start, resume and visible, so the main fragment is attached by the
		// time it is looked up.
		mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The main fragment sits in the activity's fragment_container; its own child fragment
		// manager holds the current screen under an id of the same name.
		return (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Idling first runs any fragment transaction a tab, menu or back press has posted, so the
	 * fragment found is the one now showing rather than the one before.
	 */
	private static Fragment screen(MainFragment main) {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Gives null if the screen has no view with that id; the cast still passes and the failure
	 * shows at first use.
	 */
	private static GridView grid(Fragment screen, int id) {
		return (GridView) screen.getView().findViewById(id);
	}

	/** The titles a grid shows once its page has come. */
	private static String titles(GridView grid, int count) {
		// Waits for exactly count rows, so a page still loading, or one with a different number of
		// rows, keeps await waiting rather than being read early.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Each cell is built fresh from the adapter with no recycled view, so the grid needs
			// no layout pass.
			View cell = grid.getAdapter().getView(i, null, grid);
			TextView title = (TextView) cell.findViewById(R.id.title_textview);
			// Catalogue cells carry title_textview and home's best cells
			// main_home_best_title_textview; each title gets a trailing bar, so one title reads
			// "Office Hours|".
			titles.append(title != null ? title.getText() : ((TextView) cell.findViewById(R.id.main_home_best_title_textview)).getText()).append('|');
		}
		return titles.toString();
	}

	/** Opens the slide menu from the action bar and taps a group (child -1) or a group's child, as a user does. */
	public static void tapSlideMenu(MainActivity activity, int group, int child) {
		// The action bar's home item opens the slide menu.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.slide_menu_listview);
		// The group index is packed, then turned into a row of the list as it is now expanded;
		// clicking the group expands it.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		if (child >= 0) {
			// The child's flat position is looked up only after the group click, since a child has
			// a row only once its group is expanded.
			menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		}
		// Runs the fragment change the tap posted before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * In the tests, index 1 leads to the movie list and index 2 to the series list.
	 */
	private static void tab(MainFragment main, int index) {
		((TabBarView) main.getView().findViewById(R.id.main_tabbarview)).getChildAt(index).performClick();
	}

	@Test
	public void tabsSwitchScreensAndBackUnwindsTheStack() {
		MainFragment main = start();
		assertTrue(screen(main) instanceof MainHomeFragment);
		tab(main, 1);
		assertTrue(screen(main) instanceof MainAllMovieFragment);
		tab(main, 2);
		assertTrue(screen(main) instanceof MainAllTvSeriesFragment);

		// Search goes on top of the current tab, so one back press returns to the series list and
		// leaves the activity running.
		shadowOf(mActivity).clickMenuItem(R.id.action_search);
		assertTrue(screen(main) instanceof SearchMenuFragment);
		mActivity.onBackPressed();
		assertTrue(screen(main) instanceof MainAllTvSeriesFragment);
		assertFalse(mActivity.isFinishing());
		// Tab changes do not pile up on the back stack: one press after the series tab finishes
		// the activity instead of going back to movies or home.
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void aForcedUpdateIsAskedFirst() {
		// The flag is set before start() so the starting screen sees it, and cleared right after
		// so it does not carry over to other tests.
		Settings.getInstance().setUpdateState(true);
		start();
		Settings.getInstance().setUpdateState(false);
		// The update screen is started for a result, and this call takes it off the shadow's queue
		// of started activities.
		Intent update = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(AppUpdateActivity.class.getName(), update.getComponent().getClassName());
		// Sending RESULT_CANCELED back from the update screen makes the main activity finish.
		shadowOf(mActivity).receiveResult(update, Activity.RESULT_CANCELED, new Intent());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void homeShowsBannersAndBestMoviesOrSeries() {
		Fragment home = screen(start());
		InfiniteViewPager banners = (InfiniteViewPager) home.getView().findViewById(R.id.main_home_banner_viewflow);
		GridView best = grid(home, R.id.main_home_best_gridview);
		// The best grid starts on movies, four titles long.
		assertEquals("The Lighthouse Keeper|Market Day|Night Train|Harbour English|", titles(best, 4));
		// getRealCount is the banner count before the infinite adapter wraps it, here 2.
		await(() -> ((InfinitePagerAdapter) banners.getAdapter()).getRealCount() == 2);

		// The series button swaps the same grid to one series title and marks itself selected.
		home.getView().findViewById(R.id.home_best_tvseries_button).performClick();
		assertEquals("Office Hours|", titles(best, 1));
		assertTrue(home.getView().findViewById(R.id.home_best_tvseries_button).isSelected());
	}

	@Test
	public void slideMenuOpensTabsAndCatalogueLists() {
		MainFragment main = start();
		tapSlideMenu(mActivity, 1, -1);
		assertEquals("The Lighthouse Keeper|Market Day|Night Train|Harbour English|", titles(grid(screen(main), R.id.main_allmovie_allmovie_gridview), 4));
		// The movie list's first page is asked for from offset 0 with limit 27, carrying the
		// device id from Settings.
		assertTrue(mCms.requests.toString().contains("/data/contents2?device_id=" + Settings.getInstance().getDeviceId() + "&offset=0&limit=27"));
		tapSlideMenu(mActivity, 2, -1);
		assertEquals("Office Hours|", titles(grid(screen(main), R.id.main_alltvseries_alltvseries_gridview), 1));
		tapSlideMenu(mActivity, 3, -1);
		assertTrue(screen(main) instanceof MainMyPageTabFragment);

		// Groups 4 and 5 open the movie grid with other lists, five and two entries long.
		tapSlideMenu(mActivity, 4, -1);
		assertEquals(5, count(main));
		tapSlideMenu(mActivity, 5, -1);
		assertEquals(2, count(main));
		// Group 6 child 1 and group 7 child 0 open child lists in the same grid; group 7's child
		// also sets the action-bar title checked below.
		tapSlideMenu(mActivity, 6, 1);
		assertEquals("Market Day|Office Hours|", titles(grid(screen(main), R.id.main_allmovie_allmovie_gridview), 2));
		tapSlideMenu(mActivity, 7, 0);
		assertEquals("The Lighthouse Keeper|Market Day|", titles(grid(screen(main), R.id.main_allmovie_allmovie_gridview), 2));
		assertEquals("테마 - Everyday English", mActivity.getSupportActionBar().getTitle());
		// Group 0 brings home back, and a back press from there finishes the activity.
		tapSlideMenu(mActivity, 0, -1);
		assertTrue(screen(main) instanceof MainHomeFragment);
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	/**
	 * Unlike titles, waits for any non-empty page and returns its size, so the assertion checks
	 * the first page that arrives.
	 */
	private static int count(MainFragment main) {
		GridView grid = grid(screen(main), R.id.main_allmovie_allmovie_gridview);
		await(() -> grid.getAdapter().getCount() > 0);
		return grid.getAdapter().getCount();
	}

	@Test
	public void searchFindsTitlesAndKeepsClosedRegionsShut() {
		MainFragment main = start();
		shadowOf(mActivity).clickMenuItem(R.id.action_search);
		Fragment search = screen(main);
		EditText keyword = (EditText) search.getView().findViewById(R.id.search_edittext);
		keyword.setText("night");
		// IME_ACTION_SEARCH takes the same path as the keyboard's search key.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Results fill a grid inside the search screen that uses the movie list's id.
		GridView results = grid(search, R.id.main_allmovie_allmovie_gridview);
		assertEquals("Night Train|", titles(results, 1));

		// Tapping the one result shows a BLDialog instead of opening the title, and the screen
		// stays on search.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof BLDialog);
		assertTrue(screen(main) instanceof SearchMenuFragment);

		keyword.setText("nothing like it");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View none = search.getView().findViewById(R.id.nolist_text);
		// The search finishes asynchronously, so await waits for nolist_text to show; the grid
		// then holds no rows.
		await(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, results.getAdapter().getCount());
	}

	@Test
	public void settingsMenuKeepsTheMobileDataChoiceAndLogsOut() {
		// The user is signed in before start() so the settings menu finds an account, and the
		// password goes into Settings so logout can be shown to clear it.
		mCms.addUser("menu@example.com", "secret123");
		CmsClient.getInstance().login("menu@example.com", "secret123", "KR");
		Settings.getInstance().setPassword("secret123");
		MainFragment main = start();
		shadowOf(mActivity).clickMenuItem(R.id.action_settings);
		Fragment menu = screen(main);
		TextView account = (TextView) menu.getView().findViewById(R.id.setup_account_preference);
		assertEquals("menu@example.com", account.getText().toString());
		assertTrue(((TextView) menu.getView().findViewById(R.id.setup_app_version_textview)).getText().toString().startsWith("v"));

		CheckBox mobileData = (CheckBox) menu.getView().findViewById(R.id.chk_setup_charged_network_preference);
		// Toggles from whatever state the box starts in; Settings must follow at once, with no
		// separate save step.
		mobileData.setChecked(!mobileData.isChecked());
		assertEquals(mobileData.isChecked(), Settings.getInstance().getChargeNetworkEnabled());

		// The account button logs out; afterwards the account row shows the login string and the
		// stored password is null.
		menu.getView().findViewById(R.id.btn_setup_account_preference).performClick();
		await(() -> !CmsClient.getInstance().isLogin() && menu.getString(R.string.login).equals(account.getText().toString()));
		assertEquals(null, Settings.getInstance().getPassword());
	}

	@Test
	public void regionRowsShowTheirNames() {
		RegionSpinnerAdapter adapter = new RegionSpinnerAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("KR", "US"));
		// Row 1 of the list "KR", "US" must show "US" in the platform's text1 view.
		assertEquals("US", ((TextView) adapter.getView(1, null, new ListView(RuntimeEnvironment.getApplication())).findViewById(android.R.id.text1)).getText().toString());
	}
}
