/*
 * Collects an e-mail address, asks the CMS client to reset that account's password on a background
 * task, and on success moves the login/membership activity to step 2 with the address. The
 * keyboard action on the id field and the button both go through the same click listener, which
 * checks the address before creating a FindPasswordThread. The task shows a blocking progress
 * dialog, calls CmsClient.resetPassword off the UI thread, and then either shows an error toast
 * chosen by the client's last error code or calls startFindPasswordStep2. onDestroy stops a task
 * that is still held and not cancelled, which also dismisses its dialog.
 */
package com.garnodor.zendator.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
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

import com.garnodor.zendator.BaseFragment;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class FindPasswordStep1Fragment extends BaseFragment {
    private static final String TAG = FindPasswordStep1Fragment.class.getSimpleName();

    private EditText mIdEditText;
    private Button mFindPasswordButton;
    /**
     * Holds the task from the latest click so onDestroy can stop it and dismiss its dialog.
     */
    private FindPasswordThread mFindPasswordThread;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_find_password_step1, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView; getView() returns the layout that
        // onCreateView inflated, so it is non-null at this point.
        mIdEditText = (EditText) getView().findViewById(R.id.find_password_id_edittext);
        mIdEditText.setOnEditorActionListener(mIdEditorActionListener);
        mFindPasswordButton = (Button) getView().findViewById(R.id.find_password_button);
        mFindPasswordButton.setOnClickListener(mFindPasswordButtonClickListener);
    }

    /**
     * Turns go, next, done and IME_NULL (sent for a hardware Enter) into a button click, so every
     * submit path shares the click listener's validation.
     */
    private TextView.OnEditorActionListener mIdEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            switch (actionId) {
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                // A hardware Enter delivers both a down and an up KeyEvent; acting only on
                // ACTION_DOWN, or when there is no event as with soft-keyboard actions, keeps one
                // key press from submitting twice.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    mFindPasswordButton.performClick();
                }
                break;
            default:
                return false;
            }

            // Returns false even when the action was handled, so the action is not reported as
            // consumed.
            return false;
        }
    };

    private OnClickListener mFindPasswordButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final String id = mIdEditText.getText().toString();

            // The address must be valid before the task is built, because the task's constructor
            // throws on an invalid one instead of reporting it.
            if (!Util.isValidEmail(id)) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_email), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            mFindPasswordThread = new FindPasswordThread(id);
            mFindPasswordThread.start();
        }
    };

    private class FindPasswordThread extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes returned by doInBackground and matched in onPostExecute. They are constant
         * variables, which lets them be case labels. CANCELED and FAILED lead to the same toast.
         */
        private final int FAILED = -1;
        private final int CANCELED = 0;
        private final int SUCCESS = 1;

        private ProgressDialog mProgressDialog;
        private String mId;

        public FindPasswordThread(final String id) {
            this.mId = id;

            // Throws an Error rather than returning, so every caller has to validate first, as the
            // click listener does.
            if (!Util.isValidEmail(mId)) {
                throw new ExceptionInInitializerError("id: " + id);
            }
        }

        public void start() {
            execute();
        }

        /**
         * Cancels with interruption allowed and dismisses the dialog if onPreExecute created one.
         */
        public void stop() {
            cancel(true);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. Touches outside do not close the dialog,
            // so it stays up until onPostExecute or stop() dismisses it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage("잠시만 기다려주세요...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            if (!Util.isValidEmail(mId)) {
                throw new ExceptionInInitializerError("id: " + mId);
            }

            // Cancellation is checked once, before the request; a cancel that arrives during
            // resetPassword still ends in SUCCESS or FAILED.
            if (isCancelled()) {
                return CANCELED;
            }

            // resetPassword blocks this worker thread. A true result becomes SUCCESS, and anything
            // else becomes FAILED.
            if (CmsClient.getInstance().resetPassword(mId)) {
                return SUCCESS;
            } else {
                return FAILED;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            mProgressDialog.dismiss();

            switch (result) {
            case CANCELED:
            case FAILED:
                // The toast uses the application context, but the message text comes from
                // getActivity(), so the fragment must still be attached when this runs.
                final Context context = GlobalApplication.getGlobalApplicationContext();

                // 404: no account registered with this e-mail
                if (CmsClient.getInstance().getErrorCode() == 404) {
                    Toast.makeText(context, getActivity().getString(R.string.not_found_email), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(context, getActivity().getString(R.string.failed_to_find_password),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case SUCCESS:
                startFindPasswordStep2();
                break;
            }
        }
    }

    private void startFindPasswordStep2() {
        // The address is read from the field again instead of taken from the task, so an edit made
        // while the request ran is what step 2 receives; that is why it is validated again.
        final String id = mIdEditText.getText().toString();
        if (!Util.isValidEmail(id)) {
            final Context context = GlobalApplication.getGlobalApplicationContext();
            Toast.makeText(context, context.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            return;
        }

        // Hidden before the fragment is swapped so the keyboard does not stay over step 2.
        hideSoftwareKeyboard();
        final Bundle bundle = new Bundle();
        // Step 2 reads this "id" argument in onCreate and throws if it is missing or not a valid
        // e-mail.
        bundle.putString("id", id);
        // The cast requires the host activity to be a LoginMembershipActivity.
        if (getActivity() != null) {
            ((LoginMembershipActivity) getActivity()).selectFragment(
                    LoginMembershipActivity.FragmentType.FIND_PASSWORD_STEP2, bundle, true);
        }
    }

    private void hideSoftwareKeyboard() {
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The focused view's window token is used, so nothing is done when no view has focus.
            final View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A task that is already cancelled is left alone; stop() both cancels the task and
        // dismisses its dialog.
        if (mFindPasswordThread != null && (mFindPasswordThread.isCancelled() == false)) {
            mFindPasswordThread.stop();
        }
    }
}
