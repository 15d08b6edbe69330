/*
 * Collects sign-up details on a login screen, checks them as they are typed and again on submit,
 * then registers the account in the background. Text watchers set the selected state of check
 * icons beside the id, password and confirmation fields. The signup button's listener validates
 * those fields and the terms checkbox, then starts a SignupThread. That task shows a progress
 * dialog and calls CmsClient.signup; on success it returns the email to the hosting activity and
 * finishes it. The view fields are assigned in onActivityCreated, so the watchers and listeners
 * rely on that having run first.
 */
package com.garnodor.zendator.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.DialogSpinner;
import com.garnodor.zendator2.R;

import java.io.File;

public class SignupFragment extends BaseFragment {

    private static final String TAG = SignupFragment.class.getSimpleName();

    private EditText mIdEditText;
    private ImageView mIdCheckImageView;
    private EditText mPasswordEditText;
    private ImageView mPasswordCheckImageView;
    private EditText mPasswordConfirmEditText;
    private ImageView mPasswordConfirmCheckImageView;
    private EditText mNameEditText;
    private RadioGroup mSexRadioGroup;

    private EditText mBirthDateYearEditText;
    private EditText mBirthDateMonthEditText;
    private EditText mBirthDateDayEditText;

    private DialogSpinner mRegionSpinner;
    private RegionSpinnerAdapter mRegionSpinnerAdapter;

    private EditText mTelephoneEditText;
    private CheckBox mPersonalInfoAgreeCheckBox;
    private TextView mPersonalInfoTermsTextView;

    private Button mSignupButton;

    /**
     * Holds the latest signup task so onDestroy can cancel it; each button press that passes
     * validation replaces it with a new task.
     */
    private SignupThread mSignupThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_signup, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // getView() returns the layout inflated in onCreateView, which already exists when this
        // callback runs.
        mIdEditText = (EditText) getView().findViewById(R.id.signup_id_edittext);
        mIdEditText.addTextChangedListener(mIdEditTextWatcher);
        mIdCheckImageView = (ImageView) getView().findViewById(R.id.signup_id_check_imgeview);

        mPasswordEditText = (EditText) getView().findViewById(R.id.signup_password_edittext);
        mPasswordEditText.addTextChangedListener(mPasswordTextWatcher);
        mPasswordCheckImageView = (ImageView) getView().findViewById(R.id.signup_password_check_imgeview);

        mPasswordConfirmEditText = (EditText) getView().findViewById(R.id.signup_password_confirm_edittext);
        mPasswordConfirmEditText.addTextChangedListener(mPasswordConfirmTextWatcher);
        mPasswordConfirmCheckImageView = (ImageView) getView().findViewById(R.id.signup_password_confirm_check_imgeview);

        mPersonalInfoAgreeCheckBox = (CheckBox) getView().findViewById(R.id.signup_personal_info_agree_checkbox);
        mPersonalInfoTermsTextView = (TextView) getView().findViewById(R.id.signup_personal_info_terms_textview);
        mPersonalInfoTermsTextView.setOnClickListener(mPersonalInfoTermsClickListener);

        mSignupButton = (Button) getView().findViewById(R.id.signup_button);
        mSignupButton.setOnClickListener(mSignupButtonClickListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // stop() also dismisses the task's progress dialog, so the dialog does not outlive the
        // fragment.
        if (mSignupThread != null && mSignupThread.isAlive())
            mSignupThread.stop();
    }

    private TextWatcher mIdEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            // The icon's selected state shows whether the current id text passes
            // Util.isValidEmail, and it is recomputed on every edit.
            if (Util.isValidEmail(charSequence))
                mIdCheckImageView.setSelected(true);
            else
                mIdCheckImageView.setSelected(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            if (Util.isValidPassword(charSequence))
                mPasswordCheckImageView.setSelected(true);
            else
                mPasswordCheckImageView.setSelected(false);

            // The confirmation icon is recomputed here too, because editing the password can make
            // an unchanged confirmation start or stop matching. For example, a confirmation of
            // "abc123" turns selected only once the password also reads "abc123" and that value
            // passes isValidPassword.
            String password = charSequence.toString();
            String passwordConfirm = mPasswordConfirmEditText.getText().toString();
            if (Util.isValidPassword(password) && passwordConfirm.equals(password))
                mPasswordConfirmCheckImageView.setSelected(true);
            else
                mPasswordConfirmCheckImageView.setSelected(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mPasswordConfirmTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            // This applies the same rule as the password watcher. The icon is selected only when
            // the password is valid and the confirmation equals it character for character.
            String password = mPasswordEditText.getText().toString();
            String passwordConfirm = charSequence.toString();
            if (Util.isValidPassword(password) && passwordConfirm.equals(password))
                mPasswordConfirmCheckImageView.setSelected(true);
            else
                mPasswordConfirmCheckImageView.setSelected(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mBirthDateYearTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            // Once four year characters are in, focus moves on to the month field.
            if (charSequence.length() == 4)
                mBirthDateMonthEditText.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mBirthDateMonthTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            // Only a two-character month is checked. "07" parses to 7 and moves focus to the day
            // field. "13" or "00" is out of range, so a synthetic delete key press removes the
            // character before the cursor, normally the second digit, leaving "1" or "0".
            if (charSequence.length() == 2) {
                int month = Integer.parseInt(charSequence.toString());
                if (month > 0 && month <= 12)
                    mBirthDateDayEditText.requestFocus();
                else {
                    int keyCode = KeyEvent.KEYCODE_DEL;
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    mBirthDateMonthEditText.dispatchKeyEvent(keyEvent);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mBirthDateDayTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            if (charSequence.length() == 2) {
                int day = Integer.parseInt(charSequence.toString());
                // Days 1 to 31 are kept as typed, with no per-month check, so "31" passes for any
                // month. "32" or "00" gets the same delete key treatment as the month field.
                if (day > 0 && day <= 31) {

                } else {
                    int keyCode = KeyEvent.KEYCODE_DEL;
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    mBirthDateDayEditText.dispatchKeyEvent(keyEvent);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private View.OnClickListener mPersonalInfoTermsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.d(TAG, "terms click!");

            final Point p = Util.getScreenSize();

            final Dialog dialog = new Dialog(getActivity());
            // The title bar is removed before setContentView, because window features must be
            // requested before content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.view_register_term_window, null, false);

            // text view에 scrollbar 추가
            TextView t1 = (TextView) v.findViewById(R.id.term1);
            // ScrollingMovementMethod lets each terms text scroll inside its own TextView.
            t1.setMovementMethod(new ScrollingMovementMethod());
            TextView t2 = (TextView) v.findViewById(R.id.term2);
            t2.setMovementMethod(new ScrollingMovementMethod());

            ImageButton termCloseButton = (ImageButton) v.findViewById(R.id.term_close_button);
            termCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });

            // The content is sized from the screen size, 50 narrower and 100 shorter; a 1080 by
            // 1920 screen gives 1030 by 1820.
            dialog.setContentView(v, new LinearLayout.LayoutParams(p.x - 50, p.y - 100));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(layoutParams);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    dialogInterface.dismiss();
                }
            }
            );
            dialog.show();
        }
    };

    private View.OnClickListener mSignupButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The checks run in order and stop at the first failure. Each failure shows a toast,
            // and field errors also move focus to that field; the terms checkbox failure only
            // shows the toast.
            String id = mIdEditText.getText().toString();

            // 이메일 형식이 맞아야 함
            if (!Util.isValidEmail(id)) {
                Toast.makeText(getActivity(), "사용 할 수 없는 아이디 입니다.", Toast.LENGTH_SHORT).show();
                mIdEditText.requestFocus();
                return;
            }

            // 디렉토리 생성이 가능해야 함
            File dir = new File(Storages.getPrivateCacheDirectory() + "/temp", id);
            // The id is tried as a directory name under the private cache's temp folder, and an id
            // that mkdirs cannot create is rejected. A directory that was created, or already
            // existed, is deleted again, and File.delete removes a directory only when it is
            // empty.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Toast.makeText(getActivity(), "사용 할 수 없는 아이디 입니다.", Toast.LENGTH_SHORT).show();
                    mIdEditText.requestFocus();
                    return;
                } else {
                    dir.delete();
                }
            } else {
                dir.delete();
            }

            String password = mPasswordEditText.getText().toString();
            if (!Util.isValidPassword(password)) {
                Toast.makeText(getActivity(), "사용 할 수 없는 비밀번호 입니다.", Toast.LENGTH_SHORT).show();
                mPasswordEditText.requestFocus();
                return;
            }

            String passwordConfirm = mPasswordConfirmEditText.getText().toString();
            // Rejected when the confirmation fails validation or differs from the password in any
            // character.
            if (!Util.isValidPassword(passwordConfirm) || !passwordConfirm.equals(password)) {
                Toast.makeText(getActivity(), "비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                mPasswordConfirmEditText.requestFocus();
                return;
            }

            if (!mPersonalInfoAgreeCheckBox.isChecked()) {
                Toast.makeText(getActivity(), "이용약관에 동의하셔야 합니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The User sent to the server carries the email and password.
            User user = new User();
            user.setEmail(id);
            user.setPassword(password);

            mSignupThread = new SignupThread(user);
            mSignupThread.start();
        }
    };

    /**
     * Runs the signup request through the app's own AsyncTask class. start() executes it, and
     * stop() cancels it and closes the progress dialog. mIsAlive is true from onPreExecute until
     * onPostExecute.
     */
    private class SignupThread extends AsyncTask<Void, Void, User> {

        /**
         * Set in onPreExecute and cleared in onPostExecute; onDestroy reads it to decide whether
         * to cancel.
         */
        private boolean mIsAlive;
        private ProgressDialog mProgressDialog;
        private User mUser;

        public SignupThread(User user) {

            mUser = user;
        }

        public void start() {

            this.execute();
        }

        public void stop() {

            this.cancel(true);
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

        public boolean isAlive() {

            return mIsAlive;
        }

        @Override
        protected void onPreExecute() {

            mIsAlive = true;

            mProgressDialog = new ProgressDialog(getActivity());
            // A touch outside the dialog does not dismiss it.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage("잠시만 기다려주세요...");
            mProgressDialog.show();
        }

        @Override
        protected User doInBackground(Void... params) {

            // A null result stands for every kind of failure here: cancelled, invalid, or refused
            // by the server. onPostExecute turns a null into an error toast.
            if (isCancelled())
                return null;

            // The user is checked again inside the task with the same email and password rules the
            // button listener applies.
            if (!isValid(mUser))
                return null;

            // CmsClient is a shared instance, and its error code is read later in onPostExecute to
            // explain a failed signup.
            CmsClient cmsClient = CmsClient.getInstance();
            if (!cmsClient.signup(mUser))
                return null;

            return mUser;
        }

        @Override
        protected void onPostExecute(User user) {

            mIsAlive = false;
            // The dialog is closed before the activity check, so it goes away even when the result
            // is dropped.
            mProgressDialog.dismiss();

            // The fragment may have been detached while the request ran. In that case there is no
            // activity to report to, and the result is dropped.
            Activity activity = getActivity();
            if (activity == null)
                return;

            // On success the email goes back to the caller as the "id" extra with RESULT_OK, and
            // the hosting activity finishes.
            if (user != null) {
                Intent intent = new Intent();
                intent.putExtra("id", user.getEmail());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                CmsClient cmsClient = CmsClient.getInstance();
                int errorCode = cmsClient.getErrorCode();
                // The error code comes from the shared CmsClient after the call. Code 400 shows
                // the existed_already_email string, and any other failure shows occurred_error,
                // including a null from cancellation or validation.
                if (errorCode == 400)
                    Toast.makeText(getActivity(), getActivity().getString(R.string.existed_already_email), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), getActivity().getString(R.string.occurred_error), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns false for a null user, for an email that fails Util.isValidEmail, or for a
         * password that fails Util.isValidPassword.
         */
        private boolean isValid(User user) {

            if (user == null)
                return false;

            if (!Util.isValidEmail(user.getEmail()))
                return false;

            if (!Util.isValidPassword(user.getPassword()))
                return false;

            return true;
        }
    }
}
