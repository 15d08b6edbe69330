/*
 * Checks the login module's start-up and its membership screens: LoginActivity under several
 * lifecycles, the daily full banner, login, auto-login, skip, sign-up and password reset. Each
 * test runs against a CmsServer whose users, requests and password resets the assertions read. A
 * licence server started once for the class answers the DRM agent's secure-time requests; its URL
 * is set as a system property before any activity is built, and the agent is released after each
 * test. setUp forces the CmsClient singleton to log out and grants the phone-state permission, so
 * every start begins signed out and permitted. Tests needing the login form store today's date to
 * skip the banner, while banner tests clear it, and lifecycle tests hold AsyncTask work on a
 * PausedExecutorService to choose when background results land.
 */
package com.garnodor.zendator.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.ui.dialog.FullBannerDialog;
import com.garnodor.zendator.util.DateTimeUtil;
import com.garnodor.zendator2.R;
import com.privofen.ncg.server.NcgLicenceServer;
import com.privofen.ncg2.Ncg2SdkFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.CmsServer;
import standin.StandIns;

/** The module's start and its login screens against the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
	/**
	 * The password every account made here is registered with and that the forms are typed with.
	 */
	private static final String PASSWORD = "secret123";

	private static NcgLicenceServer sDrm;

	private CmsServer mCms;

	@BeforeClass
	public static void startDrmServer() throws Exception {
		sDrm = new NcgLicenceServer(0).start();
		// Set before any LoginActivity is built so the DRM agent's secure-time requests reach
		// sDrm, whose request log startAsksTheDrmAgentAndChecksTheVersion reads.
		System.setProperty("ncg.secureTimeServerUrl", sDrm.secureTimeUrl());
	}

	@AfterClass
	public static void stopDrmServer() {
		sDrm.stop();
	}

	/** The DRM agent is one for the process: each start readies it afresh. */
	@After
	public void releaseDrmAgent() {
		Ncg2SdkFactory.getNcgAgentInstance().release();
	}

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		// CmsClient is one instance across tests, so a session left by an earlier test is dropped
		// here.
		CmsClient.getInstance().logoutForce();
		// Granted so a start does not end at the permission request;
		// startWithoutThePhonePermissionEnds denies it again for its own case.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Starts the module as the launcher does. */
	private LoginActivity start(Intent intent) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
		// setup drives the activity through create, start, postCreate, resume and visible before
		// it is returned.
		return controller.setup().get();
	}

	/** The module's own launcher entry. */
	private static Intent launcher() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
		// Fails at once if the manifest does not resolve the launcher intent, so later failures
		// point at the screens rather than the manifest.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	private static LoginFragment loginFragment(LoginActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Null while the container is empty or holds another fragment, which lets await loops poll
		// this until login appears.
		return fragment instanceof LoginFragment ? (LoginFragment) fragment : null;
	}

	/** An account whose device this one is, signed out. */
	private void account(String email) {
		// Registers the user, logs in once and registers this device's id so the account knows
		// this device, then signs out and clears the saved password so no automatic login follows.
		mCms.addUser(email, PASSWORD);
		CmsClient client = CmsClient.getInstance();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		client.logoutForce();
		Settings.getInstance().setPassword(null);
	}

	/** Starts the module as the launcher does, on a day whose banner was already declined. */
	private LoginFragment startToLogin() {
		// The banner is skipped on a day already stored as declined; storing today lets the login
		// fragment appear right after the looper idles.
		Settings.getInstance().setCurrentDate(DateTimeUtil.getShortDateString());
		LoginActivity activity = start(launcher());
		shadowOf(Looper.getMainLooper()).idle();
		return loginFragment(activity);
	}

	private static void type(Fragment fragment, int id, String text) {
		EditText field = (EditText) fragment.getView().findViewById(id);
		// the user taps the field first
		shadowOf(fragment.getActivity()).setCurrentFocus(field);
		field.setText(text);
	}

	private static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
	}

	private static Intent startedNext(Activity activity) {
		// Starting the next activity is asynchronous; waiting on peek first keeps
		// getNextStartedActivity, which removes the intent, from returning null.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startAsksTheDrmAgentAndChecksTheVersion() {
		// Cleared so the assertion below can only pass once start has fetched and stored the
		// version 1.0.
		Settings.getInstance().setMngAppVersion("");
		LoginFragment login = startToLogin();
		assertNotNull(login);
		// the agent asks the secure-time server (the stand-in refuses every app) unless an earlier start readied it
		assertTrue(sDrm.requests().toString().contains("appid=tutoring.app")
				|| Ncg2SdkFactory.getNcgAgentInstance().isInitialized());
		await(() -> "1.0".equals(Settings.getInstance().getMngAppVersion()));
		assertFalse(Settings.getInstance().getUpdateState());
	}

	@Test
	public void anOfflineStartLeftForTheBackgroundKeepsTheForcedUpdateAndShowsLoginOnReturn() {
		Settings.getInstance().setMngAppVersion("2.0");
		Settings.getInstance().setUpdateState(true);
		Settings.getInstance().setCurrentDate("");
		// No active network, so the start's version check cannot reach the CMS.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now queue on this executor and run only at runAll, here after the activity
		// has already stopped.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The background work finishes while the activity is stopped; the stored version 2.0 and
		// the forced update flag must survive it.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2.0", Settings.getInstance().getMngAppVersion());
		assertTrue(Settings.getInstance().getUpdateState());
		// Coming back to the foreground must still show the login fragment although the work ended
		// in the background.
		controller.restart().resume();
		assertNotNull(loginFragment(controller.get()));
	}

	@Test
	public void aDayWithoutABannerGoesStraightToLogin() {
		Settings.getInstance().setCurrentDate("");
		JSONObject banner = mCms.fullBanner;
		// With no banner object the server has none to give; it is restored in finally so a
		// failure here leaves the banner in place.
		mCms.fullBanner = null;
		try {
			LoginActivity activity = start(launcher());
			await(() -> loginFragment(activity) != null);
			// getLatestDialog may be null, in which case the instanceof test is simply false.
			assertFalse(ShadowDialog.getLatestDialog() instanceof FullBannerDialog);
		} finally {
			mCms.fullBanner = banner;
		}
	}

	@Test
	public void turningTheScreenWhileTheBannerLoadsShowsOneBannerThatLeadsToLogin() {
		Settings.getInstance().setCurrentDate("");
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
		// recreate rebuilds the activity while the first banner request is still held on the
		// executor; after it runs, exactly one showing banner may exist.
		controller.recreate();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof FullBannerDialog && d.isShowing()).count());
		((FullBannerDialog) ShadowDialog.getLatestDialog()).getCloseButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(loginFragment(controller.get()));
	}

	@Test
	public void aSignUpResultReachesTheLoginScreenRebuiltWhileSignUpWasOpen() {
		Settings.getInstance().setCurrentDate(DateTimeUtil.getShortDateString());
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
		Bundle state = new Bundle();
		// The first start skips the banner; its state is saved and the activity destroyed as when
		// the system reclaims it while sign-up is open.
		controller.pause().saveInstanceState(state).stop().destroy();
		// Cleared so the rebuilt activity would want a banner; the sign-up result must still reach
		// its login screen.
		Settings.getInstance().setCurrentDate("");
		// Rebuilt from the saved bundle but not resumed, so the result below arrives before
		// resume, the order Android delivers results in.
		controller = Robolectric.buildActivity(LoginActivity.class, launcher()).create(state).start().restoreInstanceState(state).postCreate(state);
		// sign-up's request code
		controller.get().onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("id", "new@example.com"));
		controller.resume();
		assertEquals("new@example.com", ((EditText) loginFragment(controller.get()).getView().findViewById(R.id.login_id_edittext)).getText().toString());
	}

	@Test
	public void theDailyBannerCanBeDeclinedForTheDay() {
		Settings.getInstance().setCurrentDate("");
		LoginActivity activity = start(launcher());
		await(() -> ShadowDialog.getLatestDialog() instanceof FullBannerDialog);
		FullBannerDialog banner = (FullBannerDialog) ShadowDialog.getLatestDialog();
		assertEquals("This week", ((TextView) banner.findViewById(R.id.message)).getText().toString());
		// The banner is fetched by this POST, which the server records verbatim.
		assertTrue(mCms.requests.contains("POST /api/v.1.0/app/data/getfbanner1"));

		// Ticking the day checkbox closes the banner and stores today's date, the same value
		// startToLogin sets to skip it.
		banner.getDateCheckBannerCheckBox().setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(banner.isShowing());
		assertEquals(DateTimeUtil.getShortDateString(), Settings.getInstance().getCurrentDate());
		assertNotNull(loginFragment(activity));
	}

	@Test
	public void aBannerTapOpensItsContentAfterLogin() {
		Settings.getInstance().setCurrentDate("");
		LoginActivity activity = start(launcher());
		await(() -> ShadowDialog.getLatestDialog() instanceof FullBannerDialog);
		FullBannerDialog banner = (FullBannerDialog) ShadowDialog.getLatestDialog();
		// An ACTION_UP at 10,10 on the banner's web view counts as a tap; the banner's content id
		// 101 is carried into the login fragment's arguments.
		banner.getBannerWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		LoginFragment login = loginFragment(activity);
		assertEquals("101", login.getArguments().getString("contentId"));

		// Skipping after that tap hands the content id, type M and push flag to the main screen so
		// it can open the content.
		click(login, R.id.login_jumpstep_button);
		Intent main = startedNext(activity);
		assertEquals("101", main.getStringExtra("contentId"));
		assertEquals("M", main.getStringExtra("contentType"));
		assertTrue(main.getBooleanExtra("push", false));
	}

	@Test
	public void startWithoutThePhonePermissionEnds() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		LoginActivity activity = start(launcher());
		// Request code 1 with a denial is fed in directly as the permission dialog's answer; the
		// activity must finish.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginOpensTheMainScreen() {
		account("login@example.com");
		LoginFragment login = startToLogin();
		type(login, R.id.login_id_edittext, "login@example.com");
		type(login, R.id.login_password_edittext, PASSWORD);
		click(login, R.id.login_button);
		// Only after the CMS accepts the login is the main activity started, and the client must
		// report itself signed in.
		assertEquals(MainActivity.class.getName(), startedNext(login.getActivity()).getComponent().getClassName());
		assertTrue(CmsClient.getInstance().isLogin());
	}

	@Test
	public void wrongPasswordsAndUnknownIdsAreTold() {
		account("wrong@example.com");
		LoginFragment login = startToLogin();
		type(login, R.id.login_id_edittext, "wrong@example.com");
		type(login, R.id.login_password_edittext, "other-pass1");
		click(login, R.id.login_button);
		// A wrong password gives this toast and empties the password field.
		await(() -> "패스워드가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) login.getView().findViewById(R.id.login_password_edittext)).getText().toString());

		type(login, R.id.login_id_edittext, "nobody@example.com");
		type(login, R.id.login_password_edittext, PASSWORD);
		click(login, R.id.login_button);
		// An unknown id gives its own toast; neither failure starts another activity.
		await(() -> "등록되지 않는 아이디 입니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login.getActivity()).peekNextStartedActivity());
	}

	@Test
	public void savedAccountLogsInByItself() {
		account("auto@example.com");
		Settings.getInstance().setId("auto@example.com");
		Settings.getInstance().setPassword(PASSWORD);
		// Saved id, password and auto-login flag let the login fragment sign in with no tap.
		Settings.getInstance().setAutoLogin(true);
		LoginFragment login = startToLogin();
		// Advances the main looper clock by 20 ms so posts delayed up to then run before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(MainActivity.class.getName(), startedNext(login.getActivity()).getComponent().getClassName());
	}

	@Test
	public void skipOpensTheMainScreenSignedOut() {
		LoginFragment login = startToLogin();
		click(login, R.id.login_jumpstep_button);
		assertEquals(MainActivity.class.getName(), startedNext(login.getActivity()).getComponent().getClassName());
		// Skip finishes the login activity and leaves the client signed out.
		assertTrue(login.getActivity().isFinishing());
		assertFalse(CmsClient.getInstance().isLogin());
	}

	private static LoginMembershipActivity membership(LoginMembershipActivity.FragmentType type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginMembershipActivity.class);
		// The fragment_type extra selects which form the membership activity shows.
		intent.putExtra("fragment_type", type);
		return Robolectric.buildActivity(LoginMembershipActivity.class, intent).setup().get();
	}

	private static Fragment shown(LoginMembershipActivity activity) {
		// Idling commits the pending fragment transaction before the container is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void signUpHandsTheNewIdBack() {
		LoginFragment login = startToLogin();
		click(login, R.id.login_signup_button);
		// Sign-up is started for a result; Robolectric does not launch it, so the test builds that
		// intent's activity itself.
		Intent signup = shadowOf(login.getActivity()).getNextStartedActivityForResult().intent;
		LoginMembershipActivity activity = Robolectric.buildActivity(LoginMembershipActivity.class, signup).setup().get();
		Fragment form = shown(activity);
		type(form, R.id.signup_id_edittext, "signup@example.com");
		type(form, R.id.signup_password_edittext, PASSWORD);
		type(form, R.id.signup_password_confirm_edittext, PASSWORD);
		// The terms link opens a dialog holding term1; it is dismissed before agreeing, as a user
		// would.
		click(form, R.id.signup_personal_info_terms_textview);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.term1));
		ShadowDialog.getLatestDialog().dismiss();
		((CheckBox) form.getView().findViewById(R.id.signup_personal_info_agree_checkbox)).setChecked(true);
		click(form, R.id.signup_button);
		await(activity::isFinishing);
		assertTrue(mCms.users.containsKey("signup@example.com"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// The result intent is handed to login by hand with request code 0, the step the framework
		// would take.
		login.onActivityResult(0, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		assertEquals("signup@example.com", ((EditText) login.getView().findViewById(R.id.login_id_edittext)).getText().toString());
	}

	@Test
	public void signUpWithARegisteredAddressIsRefused() {
		// Registered first so the sign-up below meets an existing address.
		mCms.addUser("taken@example.com", PASSWORD);
		Fragment form = shown(membership(LoginMembershipActivity.FragmentType.SIGNUP));
		type(form, R.id.signup_id_edittext, "taken@example.com");
		type(form, R.id.signup_password_edittext, PASSWORD);
		type(form, R.id.signup_password_confirm_edittext, PASSWORD);
		((CheckBox) form.getView().findViewById(R.id.signup_personal_info_agree_checkbox)).setChecked(true);
		click(form, R.id.signup_button);
		String taken = form.getString(R.string.existed_already_email);
		await(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void findPasswordSendsTheResetThenLogsIn() {
		account("forgot@example.com");
		LoginMembershipActivity activity = membership(LoginMembershipActivity.FragmentType.FIND_PASSWORD_STEP1);
		Fragment step1 = shown(activity);
		type(step1, R.id.find_password_id_edittext, "forgot@example.com");
		click(step1, R.id.find_password_button);
		// Step two replaces step one only after the reset request, which the server records under
		// the address.
		await(() -> shown(activity) instanceof FindPasswordStep2Fragment);
		assertTrue(mCms.passwordResets.contains("forgot@example.com"));

		Fragment step2 = shown(activity);
		type(step2, R.id.find_password_password_edittext, PASSWORD);
		click(step2, R.id.find_password_login_button);
		// Logging in from step two finishes the membership activity with RESULT_OK.
		await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void findPasswordOfAnUnknownAddressIsTold() {
		Fragment step1 = shown(membership(LoginMembershipActivity.FragmentType.FIND_PASSWORD_STEP1));
		type(step1, R.id.find_password_id_edittext, "unknown@example.com");
		click(step1, R.id.find_password_button);
		// Read from the string resource so the expected toast follows the app's current text.
		String notFound = step1.getString(R.string.not_found_email);
		await(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
	}
}
