/*
 * Shows a prompt that tells the user a newer app version is available, filling the message with
 * the version value kept by Settings. The Update button opens the store page for this app's
 * package and returns RESULT_OK. The Cancel button returns RESULT_CANCELED. In both cases the
 * activity finishes.
 */
package com.garnodor.zendator.cms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator2.R;

public class AppUpdateActivity extends Activity implements View.OnClickListener{
	
	public static final String UPDATE_STATUS_KEY = "update_status_key";
	public static final int CODE = 1111;

	private TextView mUpdateMessage;
	private TextView mUpdateButton;
	private TextView mCancelButton;
	
	private Context mContext;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_update);
        initSetting();
        init();
        
	}
	
    private void initSetting() {
        mContext = this;
    }
	
	private void init() {
		mUpdateButton = (TextView)findViewById(R.id.updateButton);
		mCancelButton = (TextView)findViewById(R.id.cancelButton);
		mUpdateMessage = (TextView)findViewById(R.id.updateMessage);
		Log.d("updatelog", "AppUpdateActivity Settings.getInstance().getMngAppVersion():"+Settings.getInstance().getMngAppVersion());
		Log.d("updatelog", "AppUpdateActivity Settings.getInstance().getMarketAppVersion(mContext):"+Settings.getInstance().getMngAppVersion());
		// The message resource is a format template, and the version string from Settings is its
		// argument.
		mUpdateMessage.setText(String.format(getString(R.string.app_update_message),Settings.getInstance().getMngAppVersion()));
		mUpdateButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.updateButton:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Log.d("updatelog", "AppUpdateActivity GlobalApplication.getGlobalApplicationContext().getPackageName():"+GlobalApplication.getGlobalApplicationContext().getPackageName());
			// The market scheme with the running package name asks the device's store app to open
			// this app's own listing.
			intent.setData(Uri.parse("market://details?id="+GlobalApplication.getGlobalApplicationContext().getPackageName()));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w("updatelog", "AppUpdateActivity no activity handles the store link", e);
			}
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			break;
		case R.id.cancelButton:
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed, so the user leaves through one of the two buttons, and each of
		// them sets a result code before finishing.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true; 
		}
		return super.onKeyDown(keyCode, event);
	}

}
