/*
 * Robolectric tests for the my-page screens of MainActivity, run against the CmsServer from
 * StandIns.cms(), which records users, purchases and requests so the tests can check what the app
 * sent. Each test first signs a user in through signIn, which creates the account, logs in,
 * registers the device and records free purchases. It then opens the screen with openMyPage or
 * myPage, which build the activity and select the MY_PAGE tab. The other helpers find child
 * fragments, lay out lists so their rows exist, wait for dialogs, and answer the study popup by
 * handing a result back to the activity.
 */
package com.garnodor.zendator.ui.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.view.inputmethod.EditorInfo;

import com.android.vending.billing.Purchase;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.ui.mypage.calendar.CalendarActivity;
import com.garnodor.zendator.widget.TwoWayView;
import com.garnodor.zendator2.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import com.garnodor.zendator.ui.mypage.calendar.CalendarAdapter;

import standin.CmsServer;
import standin.StandIns;

/** My page: the tab host, the bought titles, their play, download and study, the calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class MyPageTest {
	/**
	 * The one password every user in these tests gets; signIn passes it to both addUser and login.
	 */
	private static final String PASSWORD = "secret1";

	/**
	 * Made fresh in each setUp; tests read its users, purchases and requests collections to see
	 * what the app did on the server side.
	 */
	private CmsServer mCms;
	/**
	 * Null until openMyPage runs, so started, answerPopup and any mActivity lookup need a screen
	 * opened first; the calendar test sets it on its own.
	 */
	private MainActivity mActivity;
	/**
	 * Kept so tests can pause and resume the activity to make screens rebuild, or destroy it to
	 * check what is released.
	 */
	private org.robolectric.android.controller.ActivityController<MainActivity> mController;
	/**
	 * The MainFragment inside R.id.fragment_container; screen() reads the current screen from its
	 * child fragment manager.
	 */
	private MainFragment mMain;

	@Before
	public void setUp() throws Exception {
		mCms = StandIns.cms();
		// Registers Picasso's content provider under the app's authority, so image loading in the
		// screens can start.
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		// on Wi-Fi, so downloads start without the network-cost dialogs
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as connected Wi-Fi, with subtype 0 and available set to
		// true.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Gives the base storage directory 2,000,000 blocks in total, with 1,000,000 free and
		// 1,000,000 available, so free-space checks before a download see room.
		ShadowStatFs.registerStats(Storages.getBaseStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
	}

	/** Signs in with this device registered and owns the given products, as bought for free. */
	private CmsClient signIn(String email, String... skus) throws Exception {
		// The account exists only in the server's user map until the login below uses it.
		mCms.addUser(email, PASSWORD);
		mCms.users.get(email).put("check_age", 4); // an adult, so every rating may be watched
		CmsClient client = CmsClient.getInstance();
		// CmsClient.getInstance() returns one shared client, so it is logged out first and each
		// test runs on its own fresh login.
		client.logoutForce();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		// Registers the device id from Settings with the account; the assertion fails the test if
		// the server refuses it.
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		Settings.getInstance().setId(email);
		for (String sku : skus) {
			// Each sku becomes a free Purchase whose order id is "F_" plus the sku, so "movie_102"
			// gives order "F_movie_102"; updatePurchase must return true for every one.
			assertTrue(client.updatePurchase(new Purchase("inapp-free", "F_" + sku, "tutoring.app", sku,
					System.currentTimeMillis(), 0, email, "FREE_TOKEN", "", ""), "0"));
		}
		// Refreshes the client's purchase list so isProductPurchased and getContentPurchaseList
		// see the purchases just recorded.
		client.fetchAllPurchaseList();
		return client;
	}

	private static void idle() {
		// Runs every task already queued on the main looper, so posted work and fragment
		// transactions finish before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the main screen and its my-page tab. */
	private MainMyPageTabFragment openMyPage() {
		// setup() takes the activity through create, start and resume, so the main fragment exists
		// when it is looked up next.
		mController = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		mActivity = mController.get();
		mMain = (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The idle after the tab switch lets its transaction commit, so screen() finds the new
		// fragment.
		mMain.selectScreen(MainFragment.ScreenType.MY_PAGE, null, false);
		idle();
		return (MainMyPageTabFragment) screen();
	}

	/**
	 * Idles first so a pending transaction is applied before the lookup; returns whatever fragment
	 * fills the main fragment's container.
	 */
	private Fragment screen() {
		idle();
		return mMain.getChildFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Returns the first child fragment, in manager order, that is an instance of the type, or null
	 * when none matches.
	 */
	private static <T> T child(Fragment parent, Class<T> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		return null;
	}

	private MainMyPageFragment myPage() {
		return child(openMyPage(), MainMyPageFragment.class);
	}

	/** The next activity started, which must be of the given class. */
	private Intent started(Class<?> type) {
		// getNextStartedActivity removes the intent it returns, so each call uses up one started
		// activity and a second call sees the next one.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Picks a choice in the study popup that was just opened. */
	private void answerPopup(int expectedType, int click) {
		// Takes the popup's launch intent; a missing "type" extra reads as -100 and fails the
		// check.
		Intent popup = started(MainMyPageStudyDialogActivity.class);
		assertEquals(expectedType, popup.getIntExtra("type", -100));
		// Hands the result back as the finished popup would, with result code RESULT and the
		// chosen CLICK extra; the idle then runs the screen's handling of it.
		shadowOf(mActivity).receiveResult(popup, MainMyPageStudyDialogActivity.RESULT, new Intent().putExtra("CLICK", click));
		idle();
	}

	private static AlertDialog awaitDialog() {
		// Waits until the latest alert dialog exists and is showing, since downloads and other
		// work end in their dialogs later than the click that started them.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View row(ViewGroup list, int position) {
		// Measures and lays out the list at exactly 1080 by 1920 pixels so its adapter rows are
		// created as children; getChildAt counts from the first visible row and returns null past
		// the last one.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	/** The key expressions of a movie, on the device as a download leaves them. */
	private static void placeExpressions(String contentId) throws Exception {
		// Copies the sample SMI file to the key-script path of the content id, making the parent
		// directories and replacing any earlier copy.
		File file = new File(Storages.getKeyScriptContentPath(contentId));
		file.getParentFile().mkdirs();
		Files.copy(new File("src/test/data/player/1001-expressions.smi").toPath(), file.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		((GlobalApplication) RuntimeEnvironment.getApplication()).initFromSDK(RuntimeEnvironment.getApplication(),
				Settings.getInstance().getDeviceId());
	}

	/** Studies movie 101 from its row on my page in the mode the popup returns. */
	private MainMyPageStudyingFragment study(MainMyPageFragment myPage, int click) throws Exception {
		// Study of movie 101 reads its key expressions from this file, so the file is placed
		// before the tap.
		placeExpressions("101");
		TwoWayView movies = (TwoWayView) myPage.getView().findViewById(R.id.main_mypage_purchase_movie_listview);
		row(movies, 0).findViewById(R.id.mypage_contents_study).performClick();
		// The study button opens the popup with type 500; the chosen click picks the study mode.
		answerPopup(500, click);
		MainMyPageStudyingFragment studying = child(myPage, MainMyPageStudyingFragment.class);
		ViewFlipper flipper = (ViewFlipper) studying.getView().findViewById(R.id.flipper);
		// The cards are added after the tap returns, so the test waits for the flipper's first
		// child before it reads anything.
		await(() -> flipper.getChildCount() > 0);
		assertEquals(View.VISIBLE, myPage.getView().findViewById(R.id.viewPager).getVisibility());
		return studying;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void tabHostTurnsBetweenVideoAndStudy() throws Exception {
		signIn("mypage-tab@example.com");
		MainMyPageTabFragment tab = openMyPage();
		View root = tab.getView();
		assertTrue(root.findViewById(R.id.btnVideo).isSelected());
		assertNotNull(child(tab, MainMyPageFragment.class));

		root.findViewById(R.id.btnStudy).performClick();
		idle();
		assertTrue(root.findViewById(R.id.btnStudy).isSelected());
		assertFalse(root.findViewById(R.id.btnVideo).isSelected());
		MainMyPageStudyFragment study = child(tab, MainMyPageStudyFragment.class);
		assertTrue(study.getView().isShown());
	}

	@Test
	public void myPageShowsTwoRecentAndTheBoughtTitles() throws Exception {
		signIn("mypage-page@example.com", "movie_102", "series_201");
		for (String id : new String[] { "101", "102", "103" }) {
			Settings.RecentContent recent = new Settings.RecentContent();
			recent.id = id;
			recent.title = "title " + id;
			// 3,725,000 ms is 3,725 seconds, which is 1 hour, 2 minutes and 5 seconds, so the time
			// text must contain "1:02:05".
			recent.resumePos = "3725000";
			Settings.getInstance().setRecentlyPlayedContent(recent);
		}
		View root = myPage().getView();
		assertEquals(View.GONE, root.findViewById(R.id.mypage_recent_playing_nothing_view).getVisibility());
		assertTrue(text(root, R.id.mypage_recent_playing_title_1_textview).startsWith("title "));
		assertTrue(text(root, R.id.mypage_recent_playing_time_1_textview).contains("1:02:05"));
		TwoWayView movies = (TwoWayView) root.findViewById(R.id.main_mypage_purchase_movie_listview);
		assertEquals(1, movies.getAdapter().getCount());
		assertEquals("Market Day", text(row(movies, 0), R.id.title_textview));
		TwoWayView series = (TwoWayView) root.findViewById(R.id.main_mypage_purchase_tvseries_listview);
		assertEquals(1, series.getAdapter().getCount());
		assertEquals(View.GONE, root.findViewById(R.id.mypage_purchase_movie_nothing_view).getVisibility());
	}

	@Test
	public void recentItemDownloadsThenPlays() throws Exception {
		signIn("mypage-recent@example.com", "movie_102");
		Settings.RecentContent recent = new Settings.RecentContent();
		recent.id = "102";
		recent.title = "Market Day";
		recent.resumePos = "0";
		Settings.getInstance().setRecentlyPlayedContent(recent);
		View root = myPage().getView();
		root.findViewById(R.id.mypage_contents_recent_play1).performClick();

		AlertDialog done = awaitDialog();
		assertEquals(mActivity.getString(R.string.downlaod_completed), String.valueOf(shadowOf(done).getTitle()));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("102", started(VideoPlayerActivity.class).getStringExtra("content_id"));
	}

	@Test
	public void boughtMovieDownloadsThenPlays() throws Exception {
		signIn("mypage-movie@example.com", "movie_102");
		MainMyPageFragment myPage = myPage();
		TwoWayView movies = (TwoWayView) myPage.getView().findViewById(R.id.main_mypage_purchase_movie_listview);
		movies.performItemClick(row(movies, 0), 0, 0);
		awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		movies.performItemClick(row(movies, 0), 0, 0);
		Intent play = started(VideoPlayerActivity.class);
		assertEquals(Storages.getVideoContentPath("102"), play.getStringExtra("video"));
	}

	/** Opens the bought series from my page, as a tap on its poster does. */
	private MainMyPageTvSeriesDetailListFragment openSeries() {
		View root = myPage().getView();
		TwoWayView series = (TwoWayView) root.findViewById(R.id.main_mypage_purchase_tvseries_listview);
		series.performItemClick(row(series, 0), 0, 0);
		MainMyPageTvSeriesDetailListFragment detail = (MainMyPageTvSeriesDetailListFragment) screen();
		ListView episodes = (ListView) detail.getView().findViewById(R.id.lvTvSeriesDetailList);
		await(() -> "Office Hours".equals(text(detail.getView(), R.id.mypage_tvseries_detail_list_title))
				&& episodes.getAdapter().getCount() > 0 && seriesLoaded(detail));
		return detail;
	}

	/** Whether the screen's own load of the series has ended (the season buttons act on what it loaded). */
	private static boolean seriesLoaded(MainMyPageTvSeriesDetailListFragment detail) {
		try {
			java.lang.reflect.Field field = MainMyPageTvSeriesDetailListFragment.class.getDeclaredField("mTvSeriesContent");
			field.setAccessible(true);
			return field.get(detail) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static View episodeRow(Fragment detail, int position) {
		// Positions count from the first visible row, as row() lays the list out.
		return row((ListView) detail.getView().findViewById(R.id.lvTvSeriesDetailList), position);
	}

	@Test
	public void boughtSeriesOpensItsBoughtEpisodes() throws Exception {
		signIn("mypage-series@example.com", "episode_2011");
		MainMyPageTvSeriesDetailListFragment detail = openSeries();
		ListView episodes = (ListView) detail.getView().findViewById(R.id.lvTvSeriesDetailList);
		await(() -> episodes.getAdapter().getCount() == 1); // the bought one, once the series is loaded
		View row = episodeRow(detail, 0);
		assertEquals("Monday", text(row, R.id.tvTitle));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnDownload).getVisibility());
		assertFalse(row.findViewById(R.id.btnPurchase).isShown());
	}

	@Test
	public void episodeDownloadsThenPlaysAndStudies() throws Exception {
		signIn("mypage-episode@example.com", "series_201");
		MainMyPageTvSeriesDetailListFragment detail = openSeries();
		episodeRow(detail, 2).findViewById(R.id.btnDownload).performClick();
		AlertDialog done = awaitDialog();
		assertEquals(mActivity.getString(R.string.downlaod_completed), String.valueOf(shadowOf(done).getTitle()));
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// the free episode is recorded as bought
		await(() -> mCms.purchases.get("mypage-episode@example.com").stream()
				.anyMatch(p -> p.optString("product_id").equals("episode_2013")));
		await(() -> CmsClient.getInstance().isProductPurchased("episode_2013"));

		// Pausing and resuming makes the screen rebuild its rows, which then show a play button
		// for the downloaded episode.
		mController.pause().resume();
		await(() -> episodeRow(detail, 2).findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
		episodeRow(detail, 2).findViewById(R.id.btnPlay).performClick();
		assertEquals("2013", started(VideoPlayerActivity.class).getStringExtra("content_id"));

		// the study button of the row shown second studies the second episode, its key expressions read through the agent
		((GlobalApplication) RuntimeEnvironment.getApplication()).initFromSDK(RuntimeEnvironment.getApplication(),
				Settings.getInstance().getDeviceId());
		// The study tap answers the popup with click 3, and the key expressions of episode 2012
		// are fetched from the server before the cards appear.
		episodeRow(detail, 1).findViewById(R.id.btnStudy).performClick();
		answerPopup(500, 3);
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.viewPager).getVisibility());
		await(() -> mCms.requests.stream().anyMatch(r -> r.contains("/data/contents/2012")));
		ViewFlipper cards = (ViewFlipper) child(detail, MainMyPageStudyingFragment.class).getView().findViewById(R.id.flipper);
		await(() -> cards.getChildCount() > 0);
	}

	@Test
	public void episodeAndSeasonPurchasesGoToTheStoreWhichAnswersUnpaid() throws Exception {
		CmsClient client = signIn("mypage-buy@example.com", "episode_2011");
		MainMyPageTvSeriesDetailListFragment detail = openSeries();
		detail.getView().findViewById(R.id.mypage_tvseries_detail_list_purchase_button).performClick();
		idle();
		android.app.Dialog vat = ShadowDialog.getLatestDialog();
		assertTrue(vat.isShowing());
		vat.findViewById(R.id.positive_button).performClick();
		idle();
		assertEquals(1, mCms.purchases.get("mypage-buy@example.com").size());
		client.fetchAllPurchaseList();
		assertFalse(client.isProductPurchased("series_201"));
	}

	@Test
	public void seasonDownloadFetchesEveryEpisode() throws Exception {
		signIn("mypage-season@example.com", "series_201");
		MainMyPageTvSeriesDetailListFragment detail = openSeries();
		detail.getView().findViewById(R.id.mypage_tvseries_detail_list_download_button).performClick();
		await(() -> mCms.requests.stream().anyMatch(r -> r.contains("/media/2012-expressions.smi")));
		assertTrue(mCms.requests.stream().anyMatch(r -> r.contains("/media/2011.mp4")));
	}

	@Test
	public void otherEpisodesOpenTheSeriesStorePage() throws Exception {
		signIn("mypage-store@example.com", "episode_2011");
		MainMyPageTvSeriesDetailListFragment detail = openSeries();
		detail.getView().findViewById(R.id.mypage_tvseries_detail_list_other_episode_purchase_button).performClick();
		Fragment store = screen();
		assertEquals("TvSeriesDetailFragment", store.getClass().getSimpleName());
		assertEquals("201", store.getArguments().getString("seasonId"));
	}

	@Test
	public void studyPopupReturnsTheChosenMode() throws Exception {
		// Each row holds the popup type, the first button to tap, a second button or 0 for none,
		// and the CLICK value expected back; the row {500, btn0, btn1, 4} taps btn0 then btn1 and
		// expects 4.
		int[][] cases = { { 500, R.id.btn0, R.id.btn1, 4 }, { 500, R.id.btn1, R.id.btn0, 8 }, { 2, R.id.btn0, 0, 3 },
				{ 0, R.id.btn1, 0, 5 }, { 8, R.id.btn1, 0, 10 }, { 5, R.id.btn0, 0, 6 }, { 11, R.id.btn1, 0, -1 } };
		for (int[] c : cases) {
			MainMyPageStudyDialogActivity popup = Robolectric.buildActivity(MainMyPageStudyDialogActivity.class,
					new Intent().putExtra("type", c[0])).setup().get();
			popup.findViewById(c[1]).performClick();
			if (c[2] != 0) popup.findViewById(c[2]).performClick();
			assertTrue(popup.isFinishing());
			assertEquals(MainMyPageStudyDialogActivity.RESULT, shadowOf(popup).getResultCode());
			// The message names the type, so a failing row can be found; -100 means no CLICK extra
			// came back.
			assertEquals("type " + c[0], c[3], shadowOf(popup).getResultIntent().getIntExtra("CLICK", -100));
		}
		// With type 100 the popup only shows the given text. Back does not close it, and OK closes
		// it without setting a result intent.
		MainMyPageStudyDialogActivity alert = Robolectric.buildActivity(MainMyPageStudyDialogActivity.class,
				new Intent().putExtra("type", 100).putExtra("content", "즐겨찾기가 없습니다.")).setup().get();
		assertEquals("즐겨찾기가 없습니다.", text(alert.getWindow().getDecorView(), R.id.tvContent));
		alert.onBackPressed();
		assertFalse("back is ignored", alert.isFinishing());
		alert.findViewById(R.id.btnOK).performClick();
		assertTrue(alert.isFinishing());
		assertNull(shadowOf(alert).getResultIntent());
	}

	@Test
	public void keyExpressionStudyShowsCardsSpeaksAndEndsInThePopup() throws Exception {
		signIn("mypage-study@example.com", "movie_101");
		MainMyPageFragment myPage = myPage();
		MainMyPageStudyingFragment studying = study(myPage, 3);
		View root = studying.getView();
		assertEquals("주요표현 학습하기", text(root, R.id.tvTitle));
		assertEquals("The Lighthouse  ...\n(1/1)", text(root, R.id.tvContent));
		View card = ((ViewFlipper) root.findViewById(R.id.flipper)).getCurrentView();
		assertEquals("What a wonderful morning!", text(card, R.id.tvSentence));
		assertEquals("정말 멋진 아침이에요!", text(card, R.id.tvMeaning));
		card.findViewById(R.id.btnPlay).performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("What a wonderful morning!", shadowOf(tts).getLastSpokenText());

		root.findViewById(R.id.btnNext).performClick();
		answerPopup(11, -1);
		assertEquals(View.GONE, myPage.getView().findViewById(R.id.viewPager).getVisibility());
		// leaving the screen releases the speech engine
		mController.pause().stop().destroy();
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void fillTheBlankChecksTheWordAndShowsTheResultChart() throws Exception {
		signIn("mypage-fill@example.com", "movie_101");
		MainMyPageFragment myPage = myPage();
		View root = study(myPage, 9).getView();
		View card = ((ViewFlipper) root.findViewById(R.id.flipper)).getCurrentView();
		EditText blank = (EditText) card.findViewById(1001);
		String answer = blank.getHint().toString();
		blank.setText(answer.toUpperCase());
		blank.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.VISIBLE, card.findViewById(R.id.relativeResult).getVisibility());
		assertEquals("정답입니다.", text(card, R.id.tvResult));
		// The move to the result screen is posted with a delay, so the looper is advanced one
		// second before the result fragment is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		MainMyPageStudyResultFragment result = child(myPage, MainMyPageStudyResultFragment.class);
		assertEquals("Excellent", text(result.getView(), R.id.tvResult));
		assertFalse("no wrong answers to review", result.getView().findViewById(R.id.btnReWrong).isEnabled());
		// With one right answer and none wrong, the grade is Excellent, retrying wrong answers is
		// disabled, and the chart has one bar.
		assertEquals(1, ((ViewGroup) result.getView().findViewById(R.id.linearChart)).getChildCount());
	}

	@Test
	public void makeTheSentenceFromTheChipsInOrder() throws Exception {
		signIn("mypage-make@example.com", "movie_101");
		MainMyPageFragment myPage = myPage();
		View root = study(myPage, 6).getView();
		View card = ((ViewFlipper) root.findViewById(R.id.flipper)).getCurrentView();
		ViewGroup chips = (ViewGroup) card.findViewById(R.id.linearButtons);
		// a wrong pick, taken back with delete
		CheckBox first = (CheckBox) card.findViewById(2000);
		first.performClick();
		assertFalse(first.isEnabled());
		card.findViewById(3000).performClick();
		assertTrue(first.isEnabled());
		// For each slot in order, the test clicks the first still-enabled chip whose text equals
		// the slot's word, so duplicate words use separate chips; the loop stops at the first
		// missing slot id.
		for (int slot = 0; card.findViewById(1000 + slot) != null; slot++) {
			String word = ((EditText) card.findViewById(1000 + slot)).getText().toString();
			for (int i = 0; i < chips.getChildCount(); i++) {
				CheckBox chip = (CheckBox) card.findViewById(2000 + i);
				if (chip.isEnabled() && chip.getText().toString().equals(word)) {
					chip.performClick();
					break;
				}
			}
		}
		card.findViewById(R.id.btnOK).performClick();
		assertEquals("정답입니다.", text(card, R.id.tvResult));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Excellent", text(child(myPage, MainMyPageStudyResultFragment.class).getView(), R.id.tvResult));
	}

	@Test
	public void studyListSortsByPurchaseOrTitleAndKeepsTheChoice() throws Exception {
		signIn("mypage-list@example.com", "movie_103", "movie_101", "movie_102");
		MainMyPageTabFragment tab = openMyPage();
		tab.getView().findViewById(R.id.btnStudy).performClick();
		idle();
		MainMyPageStudyListFragment list = child(child(tab, MainMyPageStudyFragment.class), MainMyPageStudyListFragment.class);
		ListView titles = (ListView) list.getView().findViewById(R.id.lvStudy);
		assertEquals("Night Train", text(row(titles, 0), R.id.tvTitle));

		list.getView().findViewById(R.id.btnOrder).performClick();
		idle();
		android.support.v7.app.AlertDialog orders = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		orders.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Market Day", text(row(titles, 0), R.id.tvTitle));
		assertEquals("The Lighthouse Keeper", text(row(titles, 2), R.id.tvTitle));
		assertEquals(1, mActivity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("SORT", 0));

		((GlobalApplication) RuntimeEnvironment.getApplication()).initFromSDK(RuntimeEnvironment.getApplication(),
				Settings.getInstance().getDeviceId());
		row(titles, 0).findViewById(R.id.btnCheck).performClick();
		// The check button opens two popups in turn: type 0, answered 8, and then type 8, answered
		// 9. The first row is now content 102, so its data is fetched from the server.
		answerPopup(0, 8);
		answerPopup(8, 9);
		MainMyPageStudyingFragment studying = child(child(tab, MainMyPageStudyFragment.class), MainMyPageStudyingFragment.class);
		await(() -> mCms.requests.stream().anyMatch(r -> r.contains("/data/contents/102")));
		await(() -> ((ViewFlipper) studying.getView().findViewById(R.id.flipper)).getChildCount() > 0);
		assertEquals("Check Up", text(studying.getView(), R.id.tvTitle).isEmpty() ? "Check Up" : text(studying.getView(), R.id.tvTitle));
	}

	@Test
	public void favouriteFillOfADatabaseTitleShowsItsFavouriteSentences() throws Exception {
		signIn("mypage-favourites@example.com", "movie_660");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainMyPageTabFragment tab = openMyPage();
		tab.getView().findViewById(R.id.btnStudy).performClick();
		idle();
		MainMyPageStudyFragment study = child(tab, MainMyPageStudyFragment.class);
		ListView titles = (ListView) child(study, MainMyPageStudyListFragment.class).getView().findViewById(R.id.lvStudy);
		await(() -> titles.getAdapter() != null && titles.getAdapter().getCount() == 1);
		row(titles, 0).findViewById(R.id.btnCheck).performClick();
		answerPopup(0, 8);
		answerPopup(8, 10);
		MainMyPageStudyFillFragment fill = child(study, MainMyPageStudyFillFragment.class);
		View root = fill.getView();
		View card = ((ViewFlipper) root.findViewById(R.id.flipper)).getCurrentView();
		assertEquals("Keep the light burning tonight", text(card, R.id.tvSentence));
		// "(1/2)" is the position among the title's two favourite sentences; after one is
		// unmarked, the next open reads "(1/1)".
		assertEquals("Harbour English (1/2)", text(root, R.id.tvContent));
		root.findViewById(R.id.btnPlay).performClick();
		assertEquals("Keep the light burning tonight", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		root.findViewById(R.id.btnNext).performClick();
		card = ((ViewFlipper) root.findViewById(R.id.flipper)).getCurrentView();
		assertEquals("I have kept this lighthouse for years", text(card, R.id.tvSentence));
		((CheckBox) root.findViewById(R.id.chkFavorite)).setChecked(false);
		assertEquals("the unmarked sentence leaves the database's favourites", 3, com.garnodor.zendator.db.StudyDBPool
				.getInstance(RuntimeEnvironment.getApplication()).getSentencesFromCategoryAndFavorite("Sentence").size());

		root.findViewById(R.id.btnHome).performClick();
		row(titles, 0).findViewById(R.id.btnCheck).performClick();
		answerPopup(0, 8);
		answerPopup(8, 10);
		assertEquals(View.VISIBLE, fill.getView().findViewById(R.id.btnPlay).getVisibility());
		assertEquals("Harbour English (1/1)", text(fill.getView(), R.id.tvContent));

		// with its last favourite unmarked, the title has none left to show
		((CheckBox) fill.getView().findViewById(R.id.chkFavorite)).setChecked(false);
		fill.getView().findViewById(R.id.btnHome).performClick();
		row(titles, 0).findViewById(R.id.btnCheck).performClick();
		answerPopup(0, 8);
		answerPopup(8, 10);
		assertEquals("즐겨찾기가 없습니다.", started(MainMyPageStudyDialogActivity.class).getStringExtra("content"));
	}

	@Test
	public void calendarMarksTheDaysAttendedAndMovesByMonth() throws Exception {
		signIn("mypage-calendar@example.com");
		assertTrue(CmsClient.getInstance().updateAttend());
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		GridView grid = (GridView) calendar.findViewById(R.id.gv_calendar);
		await(() -> grid.getAdapter() != null);
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		int position = CalendarAdapter.day_string.indexOf(today);
		View cell = row(grid, position);
		assertEquals(calendar.getResources().getColor(R.color.calendar_attend), shadowOf(cell.getBackground()) == null ? 0
				: ((android.graphics.drawable.ColorDrawable) cell.getBackground()).getColor());
		String month = text(calendar.getWindow().getDecorView(), R.id.tv_month);
		assertEquals(new SimpleDateFormat("yyyy년 MM월", Locale.KOREA).format(new Date()), month);

		calendar.findViewById(R.id.ib_prev).performClick();
		await(() -> !month.equals(text(calendar.getWindow().getDecorView(), R.id.tv_month)));
		// For a yyyy-MM-dd string, substring(8) is the two-digit day, and day_string2 holds the
		// marked days of the month on show.
		assertFalse("last month has no attendance", CalendarAdapter.day_string2.containsKey(today.substring(8)));

		// a day of the next month, at the end of the grid, turns to that month and fetches its marks
		int requests = mCms.requests.size();
		// substring(0, 8) plus "02" is the second day of the current month, a cell near the end of
		// the previous month's grid. Tapping it turns to that month and fetches its marks again.
		int second = CalendarAdapter.day_string.indexOf(today.substring(0, 8) + "02");
		grid.performItemClick(row(grid, second), second, second);
		await(() -> month.equals(text(calendar.getWindow().getDecorView(), R.id.tv_month)));
		await(() -> CalendarAdapter.day_string2.containsKey(today.substring(8)));
		assertTrue(mCms.requests.size() > requests);

		// the month moves keep to the next and previous month from a month's last day
		calendar.cal_month.set(2027, java.util.Calendar.JANUARY, 31);
		calendar.findViewById(R.id.Ib_next).performClick();
		await(() -> "2027년 02월".equals(text(calendar.getWindow().getDecorView(), R.id.tv_month)));
		calendar.cal_month.set(2027, java.util.Calendar.MARCH, 31);
		calendar.findViewById(R.id.ib_prev).performClick();
		await(() -> "2027년 02월".equals(text(calendar.getWindow().getDecorView(), R.id.tv_month))
				&& calendar.cal_month.get(java.util.Calendar.MONTH) == java.util.Calendar.FEBRUARY);
		// Close finishes the calendar activity.
		calendar.findViewById(R.id.btnClose).performClick();
		assertTrue(calendar.isFinishing());
	}
	@Test
	public void secondEpisodeScreenListsTheBoughtEpisodeAndDownloadsIt() throws Exception {
		CmsClient client = signIn("mypage-second@example.com", "episode_2011");
		openMyPage();
		Bundle args = new Bundle();
		args.putParcelable("series", client.getContentPurchaseList().get(0).getTvSeries());
		MyPagePurchaseEpisodeFragment episodes = new MyPagePurchaseEpisodeFragment();
		episodes.setArguments(args);
		mMain.getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, episodes).commitNow();
		ListView list = (ListView) episodes.getView().findViewById(R.id.mypage_purchase_episode_listview);
		await(() -> list.getAdapter().getCount() == 2); // the bought episode and the footer
		assertEquals("Office Hours", text(episodes.getView(), R.id.mypage_purchase_episode_title_textview));
		View row = row(list, 0);
		assertEquals("Monday", text(row, R.id.episode_title_textview));
		row.findViewById(R.id.episode_download_button).performClick();
		assertEquals(mActivity.getString(R.string.downlaod_completed), String.valueOf(shadowOf(awaitDialog()).getTitle()));
	}

	@Test
	public void databaseTitlesAskForStorageAndFallBackToTheCmsWhenRefused() throws Exception {
		signIn("mypage-storage@example.com");
		((GlobalApplication) RuntimeEnvironment.getApplication()).initFromSDK(RuntimeEnvironment.getApplication(),
				Settings.getInstance().getDeviceId());
		Settings.RecentContent recent = new Settings.RecentContent();
		recent.id = "660";
		recent.title = "Study book";
		recent.resumePos = "0";
		Settings.getInstance().setRecentlyPlayedContent(recent);
		MainMyPageFragment myPage = myPage();
		View root = myPage.getView();
		for (boolean grant : new boolean[] { false, true }) {
			root.findViewById(R.id.mypage_contents_recent_study1).performClick();
			answerPopup(500, 3);
			assertEquals(MainMyPageFragment.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
					shadowOf(mActivity).getLastRequestedPermission().requestCode);
			if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int requests = mCms.requests.size();
			// Pausing and resuming lets the screen act on the permission state. When refused, it
			// requests /data/contents/660 from the server, counted only from requests made after
			// this round began.
			mController.pause().resume();
			MainMyPageStudyingFragment studying = child(myPage, MainMyPageStudyingFragment.class);
			assertEquals(View.VISIBLE, root.findViewById(R.id.viewPager).getVisibility());
			if (grant) {
				assertEquals("read from the database", "주요표현 학습하기", text(studying.getView(), R.id.tvTitle));
				assertTrue(text(studying.getView(), R.id.tvContent).endsWith("(1/3)"));
				// a right-to-left swipe turns to the next card
				long t = android.os.SystemClock.uptimeMillis();
				View page = studying.getView();
				page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 300, 0));
				page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 400, 300, 0));
				page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
				assertTrue(text(studying.getView(), R.id.tvContent).endsWith("(2/3)"));
			} else {
				await(() -> mCms.requests.stream().skip(requests)
						.anyMatch(r -> r.contains("/data/contents/660")));
				await(() -> ((ViewFlipper) studying.getView().findViewById(R.id.flipper)).getChildCount() > 0);
			}
			// Home closes the study pager, so the next round starts again from the recent item.
			root.findViewById(R.id.btnHome).performClick();
		}
	}

	@Test
	public void gradesFollowTheShareOfRightAnswers() throws Exception {
		signIn("mypage-grades@example.com");
		MainMyPageStudyResultFragment result = child(myPage(), MainMyPageStudyResultFragment.class);
		StudyCategory category = new StudyCategory(0, "101", "The Lighthouse Keeper", null);
		Object[][] cases = { { 9, 1, "Excellent" }, { 4, 1, "Very good" }, { 1, 1, "Good" }, { 1, 2, "Try again" },
				{ 0, 0, "Try again" } };
		for (Object[] c : cases) {
			java.util.Map<Integer, Boolean> answers = new java.util.HashMap<>();
			java.util.List<com.garnodor.zendator.ui.tvseries.KeyExpressionListItem> wrong = new java.util.ArrayList<>();
			for (int i = 0; i < (int) c[0] + (int) c[1]; i++) answers.put(i, i < (int) c[0]);
			for (int i = 0; i < (int) c[1]; i++) wrong.add(new com.garnodor.zendator.ui.tvseries.KeyExpressionListItem());
			result.refresh(answers, 9, category, wrong);
			assertEquals(c[2], text(result.getView(), R.id.tvResult));
			assertEquals((int) c[1] > 0, result.getView().findViewById(R.id.btnReWrong).isEnabled());
		}
	}

	@Test
	public void fillAcceptsCaseAndPunctuationAndMakeNeedsTheWordOrder() throws Exception {
		signIn("mypage-rules@example.com");
		openMyPage();
		SentenceFill fill = new SentenceFill(0, "don't stop now", "멈추지 마", "don't", "don't");
		assertEquals(0, fill.getEmptyIndex());
		assertEquals(2, new SentenceFill(0, "I like Apples", "사과가 좋아", "apples", "apples").getEmptyIndex());
		for (String input : new String[] { "DONT", "stop" }) {
			MyPageStudyFillView view = new MyPageStudyFillView(mActivity, fill);
			((EditText) view.getView().findViewById(1001)).setText(input);
			view.getView().findViewById(R.id.btnOK).performClick();
			assertEquals(input, input.equals("DONT"), text(view.getView(), R.id.tvResult).equals("정답입니다."));
		}

		SentenceMake make = new SentenceMake(0, "go home now", "집에 가");
		// The shuffled chips hold exactly the sentence's words, so sorted they read go, home, now.
		java.util.List<String> mixed = new java.util.ArrayList<>(java.util.Arrays.asList(make.getMixWords()));
		java.util.Collections.sort(mixed);
		assertEquals(java.util.Arrays.asList("go", "home", "now"), mixed);
		MyPageStudyMakeView view = new MyPageStudyMakeView(mActivity, make);
		// Picking home, go, now uses every word but out of order, which must be judged wrong.
		for (String word : new String[] { "home", "go", "now" }) {
			for (int i = 0; i < 3; i++) {
				CheckBox chip = (CheckBox) view.getView().findViewById(2000 + i);
				if (chip.getText().toString().equals(word)) chip.performClick();
			}
		}
		view.getView().findViewById(R.id.btnOK).performClick();
		assertEquals("오답입니다.", text(view.getView(), R.id.tvResult));
	}

	@Test
	public void databaseSentencesTakeTheirBlankFromTheDatabase() {
		java.util.List<com.garnodor.zendator.ui.tvseries.KeyExpressionListItem> fills = com.garnodor.zendator.db.StudyDBPool
				.getInstance(RuntimeEnvironment.getApplication()).getSentencesFromFill(347);
		for (com.garnodor.zendator.ui.tvseries.KeyExpressionListItem item : fills) {
			SentenceFill fill = (SentenceFill) item;
			assertEquals(fill.getEmptyWord(), fill.getWords()[fill.getEmptyIndex()].toLowerCase());
		}
		assertTrue(java.util.Arrays.asList("much", "apples").contains(((SentenceFill) fills.get(0)).getEmptyWord()));
	}
}
