package com.garnodor.zendator.setup;

import static com.garnodor.zendator.setup.SettingsScreensTest.PASSWORD;
import static com.garnodor.zendator.setup.SettingsScreensTest.child;
import static com.garnodor.zendator.setup.SettingsScreensTest.click;
import static com.garnodor.zendator.setup.SettingsScreensTest.host;
import static com.garnodor.zendator.setup.SettingsScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CmsServer;
import standin.StandIns;

/** The settings screens opened from SetupActivity's menu and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class SetupJobsTest {
	private CmsServer mCms;
	/**
	 * Set only by open, so a test that builds its activity another way must not use it.
	 */
	private SetupActivity mActivity;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		CmsClient.getInstance().logoutForce();
	}

	/** Opens SetupActivity and taps a row of its menu, as the user does. */
	private Fragment open(int row) {
		// Each call builds a new activity and replaces mActivity, then returns the screen that the
		// tapped row put in the host's container.
		mActivity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		click(child(host(mActivity)), row);
		return child(host(mActivity));
	}

	/**
	 * setText fires the field's text watchers, so check images that depend on the typed text
	 * update without a tap.
	 */
	private static void type(Fragment screen, int id, String text) {
		((EditText) screen.getView().findViewById(id)).setText(text);
	}

	/**
	 * A depth-first search returning the first CompoundButton at or under view, or null, so the
	 * test finds the switch whether the row id names the switch itself or a layout around it.
	 */
	private static CompoundButton switchOf(View view) {
		if (view instanceof CompoundButton) {
			return (CompoundButton) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CompoundButton found = switchOf(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void confirmLatestDialog() {
		// Taps the positive button of the newest dialog; tests use it to confirm withdrawal and
		// the inquiry result.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
	}

	@Test
	public void accountTogglesAutoLoginChangesPasswordAndWithdraws() throws Exception {
		signIn(mCms, "account@example.com");
		Fragment account = open(R.id.setup_account_preference);
		// Reading the current value first lets the toggle check hold whatever the default in
		// Settings is.
		boolean autoLogin = Settings.getInstance().getAutoLogin();
		switchOf(account.getView().findViewById(R.id.account_auto_login_preference)).toggle();
		assertEquals(!autoLogin, Settings.getInstance().getAutoLogin());
		// The personal-info row expands its container in place rather than opening another screen.
		click(account, R.id.account_personal_info_preference);
		assertEquals(View.VISIBLE, account.getView().findViewById(R.id.account_personal_info_container).getVisibility());

		type(account, R.id.account_existing_password_edittext, PASSWORD);
		type(account, R.id.account_new_password_edittext, "newpass34");
		type(account, R.id.account_new_password_confirm_edittext, "newpass34");
		// The confirm check is already selected once both new-password fields match, before any
		// tap.
		assertTrue(account.getView().findViewById(R.id.account_new_password_confirm_check_imgeview).isSelected());
		click(account, R.id.account_edit_button);
		// The new password has to arrive both in Settings and in the server's user record.
		await(() -> "newpass34".equals(Settings.getInstance().getPassword()));
		assertEquals("newpass34", mCms.users.get("account@example.com").getString("password"));

		// Withdrawal is checked against the now-current password, so after the change it is the
		// new one that is typed.
		type(account, R.id.account_existing_password_edittext, "newpass34");
		click(account, R.id.account_secession_textview);
		// Withdrawal needs the dialog to be confirmed; the user record then disappears from the
		// server.
		confirmLatestDialog();
		await(() -> !mCms.users.containsKey("account@example.com"));
	}

	@Test
	public void passwordRulesStopTheChange() throws Exception {
		signIn(mCms, "rules@example.com");
		Fragment account = open(R.id.setup_account_preference);
		// A wrong current password gets the mismatch toast, even though both new fields match.
		type(account, R.id.account_existing_password_edittext, "wrong99");
		type(account, R.id.account_new_password_edittext, "newpass34");
		type(account, R.id.account_new_password_confirm_edittext, "newpass34");
		click(account, R.id.account_edit_button);
		assertEquals("비밀번호가 일치하지 않습니다. 비밀번호를 다시 입력해주세요.", ShadowToast.getTextOfLatestToast());

		type(account, R.id.account_existing_password_edittext, PASSWORD);
		// Letters only, digits only and a three-character mix are each rejected: the check image
		// stays unselected and the edit button shows the new-password toast instead of sending.
		for (String weak : new String[] { "letters", "123456", "ab1" }) {
			type(account, R.id.account_new_password_edittext, weak);
			type(account, R.id.account_new_password_confirm_edittext, weak);
			assertFalse(account.getView().findViewById(R.id.account_new_password_check_imgeview).isSelected());
			click(account, R.id.account_edit_button);
			assertEquals("새 비밀번호와 새 비밀번호 확인이 올바르게 입력했는지 확인해주세요", ShadowToast.getTextOfLatestToast());
		}
		click(account, R.id.account_secession_textview);
		// A wrong password for withdrawal gets the same mismatch toast. The server still holding
		// the original password shows that no failed attempt reached it.
		type(account, R.id.account_existing_password_edittext, "wrong99");
		click(account, R.id.account_secession_textview);
		assertEquals("비밀번호가 일치하지 않습니다. 비밀번호를 다시 입력해주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(PASSWORD, mCms.users.get("rules@example.com").getString("password"));
	}

	@Test
	public void playModeIsKeptWhenTheScreenCloses() {
		Fragment playMode = open(R.id.setup_play_mode_preference);
		// Tapping the row's container checks its radio button; Settings is read only after back
		// and an idle, since the test checks that the choice is kept when the screen closes.
		click(playMode, R.id.vertical_drive_mode_container);
		assertTrue(((CompoundButton) playMode.getView().findViewById(R.id.vertical_drive_mode_radiobutton)).isChecked());
		mActivity.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.PlayMode.VERTICAL_DRIVE, Settings.getInstance().getDefaultPlayMode());
	}

	@Test
	public void devicesAreListedDeletedAndRegistered() {
		signIn(mCms, "setup-devices@example.com");
		Fragment devices = open(R.id.setup_device_register_preference);
		ListView list = (ListView) devices.getView().findViewById(R.id.devices_listview);
		// The adapter is swapped when the server's reply arrives: DevicesListAdapter when there
		// are devices, DevicesEmptyListAdapter when there are none.
		await(() -> list.getAdapter() instanceof DevicesListAdapter);
		assertEquals(1, list.getAdapter().getCount());
		// the list and the register button only: no unformatted dialog text above them
		assertEquals(2, ((android.view.ViewGroup) list.getParent()).getChildCount());
		// The row view is built straight from the adapter so that its delete button can be tapped.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
		await(() -> list.getAdapter() instanceof DevicesEmptyListAdapter);
		assertTrue(mCms.devices.get("setup-devices@example.com").isEmpty());

		// Registering adds this device back, and the list switches to DevicesListAdapter again.
		click(devices, R.id.register_device_button);
		await(() -> list.getAdapter() instanceof DevicesListAdapter);
		assertEquals(1, mCms.devices.get("setup-devices@example.com").size());
	}

	@Test
	public void useGuideOpensItsVideoInTheYoutubeApp() {
		Fragment guide = open(R.id.setup_use_guide_preference);
		// The tap is retried inside the condition until a started activity is recorded; peek
		// leaves that intent in place for getNextStartedActivity.
		await(() -> {
			click(guide, R.id.setup_useguide_guide_play_button);
			return shadowOf(mActivity).peekNextStartedActivity() != null;
		});
		Intent video = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube:guide", video.getDataString());
		// The promotion button shows its container on the same screen.
		click(guide, R.id.setup_useguide_promotion_button);
		assertEquals(View.VISIBLE, guide.getView().findViewById(R.id.setup_useguide_promotion_container).getVisibility());
	}

	@Test
	public void faqShowsCategoriesAndFindsAKeyword() {
		Fragment faq = open(R.id.setup_faq_preference);
		ExpandableListView signup = (ExpandableListView) faq.getView().findViewById(R.id.faq_signup_listview);
		// The signup category is expected to hold one question once it has loaded.
		await(() -> signup.getExpandableListAdapter().getGroupCount() == 1);
		View group = signup.getExpandableListAdapter().getGroupView(0, false, null, signup);
		assertEquals("How do I sign up?", ((TextView) group.findViewById(R.id.faq_title_textview)).getText().toString());
		click(faq, R.id.faq_payment_button);
		assertEquals(View.VISIBLE, faq.getView().findViewById(R.id.faq_payment_listview).getVisibility());

		ExpandableListView result = (ExpandableListView) faq.getView().findViewById(R.id.faq_search_result_listview);
		EditText search = (EditText) faq.getView().findViewById(R.id.faq_search_edittext);
		search.setText("play");
		// Calling onEditorAction with the search action runs the search the way the keyboard's
		// search key would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.VISIBLE, faq.getView().findViewById(R.id.faq_search_container).getVisibility());
		assertEquals(1, result.getExpandableListAdapter().getGroupCount());
		// The null check turns a missing group into a plain assertion failure instead of a
		// NullPointerException.
		assertEquals("A video does not play.", result.getExpandableListAdapter().getGroup(0) == null ? null
				: ((com.garnodor.zendator.cms.model.FAQ) result.getExpandableListAdapter().getGroup(0)).getQuestion());

		// literal and case-sensitive: "PLAY" and ".*" find nothing
		for (String keyword : new String[] { "PLAY", ".*" }) {
			search.setText(keyword);
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			assertTrue(result.getExpandableListAdapter() instanceof FAQEmptyExpandableListAdapter);
		}
		// Back while results are showing returns to the default container and keeps
		// FAQSetupFragment, instead of leaving the screen.
		mActivity.onBackPressed();
		assertEquals(View.VISIBLE, faq.getView().findViewById(R.id.faq_default_container).getVisibility());
		assertTrue(child(host(mActivity)) instanceof FAQSetupFragment);
	}

	@Test
	public void emailInquirySendsTheQuestionWithTheDeviceBlock() {
		signIn(mCms, "inquiry@example.com");
		Fragment inquiry = open(R.id.setup_email_inquiry_preference);
		EditText question = (EditText) inquiry.getView().findViewById(R.id.setup_email_inquiry_question_edittext);
		assertEquals("inquiry@example.com",
				((EditText) inquiry.getView().findViewById(R.id.setup_email_inquiry_email_edittext)).getText().toString());
		// The question box is prefilled with a device block including the registration status, and
		// a send with only that block still gets the empty-question toast.
		await(() -> question.getText().toString().contains("Registered: YES"));
		click(inquiry, R.id.setup_email_inquiry_inquire_button);
		assertEquals("질문을 입력해주세요", ShadowToast.getTextOfLatestToast());

		// The typed question goes before the block, and the counter shows the current length
		// against a limit of 2048.
		question.setText("Where are my coupons?" + question.getText());
		assertTrue(((TextView) inquiry.getView().findViewById(R.id.setup_email_inquiry_text_count_textview)).getText().toString()
				.matches("\\(\\d+/2048\\)"));
		click(inquiry, R.id.setup_email_inquiry_inquire_button);
		// The server keeps each inquiry as the email, a colon and the question text. The device
		// block with its Model line travels in that same text.
		await(() -> mCms.inquiries.size() > 0 && mCms.inquiries.get(mCms.inquiries.size() - 1).startsWith("inquiry@example.com: Where are my coupons?"));
		assertTrue(mCms.inquiries.get(mCms.inquiries.size() - 1).contains("Model: "));
		// The result dialog is awaited until it shows a positive button; confirming it returns to
		// the menu list.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null);
		confirmLatestDialog();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(child(host(mActivity)) instanceof SetupMenuListFragment);
	}

	@Test
	public void emailInquiryNeedsALogin() {
		// With no signIn, the inquiry row shows the login-required toast and the menu stays in
		// place.
		Fragment menu = child(host(Robolectric.buildActivity(SetupActivity.class).setup().get()));
		click(menu, R.id.setup_email_inquiry_preference);
		assertEquals("로그인을 하신 후 이용할 수 있습니다", ShadowToast.getTextOfLatestToast());
		assertTrue(child(menu.getParentFragment()) instanceof SetupMenuListFragment);
	}
}
