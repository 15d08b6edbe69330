package com.garnodor.zendator.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.slidemenu.NoticeFragment;
import com.garnodor.zendator.slidemenu.SlideMenuActivity;
import com.garnodor.zendator.slidemenu.SlideMenuFragment;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator2.R;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.CmsServer;
import standin.StandIns;

/** The settings menu in its three hosts: SetupActivity, the main screen and the slide menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class SettingsScreensTest {
	/**
	 * Shared with SetupJobsTest through a static import, so signIn and the password tests agree on
	 * what the current password is.
	 */
	public static final String PASSWORD = "secret12";
	private CmsServer mCms;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		CmsClient.getInstance().logoutForce();
	}

	/** Signs in as the login screen does: the account, its session, this device registered, id and password kept. */
	public static void signIn(CmsServer cms, String email) {
		cms.addUser(email, PASSWORD);
		CmsClient client = CmsClient.getInstance();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		// Registers Settings' device id with the signed-in account, which is why the device screen
		// later lists exactly one device.
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		// Kept as the login screen keeps them; the menu's account row shows this id.
		Settings.getInstance().setId(email);
		Settings.getInstance().setPassword(PASSWORD);
	}

	/** The screen a host fragment shows in its container. */
	public static Fragment child(Fragment host) {
		// Runs pending main-looper work first, so a child fragment committed by setup or the last
		// click is attached before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return host.getChildFragmentManager().findFragmentById(R.id.fragment_container);
	}

	public static Fragment host(FragmentActivity activity) {
		// The outer fragment that the activity places in its container; tests cast it to the host
		// type they expect.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	public static void click(Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		// Idling after the click lets the click's fragment transaction finish, so a child() call
		// right after it sees the new screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupActivityMenuOpensEachScreenAndKeepsItsSwitches() {
		// A signed-in account is needed because the menu's account row is expected to show this
		// email.
		signIn(mCms, "menu@example.com");
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		SetupFragment setup = (SetupFragment) host(activity);
		Fragment menu = child(setup);
		assertTrue(menu instanceof SetupMenuListFragment);
		assertEquals("v" + GlobalApplication.getAppVersionName(),
				((TextView) menu.getView().findViewById(R.id.setup_app_version_textview)).getText().toString());
		assertEquals("menu@example.com", ((TextView) menu.getView().findViewById(R.id.setup_account_preference)).getText().toString());

		CheckBox charged = (CheckBox) menu.getView().findViewById(R.id.chk_setup_charged_network_preference);
		// Flipping whatever state the box is in keeps the check independent of the stored default;
		// the box writes to Settings on change, with no separate save step.
		charged.setChecked(!charged.isChecked());
		assertEquals(charged.isChecked(), Settings.getInstance().getChargeNetworkEnabled());
		((CheckBox) menu.getView().findViewById(R.id.chk_setup_push_service_preference)).setChecked(false);
		assertFalse(Settings.getInstance().getIsPushService());

		// rows and screens are parallel arrays: row i must open screen i, so both must keep the
		// same length and order.
		int[] rows = { R.id.setup_account_preference, R.id.setup_play_mode_preference, R.id.setup_device_register_preference,
				R.id.setup_storage_change_preference, R.id.setup_cache_delete_preference, R.id.setup_coupon_management_preference,
				R.id.setup_use_guide_preference, R.id.setup_faq_preference, R.id.setup_email_inquiry_preference };
		Class<?>[] screens = { AccountSetupFragment.class, PlayModeSetupFragment.class, DeviceManageSetupFragment.class,
				StorageChangeSetupFragment.class, CacheDeleteSetupFragment.class, CouponManageFragment.class,
				UseGuideSetupFragment.class, FAQSetupFragment.class, EmailInquirySetupFragment.class };
		for (int i = 0; i < rows.length; i++) {
			click(menu, rows[i]);
			assertEquals(screens[i], child(setup).getClass());
			// Back pops only the opened screen, and the menu is looked up again rather than
			// reusing the earlier reference.
			activity.onBackPressed();
			menu = child(setup);
			assertTrue(menu instanceof SetupMenuListFragment);
		}

		View logout = menu.getView().findViewById(R.id.btn_setup_account_preference);
		logout.performClick();
		// The test waits for both effects of the logout, the client signed out and the button
		// hidden, rather than checking right after the click.
		await(() -> !CmsClient.getInstance().isLogin() && logout.getVisibility() == View.GONE);
		assertEquals(null, Settings.getInstance().getPassword());
		// Once signed out, the account row starts LoginActivity with initApp set, instead of
		// opening AccountSetupFragment.
		click(menu, R.id.setup_account_preference);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("initApp", false));

		// With only the menu showing, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainScreenSettingsMenuOpensTheSettingsScreens() {
		// MainActivity is built only after Picasso's content provider is registered under the
		// authority given here.
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainFragment main = (MainFragment) host(activity);
		// The menu is reached through the settings action item. There is no signIn here, and only
		// the cache-delete and FAQ rows are tapped.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		click(child(main), R.id.setup_cache_delete_preference);
		assertEquals(CacheDeleteSetupFragment.class, child(main).getClass());
		activity.onBackPressed();
		click(child(main), R.id.setup_faq_preference);
		assertEquals(FAQSetupFragment.class, child(main).getClass());
	}

	@Test
	public void slideMenuOpensSubtitlesAndNoticeAndBackCloses() {
		signIn(mCms, "slide@example.com");
		SlideMenuActivity activity = Robolectric.buildActivity(SlideMenuActivity.class).setup().get();
		SlideMenuFragment slide = (SlideMenuFragment) host(activity);
		Fragment menu = child(slide);
		// In the slide menu, the use-guide row opens NoticeFragment rather than
		// UseGuideSetupFragment.
		click(menu, R.id.setup_subtitle_preference);
		assertEquals(SubtitleConfigFragment.class, child(slide).getClass());
		activity.onBackPressed();
		click(child(slide), R.id.setup_use_guide_preference);
		assertEquals(NoticeFragment.class, child(slide).getClass());
		activity.onBackPressed();
		click(child(slide), R.id.setup_coupon_management_preference);
		assertEquals(CouponManageFragment.class, child(slide).getClass());
		activity.onBackPressed();
		// After three screens were each popped, the slide menu's own menu list is showing again,
		// and one more back finishes the activity.
		assertTrue(child(slide) instanceof com.garnodor.zendator.slidemenu.SlideMenuSetupMenuListFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLogoutResultArrivingAfterTheMenuClosedIsDropped() {
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		// The same check runs in each host; MainActivity first needs its settings item clicked to
		// show the menu.
		Class<?>[] hosts = { SetupActivity.class, SlideMenuActivity.class, MainActivity.class };
		for (Class<?> host : hosts) {
			signIn(mCms, host.getSimpleName() + "@example.com");
			@SuppressWarnings("unchecked")
			ActivityController<FragmentActivity> controller = Robolectric.buildActivity((Class<FragmentActivity>) host).setup();
			if (host == MainActivity.class) shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
			child(host(controller.get())).getView().findViewById(R.id.btn_setup_account_preference).performClick();
			// The activity is torn down right after the logout click and before its result is
			// awaited. The test passes if nothing throws and the client still ends up signed out.
			controller.pause().stop().destroy();
			await(() -> !CmsClient.getInstance().isLogin());
		}
	}
}
