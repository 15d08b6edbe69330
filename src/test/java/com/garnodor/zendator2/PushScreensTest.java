/*
 * Exercises the app's push-related screens under Robolectric, with GlobalApplication as the
 * application. It covers a forced update raised by MainActivity, the full-banner dialog, the push
 * dialog's two buttons, and GCMIntentService handling a message, a banner, a registration and the
 * user's off switch. Activities started by the code under test are read back from Robolectric's
 * started-activity queue through next or deliver, and their component and extras are checked.
 */
package com.garnodor.zendator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.AppUpdateActivity;
import com.garnodor.zendator.cms.model.FullBanner;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.google.android.gcm.GCMBaseIntentService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standin.StandIns;

/** The app-update screen, the full banner, the push dialog and the GCM service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class PushScreensTest {

	/**
	 * Pops the next activity the given activity started, or null when it started none; each call
	 * consumes one queue entry.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void forcedUpdateOpensTheStoreAndAnswersItsCaller() {
		StandIns.cms();
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		// With the update flag set and managed version 2.0, MainActivity's setup starts
		// AppUpdateActivity straight away, so that is the first started activity.
		Settings.getInstance().setUpdateState(true);
		Settings.getInstance().setMngAppVersion("2.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent update = next(main);
		assertEquals(AppUpdateActivity.class.getName(), update.getComponent().getClassName());

		AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class, update).setup().get();
		assertTrue(((TextView) activity.findViewById(R.id.updateMessage)).getText().toString().contains("2.0"));
		// Back is consumed, since onKeyDown returns true, so a forced update cannot be left with
		// the back key.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.findViewById(R.id.updateButton).performClick();
		// The update button opens the store page for the app's id and reports RESULT_OK to the
		// caller.
		assertEquals("market://details?id=tutoring.app", next(activity).getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// A fresh instance from the same intent is needed, because the first one has already set
		// its result.
		activity = Robolectric.buildActivity(AppUpdateActivity.class, update).setup().get();
		activity.findViewById(R.id.cancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullBannerOpensItsContentOnTouch() {
		FullBanner banner = new FullBanner();
		banner.setTitle("This week");
		banner.setBannerImg("http://127.0.0.1/img/101-wide.png");
		banner.setContentId("101");
		banner.setContentType("M");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullBannerDialogActivity.class).putExtra("fullbanner", banner);
		FullBannerDialogActivity activity = Robolectric.buildActivity(FullBannerDialogActivity.class, intent).setup().get();
		assertEquals("This week", ((TextView) activity.findViewById(R.id.banner_title_textView)).getText().toString());

		// A single ACTION_UP at (5, 5) on the web view counts as a touch. It starts MainActivity
		// with the banner's content id and the push flag, then finishes the dialog.
		activity.findViewById(R.id.full_banner_webView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent main = next(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("101", main.getStringExtra("contentId"));
		assertTrue(main.getBooleanExtra("push", false));
		assertTrue(activity.isFinishing());

		// a click opens the same content
		activity = Robolectric.buildActivity(FullBannerDialogActivity.class, intent).setup().get();
		// The first activity is already finishing, so a new one tests the click path on its own.
		activity.findViewById(R.id.full_banner_webView).performClick();
		assertEquals("101", next(activity).getStringExtra("contentId"));
	}

	@Test
	public void pushDialogOpensLoginOrTheRunningApp() {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), GCMDialogActivity.class)
				.putExtra("title", "New movie").putExtra("msg", "Night Train is here").putExtra("seasonId", "201");
		GCMDialogActivity dialog = Robolectric.buildActivity(GCMDialogActivity.class, push).setup().get();
		assertEquals("Night Train is here", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// Without currentTask, send routes through LoginActivity and carries seasonId along.
		dialog.findViewById(R.id.send).performClick();
		Intent login = next(dialog);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("201", login.getStringExtra("seasonId"));
		assertTrue(dialog.isFinishing());

		// new Intent(push) copies the extras, so the original push intent stays without
		// currentTask for the third case. With the flag set, send goes straight to MainActivity
		// with runningTaskFlag.
		dialog = Robolectric.buildActivity(GCMDialogActivity.class, new Intent(push).putExtra("currentTask", true)).setup().get();
		dialog.findViewById(R.id.send).performClick();
		Intent main = next(dialog);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("runningTaskFlag", false));

		dialog = Robolectric.buildActivity(GCMDialogActivity.class, push).setup().get();
		dialog.findViewById(R.id.submit).performClick();
		// Submit only closes the dialog and starts nothing.
		assertNull(next(dialog));
		assertTrue(dialog.isFinishing());
	}

	/** GCM's broadcast, as the platform sends it to this app; the library's receiver starts the app's service. */
	private static Intent deliver(Intent intent) {
		Application context = RuntimeEnvironment.getApplication();
		ShadowApplication app = shadowOf(context);
		// The copy leaves the caller's intent unchanged so it can be delivered again. Idling the
		// main looper lets the receiver run and queue the service start.
		context.sendBroadcast(new Intent(intent).addCategory(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The service is built from the intent the receiver started and is given one start
		// command, with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, app.getNextStartedService()).create().startCommand(0, 1);
		// The started activity is not necessarily queued by the time startCommand returns, so the
		// queue is polled for up to 3 s. Null comes back when nothing starts in that time, so a
		// suppressed push costs the full wait.
		long end = System.currentTimeMillis() + 3000;
		Intent started;
		while ((started = app.getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			await(() -> true);
		}
		return started;
	}

	@Test
	public void gcmServiceShowsPushesKeepsItsIdAndHonoursTheSwitch() {
		// This message is delivered again at the end; deliver copies it, so reusing the same
		// intent is harmless.
		Intent message = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "Hello").putExtra("msg", "New lessons");
		Intent dialog = deliver(message);
		assertEquals(GCMDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("New lessons", dialog.getStringExtra("msg"));

		// A banner_img extra turns the push into a FullBanner, which is passed to
		// FullBannerDialogActivity under the fullbanner extra.
		Intent banner = deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("banner_img", "img/101-wide.png")
				.putExtra("title", "This week").putExtra("content_id", "101").putExtra("content_type", "M"));
		assertEquals(FullBannerDialogActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("101", ((FullBanner) banner.getSerializableExtra("fullbanner")).getContentId());

		// The returned intent is not used; the registration id is checked in Settings instead.
		deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", Settings.getInstance().getRegistrationId(RuntimeEnvironment.getApplication()));

		// the user turns pushes off in the main screen's settings menu
		StandIns.cms();
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings menu item opens the preference UI, and idling lets it appear before the
		// checkbox is looked up on the main activity.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) main.findViewById(R.id.chk_setup_push_service_preference)).setChecked(false);
		// Unchecking the push checkbox turns the service off, so the same message now starts
		// nothing.
		assertNull(deliver(message));
		assertFalse(Settings.getInstance().getIsPushService());
	}
}
