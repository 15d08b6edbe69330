package com.garnodor.zendator2;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.garnodor.zendator2.c2dm.GCMSettings;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * The sender id is handed to GCMBaseIntentService, which uses it for this app's registration.
	 */
	public GCMIntentService() {
		super(GCMSettings.PROJECT_ID);
	}
	

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}
}
