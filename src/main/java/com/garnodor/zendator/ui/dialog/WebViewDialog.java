/*
 * Loads a page in a title-less dialog and intercepts navigation to URLs starting with "check:",
 * which carry the outcome of a check. On success the birthday in the URL becomes an age and then
 * an age class from 1 to 4, which UpdateCheckAgeTask sends through CmsClient; its result closes
 * the dialog and shows a completion or failure alert. Any other status closes the dialog at once
 * and shows an alert with the error code. Loading begins in the constructor, before show() is
 * called.
 */
package com.garnodor.zendator.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator2.R;

import java.util.Calendar;

public class WebViewDialog extends Dialog {

	private WebView mWebView;
	private ImageView mCloseImageView;
	private LinearLayout mCloseImageViewLayout;
	private TextView mWebViewTitleTextView;
	private RelativeLayout mDialogContainer;

	private final Context mContext;

	public WebViewDialog(Context context) {
		super(context);
		mContext = context;
		initDialog();
		initViews();
	}

	private void initDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.matterhorn);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		setContentView(R.layout.dialog_webview_layout);

		mDialogContainer = (RelativeLayout) findViewById(R.id.dialogContainer);
		mWebViewTitleTextView = (TextView) findViewById(R.id.webview_title_textView);
		mWebView = (WebView) findViewById(R.id.dialog_webView);
		mCloseImageViewLayout = (LinearLayout) findViewById(R.id.close_imageView_layout);
		mCloseImageView = (ImageView) findViewById(R.id.close_imageView);

		WebSettings setting = mWebView.getSettings();

		setting.setDefaultTextEncodingName("utf-8");
		setting.setUseWideViewPort(true);
		// Every load bypasses the cache, so the page is always fetched from the network.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setJavaScriptEnabled(true);
		// Together with the wide viewport, this starts the page zoomed out so its full width fits
		// the dialog.
		setting.setLoadWithOverviewMode(true);

		mWebView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		// Needed so "check:" URLs reach shouldOverrideUrlLoading instead of being handed to
		// another app.
		mWebView.setWebViewClient(new DialogWebViewClient());
		// the identity check page; the system property "checkplus.url" may point elsewhere (a stand-in)
		mWebView.loadUrl(System.getProperty("checkplus.url", "http://mng.app.example:8080/checkplus_main.jsp"));

		// Both the close image and its surrounding layout dismiss, so a tap anywhere on the layout
		// closes the dialog.
		mCloseImageViewLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		mCloseImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
	}

	public void setDialogWidth(FrameLayout.LayoutParams params) {
		mDialogContainer.setLayoutParams(params);
	}

	public ImageView getCloseButton() {
		return mCloseImageView;
	}

	public LinearLayout getCloseButtonLayout() {
		return mCloseImageViewLayout;
	}

	public WebView getWebView() {
		return mWebView;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void closeDialog() {
		this.dismiss();
	}

	private class DialogWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("sem", url);
			// Result URLs take the form check:success:<birthday> or check:<status>:<error code>;
			// splitting on ':' puts the status at index 1 and the value at index 2.
			if (url.startsWith("check:")) {
				String[] result_url = url.split(":");
				if(result_url[1].equals("success")){
					String birthday = result_url[2];
					Log.d("sem", birthday);
					Calendar cal = Calendar.getInstance();
					// The birthday is read as yyyyMMdd; Calendar months are zero-based, hence
					// month-1 below.
					int year = Integer.parseInt(birthday.substring(0, 4));
					int month = Integer.parseInt(birthday.substring(4, 6));
					int day = Integer.parseInt(birthday.substring(6, 8));
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, month-1);
					cal.set(Calendar.DAY_OF_MONTH, day);
					
					Calendar today = Calendar.getInstance();
					int userAge = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
					
					// The raw year difference is one too high while this year's birthday is still
					// ahead, e.g. a difference of 15 with the birth month after the current one
					// gives 14.
					if(cal.get(Calendar.MONTH) > today.get(Calendar.MONTH)){
						userAge--;
					}else if(cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)){
						userAge--;
					}
					
					int check_age = 0;
					// Under 14 gives class 1, exactly 14 gives 2, 15 to 17 gives 3, 18 and over
					// gives 4; the age 14 from the example above maps to 2.
					if(userAge < 14){
						check_age = 1;
					}else if(userAge < 15){
						check_age = 2;
					}else if(userAge < 18){
						check_age = 3;
					}else{
						check_age = 4;
					}
					
					// The CMS update runs off the UI thread; the dialog stays open until the
					// task's result arrives.
					new UpdateCheckAgeTask().execute(check_age);
					Log.d("sem", String.valueOf(userAge));
				}else{
					closeDialog();
					String error_code = result_url[2];
		            AlertDialog.Builder re_builder = new AlertDialog.Builder(mContext); 
		            re_builder.setTitle("인증 실패") 
		                  .setMessage("인증에 실패했습니다. 입력하신 정보를 확인해보시기 바랍니다. 에러코드("+error_code+")")
		                  .setPositiveButton("확인", new DialogInterface.OnClickListener() {

		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss();
		                    }
		                 })
		                  .show()
		                  .setCanceledOnTouchOutside(false);
				}
				
				// Returning true keeps the WebView from loading the check: URL itself; any other
				// URL returns false and loads normally.
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Sends the age class in the background and, back on the UI thread, closes the dialog and
	 * shows an outcome alert.
	 */
	private class UpdateCheckAgeTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return requestCheckAge(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// 서버로부터 데이터 수신 완료 후 동작
			showResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected Integer requestCheckAge(Integer... params) {
			return CmsClient.getInstance().updateCheckAge(params[0]);
		}

		protected void showResult(Integer result) {
			super.onPostExecute(result);
			Log.d("ASYNC", "result = " + result);
			
			// The alert below is built on mContext rather than on this dialog, so it can still
			// show after the dismiss.
			closeDialog();
			// updateCheckAge returns 0 when the CMS did not store the age class.
			boolean saved = result != null && result > 0;
            // A null result also counts as a failure and selects the failure title and message.
            AlertDialog.Builder re_builder = new AlertDialog.Builder(mContext); 
            re_builder.setTitle(saved ? "인증 완료" : "인증 실패") 
                  .setMessage(saved ? "컨텐츠 구매/다운로드 버튼을 다시 클릭하시기 바랍니다. 나이에 따라 시청이 불가능할 수도 있습니다." : "인증에 실패했습니다. 통신 상태를 확인해 주세요.")
                  .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                 })
                  .show()
                  .setCanceledOnTouchOutside(false);

		}
	}
}
