/*
 * Checks how purchases are recorded and read back through UpdatePurchaseThread and CmsClient: free
 * items, episodes and series, a repeated purchase, the local purchase file, coupons and store
 * purchases. Purchases reach the server through UpdatePurchaseThread, and the helpers wait for its
 * result listener with await. After that, the tests call fetchAllPurchaseList so the client's
 * lists reflect what the server recorded. The store test replaces the static IabHelper.store with
 * one that returns a fixed inventory. It restores IabHelper.UNPAID in finally, since otherwise the
 * static field would keep the fake store.
 */
package com.garnodor.zendator.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandIns.await;

import android.app.Activity;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.cms.model.Coupon;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.TvSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.CmsServer;
import standin.StandIns;

/** Purchases, entitlement and coupons through CmsClient and UpdatePurchaseThread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class CmsPurchaseTest {
	/**
	 * Upper bound for a plausible purchase date: 5 × 365 days in milliseconds, which is
	 * 157,680,000,000.
	 */
	private static final long FIVE_YEARS = TimeUnit.DAYS.toMillis(5 * 365);

	private CmsServer mCms;
	private Activity mActivity;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A free item as the detail screens "buy" it after its first download. */
	private boolean buyFree(String email, String sku) {
		// Builds a Purchase for the given SKU and email with the FREE_TOKEN token and a zero in
		// the field after the time. The order id joins F_, the SKU, _google_ and the email.
		Purchase free = new Purchase("inapp-free", "F_" + sku + "_google_" + email, "tutoring.app", sku,
				System.currentTimeMillis(), 0, email, "FREE_TOKEN", "", "");
		AtomicReference<Boolean> result = new AtomicReference<>();
		// This constructor takes a ready-made purchase, unlike the SKU-only constructor used for
		// store purchases further down.
		UpdatePurchaseThread thread = new UpdatePurchaseThread(mActivity, "free", free);
		thread.setOnResultListener(result::set);
		thread.start();
		// The listener may fire on the worker thread, so the result goes through an
		// AtomicReference that is polled until it is set.
		await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void freePurchaseIsRecordedAndReadBack() {
		CmsClient client = CmsAccountTest.signIn(mCms, "buyer@example.com");
		Movie movie = client.getMovie("102");
		// Before the purchase, the movie is not owned.
		assertFalse(client.isProductPurchased(movie));

		assertTrue(buyFree("buyer@example.com", "movie_102"));
		// The fetch refreshes the client's purchase list from the server before it is read.
		client.fetchAllPurchaseList();

		assertTrue(client.isProductPurchased(movie));
		long bought = client.getProductPurchasedDate(movie);
		// The date is in milliseconds and within five years of now. This rules out a date left at
		// zero or read as seconds, since either would make the difference far larger than
		// FIVE_YEARS.
		assertTrue(System.currentTimeMillis() - bought < FIVE_YEARS);
		// The server stored a price string of "0" for this purchase.
		assertEquals("0", mCms.purchases.get("buyer@example.com").get(0).optString("price_string"));
	}

	@Test
	public void episodeAndSeriesPurchasesCoverTheirEpisodes() {
		CmsClient client = CmsAccountTest.signIn(mCms, "series@example.com");
		assertTrue(buyFree("series@example.com", "episode_2011"));
		// One episode is bought, then the whole series that contains it.
		assertTrue(buyFree("series@example.com", "series_201"));
		client.fetchAllPurchaseList();

		TvSeries series = client.getTvSeries("201");
		assertEquals(3, series.getEpisodes().size());
		assertTrue(client.isProductPurchased(series));
		Episode second = client.getEpisode("2012");
		// Episode 2012 was never bought on its own, so a date above zero can only come from the
		// series purchase.
		assertTrue("the series purchase covers its episodes", client.getProductPurchasedDate(second) > 0);
		// The two purchases land in separate lists: the series in the series list and the episode
		// in the content list.
		assertEquals(1, client.getTvSeriesPurchaseList().size());
		assertEquals(1, client.getContentPurchaseList().size());
	}

	@Test
	public void alreadyOwnedIsRefusedByTheServer() {
		CmsClient client = CmsAccountTest.signIn(mCms, "twice@example.com");
		assertTrue(buyFree("twice@example.com", "movie_102"));
		// A second purchase of an already-owned SKU, under a new order id, returns false.
		// getErrorCode then gives the server's status, 409.
		assertFalse(client.updatePurchase(new Purchase("inapp-free", "again", "tutoring.app", "movie_102",
				System.currentTimeMillis(), 0, "twice@example.com", "FREE_TOKEN", "", ""), "0"));
		assertEquals(409, client.getErrorCode());
	}

	@Test
	public void offlinePurchaseFileKeepsDatesAndSeries() {
		CmsClient client = CmsAccountTest.signIn(mCms, "offline@example.com");
		assertTrue(buyFree("offline@example.com", "episode_2011"));
		client.fetchAllPurchaseList();
		// Kept so the date can be compared after the round trip through the local file.
		long bought = client.getProductPurchasedDate("episode_2011");

		// Logging out and clearing the in-memory list means the values that follow must come back
		// through loadPurchaseListFromLocal.
		client.logoutForce();
		client.getContentPurchaseList().clear();
		client.loadPurchaseListFromLocal();

		// The dates are compared in whole seconds, which allows the stored date to drop its
		// milliseconds. For example, 1,700,000,000,123 and 1,700,000,000,000 both give
		// 1,700,000,000.
		assertEquals(bought / 1000, client.getProductPurchasedDate("episode_2011") / 1000);
		// The reloaded entry still holds an Episode with its series id, not just a SKU.
		Episode episode = (Episode) client.getContentPurchaseList().get(0).getVideo();
		assertEquals("201", episode.getSeasonId());
	}

	@Test
	public void couponIsRegisteredListedAndUsedOnItsContent() {
		CmsClient client = CmsAccountTest.signIn(mCms, "coupon@example.com");
		// Each refusal comes back as a code string in the error of the first result.
		assertEquals("EXCOD", client.registerCoupon("NOSUCHCODE").get(0).getError());
		assertEquals("EXDAT", client.registerCoupon("OLDCP-2020-LAST").get(0).getError());

		// NA marks success. The coupon then appears in the list with status R, and registering the
		// same code again gives CPREG.
		assertEquals("NA", client.registerCoupon("WELCM-2026-GIFT").get(0).getError());
		List<Coupon> coupons = client.getCouponList();
		assertEquals("WELCM-2026-GIFT", coupons.get(0).getCouponNum());
		assertEquals("R", coupons.get(0).getStatus());
		assertEquals("CPREG", client.registerCoupon("WELCM-2026-GIFT").get(0).getError());

		int id = coupons.get(0).getId();
		// The coupon is refused with NOMAT for content 103 but accepted with NA for 101. A second
		// use then gives CPUSE, and the coupon's status becomes U.
		assertEquals("NOMAT", client.requestCoupon(id, "103"));
		assertEquals("NA", client.requestCoupon(id, "101"));
		assertEquals("CPUSE", client.requestCoupon(id, "101"));
		assertEquals("U", client.getCouponList().get(0).getStatus());
		client.fetchAllPurchaseList();
		// Using the coupon also records a purchase of movie_101.
		assertTrue(client.isProductPurchased("movie_101"));
	}

	@Test
	public void storePurchaseIsRecordedOnlyWhenItIsThisUsers() {
		CmsAccountTest.signIn(mCms, "store@example.com");
		// The fake store's buy returns null and is not used here. Its inventory lists one purchase
		// by the signed-in account and one by another account, each with its price.
		IabHelper.store = new IabHelper.Store() {
			@Override
			public Purchase buy(String packageName, String sku, String payload) {
				return null;
			}

			@Override
			public Inventory inventory(List<String> skus) {
				Inventory inventory = new Inventory();
				inventory.addPurchase(new Purchase("inapp", "GPA.1", "tutoring.app", "movie_101", 0, 0,
						"store@example.com", "token", "signature", ""));
				inventory.addPurchase(new Purchase("inapp", "GPA.2", "tutoring.app", "movie_103", 0, 0,
						"someone@example.com", "token", "signature", ""));
				inventory.addSkuDetails(new SkuDetails("movie_101", "2,200"));
				inventory.addSkuDetails(new SkuDetails("movie_103", "4,400"));
				return inventory;
			}
		};
		try {
			// The purchase that belongs to the signed-in account is recorded, and the thread
			// reports true.
			assertTrue(recordStorePurchase("movie_101"));
			assertFalse("another user's purchase is not recorded", recordStorePurchase("movie_103"));
		} finally {
			// Restores the default store so that later tests do not see this fake.
			IabHelper.store = IabHelper.UNPAID;
		}
		List<org.json.JSONObject> recorded = mCms.purchases.get("store@example.com");
		assertEquals(1, recorded.size());
		// The recorded price string is the one from the inventory's SKU details.
		assertEquals("2,200", recorded.get(0).optString("price_string"));
	}

	private boolean recordStorePurchase(String sku) {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// This constructor takes only a SKU, and the purchase and its price are then found in the
		// store inventory.
		UpdatePurchaseThread thread = new UpdatePurchaseThread(mActivity, sku);
		thread.setOnResultListener(result::set);
		thread.start();
		await(() -> result.get() != null);
		return result.get();
	}
}
