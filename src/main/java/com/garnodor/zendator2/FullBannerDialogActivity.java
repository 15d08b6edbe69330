/*
 * Shows a pushed full banner as an image page in a WebView sized to the screen, over the lock
 * screen. onCreate reads the FullBanner extra, wraps its image URL in a small HTML page, loads it
 * and sizes the dialog container. Lifting a touch on the banner opens MainActivity with the
 * banner's content ID and type and closes the dialog, while the close icon only closes it. The
 * banner object is kept in a field that the listeners read later.
 */
package com.garnodor.zendator2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.cms.model.FullBanner;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.Util;

/**
 * FullBanner 객체를 받아 배너 이미지를 전체 화면 다이얼로그로 보여주는 Activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FullBannerDialogActivity extends Activity{
	
	private TextView mCancel,mConfirm,mBannerTitleTextView, mMessageTextView;
	private CheckBox mDateCheckBannerCheckBox;
	/**
	 * Holds this activity so the anonymous listeners can build intents and start activities with
	 * it.
	 */
	private Context mContext;
	private WebView mFullBannerWebView;
	private ImageView mCloseImageView;
	private RelativeLayout mDialogContainer;
	/**
	 * Set once in onCreate from the "fullbanner" extra. onCreate needs that extra to be present,
	 * because getTitle is called on it with no null check.
	 */
	private FullBanner mFullbanner;
	private String mMessage;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the banner show over the lock screen, turn the screen on and dismiss the
		// keyguard, so a push can appear on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.dialog_full_banner_layout);
		
		//Intent 로 Extra 값 받아오기 (FullBanner 객체)
		mFullbanner = (FullBanner)getIntent().getSerializableExtra("fullbanner");
		mBannerTitleTextView = (TextView) findViewById(R.id.banner_title_textView);
		mCloseImageView = (ImageView) findViewById(R.id.close_imageView);
		mDialogContainer = (RelativeLayout) findViewById(R.id.dialogContainer);
		mMessageTextView = (TextView) findViewById(R.id.message);
		mFullBannerWebView = (WebView) findViewById(R.id.full_banner_webView);
		mDateCheckBannerCheckBox = (CheckBox) findViewById(R.id.datecheck_banner_checkbox);
		WebSettings websettings = mFullBannerWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Skips the WebView cache, so the image is fetched again each time the banner opens.
		websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mMessageTextView.setText(mFullbanner.getTitle());
		mFullBannerWebView.setBackgroundColor(mContext.getResources().getColor(R.color.nero));
		mFullBannerWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// A scale of 100 means 100 percent, so with the image's 100% width and height the page
		// starts unzoomed, filling the view.
		mFullBannerWebView.setInitialScale(100);
		DevLog.Logging("TAG", "mFullbanner.getTitle()"+mFullbanner.getTitle());
		mBannerTitleTextView.setText(mFullbanner.getTitle());
		String mBody_Contents = createHtmlBody(mFullbanner.getBannerImg());
		// With a null base URL, the img src must be an absolute URL to load.
		mFullBannerWebView.loadDataWithBaseURL(null, mBody_Contents, "text/html", "utf-8", null);
		Point point = Util.getScreenSize(); 
		DevLog.Logging("TAG", "point.x="+point.x+" point.y="+point.y);
		DevLog.Logging("TAG", "Util.convertDpToPx(100):"+Util.dipToPixels(mContext, 100));
		DevLog.Logging("TAG", "Util.PixelFromDP(100):"+Util.PixelFromDP(100));
		// Width is the full screen width; height is the screen height minus the value
		// Util.dipToPixels gives for 25, cast to int. For example, a 1080x1920 screen with 75.0
		// from that call gives a 1080x1845 container.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(point.x, point.y-(int)Util.dipToPixels(mContext, 25));
		mDialogContainer.setLayoutParams(params);
		mFullBannerWebView.requestFocus(View.FOCUS_DOWN);
		
		// Lifting a touch opens MainActivity and closes this dialog. Returning false still lets the
		// WebView handle the event.
		mFullBannerWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP acts; DOWN, MOVE and CANCEL fall through to return false.
				switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				        break;
				    case MotionEvent.ACTION_UP:
				    	
				    	Intent intent = new Intent(mContext, MainActivity.class);
	                    Bundle bundle = new Bundle();
	                    // Types "E" and "M" send the ID as "contentId"; any other type, null
	                    // included, sends it as "seasonId".
	                    if ("E".equals(mFullbanner.getContentType()) || "M".equals(mFullbanner.getContentType())) {
	                        bundle.putSerializable("contentId", mFullbanner.getContentId());
	                    } else {
	                        bundle.putSerializable("seasonId", mFullbanner.getContentId());
	                    }
	                    bundle.putSerializable("contentType", mFullbanner.getContentType());
	                    // The "push" extra is always true for launches from this banner.
	                    bundle.putSerializable("push", true);
	                    intent.putExtras(bundle);
	                    startActivity(intent);
						// Finishing after startActivity takes the banner off the back stack, so
						// Back from MainActivity does not return to it.
						FullBannerDialogActivity.this.finish();
				        break;
				}
				return false;
			} 
		});
		
		mCloseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevLog.Logging("TAG", "Full Banner >>>>>>>>>> close Button");
				FullBannerDialogActivity.this.finish();
			} 
		});
		
		// Builds the same extras as the touch listener but starts MainActivity without finishing
		// the dialog.
		mFullBannerWebView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MainActivity.class);
                Bundle bundle = new Bundle();
                if ("E".equals(mFullbanner.getContentType()) || "M".equals(mFullbanner.getContentType())) {
                    bundle.putSerializable("contentId", mFullbanner.getContentId());
                } else {
                    bundle.putSerializable("seasonId", mFullbanner.getContentId());
                }
                bundle.putSerializable("contentType", mFullbanner.getContentType());
                bundle.putSerializable("push", true);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
				
			}
			
		});
		
		mDateCheckBannerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean bChecked) {
				// Matching on the ID means only the date-check box reaches these branches; both
				// branches only log the new state.
				switch (checkBox.getId()) {
				
					case R.id.datecheck_banner_checkbox:
						if (bChecked) {
							// CheckBox가 체크 되었을때 처리할 부분
							DevLog.Logging("TAG", "Full Banner >>>>>>>>>> checkBox click");
							
						} else {
							// CheckBox가 해제 되었을때 처리할 부분
							DevLog.Logging("TAG", "Full Banner >>>>>>>>>> checkBox clear");
						}
					break;
				}
			}
		});

	}
	
	private String createHtmlBody(String imgUrl){
		// htmlEncode escapes quotes and angle brackets so the URL cannot end the src attribute
		// early. A null imgUrl is joined as the text "null".
		String img_url = "<img width='100%' height='100%'src=\""+(imgUrl == null ? null : TextUtils.htmlEncode(imgUrl))+"\">";
		return "<HTML><HEAD></HEAD><BODY style='margin:0;padding:0;text-align:center;'>"+img_url+"</BODY></HTML>";
		}
}
