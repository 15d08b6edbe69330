/*
 * Shows a banner dialog with a heading, the banner's title and a WebView that loads a small HTML
 * page built around the banner image link. It attaches no click handling itself; the getters
 * expose the close button, its layout, the checkbox and the WebView so the caller can wire
 * behaviour and width after construction. A Flurry session is opened when the dialog starts and
 * closed when it stops.
 */
package com.garnodor.zendator.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.cms.model.FullBanner;
import com.garnodor.zendator2.R;

@SuppressLint("SetJavaScriptEnabled")
public class FullBannerDialog extends Dialog {

	private String		mMessage;
	private TextView	mMessageTextView;
	private TextView	mBannerTitleTextView;
	
	private RelativeLayout	mDialogContainer;
	private WebView			mFullBannerWebView;
	private ImageView		mCloseImageView;
	private LinearLayout	mCloseImageViewLayout;

	private CheckBox		mDateCheckBannerCheckBox;
	private TextView		mCancel;
	private TextView		mConfirm;
	
	private FullBanner		mFullbanner;

	private final Context	mContext;

	// /////////////////////////////////////////////////////////////////////////
	// public Methods
	// /////////////////////////////////////////////////////////////////////////

	public FullBannerDialog(Context context, String message, FullBanner banner) {

		super(context);
		mContext = context;
		mMessage = message;
		// The banner must be non-null, since initViews reads its title and image link right away.
		mFullbanner = banner;

		// initDialog comes first because requestWindowFeature is only accepted before
		// setContentView in initViews.
		initDialog();
		initViews();
	}

	// /////////////////////////////////////////////////////////////////////////
	// private Methods
	// /////////////////////////////////////////////////////////////////////////
	
	private void initDialog() {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawableResource(R.color.matterhorn);
	}

	private void initViews() {
		setContentView(R.layout.dialog_full_banner_layout);

		mDialogContainer	= (RelativeLayout)	findViewById(R.id.dialogContainer);
		mBannerTitleTextView = (TextView)		findViewById(R.id.banner_title_textView);
		mMessageTextView	= (TextView)		findViewById(R.id.message);
		mFullBannerWebView	= (WebView)			findViewById(R.id.full_banner_webView);

		mDateCheckBannerCheckBox	= (CheckBox)	findViewById(R.id.datecheck_banner_checkbox);
		mCloseImageViewLayout		= (LinearLayout)findViewById(R.id.close_imageView_layout);
		mCloseImageView				= (ImageView)	findViewById(R.id.close_imageView);

		// The view bound to R.id.message shows the banner's title, while the banner-title view
		// gets the message passed to the constructor.
		mMessageTextView.setText(mFullbanner.getTitle());
		mFullBannerWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mFullBannerWebView.setInitialScale(100);
		// LOAD_NO_CACHE makes the WebView fetch the page's resources, here the banner image, from
		// the network each time rather than from its cache.
		mFullBannerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mFullBannerWebView.setBackgroundColor(mContext.getResources().getColor(R.color.nero));

		
		Log.d("dk", "mFullbanner.getTitle()" + mFullbanner.getTitle());
		mBannerTitleTextView.setText(mMessage);
		mFullBannerWebView.loadDataWithBaseURL(null, createHtmlBody(mFullbanner.getBannerImg()), "text/html", "utf-8", null);
	}
	
	/**
	 * Builds a bare page whose only content is the image stretched to 100% width and height; the
	 * link is concatenated into src, e.g. banner.png gives src="banner.png".
	 */
	private String createHtmlBody(String link) {
		String imgTag = "<img width='100%' height='100%'src=\"" + link + "\">";
		return "<HTML><HEAD></HEAD><BODY style='margin:0;padding:0;text-align:center;'>" + imgTag + "</BODY></HTML>";
	}

	// /////////////////////////////////////////////////////////////////////////
	// public Getter/Setter
	// /////////////////////////////////////////////////////////////////////////
	
	public TextView getCancel() {
		return mCancel;
	}
	
	public TextView getConfirm() {
		return mConfirm;
	}
	
	/**
	 * Replaces the container's layout params outright, so width and margins from the layout file
	 * are overridden.
	 */
	public void setDialogWidth(FrameLayout.LayoutParams params) {
		mDialogContainer.setLayoutParams(params);
	}

	public ImageView getCloseButton() {
		return mCloseImageView;
	}
	
	public LinearLayout getCloseButtonLayout() {
		return mCloseImageViewLayout;
	}

	public WebView getBannerWebView() {
		return mFullBannerWebView;
	}
	
	public FullBanner getFullbanner() {
		return mFullbanner;
	}
	
	public CheckBox getDateCheckBannerCheckBox() {
		return mDateCheckBannerCheckBox;
	}
    
	// /////////////////////////////////////////////////////////////////////////
	// Overridden Methods of Dialog
	// /////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts a Flurry analytics session with the dialog's context each time it becomes
		// visible; onStop ends it, keeping start and end calls paired.
		FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(mContext);
	}

}
