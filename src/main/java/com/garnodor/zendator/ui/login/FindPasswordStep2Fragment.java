/*
 * Second step of password recovery. It takes the e-mail address from step 1 through the "id"
 * argument and logs in with that address and the password the user types, using LoginThread. The
 * password field's keyboard actions and the button share one click listener, which validates the
 * password before starting the thread. The login listener finishes the host activity with
 * RESULT_OK when the result sets forceLoad. Otherwise it posts a toast for the result code to the
 * handler's thread.
 */
package com.garnodor.zendator.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.cms.LoginThread;
import com.garnodor.zendator.cms.LoginThread.OnLoginListener;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class FindPasswordStep2Fragment extends BaseFragment {
    private static final String TAG = FindPasswordStep2Fragment.class.getSimpleName();

    private String mId;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private LoginThread mLoginThread;

    /**
     * A Handler built this way binds to the looper of the thread that creates the fragment, which
     * is where result toasts are posted.
     */
    private Handler mUiHandler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: the fragment throws as soon as it is created without the step 1
        // bundle or with an invalid address, before any view exists.
        final Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("args can't be null");
        }
        mId = args.getString("id");
        if (!Util.isValidEmail(mId)) {
            throw new IllegalArgumentException("id is invalid, id: " + mId);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_find_password_step2, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPasswordEditText = (EditText) getView().findViewById(R.id.find_password_password_edittext);
        mPasswordEditText.setOnEditorActionListener(mPasswordEditorActionListener);
        mLoginButton = (Button) getView().findViewById(R.id.find_password_login_button);
        mLoginButton.setOnClickListener(mLoginButtonClickListener);
    }

    private TextView.OnEditorActionListener mPasswordEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            switch (actionId) {
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                // Every listed action triggers the same click handler whatever its KeyEvent, so
                // validation happens in one place.
                mLoginButton.performClick();
                break;
            default:
                return false;
            }

            return false;
        }
    };

    private OnClickListener mLoginButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final String password = mPasswordEditText.getText().toString();

            if (!Util.isValidPassword(password)) {
                Toast.makeText(getActivity(), "비밀번호가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Pairs the address from the arguments with the typed password. Each click starts a
            // new LoginThread, and the field keeps only the latest one.
            mLoginThread = new LoginThread(getActivity(), mId, password);
            mLoginThread.setOnLoginListener(mLoginResultListener);
            mLoginThread.start();
        }
    };

    private OnLoginListener mLoginResultListener = new OnLoginListener() {
        @Override
        public void onLoginResult(final int resultCode, final boolean forceLoad, final boolean saveId) {
            // forceLoad is the success branch. The activity ends with RESULT_OK, the result code
            // that LoginFragment's REQUEST_FIND_PASSWORD branch checks for.
            if (forceLoad) {
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            } else {
                // Failure messages are posted through mUiHandler, so the toasts run on the
                // handler's thread whichever thread delivers the callback.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = GlobalApplication.getGlobalApplicationContext();

                        // Only -1, 1 and 2 produce a message; any other code is dropped without
                        // feedback.
                        switch (resultCode) {
                        case -1:
                            Toast.makeText(context, "로그인을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(context, "등록되지 않는 아이디 입니다.", Toast.LENGTH_SHORT).show();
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

        // Cancellation needs no handling on this screen.
        @Override
        public void onCanceled() {
        }
    };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
