/*
 * Lets a logged-in user send a one-to-one email inquiry from a screen with the account email, a
 * question box pre-filled with device details, and a live character counter. onCreate pops the
 * back stack when the user is not logged in or the stored id is not a valid email. The device
 * block is inserted only once the question box has a measured width, because its dash separator is
 * sized to that width. The button checks the input and runs InquireEmailThread, whose result shows
 * a dialog, or a toast when the fragment has lost its activity. onDestroy stops a running request.
 */
package com.garnodor.zendator.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class EmailInquirySetupFragment extends Fragment {
	@SuppressWarnings("unused")
    private static final String TAG = EmailInquirySetupFragment.class.getSimpleName();
	
    /**
     * One hundred dashes used only for measuring: getDeviceInfo asks the paint how many of them
     * fit on one line of the question box.
     */
    private final String LINE = "----------------------------------------------------------------------------------------------------";
    
	/**
	 * Holds the most recently started request so onDestroy can stop it; each click replaces the
	 * reference, so only the latest request is stopped.
	 */
	InquireEmailThread inquireThread;
	
	private String mEmailAddress;
	
	private EditText mEmailEditText;
	private EditText mQuestionEditText;
	private TextView mTextCountTextView;
	private Button mInquireButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!CmsClient.getInstance().isLogin()) {
            Toast.makeText(getActivity(), "로그인을 하신 후 이용할 수 있습니다", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
            return;
        }

        // The account id is the reply address and pre-fills the email field in onActivityCreated.
        mEmailAddress = Settings.getInstance().getId();
		if (!Util.isValidEmail(mEmailAddress)) {
			Toast.makeText(getActivity(), "로그아웃 후 다시 로그인 해주세요", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
            return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_email_inquiry, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mEmailEditText = (EditText)getView().findViewById(R.id.setup_email_inquiry_email_edittext);
		mEmailEditText.setText(mEmailAddress);
		
		mTextCountTextView = (TextView)getView().findViewById(R.id.setup_email_inquiry_text_count_textview);
		
		mQuestionEditText = (EditText)getView().findViewById(R.id.setup_email_inquiry_question_edittext);
		// The watcher is attached before the device block is inserted, so the counter already
		// counts the pre-filled text.
		mQuestionEditText.addTextChangedListener(mQuestionTextWatcher);
		
		mInquireButton = (Button)getView().findViewById(R.id.setup_email_inquiry_inquire_button);
		mInquireButton.setOnClickListener(mInquireButtonClickListener);
		
		insertDeviceInfoToQuestionEditText();
	}
	
	private TextWatcher mQuestionTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The count covers everything in the box, including the device block, so 37 characters
			// shows "(37/2048)"; this code displays the 2048 but does not enforce it.
			String str = String.format("(%d/2048)", s.length());
			mTextCountTextView.setText(str);
		}
		
	};

	private View.OnClickListener mInquireButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!Util.isValidEmail(mEmailEditText.getText().toString())) {
				Toast.makeText(getActivity(), "올바르지 않는 이메일 주소 입니다", Toast.LENGTH_SHORT).show();
				mEmailEditText.requestFocus();
				return;
			}
			
			String question = mQuestionEditText.getText().toString();
			// The box starts as five newlines plus the device block, and makeDeviceInfo already
			// trims its result. Trimming an untouched box therefore gives exactly getDeviceInfo(),
			// and the box is rejected as empty.
			if (question.length() == 0 || question.trim().equals(getDeviceInfo())) {
				Toast.makeText(getActivity(), "질문을 입력해주세요", Toast.LENGTH_SHORT).show();
				mQuestionEditText.requestFocus();
				return;
			}
			
			inquireThread = new InquireEmailThread(question);
			inquireThread.start();
		}
	};

	private void insertDeviceInfoToQuestionEditText() {
		// getDeviceInfo needs a measured width to size the separator, and the width is 0 before
		// the first layout, so insertion is deferred to the first global layout callback.
		if (mQuestionEditText.getMeasuredWidth() > 0) {
			mQuestionEditText.setText("\n\n\n\n\n" + getDeviceInfo());
		} else {
			mQuestionEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					mQuestionEditText.setText("\n\n\n\n\n" + getDeviceInfo());
					// Removing the listener makes the insertion run once; otherwise every later
					// layout pass would overwrite what the user typed.
					mQuestionEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	
	private String getDeviceInfo() {
		int viewWidth = mQuestionEditText.getMeasuredWidth();
		// Returns null before layout, because the separator length cannot be worked out without a
		// width.
		if (viewWidth <= 0) return null;
		TextPaint paint = mQuestionEditText.getPaint();
		// breakText counts how many of LINE's 100 dashes fit in viewWidth pixels with this font,
		// for example 64 for a narrow box.
		int lineLength = paint.breakText(LINE, 0, 100, true, viewWidth, null);

		String buildModel = Build.MODEL;
		String kernelVersion = System.getProperty("os.version");
		String androidVersion = Build.VERSION.RELEASE;
		String appVersion = GlobalApplication.getAppVersionName();
		boolean isDeviceRegistered = CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId());
		String availableStorageSpace = Util.convertFileSizeFormat(StorageUtil.getStorageAvailableBytes(Storages.getBaseStorageDirectory())) +
				" / " +
				Util.convertFileSizeFormat(StorageUtil.getStorageTotalBytes(Storages.getBaseStorageDirectory()));

		return makeDeviceInfo(buildModel, kernelVersion, androidVersion, appVersion, isDeviceRegistered, availableStorageSpace, lineLength);
	}

	private String makeDeviceInfo(String buildModel, String kernelVersion, String androidVersion, String appVersion,
			boolean isDeviceRegistered, String availableStorageSpace, int lineLength) {
		StringBuilder sb = new StringBuilder();
		// The separator is ten dashes shorter than a full line, so lineLength 64 gives 54 dashes;
		// at 10 or fewer the loop adds none and only a newline remains, which the final trim
		// removes.
		for (int i = 0; i < lineLength - 10; ++i) {
			sb.append("-");
		}
		String text = sb.toString() + "\n";
		sb = new StringBuilder(text);

		sb.append("문의 내용의 정확한 답변을 위해 아래 정보를 전송합니다.\n");
		sb.append("Model: " + Build.MODEL + " (" + Util.getModelAliasName(Build.MODEL) + ")\n");
		sb.append("Kernel Version: " + System.getProperty("os.version") + "\n");
		sb.append("Android Version: " + Build.VERSION.RELEASE + "\n");
		sb.append("App Version: " + (appVersion == null ? "Unknown" : appVersion) + "\n");
		sb.append("Registered: " + (isDeviceRegistered ? "YES" : "NO") + "\n");
		sb.append("Storage: " + Storages.getBaseStorageDirectory().getPath() + " (" + (Storages.isStorageMounted() ? "mounted" : "unmounted") + ")\n");
		sb.append("Available Space: " + (availableStorageSpace == null ? "Unknown" : availableStorageSpace));

		// Trimming leaves the block with no leading or trailing whitespace, which the
		// empty-question check in onClick relies on.
		return sb.toString().trim();
	}
	
	/**
	 * Sends one question through CmsClient while a progress dialog is shown; the result is true
	 * when accepted, false when refused, and null when cancelled before sending.
	 */
	private class InquireEmailThread extends AsyncTask<Void, Void, Boolean> {
		private String mQuestion;
		private ProgressDialog mProgressDialog;
		
		public InquireEmailThread(String question) {
			mQuestion = question;
		}
		
		public void start() {
			execute();
		}
		
		public void stop() {
			// Dismissing here closes the dialog even when onPostExecute is not reached after
			// cancellation.
			cancel(true);
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage("접수중입니다...");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Null signals cancellation; onPostExecute then shows nothing.
			if (isCancelled()) {
				return null;
			}

			// 문의 접수 요청
			return CmsClient.getInstance().inquireEmail(mQuestion);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before either early return, so it closes on every outcome.
			mProgressDialog.dismiss();
			if (isCancelled()) return;
			if (result == null) return;
			Context context = GlobalApplication.getGlobalApplicationContext();
			if (result) {
				// 문의 접수 성공
				// 다시 EditText의 문의 내용을 초기화한다
				insertDeviceInfoToQuestionEditText();
				if ( getActivity() != null ) {
					final BLDialog dialog = new BLDialog(getActivity());
					dialog.setTitle ( "1:1 문의" );
					dialog.setMessage ( "문의하신 글이 성공적으로 접수되었습니다" );
					dialog.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming leaves the screen through the activity's back handling.
							getActivity().onBackPressed();
						}
					});
					
					dialog.show();
				} else {
					// With no attached activity no dialog can be built, so a toast on the
					// application context is shown instead.
					Toast.makeText(context, "문의하신 글이 성공적으로 접수되었습니다", Toast.LENGTH_SHORT).show();
				}
			} else {
				if ( getActivity() != null ) {
					final BLDialog dialog = new BLDialog(getActivity());
					dialog.setTitle ( "1:1 문의" );
					dialog.setMessage ( "문의하신 글을 접수하지 못했습니다" );
					dialog.setPositiveButton(getActivity().getString(R.string.confirm), null);
					
					dialog.show();
				} else {
					Toast.makeText(context, "문의하신 글을 접수하지 못했습니다", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (inquireThread != null) {
			// Stopping also dismisses the request's progress dialog, so the dialog does not
			// outlive the fragment.
			inquireThread.stop();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start opens an analytics session that onStop closes, pairing the calls with the
		// fragment's visible lifetime.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
