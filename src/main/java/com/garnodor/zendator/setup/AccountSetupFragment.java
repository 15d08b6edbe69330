/*
 * Runs the account settings screen: an auto-login switch bound to Settings, a collapsible
 * personal-info panel, password-change fields with live check indicators, and an unregister link.
 * onActivityCreated finds the views, attaches the listeners, and starts a background thread that
 * fetches the user profile into mUserInfo and then posts updateViews through mUiHandler. Saving
 * and unregistering both first compare the typed existing password with the one held in Settings.
 * Saving runs an UpdateUserThread whose result listener updates Settings and clears the fields.
 * Unregistering runs an UnregisterThread behind a progress dialog. Network calls stay off the UI
 * thread, and view changes from worker threads go back through the handler.
 */
package com.garnodor.zendator.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.anim.DropDownAnimation;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.UpdateUserThread;
import com.garnodor.zendator.cms.UpdateUserThread.OnResultListener;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.ui.login.RegionSpinnerAdapter;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator.widget.DialogSpinner;
import com.garnodor.zendator.widget.TextViewPreference;
import com.garnodor.zendator.widget.TextViewSwitchPreference;
import com.garnodor.zendator2.R;

public class AccountSetupFragment extends Fragment {
	private static final String TAG = AccountSetupFragment.class.getSimpleName();

	private TextViewSwitchPreference mAutoLoginSwitchPreference;
	private TextViewPreference mPersonalInfoPreference;
	private View mPersonalInfoContainer;
	private EditText mExistingPasswordEditText;
	private EditText mNewPasswordEditText;
	private ImageView mNewPasswordCheckImageView;
	private EditText mNewPasswordConfirmEditText;
	private ImageView mNewPasswordConfirmCheckImageView;
	private EditText mNameEditText;
	private EditText mBirthDateYearEditText;
	private EditText mBirthDateMonthEditText;
	private EditText mBirthDateDayEditText;
	private RadioGroup mSexRadioGroup;
	private EditText mTelephoneEditText;
	private DialogSpinner mRegionSpinner;
	private RegionSpinnerAdapter mRegionSpinnerAdapter;
	private TextView mUnregisterTextView;
	private Button mEditButton;

	/**
	 * Created in the constructor, so it is bound to the thread that constructs the fragment;
	 * worker threads and result callbacks post view updates through it.
	 */
	private Handler mUiHandler;

	private Thread mGetUserThread;
	/**
	 * Starts as an empty User and is filled field by field by GetUserThread on its worker thread.
	 */
	private User mUserInfo;

	public AccountSetupFragment() {
		mUiHandler = new Handler();
		mUserInfo = new User();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_account, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here rather than in onCreateView because getView() only returns the
		// inflated layout after onCreateView has returned.
		mAutoLoginSwitchPreference = (TextViewSwitchPreference) getView().findViewById(R.id.account_auto_login_preference);
		mAutoLoginSwitchPreference.setOnCheckedChangeListener(mAutoLoginCheckedChangeListener);

		mPersonalInfoPreference = (TextViewPreference) getView().findViewById(R.id.account_personal_info_preference);
		mPersonalInfoPreference.setOnClickListener(mPersonalInfoClickListener);
		mPersonalInfoContainer = getView().findViewById(R.id.account_personal_info_container);

		mExistingPasswordEditText = (EditText) getView().findViewById(R.id.account_existing_password_edittext);
		mExistingPasswordEditText.addTextChangedListener(mExistingPasswordTextWatcher);
		mNewPasswordEditText = (EditText) getView().findViewById(R.id.account_new_password_edittext);
		mNewPasswordEditText.addTextChangedListener(mNewPasswordTextWatcher);
		mNewPasswordCheckImageView = (ImageView) getView().findViewById(R.id.account_new_password_check_imgeview);
		mNewPasswordConfirmEditText = (EditText) getView().findViewById(R.id.account_new_password_confirm_edittext);
		mNewPasswordConfirmEditText.addTextChangedListener(mNewPasswordConfirmTextWatcher);
		mNewPasswordConfirmCheckImageView = (ImageView) getView().findViewById(R.id.account_new_password_confirm_check_imgeview);

		mUnregisterTextView = (TextView) getView().findViewById(R.id.account_secession_textview);
		// OR-ing in the underline flag keeps the paint flags the TextView already had.
		mUnregisterTextView.setPaintFlags(mUnregisterTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mUnregisterTextView.setOnClickListener(mUnregisterTextClickListener);

		mEditButton = (Button) getView().findViewById(R.id.account_edit_button);
		mEditButton.setOnClickListener(mEditButtonClickListener);

		// A new profile fetch starts each time the activity is created; onDestroy interrupts it if
		// it is still running.
		mGetUserThread = new GetUserThread();
		mGetUserThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume keeps the switch in step with the auto-login value in Settings even
		// if it changed while this screen was paused.
		updateViews();
	}

	private void updateViews() {
		mAutoLoginSwitchPreference.setChecked(Settings.getInstance().getAutoLogin());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// interrupt only sets the flag that GetUserThread checks before and after its fetch, so a
		// result that arrives after destruction is dropped rather than applied.
		if (mGetUserThread.isAlive()) {
			mGetUserThread.interrupt();
	    }
	}

	  @Override
	  public void onStart() {
	    super.onStart();
	    // The analytics session is opened in onStart and closed in onStop, so each visible period
	    // of the screen counts as one session.
	    FlurryAgent.onStartSession(this.getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this.getActivity().getBaseContext());
	  }

	// ----------------------------------------------------------------------
	// Event Listener
	// ----------------------------------------------------------------------
	private OnCheckedChangeListener mAutoLoginCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choice is written to Settings at once; there is no separate save step for
			// auto-login.
			Settings.getInstance().setAutoLogin(isChecked);
		}
	};

	private OnClickListener mPersonalInfoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the panel: when it is visible it collapses with a decelerating drop-down
			// animation, otherwise it expands with an accelerating one, and the preference's
			// selected state tracks whether the panel is open.
			if (mPersonalInfoContainer.getVisibility() == View.VISIBLE) {
				mPersonalInfoPreference.setSelected(false);

				Animation dropDownAnimation = new DropDownAnimation(mPersonalInfoContainer, false);
				dropDownAnimation.setInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
				mPersonalInfoContainer.startAnimation(dropDownAnimation);
			} else {
				mPersonalInfoPreference.setSelected(true);

				Animation dropDownAnimation = new DropDownAnimation(mPersonalInfoContainer, true);
				dropDownAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);
				mPersonalInfoContainer.startAnimation(dropDownAnimation);
			}
		}
	};

	private TextWatcher mExistingPasswordTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private TextWatcher mNewPasswordTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both indicators are recomputed here because editing the new password can break a
			// match that held before, e.g. confirm "abc123" matches until the new password becomes
			// "abc1234".
			if (Util.isValidPassword(s)) {
				mNewPasswordCheckImageView.setSelected(true);
			} else {
				mNewPasswordCheckImageView.setSelected(false);
			}

			String newPassword = s.toString();
			String newPasswordConfirm = mNewPasswordConfirmEditText.getText().toString();
			if (Util.isValidPassword(newPassword) && newPasswordConfirm.equals(newPassword)) {
				mNewPasswordConfirmCheckImageView.setSelected(true);
			} else {
				mNewPasswordConfirmCheckImageView.setSelected(false);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private TextWatcher mNewPasswordConfirmTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String newPassword = mNewPasswordEditText.getText().toString();
			String newPasswordConfirm = s.toString();
			// The confirm indicator needs the new password to pass isValidPassword as well as
			// match it, so two identical invalid entries never light it.
			if (Util.isValidPassword(newPassword) && newPasswordConfirm.equals(newPassword)) {
				mNewPasswordConfirmCheckImageView.setSelected(true);
			} else {
				mNewPasswordConfirmCheckImageView.setSelected(false);
			}

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private TextWatcher mBirthDateYearTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Moves focus to the month field as soon as four year digits are typed.
			if (s.length() == 4) {
				mBirthDateMonthEditText.requestFocus();
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private TextWatcher mBirthDateMonthTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// At two digits the month is range-checked: "13" is outside 1..12, so a synthetic
			// delete key removes the last digit and leaves "1"; "07" passes and focus moves to the
			// day field.
			if (s.length() == 2) {
				int monthValue = Integer.parseInt(s.toString());
				if (!(monthValue > 0 && monthValue <= 12)) {
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					mBirthDateMonthEditText.dispatchKeyEvent(keyEvent);
				} else {
					mBirthDateDayEditText.requestFocus();
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private TextWatcher mBirthDateDayTextWatcher  = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The day is checked only against 1..31, whatever the month: "32" or "00" loses its
			// last digit through a synthetic delete key, and no focus change follows a valid day.
			if (s.length() == 2) {
				int dayValue = Integer.parseInt(s.toString());
				if (!(dayValue > 0 && dayValue <= 31)) {
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					mBirthDateDayEditText.dispatchKeyEvent(keyEvent);
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private OnClickListener mUnregisterTextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The check is against the password kept in Settings, so a wrong entry is rejected
			// before any dialog or network call.
			String existingPassword = Settings.getInstance().getPassword();
			String existingPasswordEditText = mExistingPasswordEditText.getText().toString();
			if (!existingPasswordEditText.equals(existingPassword)) {
				Toast.makeText(AccountSetupFragment.this.getActivity(), "비밀번호가 일치하지 않습니다. 비밀번호를 다시 입력해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			BLDialog dialog = new BLDialog(getActivity());
			dialog.setTitle("회원탈퇴");
			dialog.setMessage("회원탈퇴는 '탈퇴하기'버튼을 누르시면 즉시 처리됩니다.\n\n탈퇴 후에는 구매하신 콘텐츠를 더 이상 이용하실 수 없으며 환불처리되지 않습니다.\n회원탈퇴를 계속 진행하시겠습니까?");
			dialog.setPositiveButton(getActivity().getString(R.string.unregister), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The unregister request starts only from the confirm button; the cancel
					// button has a null listener and just closes the dialog.
					UnregisterThread thread = new UnregisterThread();
					thread.start();
				}
			});
			dialog.setNegativeButton(getActivity().getString(R.string.cancel), null);
			dialog.show();
		}
	};

	private OnClickListener mEditButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String newPassword = mNewPasswordEditText.getText().toString();
			String newPasswordConfirmPassword = mNewPasswordConfirmEditText.getText().toString();

			// Two inputs are accepted: both new-password fields empty (no password change) or a
			// valid new password matching its confirmation. For example "" and "" passes, while
			// "abc" and "" fails with the check toast.
			if ((Util.isEmpty(newPassword) && Util.isEmpty(newPasswordConfirmPassword))
					|| (Util.isValidPassword(newPassword) && newPassword.equals(newPasswordConfirmPassword))) {
				String existingPassword = Settings.getInstance().getPassword();
				if (mExistingPasswordEditText.getText().toString().equals(existingPassword)) {
					// A fresh User is sent, so the password is the only field this code sets on
					// it; with no password change the User goes out with nothing set here.
					User user = new User();

					// The same test is repeated to tell the two accepted cases apart, and only the
					// password-change case sets the password.
					if (Util.isValidPassword(newPassword) && newPassword.equals(newPasswordConfirmPassword)) {
						user.setPassword(newPassword);
					}

					UpdateUserThread thread = new UpdateUserThread(getActivity(), user);
					thread.setOnUserResultListener(mUserResultListener);
					thread.start();
				} else if (mExistingPasswordEditText.getText().toString().length() == 0) {
					Toast.makeText(getActivity(), "비밀번호를 입력하세요", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "비밀번호가 일치하지 않습니다. 비밀번호를 다시 입력해주세요.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "새 비밀번호와 새 비밀번호 확인이 올바르게 입력했는지 확인해주세요", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private OnResultListener mUserResultListener = new OnResultListener() {
		@Override
		public void onResult(final User user) {
			// The result is ignored once the fragment is detached; the toast uses the application
			// context so it does not depend on the activity.
			if (AccountSetupFragment.this.getActivity() == null) {
				return;
			}

			final Context context = GlobalApplication.getGlobalApplicationContext();

			// Posting to mUiHandler makes the toast and field edits run on the handler's thread.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, user != null ? "회원정보가 변경되었습니다." : "회원정보 변경이 실패했습니다.", Toast.LENGTH_SHORT).show();

					if (user != null) {
						// 비밀번호 변경
						String newPassword = mNewPasswordEditText.getText().toString();
						String newPasswordConfirmPassword = mNewPasswordConfirmEditText.getText().toString();
						if (Util.isValidPassword(newPassword) && newPassword.equals(newPasswordConfirmPassword)) {
							Settings.getInstance().setPassword(newPassword);
						}

						// 입력란 비우기
						mExistingPasswordEditText.setText("");
						// Clearing the fields also fires the password watchers, which turn both
						// check indicators off.
						mNewPasswordEditText.setText("");
						mNewPasswordConfirmEditText.setText("");
					}
				}
			});
		}
	};

	// ----------------------------------------------------------------------
	// AsyncTask
	// ----------------------------------------------------------------------
	private class UnregisterThread extends AsyncTask<Void, Void, Integer> {
		/**
		 * Result codes returned by doInBackground; onPostExecute treats FAILED and CANCELED alike.
		 */
		private final int FAILED = -1;
		private final int CANCELED = 0;
		private final int SUCCESS = 1;
		private ProgressDialog mProgressDialog;

		/**
		 * start and stop wrap execute and cancel.
		 */
		public void start() {
			execute();
		}

		public void stop() {
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			// Touches outside the progress dialog do not close it, so it stays up until
			// onPostExecute dismisses it.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage("회원탈퇴를 진행중입니다...");
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Cancellation is checked only before the request; once unregister() is called it runs
			// to completion.
			if (isCancelled()) {
				return CANCELED;
			}

			if (CmsClient.getInstance().unregister()) {
				return SUCCESS;
			}

			return FAILED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before the detach check, so it is closed even when the
			// fragment is no longer attached.
			mProgressDialog.dismiss();

			if (AccountSetupFragment.this.getActivity() == null) {
				return;
			}

			switch (result) {
			case FAILED:
			case CANCELED:
				BLDialog dialog = new BLDialog(getActivity());
				dialog.setTitle("회원탈퇴");
				dialog.setMessage("회원 탈퇴를 실패했습니다.");
				dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
				dialog.show();
				break;
			case SUCCESS:
				// The existing-password field is cleared after a successful unregister.
				mExistingPasswordEditText.setText("");

				dialog = new BLDialog(AccountSetupFragment.this.getActivity());
				dialog.setTitle("회원탈퇴");
				dialog.setMessage("회원 탈퇴가 성공적으로 완료되었습니다.");
				dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
				dialog.show();
				break;
			}
		}
	}

	private class GetUserThread extends Thread {
		@Override
		public void run() {
			// The interrupt flag is checked both before and after the blocking fetch, so an
			// interrupt during the fetch still stops the result from being applied.
			if (isInterrupted()) {
				return;
			}

			User user = CmsClient.getInstance().getUserInfo();
			if (isInterrupted()) {
				return;
			}

			if (user != null) {
				// Fields are copied into the existing mUserInfo object rather than replacing the
				// reference; a null fetch result leaves it unchanged and posts nothing.
				mUserInfo.setName(user.getName());
				mUserInfo.setBirthday(user.getBirthday());
				mUserInfo.setSex(user.getSex());
				mUserInfo.setTelephone(user.getTelephone());
				mUserInfo.setRegion(user.getRegion());

				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateViews();
					}
				});
			}
		}
	}
}
