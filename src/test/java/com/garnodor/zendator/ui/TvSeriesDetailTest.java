/*
 * Drives the TV series detail screen and the episode screen inside a started MainFragment,
 * checking what they show and what they send to the CmsServer whose recorded requests and
 * purchases the assertions read. Each test opens a screen through the DetailScreens helpers, then
 * acts on it with clicks, dialog taps and list rows. Each test also waits with await for
 * asynchronous loads before asserting. Purchase tests sign in, turn Wi-Fi on and swap
 * IabHelper.store for a paying store, which tearDown puts back to UNPAID. The last test checks
 * KeyExpressionListItem text normalisation and sort order without opening any screen.
 */
package com.garnodor.zendator.ui;

import static com.garnodor.zendator.ui.DetailScreens.click;
import static com.garnodor.zendator.ui.DetailScreens.dialog;
import static com.garnodor.zendator.ui.DetailScreens.open;
import static com.garnodor.zendator.ui.DetailScreens.requested;
import static com.garnodor.zendator.ui.DetailScreens.rows;
import static com.garnodor.zendator.ui.DetailScreens.signIn;
import static com.garnodor.zendator.ui.DetailScreens.start;
import static com.garnodor.zendator.ui.DetailScreens.started;
import static com.garnodor.zendator.ui.DetailScreens.tap;
import static com.garnodor.zendator.ui.DetailScreens.view;
import static com.garnodor.zendator.ui.DetailScreens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.MainFragment.ScreenType;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator.ui.tvseries.TvSeriesEpisodeFragment;
import com.garnodor.zendator2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.CmsServer;
import standin.StandIns;

/**
 * The TV series detail with its episode list and the episode detail, and the key-expression
 * item study shares; the screens from MainFragment.selectScreen
 * as the lists open them, against the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class TvSeriesDetailTest {
	/**
	 * Set in setUp from StandIns.cms(); its requests list is read against a mark taken just before
	 * an action, so only requests that follow the action count.
	 */
	private CmsServer mCms;
	/**
	 * The host whose child fragment manager holds whichever screen a test opens, and whose
	 * activity handles back presses.
	 */
	private MainFragment mMain;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		mMain = start();
	}

	@After
	public void tearDown() {
		// IabHelper.store is static, so without this reset a paying store set by one purchase test
		// would carry into the next test.
		IabHelper.store = IabHelper.UNPAID;
	}

	/**
	 * Every series test uses season 201, whose episodes appear below as content ids 2011 and 2012
	 * in product ids, media paths and player extras.
	 */
	private Fragment series() {
		return open(mMain, ScreenType.TVSERIES_DETAIL, "seasonId", "201", R.id.tvseries_english_title_textview,
				"Office Hours");
	}

	/** The episode row at position, as the list shows it now. */
	private static View row(Fragment screen, int position) {
		// Passing a null convertView asks the adapter for a newly built row from its current data,
		// so calling this again inside an await sees later changes such as a button becoming
		// visible.
		return rows(screen).getView(position, null, DetailScreens.list(screen));
	}

	@Test
	public void seriesShowsSeasonSummaryEpisodesAndPlaysItsPreview() {
		wifi();
		Fragment screen = series();
		// No sign-in and no paying store here, so the season is expected unbought and its purchase
		// button shown.
		assertEquals(View.VISIBLE, view(screen, R.id.tvseries_purchase_button).getVisibility());
		assertEquals("47% off", ((TextView) view(screen, R.id.tvseries_sale_rate_textivew)).getText().toString());
		// Row 0 of the summary list holds the WebView; its HTML is read back from the last
		// loadDataWithBaseURL call the Robolectric shadow recorded.
		WebView page = (WebView) row(screen, 0).findViewById(R.id.tvseries_summary_webview);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Level MC") && html.contains("An office, its people and their English."));

		// The episode tab swaps the adapter's rows: three episodes, with row 1 being Episode 2,
		// titled Tuesday, still purchasable.
		click(screen, R.id.tvseries_episode_button);
		assertEquals(3, rows(screen).getCount());
		assertEquals("Episode 2", ((TextView) row(screen, 1).findViewById(R.id.episode_number_textview)).getText().toString());
		assertEquals("Tuesday", ((TextView) row(screen, 1).findViewById(R.id.episode_title_textview)).getText().toString());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.episode_purchase_button).getVisibility());

		// Only requests after this index are checked, so the preview file request must come from
		// the tap below.
		int mark = mCms.requests.size();
		click(screen, R.id.tvseries_preview_imageview);
		// The player is started only after asynchronous work, so started would find nothing if
		// read before an activity is queued.
		await(() -> shadowOf(screen.getActivity()).peekNextStartedActivity() != null);
		Intent player = started(screen, VideoPlayerActivity.class);
		assertTrue(player.getBooleanExtra("isPreview", false));
		assertEquals("201", player.getStringExtra("content_id"));
		// The video extra is a local file path; a non-empty file there shows the preview was
		// fetched to disk.
		assertTrue(new File(player.getStringExtra("video")).length() > 0);
		assertTrue(requested(mCms, mark, "/media/201-preview.mp4"));
	}

	@Test
	public void seasonPurchaseThenSeasonDownloadFetchesEveryEpisode() {
		signIn(mCms, "detail-season@example.com", 4);
		wifi();
		// A store that completes purchases, in place of the UNPAID default that tearDown restores.
		IabHelper.store = DetailScreens.payingStore();
		Fragment screen = series();
		click(screen, R.id.tvseries_purchase_button);
		// Buying goes through the VAT information dialog; only its positive button starts the
		// purchase, after which the download button appears.
		tap(dialog(VatIncludeInfoDialog.class), R.id.positive_button);
		await(() -> view(screen, R.id.tvseries_download_button).getVisibility() == View.VISIBLE);
		// The season is recorded under the product id series_ followed by the season id 201.
		assertEquals("series_201", mCms.purchases.get("detail-season@example.com").get(0).optString("product_id"));

		int mark = mCms.requests.size();
		click(screen, R.id.tvseries_download_button);
		// The download button hides once the season download ends; by then episode 2011's video
		// and episode 2012's expressions file were requested and 2012's video exists at its
		// storage path.
		await(() -> view(screen, R.id.tvseries_download_button).getVisibility() == View.GONE);
		assertTrue(requested(mCms, mark, "/media/2011.mp4") && requested(mCms, mark, "/media/2012-expressions.smi"));
		assertTrue(new File(Storages.getVideoContentPath("2012")).exists());
	}

	@Test
	public void episodeRowIsBoughtDownloadedAndPlayed() {
		signIn(mCms, "detail-episode@example.com", 4);
		wifi();
		IabHelper.store = DetailScreens.payingStore();
		Fragment screen = series();
		click(screen, R.id.tvseries_episode_button);
		// Buys only episode 2011 in row 0; row 1 keeps its purchase button, so one episode's
		// purchase leaves the others unbought.
		row(screen, 0).findViewById(R.id.episode_purchase_button).performClick();
		tap(dialog(VatIncludeInfoDialog.class), R.id.positive_button);
		await(() -> row(screen, 0).findViewById(R.id.episode_download_button).getVisibility() == View.VISIBLE);
		assertEquals("episode_2011", mCms.purchases.get("detail-episode@example.com").get(0).optString("product_id"));
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.episode_purchase_button).getVisibility());

		row(screen, 0).findViewById(R.id.episode_download_button).performClick();
		// A finished download raises a dialog offering to play; dismissing it leaves the row's
		// play button as the way to start the player.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog playNow = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.download_completed_play), shadowOf(playNow).getMessage().toString());
		playNow.dismiss();
		await(() -> row(screen, 0).findViewById(R.id.episode_play_button).getVisibility() == View.VISIBLE);

		row(screen, 0).findViewById(R.id.episode_play_button).performClick();
		Intent player = started(screen, VideoPlayerActivity.class);
		assertEquals("2011", player.getStringExtra("content_id"));
		// The expression extra is the key script path Storages gives for the same content id 2011.
		assertEquals(Storages.getKeyScriptContentPath("2011"), player.getStringExtra("expression"));
		assertTrue(new File(player.getStringExtra("video")).length() > 0);
	}

	@Test
	public void episodeRowOpensTheEpisodeWithItsSummaryAndKeyExpressions() throws Exception {
		signIn(mCms, "detail-viewer@example.com", 0);
		DetailScreens.startDrmAgent();
		// The key script for episode 2011 is put on disk before the screen opens; the expression
		// tab later reads one line from it.
		DetailScreens.placeKeyScript(Storages.getKeyScriptContentPath("2011"));
		Fragment series = series();
		click(series, R.id.tvseries_episode_button);
		ListView list = DetailScreens.list(series);
		// Clicking list position 1 opens episode 2011, titled Monday, in place of the series
		// screen in the fragment container.
		list.performItemClick(row(series, 0), 1, 0);
		// The fragment replacement is posted to the main looper; idling it commits the change
		// before findFragmentById reads the container.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment screen = mMain.getChildFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(screen instanceof TvSeriesEpisodeFragment);
		await(() -> "Monday".equals(((TextView) view(screen, R.id.episode_title_textview)).getText().toString()));
		assertEquals(View.VISIBLE, view(screen, R.id.episode_purchase_button).getVisibility());
		assertEquals(View.GONE, view(screen, R.id.episode_preview_button).getVisibility());
		WebView page = (WebView) row(screen, 0).findViewById(R.id.episode_summary_webview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("25 min"));

		click(screen, R.id.episode_expression_button);
		await(() -> rows(screen).getCount() == 1);
		View line = row(screen, 0);
		assertEquals("What a wonderful morning!", ((TextView) line.findViewById(R.id.subtitle1_textview)).getText().toString());
		// Each key expression row shows the English line in subtitle1 and the Korean line in
		// subtitle2.
		assertEquals("정말 멋진 아침이에요!", ((TextView) line.findViewById(R.id.subtitle2_textview)).getText().toString());

		// Back pops the episode screen, and the very same series fragment instance must be back in
		// the container.
		mMain.getActivity().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(series, mMain.getChildFragmentManager().findFragmentById(R.id.fragment_container));
	}

	@Test
	public void episodeScreenBuysDownloadsAndPlays() {
		signIn(mCms, "detail-watcher@example.com", 4);
		wifi();
		IabHelper.store = DetailScreens.payingStore();
		// Opens episode 2012 directly by its contentId, without passing through the series list.
		Fragment screen = open(mMain, ScreenType.TVSERIES_EPISODE, "contentId", "2012", R.id.episode_title_textview,
				"Tuesday");
		click(screen, R.id.episode_purchase_button);
		tap(dialog(VatIncludeInfoDialog.class), R.id.positive_button);
		await(() -> view(screen, R.id.episode_download_button).getVisibility() == View.VISIBLE);
		assertEquals("episode_2012", mCms.purchases.get("detail-watcher@example.com").get(0).optString("product_id"));

		click(screen, R.id.episode_download_button);
		await(() -> view(screen, R.id.episode_play_button).getVisibility() == View.VISIBLE);
		click(screen, R.id.episode_play_button);
		Intent player = started(screen, VideoPlayerActivity.class);
		assertEquals("2012", player.getStringExtra("content_id"));
		assertTrue(new File(player.getStringExtra("video")).length() > 0);
	}

	@Test
	public void studyKeyExpressionsAreNormalisedAndOrderedByStart() {
		// Tags, the nbsp entity, commas and hyphens are removed or turned to spaces and repeated
		// spaces collapse, so "<i>Keep,</i> the light-burning<br>tonight" reads "Keep the light
		// burning tonight".
		KeyExpressionListItem later = new KeyExpressionListItem(9000, "<i>Keep,</i> the light-burning<br>tonight",
				"<P Class=ko>오늘 밤</P>");
		KeyExpressionListItem first = new KeyExpressionListItem(1000, "&nbsp;I  will", "할게요");
		assertEquals("Keep the light burning tonight", later.getEnglishSubtitle());
		assertEquals("오늘 밤", later.getKoreanSubtitle());
		assertEquals("I will", first.getEnglishSubtitle());
		assertEquals("Well done", new KeyExpressionListItem(0, "<P Class=en-us>Well-done</P>", "<P Class=ko>잘했어</P>")
				.getEnglishSubtitle());
		// The items are listed later first; sorting by the start time given first, 1000 before
		// 9000, must reverse them.
		List<KeyExpressionListItem> items = new ArrayList<>(Arrays.asList(later, first));
		Collections.sort(items);
		assertEquals(Arrays.asList(first, later), items);
	}
}
