/*
 * Main login screen. It fills in the saved id and, shortly after creation, logs in automatically
 * when auto-login is on and the stored credentials are valid. Otherwise the user can log in, sign
 * up, recover a password, or skip straight to MainActivity. Both editor listeners end in the login
 * click listener, which validates the id and password and starts a LoginThread that reports to
 * mLoginResultListener. A forceLoad result opens MainActivity and finishes this activity. On
 * failure, locally stored purchases are loaded on a new thread and a toast for the result code is
 * posted. Sign-up and password recovery open LoginMembershipActivity for a result, and
 * onActivityResult reacts by request code.
 */
package com.garnodor.zendator.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.LoginThread;
import com.garnodor.zendator.cms.LoginThread.OnLoginListener;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class LoginFragment extends BaseFragment {
    private static final String TAG = LoginFragment.class.getSimpleName();

    private EditText mIdEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private Button mSignupButton;
    private Button mJumpStepButton;
    private TextView mFindPasswordTextView;

    private LoginThread mLoginThread;

    /**
     * Bound to the creating thread's looper; it runs the delayed auto-login and the failure
     * handling of login results.
     */
    private Handler mUiHandler = new Handler();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; as constant
     * variables they can be case labels.
     */
    private final int REQUEST_SIGNUP = 0;
    private final int REQUEST_FIND_PASSWORD = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIdEditText = (EditText) getView().findViewById(R.id.login_id_edittext);
        mIdEditText.setOnEditorActionListener(mIdEditorActionListener);
        mPasswordEditText = (EditText) getView().findViewById(R.id.login_password_edittext);
        mPasswordEditText.setOnEditorActionListener(mPasswordEditorActionListener);
        mLoginButton = (Button) getView().findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(mLoginButtonClickListener);
        mSignupButton = (Button) getView().findViewById(R.id.login_signup_button);
        mSignupButton.setOnClickListener(mSignupButtonClickListener);
        mJumpStepButton = (Button) getView().findViewById(R.id.login_jumpstep_button);
        mJumpStepButton.setOnClickListener(mJumpStepButtonClickListener);
        mFindPasswordTextView = (TextView) getView().findViewById(R.id.login_find_password_textview);
        mFindPasswordTextView.setOnClickListener(mFindPasswordClickListener);

        // The delayed runnable captures this id, so auto-login uses the stored value even if the
        // field is edited during the delay.
        final String id = Settings.getInstance().getId();
        mIdEditText.setText(id);

        // The auto-login decision runs 20 ms later, after onActivityCreated has returned, not
        // during it.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 자동로그인이 꺼져 있으면 다시 인증하지 않음
                if (Settings.getInstance().getAutoLogin() == false) {
                    return;
                }

                final String password = Settings.getInstance().getPassword();

                // Reached only with auto-login on. If either stored credential fails validation,
                // local purchases are loaded on a separate thread instead. A fragment that was
                // given arguments then goes straight to MainActivity, as the skip button does.
                if (Util.isValidEmail(id) && Util.isValidPassword(password)) {
                    mLoginThread = new LoginThread(getActivity(), id, password);
                    mLoginThread.setOnLoginListener(mLoginResultListener);
                    mLoginThread.start();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            CmsClient.getInstance().loadPurchaseListFromLocal();
                        }
                    }.start();
                    if (getArguments() != null) {
                        mJumpStepButton.performClick();
                    }
                }
            }
        }, 20);
    }

    private TextView.OnEditorActionListener mIdEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            Log.d(TAG, "onEditorAction, actionId:" + actionId);

            // Enter or next on the id field moves focus to the password field. An empty id keeps
            // focus there but still consumes the action by returning true.
            switch (actionId) {
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_NEXT:
                if (Util.isEmpty(mIdEditText.getText().toString())) {
                    return true;
                }

                mPasswordEditText.requestFocus();
                break;
            default:
                return false;
            }

            return true;
        }
    };

    private TextView.OnEditorActionListener mPasswordEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            Log.d(TAG, "onEditorAction, v:" + v + ",actionId:" + actionId);

            switch (actionId) {
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_NEXT:
                // An empty password consumes the action without doing anything, and an empty id
                // sends focus back to the id field, so login is attempted only when both fields
                // hold text.
                if (Util.isEmpty(mPasswordEditText.getText().toString())) {
                    return true;
                }

                if (Util.isEmpty(mIdEditText.getText().toString())) {
                    mIdEditText.requestFocus();

                    return true;
                }

                // hideSoftwareKeyboard uses the focused view's window token, so it must run before
                // clearFocus; the click then starts the login.
                hideSoftwareKeyboard();
                mLoginButton.performClick();
                mPasswordEditText.clearFocus();
                break;
            default:
                return false;
            }

            return true;
        }
    };

    private OnClickListener mLoginButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final String id = mIdEditText.getText().toString();
            final String password = mPasswordEditText.getText().toString();

            // The id must be an e-mail address, the same rule password recovery applies to its id.
            if (!Util.isValidEmail(id)) {
                Toast.makeText(getActivity(), "아이디가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!Util.isValidPassword(password)) {
                Toast.makeText(getActivity(), "비밀번호가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Each attempt creates a new LoginThread; only the latest is kept for onDestroy to
            // terminate.
            mLoginThread = new LoginThread(getActivity(), id, password);
            mLoginThread.setOnLoginListener(mLoginResultListener);
            mLoginThread.start();
        }
    };

    private OnLoginListener mLoginResultListener = new OnLoginListener() {
        @Override
        public void onLoginResult(final int resultCode, final boolean forceLoad, final boolean saveId) {
            // forceLoad alone decides success here; resultCode is read only on the failure path.
            if (forceLoad == true) {
                if (getActivity() != null) {
                    startMainActivity();
                    getActivity().finish();
                }
            } else {
                // 로그인 실패했지만 구매목록이 로컬에 저장되어 있을 수 있기 때문에 조회한다.
                new Thread() {
                    @Override
                    public void run() {
                        CmsClient.getInstance().loadPurchaseListFromLocal();
                    }
                }.start();

                // The password field is cleared for every failure code, including codes that show
                // no message; toasts appear only for -1, 1 and 2.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPasswordEditText.setText("");
                        final Context context = GlobalApplication.getGlobalApplicationContext();

                        switch (resultCode) {
                        case -1:
                            Toast.makeText(context, "로그인을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(context, "등록되지 않는 아이디 입니다.", Toast.LENGTH_SHORT).show();
                            mPasswordEditText.setText("");
                            break;
                        case 2:
                            Toast.makeText(context, "패스워드가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        }

        @Override
        public void onCanceled() {
        }
    };

    private OnClickListener mSignupButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Intent intent = new Intent(getActivity(), LoginMembershipActivity.class);
            // The fragment_type extra selects the fragment LoginMembershipActivity shows. The
            // request is started on the activity, so the result reaches the activity's
            // onActivityResult first.
            intent.putExtra("fragment_type", LoginMembershipActivity.FragmentType.SIGNUP);
            getActivity().startActivityForResult(intent, REQUEST_SIGNUP);
        }
    };

    private OnClickListener mJumpStepButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Skipping login still goes through startMainActivity, so any arguments this fragment
            // holds are forwarded to MainActivity.
            startMainActivity();
            getActivity().finish();
        }
    };

    private OnClickListener mFindPasswordClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Intent intent = new Intent(getActivity(), LoginMembershipActivity.class);
            intent.putExtra("fragment_type", LoginMembershipActivity.FragmentType.FIND_PASSWORD_STEP1);
            getActivity().startActivityForResult(intent, REQUEST_FIND_PASSWORD);
        }
    };

    /**
     * Does nothing once detached. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the
     * task and delivers the intent to it instead of stacking a new one. Arguments, when present,
     * are copied into the extras so MainActivity receives whatever was passed to the login screen.
     */
    private void startMainActivity() {
        if (getActivity() == null) {
            return;
        }

        if (getArguments() != null) {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(getArguments());
            getActivity().startActivity(intent);
        } else {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Requires a focused view, because the keyboard is hidden through that view's window token;
     * the password editor listener calls it while the password field has focus.
     */
    private void hideSoftwareKeyboard() {
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_SIGNUP:
            // After a successful sign-up, the returned id fills the id field and focus moves to
            // the password; an empty id leaves the field as it was.
            if (resultCode == Activity.RESULT_OK) {
                final String id = data.getStringExtra("id");
                if (!Util.isEmpty(id)) {
                    mIdEditText.setText(id);
                    mPasswordEditText.requestFocus();
                }
            }
            break;
        case REQUEST_FIND_PASSWORD:
            // A successful password recovery skips this screen and opens the main screen.
            if (resultCode == Activity.RESULT_OK) {
                startMainActivity();
                getActivity().finish();
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the latest login thread is terminated; earlier ones started by repeated clicks are
        // not referenced anymore.
        if (mLoginThread != null) {
            mLoginThread.terminate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is started here and ended in onStop, both with the activity's base
        // context, so it spans the time the fragment is started.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }

}
