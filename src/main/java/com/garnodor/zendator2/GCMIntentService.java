package com.garnodor.zendator2;

import android.content.Context;
import android.content.Intent;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.FullBanner;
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

	/**
	 * A push with a banner image ("banner_img", with "id", "title", "content_id" and "content_type"
	 * as the CMS names a full banner's fields) opens the full banner; any other push shows its
	 * "title" and "msg" in the push dialog, which gets all its extras. Nothing shows while the
	 * user has turned pushes off.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		if (!Settings.getInstance().getIsPushService()) {
			return;
		}
		Intent dialog;
		if (intent.getStringExtra("banner_img") != null) {
			FullBanner banner = new FullBanner();
			banner.setBannerImg(intent.getStringExtra("banner_img"));
			banner.setId(intent.getStringExtra("id"));
			banner.setTitle(intent.getStringExtra("title"));
			banner.setContentId(intent.getStringExtra("content_id"));
			banner.setContentType(intent.getStringExtra("content_type"));
			dialog = new Intent(context, FullBannerDialogActivity.class).putExtra("fullbanner", banner);
		} else {
			dialog = new Intent(context, GCMDialogActivity.class).putExtras(intent);
		}
		dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialog);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Settings.getInstance().storeRegistrationId(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Settings.getInstance().storeRegistrationId(context, "");
	}
}
