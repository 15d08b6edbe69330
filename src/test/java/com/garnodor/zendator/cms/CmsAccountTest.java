/*
 * Runs account and device jobs through the CmsClient singleton, both by direct calls and through
 * LoginThread, UpdateDeviceThread, LogoutThread and UpdateUserThread, whose listeners hand results
 * back to the test. setUp starts a bare Activity for the threads and dialogs and forces a logout,
 * so each test starts signed out. The direct calls shown return null or false on failure and leave
 * the HTTP status in getErrorCode; thread results are caught in an AtomicReference and waited for
 * with await. The static signIn helper logs a new user in with this device registered.
 */
package com.garnodor.zendator.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.Sex;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.dialog.WebViewDialog;
import com.garnodor.zendator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.CmsServer;
import standin.StandIns;

/** Account and device jobs through CmsClient and its threads against the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class CmsAccountTest {
	/**
	 * The password for users added through signIn and in most tests.
	 */
	static final String PASSWORD = "secret123";

	private CmsServer mCms;
	private Activity mActivity;
	private CmsClient mClient;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		// A plain Activity gives the threads and their dialogs somewhere to show.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mClient = CmsClient.getInstance();
		mClient.logoutForce();
	}

	/** Signs in on the server with this device registered, as after a first login. */
	static CmsClient signIn(CmsServer cms, String email) {
		// The user must exist on the server before login can return non-null.
		cms.addUser(email, PASSWORD);
		CmsClient client = CmsClient.getInstance();
		client.logoutForce();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		// Registers the device id from Settings, so later tests start with this install on the
		// user's device list.
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		return client;
	}

	@Test
	public void loginAsksToRegisterThisDeviceAndRegistersIt() {
		mCms.addUser("first@example.com", PASSWORD);
		AtomicReference<String> result = new AtomicReference<>();
		LoginThread login = new LoginThread(mActivity, "first@example.com", PASSWORD);
		login.setOnLoginListener(new LoginThread.OnLoginListener() {
			@Override
			public void onLoginResult(int code, boolean logined, boolean validDevice) {
				result.set(code + " " + logined + " " + validDevice);
			}

			@Override
			public void onCanceled() {
				result.set("canceled");
			}
		});
		login.start();
		// The login thread stops at the device registration dialog; pressing yes lets it go on and
		// register.
		await(() -> ShadowDialog.getLatestDialog() instanceof DeviceRegisterDialog);
		pressYes(ShadowDialog.getLatestDialog());
		await(() -> result.get() != null);

		// Result code 0, logged in, device valid.
		assertEquals("0 true true", result.get());
		assertTrue(mClient.isLogin());
		// The server now lists this device first for the user, and Settings keeps the signed-in
		// id.
		assertEquals(Settings.getInstance().getDeviceId(),
				mCms.devices.get("first@example.com").get(0).optString("device_id"));
		assertEquals("first@example.com", Settings.getInstance().getId());
	}

	@Test
	public void loginReportsUnknownIdAndWrongPassword() {
		mCms.addUser("known@example.com", PASSWORD);
		// An unknown e-mail gives 404 and a wrong password 403; both return null and leave the
		// client signed out.
		assertNull(mClient.login("nobody@example.com", PASSWORD, "KR"));
		assertEquals(404, mClient.getErrorCode());
		assertNull(mClient.login("known@example.com", "wrong-pass1", "KR"));
		assertEquals(403, mClient.getErrorCode());
		assertFalse(mClient.isLogin());
	}

	@Test
	public void secondDeviceIsRegisteredAndTheOtherUnregistered() {
		signIn(mCms, "devices@example.com");
		String mine = Settings.getInstance().getDeviceId();
		// A direct call with a second id adds it, giving two devices.
		List<Device> devices = mClient.updateDevices("google-tablet", null, null);
		assertEquals(2, devices.size());

		AtomicReference<List<Device>> result = new AtomicReference<>();
		// Run with the second id, the thread leaves one device, the one this install registered.
		UpdateDeviceThread thread = new UpdateDeviceThread(mActivity, null, "google-tablet", null);
		thread.setOnUpdateDeviceListener(result::set);
		thread.start();
		await(() -> result.get() != null);

		assertEquals(1, result.get().size());
		assertEquals(mine, mClient.getDevices().get(0).getId());
		assertTrue(mClient.isDeviceRegistered(mine));
	}

	@Test
	public void logoutEndsTheSession() {
		signIn(mCms, "logout@example.com");
		AtomicReference<Boolean> result = new AtomicReference<>();
		LogoutThread logout = new LogoutThread(mActivity);
		logout.setOnLogoutResultListener(result::set);
		logout.start();
		await(() -> result.get() != null);

		assertTrue(result.get());
		assertFalse(mClient.isLogin());
		// Logout clears the cached user info as well as the session.
		assertNull(mClient.getUserInfo());
	}

	@Test
	public void signUpEditAccountAndWithdraw() {
		User user = new User();
		user.setEmail("new@example.com");
		user.setPassword(PASSWORD);
		user.setName("New");
		assertTrue(mClient.signup(user));
		assertFalse("a second sign-up of one e-mail is refused", mClient.signup(user));
		assertEquals(400, mClient.getErrorCode());

		assertNotNull(mClient.login("new@example.com", PASSWORD, "KR"));
		// The signed-in user is edited here and sent through UpdateUserThread.
		User edit = mClient.getUserInfo();
		edit.setName("Renamed");
		edit.setSex(Sex.FEMALE);
		edit.setBirthday("2000-02-03T00:00:00Z");
		edit.setPassword("changed123");
		AtomicReference<User> result = new AtomicReference<>();
		UpdateUserThread thread = new UpdateUserThread(mActivity, edit);
		thread.setOnUserResultListener(result::set);
		thread.start();
		await(() -> result.get() != null);

		User read = mClient.getUserInfo();
		assertEquals("Renamed", read.getName());
		assertEquals(Sex.FEMALE, read.getSex());
		assertEquals("2000-02-03T00:00:00Z", read.getBirthday());
		// Name, sex and birthday come back from the client after the update, and the server holds
		// the new password.
		assertEquals("changed123", mCms.users.get("new@example.com").optString("password"));

		// unregister withdraws the account, and the server drops the user.
		assertTrue(mClient.unregister());
		assertFalse(mCms.users.containsKey("new@example.com"));
	}

	@Test
	public void passwordResetIsSentToKnownAddressesOnly() {
		mCms.addUser("reset@example.com", PASSWORD);
		assertTrue(mClient.resetPassword("reset@example.com"));
		assertTrue(mCms.passwordResets.contains("reset@example.com"));
		assertFalse(mClient.resetPassword("unknown@example.com"));
		assertEquals(404, mClient.getErrorCode());
	}

	@Test
	public void ageGateVerifiesIdentityOnceThenLetsTheRatingThrough() {
		signIn(mCms, "age@example.com");
		// Before verification, a call with 3 returns false and shows an AlertDialog whose positive
		// button leads to the check page.
		assertFalse(mClient.checkWatchEnable(mActivity, 3));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		WebViewDialog check = (WebViewDialog) ShadowDialog.getLatestDialog();
		WebView page = check.getWebView();
		// The check page's answer arrives as a URL the WebViewClient intercepts; a success URL
		// with a birth date sets the check age.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "check:success:19900101");
		// The check age becomes 4 and the server stores it, after which the same call with 3
		// returns true.
		await(() -> mClient.getCheckAge() == 4);

		assertEquals(4, mCms.users.get("age@example.com").optInt("check_age"));
		assertTrue(mClient.checkWatchEnable(mActivity, 3));
	}

	private static void pressYes(android.app.Dialog dialog) {
		// The registration dialog has its own positive_button rather than an AlertDialog button.
		dialog.findViewById(R.id.positive_button).performClick();
	}
}
