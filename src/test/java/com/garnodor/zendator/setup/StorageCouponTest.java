/*
 * Robolectric tests that open rows of SetupActivity's settings menu and drive the
 * downloaded-videos, storage-change and coupon screens against a local CMS server. setUp gives
 * each test a fresh server and a signed-out client. `open` builds a new SetupActivity, clicks one
 * menu row and returns the screen the host then holds. The tests seed files on disk or coupon
 * records in mCms, act through list rows and dialogs, and use `await` for work the screens do
 * asynchronously. They check results in files, settings, toasts and the server's recorded
 * requests.
 */
package com.garnodor.zendator.setup;

import static com.garnodor.zendator.setup.SettingsScreensTest.child;
import static com.garnodor.zendator.setup.SettingsScreensTest.click;
import static com.garnodor.zendator.setup.SettingsScreensTest.host;
import static com.garnodor.zendator.setup.SettingsScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.slidemenu.CouponManageActivity;
import com.garnodor.zendator.ui.dialog.CouponDialog;
import com.garnodor.zendator2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.CmsServer;
import standin.StandIns;

/** Downloaded videos, the storage and coupons from SetupActivity's menu, and the coupon rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class StorageCouponTest {
	/**
	 * The server returned by StandIns.cms(). Tests seed its users and couponRegistrations maps and
	 * inspect what it records in purchases and requests.
	 */
	private CmsServer mCms;
	/**
	 * Set only by `open` or by tests that build an activity themselves. Tests call getString on
	 * it, so they need `open` to have run first.
	 */
	private SetupActivity mActivity;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		// Forces a logout so no session from an earlier test remains. Tests that need a user call
		// signIn after this.
		CmsClient.getInstance().logoutForce();
	}

	/**
	 * Each call builds a fresh SetupActivity, clicks `row` on the host's current child and returns
	 * the new child. Callers cast the result to the screen that row opens.
	 */
	private Fragment open(int row) {
		mActivity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		click(child(host(mActivity)), row);
		return child(host(mActivity));
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A ListView with header rows wraps its adapter in a HeaderViewListAdapter. Unwrapping it
		// makes getItem(0) and getCount() refer to data rows only. A plain adapter is returned
		// unchanged.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static void write(File file, String text) throws IOException {
		// Creates missing parents such as the nested content folders. If they still cannot be
		// made, the FileOutputStream constructor throws and the test fails there.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Encodes as UTF-8 explicitly, so for example "video" always writes 5 bytes whatever
			// the platform charset is.
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static void confirmLatestDialog() {
		// Confirms whichever dialog was shown last. The main looper is then idled so work posted
		// by the click, such as the deletion, finishes before the assertions run.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadedVideosAreListedAndDeletedOneOrAll() throws Exception {
		signIn(mCms, "cache@example.com");
		// The directory is read after signIn, so it is the one Storages gives while this user is
		// signed in.
		String dir = Storages.getUserContentDirectoryPath();
		// Video 101 gets all three files, including a .cif with a saved title. Video 102 has only
		// its .mp4, so the screen has to fetch 102's title and write a .cif for it.
		write(new File(dir, "101.mp4"), "video");
		write(new File(dir, "101.smi"), "subtitle");
		write(new File(dir, "101.cif"), "{\"contentId\":\"101\",\"title\":\"Saved title\"}");
		write(new File(dir, "102.mp4"), "another video");
		Fragment cache = open(R.id.setup_cache_delete_preference);
		ListView list = (ListView) cache.getView().findViewById(R.id.setup_cache_delete_listview);
		// The list loads asynchronously. This waits until the real adapter has replaced any
		// placeholder and holds both videos.
		await(() -> rows(list) instanceof CacheDeleteListAdapter && rows(list).getCount() == 2);
		// the title of 102 comes from the CMS and is kept in its .cif
		assertEquals("Market Day", ((CacheDeleteItem) rows(list).getItem(0)).getTitle());
		// The adapter lists 102 first. Row 1, video 101, shows the title read from its own .cif
		// rather than one from the CMS.
		assertEquals("Saved title", ((CacheDeleteItem) rows(list).getItem(1)).getTitle());
		assertTrue(new File(dir, "102.cif").exists());
		// Expects two sizes separated by " / ", each a number with a K, M, G or T unit, for
		// example "12.5MB / 3.2GB".
		assertTrue(((TextView) cache.getView().findViewById(R.id.setup_cache_delete_available_space_textview)).getText().toString()
				.matches("[0-9.]+[KMGT]B / [0-9.]+[KMGT]B"));

		// Builds a detached view for row 1 (video 101) and clicks its delete button. The
		// confirmation dialog that follows is accepted by confirmLatestDialog.
		rows(list).getView(1, null, list).findViewById(R.id.delete_button).performClick();
		confirmLatestDialog();
		// Deleting one video removes its subtitle and .cif along with the .mp4.
		assertFalse(new File(dir, "101.mp4").exists() || new File(dir, "101.smi").exists() || new File(dir, "101.cif").exists());
		// The same adapter drops the row in place, leaving only 102.
		assertEquals(1, rows(list).getCount());

		click(cache, R.id.setup_cache_delete_all_delete_button);
		confirmLatestDialog();
		// After delete-all, the screen swaps in the empty-list adapter asynchronously, so the test
		// waits for that before checking the file.
		await(() -> rows(list) instanceof CacheDeleteEmptyListAdapter);
		assertFalse(new File(dir, "102.mp4").exists());
	}

	@Test
	public void storageChangeKeepsOrClearsTheOldFiles() throws Exception {
		// a device with an SD card beside its own storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Adds one extra external directory so the storage list has two entries.
		ShadowEnvironment.addExternalDir("sdcard1");
		File phone = Storages.getBaseStorageDirectory();
		// No one is signed in here, so the video goes under the anonymous user's contents on the
		// phone's storage.
		write(new File(Storages.getFilesDirectory(phone), "anonymous/contents/101.mp4"), "video");
		Fragment storage = open(R.id.setup_storage_change_preference);
		ListView list = (ListView) storage.getView().findViewById(R.id.setup_storage_change_listview);
		ListAdapter adapter = rows(list);
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals(mActivity.getString(R.string.default_storage), ((TextView) row.findViewById(R.id.storage_name_textview)).getText().toString());
		assertTrue(((RadioButton) row.findViewById(R.id.storage_radiobutton)).isChecked());
		assertTrue(((TextView) row.findViewById(R.id.storage_size_textview)).getText().toString().matches(".*[0-9.]+[KMGT]B.*"));
		// The card's directory is read from item 1 so the setting can later be compared with it.
		File card = ((StorageChangeItem) adapter.getItem(1)).getDirectory();

		// cancel: the phone's storage stays
		list.performItemClick(null, 2, 2);
		// Item 1 is clicked at list position 2: with two items, that position only reaches the
		// card when one header row comes first.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertEquals(phone.getPath(), Settings.getInstance().getBaseStorageDirectoryPath());

		// confirm without keeping the files: the card is used and the old files go
		list.performItemClick(null, 2, 2);
		// The confirm button is the choice that drops the old files. The base storage path
		// switches to the card at once.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		assertEquals(card.getPath(), Settings.getInstance().getBaseStorageDirectoryPath());
		// The old files are removed in the background, so the test waits until the phone's files
		// directory is gone.
		await(() -> !Storages.getFilesDirectory(phone).exists());
		// The radio button moves to the card's row in the same adapter.
		assertTrue(((StorageChangeItem) adapter.getItem(1)).getIsChecked());
	}

	/** A coupon the user registered, as the CMS keeps it. */
	private void registered(String code, String email, String status) throws Exception {
		// Stores the record under its code. The status is passed through: the tests use "R" for a
		// registered coupon and "U" for a used one. Whether a coupon shows as expired depends on
		// the code's own data, since one registered with "R" still shows expired.
		mCms.couponRegistrations.put(code, new JSONObject().put("email", email).put("device_id", "d")
				.put("status", status).put("reg_date", "20240101").put("reg_time", "120000"));
	}

	@Test
	public void couponIsUsedOnItsContent() throws Exception {
		signIn(mCms, "coupon-user@example.com");
		registered("WELCM-2026-GIFT", "coupon-user@example.com", "R");
		Fragment coupons = open(R.id.setup_coupon_management_preference);
		ListView list = (ListView) coupons.getView().findViewById(R.id.couponListView);
		// The coupon list comes from the CMS, so the test waits for the one registered coupon to
		// appear.
		await(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The valid period comes from the coupon's data and is shown with dots between year, month
		// and day.
		assertEquals("2099.12.31", ((TextView) row.findViewById(R.id.valid_period)).getText().toString());
		assertEquals(mActivity.getString(R.string.setup_coupon_usable), ((TextView) row.findViewById(R.id.status)).getText().toString());

		// A usable row opens a CouponDialog. Its confirm button uses the coupon on its content.
		row.performClick();
		((CouponDialog) ShadowDialog.getLatestDialog()).getConfirm().performClick();
		await(() -> mActivity.getString(R.string.success_use_coupon).equals(ShadowToast.getTextOfLatestToast()));
		// Using this coupon records a purchase of movie_101 for the user on the server.
		assertEquals("movie_101", mCms.purchases.get("coupon-user@example.com").get(0).getString("product_id"));
		// After use, the list reloads and the same row's status changes to used.
		await(() -> mActivity.getString(R.string.setup_coupon_used).equals(
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText().toString()));
	}

	/** The code's three parts, typed into the coupon screen's three fields. */
	private static void enterCode(Fragment coupons, String... parts) {
		// Fills the fields in order. `parts` needs at least three entries, or the loop throws
		// ArrayIndexOutOfBoundsException.
		int[] fields = { R.id.couponDigitNumber_01, R.id.couponDigitNumber_02, R.id.couponDigitNumber_03 };
		for (int i = 0; i < fields.length; i++) {
			((EditText) coupons.getView().findViewById(fields[i])).setText(parts[i]);
		}
	}

	@Test
	public void couponCodeMustBeFiveFourFourAndKnown() throws Exception {
		signIn(mCms, "coupon-code@example.com");
		Fragment coupons = open(R.id.setup_coupon_management_preference);
		// Waits for the loading indicator to go away. The user has no coupons, so the empty-list
		// view must then be visible.
		await(() -> coupons.getView().findViewById(R.id.loadCoupon).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, coupons.getView().findViewById(R.id.noCouponList).getVisibility());
		// The three codes have parts of 4-4-4, 5-3-4 and 5-4-0 characters. Each fails the 5-4-4
		// rule and is rejected on the device with an error toast, so no await is needed.
		String[][] wrong = { { "ABCD", "1234", "5678" }, { "ABCDE", "123", "5678" }, { "ABCDE", "1234", "" } };
		for (String[] code : wrong) {
			enterCode(coupons, code);
			click(coupons, R.id.setup_register_button);
			assertEquals(mActivity.getString(R.string.setup_coupon_error), ShadowToast.getTextOfLatestToast());
		}
		enterCode(coupons, "ABCDE", "1234", "5678");
		click(coupons, R.id.setup_register_button);
		await(() -> mActivity.getString(R.string.no_exist_coupon_code).equals(ShadowToast.getTextOfLatestToast()));
		// A well-formed code reaches the server with its parts joined by hyphens. The server
		// answers that the code does not exist.
		assertTrue(mCms.requests.toString().contains("code=ABCDE-1234-5678"));

		enterCode(coupons, "WELCM", "2026", "GIFT");
		// Removes this known code's existing registration so the signed-in user can register it.
		mCms.couponRegistrations.remove("WELCM-2026-GIFT");
		click(coupons, R.id.setup_register_button);
		await(() -> mActivity.getString(R.string.success_register_coupon).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("coupon-code@example.com", mCms.couponRegistrations.get("WELCM-2026-GIFT").getString("email"));
		// an account the CMS no longer knows (success cleared the code)
		mCms.users.remove("coupon-code@example.com");
		// The same code is sent for a user the CMS has dropped. The answer is the unknown-user
		// toast.
		enterCode(coupons, "WELCM", "2026", "GIFT");
		click(coupons, R.id.setup_register_button);
		await(() -> mActivity.getString(R.string.no_exist_user_id).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void couponActivityShowsExpiredAndUsedCoupons() throws Exception {
		signIn(mCms, "coupon-states@example.com");
		registered("OLDCP-2020-LAST", "coupon-states@example.com", "R");
		registered("WELCM-2026-GIFT", "coupon-states@example.com", "U");
		// Opens the coupon activity directly instead of going through SetupActivity's menu.
		Activity activity = Robolectric.buildActivity(CouponManageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.couponListView);
		await(() -> list.getAdapter().getCount() == 2);
		StringBuilder states = new StringBuilder();
		// The row order is not assumed. Both statuses are joined with '|' and checked with
		// contains, and the joined text doubles as the failure message.
		for (int i = 0; i < 2; i++) {
			states.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.status)).getText()).append('|');
		}
		assertTrue(states.toString(), states.toString().contains(activity.getString(R.string.setup_coupon_expired)));
		assertTrue(states.toString(), states.toString().contains(activity.getString(R.string.setup_coupon_used)));
		// neither row can be used
		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(1, null, list).performClick();
		// A null latest dialog means no dialog was shown at any point in this test, so neither
		// click opened one.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
