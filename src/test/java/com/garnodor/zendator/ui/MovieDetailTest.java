/*
 * Robolectric tests of the movie detail screen. Each test opens it through
 * MainFragment.selectScreen as the lists do and follows its buttons against a local CMS server.
 * They cover the header, the summary page and its JavaScript bridge, key expressions, preview and
 * free downloads, purchases through IabHelper.store, the age check, device registration limits,
 * mobile-data dialogs and a purchase too old to download. Most steps wait with `await` for
 * background work. `requested` with a mark taken just before an action checks which media files
 * that action fetched. Tests that swap the store rely on tearDown to put back the unpaid one.
 */
package com.garnodor.zendator.ui;

import static com.garnodor.zendator.ui.DetailScreens.requested;
import static com.garnodor.zendator.ui.DetailScreens.click;
import static com.garnodor.zendator.ui.DetailScreens.dialog;
import static com.garnodor.zendator.ui.DetailScreens.open;
import static com.garnodor.zendator.ui.DetailScreens.rows;
import static com.garnodor.zendator.ui.DetailScreens.signIn;
import static com.garnodor.zendator.ui.DetailScreens.start;
import static com.garnodor.zendator.ui.DetailScreens.started;
import static com.garnodor.zendator.ui.DetailScreens.tap;
import static com.garnodor.zendator.ui.DetailScreens.view;
import static com.garnodor.zendator.ui.DetailScreens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.MainFragment.ScreenType;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.dialog.DownloadProgressDialog;
import com.garnodor.zendator.ui.dialog.LevelInfoDialog;
import com.garnodor.zendator.ui.dialog.VatIncludeInfoDialog;
import com.garnodor.zendator.ui.dialog.WebViewDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import standin.CheckPage;
import standin.CmsServer;
import standin.StandIns;

/**
 * The movie detail screen and the gates and dialogs its buttons pass, from
 * MainFragment.selectScreen as the lists open it, against the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class MovieDetailTest {
	private CmsServer mCms;
	private MainFragment mMain;

	@Before
	public void setUp() {
		// start() logs out and builds MainActivity, so each test begins signed out on the main
		// screen.
		mCms = StandIns.cms();
		mMain = start();
	}

	@After
	public void tearDown() {
		// IabHelper.store is static. Restoring the unpaid store keeps a paying store set by one
		// test from reaching the next.
		IabHelper.store = IabHelper.UNPAID;
	}

	private Fragment movie(String id, String title) {
		// Waits until the header's English title equals `title`, so the screen's data has loaded
		// before the caller looks at it.
		return open(mMain, ScreenType.MOVIE_DETAIL, "contentId", id, R.id.movie_english_title_textview, title);
	}

	@Test
	public void detailShowsHeaderSummaryLevelInfoAndKeyExpressions() throws Exception {
		// An age of 0 skips updateCheckAge, so this user has no stored age class.
		signIn(mCms, "detail-reader@example.com", 0);
		DetailScreens.startDrmAgent();
		// The script is placed for content 101 before the screen opens. The expression button
		// later reads it through the started agent.
		DetailScreens.placeKeyScript(Storages.getKeyScriptContentPath("101"));
		Fragment screen = movie("101", "The Lighthouse Keeper");
		assertEquals("A keeper and a storm.", ((TextView) view(screen, R.id.movie_subtitle_textview)).getText().toString());
		assertEquals("4.5", ((TextView) view(screen, R.id.movie_rating_textview)).getText().toString());
		assertEquals(View.VISIBLE, view(screen, R.id.movie_purchase_button).getVisibility());
		// The sale rate is shown as a percent-off label.
		assertEquals("40% off", ((TextView) view(screen, R.id.movie_sale_rate_textivew)).getText().toString());
		assertEquals(View.VISIBLE, view(screen, R.id.movie_preview_container).getVisibility());

		// the summary page, and its level link as the page calls it
		ListView list = DetailScreens.list(screen);
		View row = rows(screen).getView(0, null, list);
		WebView page = (WebView) row.findViewById(R.id.movie_summary_webview);
		// The summary is loaded as HTML data with a base URL. The test reads back that data and
		// checks the level, actor, running time and synopsis text.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Level SC") && html.contains("B. Actor") && html.contains("95 min")
				&& html.contains("A lighthouse keeper learns English from passing ships."));
		Object bridge = shadowOf(page).getJavascriptInterface("jsinterface");
		// Calls the bridge object registered as "jsinterface" by reflection, as the page's script
		// would. setAccessible lets the call through even when the bridge's class is not public.
		Method showLevelInfo = bridge.getClass().getMethod("showLevelInfoDialog");
		showLevelInfo.setAccessible(true);
		showLevelInfo.invoke(bridge);
		dialog(LevelInfoDialog.class);

		// key expressions: English and Korean lines paired by their start
		click(screen, R.id.movie_primary_expression_button);
		// The expression button replaces the list's rows with the key-expression lines. Only one
		// English/Korean pair is expected from this script.
		await(() -> rows(screen).getCount() == 1);
		View line = rows(screen).getView(0, null, list);
		assertEquals("What a wonderful morning!", ((TextView) line.findViewById(R.id.subtitle1_textview)).getText().toString());
		assertEquals("정말 멋진 아침이에요!", ((TextView) line.findViewById(R.id.subtitle2_textview)).getText().toString());

		// back at once: the screen clears its summary page before the page's delayed scroll runs
		screen.getActivity().onBackPressed();
		// Advancing the clock 200 ms runs the posted scroll after the screen has gone back. The
		// test passes as long as nothing throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void previewDownloadsWithProgressAndPlaysWithoutLogin() {
		// On Wi-Fi the preview downloads without a charge-network question.
		wifi();
		Fragment screen = movie("101", "The Lighthouse Keeper");
		// Records the request count now, so `requested` only looks at requests made after the tap.
		int mark = mCms.requests.size();
		click(screen, R.id.movie_preview_imageview);
		// A DownloadProgressDialog must have been shown while the preview downloaded.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DownloadProgressDialog));
		await(() -> shadowOf(screen.getActivity()).peekNextStartedActivity() != null);
		Intent player = started(screen, VideoPlayerActivity.class);
		assertTrue(player.getBooleanExtra("isPreview", false));
		// A preview starts the player with a non-empty local video file and no expression script.
		// The preview file is fetched from the server's media path.
		assertTrue(new File(player.getStringExtra("video")).length() > 0);
		assertNull(player.getStringExtra("expression"));
		assertTrue(requested(mCms, mark, "/media/101-preview.mp4"));

		// a preview needs no login; a purchase does
		click(screen, R.id.movie_purchase_button);
		// Signed out, the purchase button sends the user to LoginActivity with initApp set and
		// shows a toast asking them to log in first.
		assertTrue(started(screen, LoginActivity.class).getBooleanExtra("initApp", false));
		assertEquals(screen.getString(R.string.try_to_purchase_after_login), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseStopsAtTheUnpaidStoreAndAPayingOneIsRegistered() {
		signIn(mCms, "detail-buyer@example.com", 0);
		Fragment screen = movie("101", "The Lighthouse Keeper");
		click(screen, R.id.movie_purchase_button);
		// The VAT notice must be confirmed before the store is asked to sell.
		tap(dialog(VatIncludeInfoDialog.class), R.id.positive_button);
		// The default unpaid store refuses the sale. A failure toast is shown and no purchase
		// reaches the server.
		assertEquals("결제가 실패했습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(mCms.purchases.get("detail-buyer@example.com"));

		// The paying store's order id is "GPA." plus the sku, so buying movie_101 records
		// "GPA.movie_101".
		IabHelper.store = DetailScreens.payingStore();
		click(screen, R.id.movie_purchase_button);
		tap(dialog(VatIncludeInfoDialog.class), R.id.positive_button);
		// Once the purchase is registered, the download button appears and the purchase button is
		// hidden.
		await(() -> view(screen, R.id.movie_download_button).getVisibility() == View.VISIBLE);
		JSONObject recorded = mCms.purchases.get("detail-buyer@example.com").get(0);
		assertEquals("movie_101", recorded.optString("product_id"));
		assertEquals("GPA.movie_101", recorded.optString("order_id"));
		assertEquals(View.GONE, view(screen, R.id.movie_purchase_button).getVisibility());
	}

	/** Downloads the free movie 102 from its screen, up to the "play now?" question. */
	private AlertDialog downloadFreeMovie(Fragment screen) {
		// A free movie's download button is labelled free instead of showing a price.
		assertEquals(screen.getString(R.string.free), ((Button) view(screen, R.id.movie_download_button)).getText().toString());
		click(screen, R.id.movie_download_button);
		// Waits for the alert dialog that asks whether to play the finished download.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void freeDownloadRegistersItsPurchaseAndOffersToPlay() {
		// An age class of 4 is high enough for movie 102, so no age dialog comes up.
		signIn(mCms, "detail-free@example.com", 4);
		wifi();
		Fragment screen = movie("102", "Market Day");
		AlertDialog playNow = downloadFreeMovie(screen);
		assertEquals(screen.getString(R.string.download_completed_play), shadowOf(playNow).getMessage().toString());
		await(() -> mCms.purchases.get("detail-free@example.com") != null);
		JSONObject recorded = mCms.purchases.get("detail-free@example.com").get(0);
		assertEquals("movie_102", recorded.optString("product_id"));
		// A free download is registered as a purchase whose order id starts with "F_".
		assertTrue(recorded.optString("order_id").startsWith("F_"));

		playNow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = started(screen, VideoPlayerActivity.class);
		// Playing from the dialog passes the stored video and key-script paths for 102, and the
		// video file is not empty.
		assertEquals(Storages.getVideoContentPath("102"), player.getStringExtra("video"));
		assertEquals(Storages.getKeyScriptContentPath("102"), player.getStringExtra("expression"));
		assertTrue(new File(player.getStringExtra("video")).length() > 0);
	}

	@Test
	public void downloadedMoviePlays() {
		signIn(mCms, "detail-player@example.com", 4);
		wifi();
		Fragment screen = movie("102", "Market Day");
		// Dismissing the play-now question leaves the screen to show its play button once the
		// purchase is recorded.
		downloadFreeMovie(screen).dismiss();
		await(() -> mCms.purchases.get("detail-player@example.com") != null);
		await(() -> view(screen, R.id.movie_play_button).getVisibility() == View.VISIBLE);

		click(screen, R.id.movie_play_button);
		Intent player = started(screen, VideoPlayerActivity.class);
		assertEquals("102", player.getStringExtra("content_id"));
		// The player receives the content id, the title's age rating "2", and isPreview false. The
		// subtitle path must point to a file the download left on disk.
		assertEquals("2", player.getStringExtra("ageRating"));
		assertFalse(player.getBooleanExtra("isPreview", false));
		assertTrue(new File(player.getStringExtra("subtitle")).exists());
	}

	@Test
	public void ageCheckThroughTheCheckPageStoresTheAgeClass() throws Exception {
		CheckPage page = StandIns.checkPage();
		signIn(mCms, "detail-young@example.com", 0);
		Fragment screen = movie("102", "Market Day");
		// With no stored age class, a download first asks about identity checking. Its positive
		// button opens a WebViewDialog on the check page.
		click(screen, R.id.movie_download_button);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("본인 인증", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebViewDialog check = dialog(WebViewDialog.class);
		assertEquals(page.url(), shadowOf(check.getWebView()).getLastLoadedUrl());

		// the page as the WebView would run it: the form's answer sends the browser to the check: address
		String birthday = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(yearsAgo(20).getTime());
		pageAnswers(check, page, birthday);
		// A birthday 20 years back is stored by the CMS as age class 4.
		await(() -> mCms.users.get("detail-young@example.com").optInt("check_age") == 4);
		await(() -> "인증 완료".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Success shows a result alert, and the check dialog itself is closed.
		assertFalse(check.isShowing());
	}

	private static Calendar yearsAgo(int years) {
		// Subtracts whole years from the current moment, so the time of day and the day of the
		// month stay as they are.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, -years);
		return day;
	}

	/** Submits the check page's form with this birthday, hands its redirect to the dialog's WebView, waits for the result. */
	private static void pageAnswers(WebViewDialog check, CheckPage page, String birthday) throws Exception {
		// Builds the form's result URL by swapping the page path for the result path and adding
		// the birthday as a query.
		HttpURLConnection form = (HttpURLConnection) new URL(page.url().replace(CheckPage.PAGE, CheckPage.RESULT)
				+ "?birthday=" + birthday).openConnection();
		// Redirects are not followed, so the Location header can be read. That header holds the
		// check address the page would send the browser to.
		form.setInstanceFollowRedirects(false);
		String next = form.getHeaderField("Location");
		form.disconnect();
		WebViewClient client = shadowOf(check.getWebView()).getWebViewClient();
		// The current alert is kept so the wait below can tell when a new result dialog replaces
		// it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A return of true means the dialog's client handled the address itself instead of letting
		// the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(check.getWebView(), next));
		// the result is told in a dialog, once the CMS has the age class
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	@Test
	public void ageClassesFollowTheBirthdayAndGateWhatMayBeWatched() throws Exception {
		CheckPage page = StandIns.checkPage();
		signIn(mCms, "detail-teen@example.com", 0);
		Fragment screen = movie("102", "Market Day");
		click(screen, R.id.movie_download_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebViewDialog check = dialog(WebViewDialog.class);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
		// {years ago, days later, class}: a birthday one day ahead is a year younger
		int[][] birthdays = { { 14, 0, 2 }, { 14, 1, 1 }, { 18, 0, 4 }, { 18, 1, 3 } };
		// Traced cases: exactly 14 years gives class 2, but one day later the person is still 13,
		// which gives 1. Exactly 18 gives 4, and one day short of that gives 3.
		for (int[] birthday : birthdays) {
			Calendar day = yearsAgo(birthday[0]);
			day.add(Calendar.DAY_OF_MONTH, birthday[1]);
			pageAnswers(check, page, format.format(day.getTime()));
			await(() -> mCms.users.get("detail-teen@example.com").optInt("check_age") == birthday[2]);
		}
		// A birthday no calendar has is answered as failed, and the message includes
		// CheckPage.NOT_CONFIRMED.
		pageAnswers(check, page, "20991301");
		assertEquals("인증 실패", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(CheckPage.NOT_CONFIRMED));

		// a 15+ title needs class 3 or more: class 2 is told it may not watch
		CmsClient.getInstance().updateCheckAge(2);
		click(screen, R.id.movie_download_button);
		// The download is refused with a cannot-watch alert instead of starting.
		assertEquals("시청 불가", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// a session the CMS no longer knows stores nothing, and the check is told as failed
		CmsClient.getInstance().logoutForce();
		pageAnswers(check, page, format.format(yearsAgo(20).getTime()));
		assertEquals("인증 실패", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After the forced logout, the later check stores nothing, so the CMS still holds class 2.
		assertEquals(2, mCms.users.get("detail-teen@example.com").optInt("check_age"));
	}

	@Test
	public void downloadOnAnUnregisteredDeviceRegistersIt() {
		mCms.addUser("detail-newdevice@example.com", DetailScreens.PASSWORD);
		CmsClient.getInstance().logoutForce();
		// The user signs in without updateDevices, so this device is not yet registered.
		// updateCheckAge(4) passes the age gate.
		CmsClient.getInstance().login("detail-newdevice@example.com", DetailScreens.PASSWORD, "KR");
		CmsClient.getInstance().updateCheckAge(4);
		Fragment screen = movie("102", "Market Day");
		click(screen, R.id.movie_download_button);
		tap(dialog(DeviceRegisterDialog.class), R.id.positive_button);
		await(() -> CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()));
		// Confirming the register dialog adds this device as the user's first device on the
		// server.
		assertEquals(Settings.getInstance().getDeviceId(),
				mCms.devices.get("detail-newdevice@example.com").get(0).optString("device_id"));
	}

	@Test
	public void twoRegisteredDevicesMustMakeRoomForThisOne() throws Exception {
		mCms.addUser("detail-full@example.com", DetailScreens.PASSWORD);
		// Both seeded devices carry today's date in the server's date format, formatted with the
		// root locale.
		String date = new SimpleDateFormat(CmsServer.DATE_FORMAT, Locale.ROOT).format(new java.util.Date());
		mCms.devices.put("detail-full@example.com", new ArrayList<>(Arrays.asList(
				new JSONObject().put("device_id", "old-phone").put("device_type", "Phone A").put("registration_date", date),
				new JSONObject().put("device_id", "old-tablet").put("device_type", "Tablet B").put("registration_date", date))));
		CmsClient.getInstance().logoutForce();
		CmsClient.getInstance().login("detail-full@example.com", DetailScreens.PASSWORD, "KR");
		CmsClient.getInstance().updateCheckAge(4);
		Fragment screen = movie("102", "Market Day");
		click(screen, R.id.movie_download_button);
		DeviceManageDialog manage = dialog(DeviceManageDialog.class);
		ListView devices = (ListView) manage.findViewById(R.id.devices_listview);
		assertEquals(2, devices.getAdapter().getCount());

		// With two devices already registered, registering is refused with a toast until one of
		// them is deleted.
		manage.findViewById(R.id.register_device_button).performClick();
		assertEquals("기기를 삭제하신 후 등록해주세요", ShadowToast.getTextOfLatestToast());
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.delete_button).performClick();
		manage.findViewById(R.id.register_device_button).performClick();
		await(() -> !manage.isShowing());
		// Deleting row 0 removes old-phone. This device is then added after the remaining tablet.
		assertEquals(Arrays.asList("old-tablet", Settings.getInstance().getDeviceId()),
				Arrays.asList(mCms.devices.get("detail-full@example.com").get(0).optString("device_id"),
						mCms.devices.get("detail-full@example.com").get(1).optString("device_id")));
	}

	@Test
	public void mobileDataAsksFirstAndDownloadsOnlyWhenAllowed() {
		signIn(mCms, "detail-mobile@example.com", 4);
		// With charge networks off and no wifi() call, a download must ask first.
		Settings.getInstance().setChargeNetworkEnabled(false);
		Fragment screen = movie("102", "Market Day");
		int mark = mCms.requests.size();
		click(screen, R.id.movie_download_button);
		// The dialog's neutral button sends the user to SetupActivity, and no video is requested.
		tap(dialog(ChargeNetworkEnableDialog.class), R.id.neutral_button);
		started(screen, SetupActivity.class);
		assertFalse(requested(mCms, mark, "/media/102.mp4"));

		Settings.getInstance().setChargeNetworkEnabled(true);
		click(screen, R.id.movie_download_button);
		// With charge networks allowed, this dialog's negative button still lets the download go
		// ahead, and the movie's file is fetched.
		tap(dialog(ChargeNetworkDownloadDialog.class), R.id.negative_button);
		await(() -> view(screen, R.id.movie_play_button).getVisibility() == View.VISIBLE);
		assertTrue(requested(mCms, mark, "/media/102.mp4"));
	}

	@Test
	public void purchaseOlderThanFiveYearsIsNoLongerDownloaded() throws Exception {
		signIn(mCms, "detail-old@example.com", 4);
		wifi();
		// Seeds a purchase of movie 101 dated more than five years back. fetchAllPurchaseList then
		// loads it into the client before the screen opens.
		mCms.purchases.put("detail-old@example.com", new ArrayList<>(Arrays.asList(new JSONObject().put("order_id", "GPA.old")
				.put("product_id", "movie_101").put("product_type", "inapp").put("price_string", "3,300")
				.put("purchase_date", "2015-01-02T03:04:05Z"))));
		CmsClient.getInstance().fetchAllPurchaseList();
		Fragment screen = movie("101", "The Lighthouse Keeper");
		int mark = mCms.requests.size();
		click(screen, R.id.movie_download_button);
		BLDialog over = dialog(BLDialog.class);
		assertEquals(screen.getString(R.string.pass_purchased_date_dialog_title),
				((TextView) over.findViewById(R.id.title_textview)).getText().toString());
		// The download button shows the purchase-date dialog instead, and the movie file is never
		// requested.
		assertFalse(requested(mCms, mark, "/media/101.mp4"));
	}
}
