/*
 * Shows a push notification's title and message as a dialog over the lock screen, with two
 * buttons. Submit only closes it. Send opens MainActivity with runningTaskFlag when the
 * "currentTask" extra is true, or LoginActivity otherwise, and passes on every extra of the
 * launching intent. Both buttons clear GCMSettings.TASK_FLAG before finishing.
 */
package com.garnodor.zendator2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.c2dm.GCMSettings;

public class GCMDialogActivity extends Activity{

	private String mNotiTitle, mNotiMessage;
	private boolean mCurrentTask;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// A missing "currentTask" extra reads as false, which sends Send to LoginActivity.
		mCurrentTask = getIntent().getBooleanExtra("currentTask", false);
		mNotiTitle = getIntent().getStringExtra("title");
		mNotiMessage = getIntent().getStringExtra("msg");
		
		setContentView(R.layout.gcm_activity_dialog);
		TextView notinotiTitleTextView = (TextView) findViewById(R.id.title_textView);
		TextView notimessageTextView = (TextView) findViewById(R.id.message);
		notinotiTitleTextView.setText(mNotiTitle);
		notimessageTextView.setText(mNotiMessage);
		
		Button btnSubmit = (Button) findViewById(R.id.submit);
		Button btnSend = (Button) findViewById(R.id.send);
		
		btnSubmit.setOnClickListener(new SubmitOnClickListener());
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevLog.Logging("TAG", "2.dialog:" + Util.getCurrentAppList(getApplicationContext()));
				Intent intent;
				if (mCurrentTask) {
					intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.putExtra("runningTaskFlag", true);
				} else {
					intent = new Intent(getApplicationContext(), LoginActivity.class);
				}
				// With CLEAR_TOP and SINGLE_TOP together, an instance already in the task is
				// brought up and gets the intent through onNewIntent; the activities above it are
				// cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				DevLog.Logging("TAG", "GCMDialogActivity getIntent().getExtras():" + getIntent().getExtras());
				// Forwards all original extras, including title, msg and currentTask. getExtras
				// can be null, hence the check before copying.
				if(getIntent().getExtras()!=null){
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				GCMSettings.TASK_FLAG = false;
				GCMDialogActivity.this.finish();
			}
		});
	}

	private class SubmitOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			GCMSettings.TASK_FLAG = false;
			GCMDialogActivity.this.finish();
		}
	}	
}
