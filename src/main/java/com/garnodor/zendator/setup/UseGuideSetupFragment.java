/*
 * Shows a settings screen with two tabs: a guide tab holding a fixed help text and a play button,
 * and a promotion tab holding a play button. Tab clicks set mTabType and call updateViews, which
 * onResume also calls, to switch button selection and container visibility. When neither video URL
 * is known yet, a background task asks CmsClient for named links and stores the "guide" and
 * "promo" values in static fields, so later instances reuse them. Each play button takes the video
 * id from the URL's v parameter and opens it through a vnd.youtube URI, falling back to opening
 * the full URL.
 */
package com.garnodor.zendator.setup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.cache.AsyncTask;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 설정 > 사용법
 */
public class UseGuideSetupFragment extends Fragment {

	//
	// 타입
	//
	private enum TabType {
		GUIDE, 
		PROMOTION
	}
	
	private static final String TAG = UseGuideSetupFragment.class.getSimpleName();
	
	//
	// 탭 버튼
	//
	private Button mGuideTabButton;
    private Button mPromotionTabButton;
    
    //
    // 컨테이너
    //
    private View mGuideContainer;
    private View mPromotionContainer;
    
    //
    // 유투브 플레이 버튼
    //
    private ImageButton mGuidePlayButton;
    private ImageButton mPromotionPlayButton;
    
    private WebView mGuideWebView;
    
    //
    // 유투브 링크
    //
    private static String mGuideYoutubeUrl;
    /**
     * Both link fields are static and are written by GetYoutubeLinksThread on a background thread,
     * so they outlive any one fragment instance; onActivityCreated starts a fetch only while both
     * are empty.
     */
    private static String mPromoYoutubeUrl;
    
    /**
     * Current tab; onActivityCreated sets GUIDE before the first onResume, so updateViews has a
     * value to switch on.
     */
    private TabType mTabType;
    
    /**
     * Kept so onDestroy can cancel the fetch; stays null when the links were already known.
     */
    private GetYoutubeLinksThread mGetYoutubeLinksThread;
    
    
    /**
     * 가이드 탭 버튼 클릭 리스너
     */
    private View.OnClickListener mGuideTabButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTabType = TabType.GUIDE;
			updateViews();
		}
    };
    
    /**
     * 프로모션 탭 버튼 클릭 리스너
     */
    private View.OnClickListener mPromotionTabButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTabType = TabType.PROMOTION;
			updateViews();
		}
    };
    
    
    /**
     * One-shot gate shared by both play buttons: a click clears it before launching, and only
     * onResume sets it again, so repeated taps before the screen returns launch at most one video.
     */
    private boolean mIsPlayButtonEnabled = false;
    
    /**
     * Guide 플레이 버튼 클릭 리스너
     */
    private View.OnClickListener mGuidePlayButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no URL yet (fetch pending, failed, or no "guide" entry), only a toast is shown
			// and the gate is left set, so a later tap can still play.
			if (Util.isEmpty(mGuideYoutubeUrl)) {
				Toast.makeText(getActivity(), "동영상 주소를 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mIsPlayButtonEnabled) {
				mIsPlayButtonEnabled = false;
				
				// 유투브 앱 실행하기
		        Intent intent;
		        try {
					// Takes the id after the last "?v=": for .../watch?v=abc123&t=5, j points at
					// "a", k at "&", and id is "abc123"; with no "&" the id runs to the end of the
					// string.
					int i = mGuideYoutubeUrl.lastIndexOf("?v=");
					// Each invalid case shows a toast and then throws ActivityNotFoundException so
					// the catch below opens the full URL instead.
					if (i < 0) {
						Toast.makeText(getActivity(), "잘못된 동영상 주소입니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					int j = i + 3;
					
					// A URL ending in "?v=" leaves no id characters.
					if (j >= mGuideYoutubeUrl.length()) {
						Toast.makeText(getActivity(), "잘못된 동영상 주소입니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					int k = mGuideYoutubeUrl.indexOf('&', j);
					String id = mGuideYoutubeUrl.substring(j, k < 0 ? mGuideYoutubeUrl.length() : k);
					
					if (Util.isEmpty(id)) {
						Toast.makeText(getActivity(), "동영상 주소가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					intent = new Intent(Intent.ACTION_VIEW);
					// If no app handles the vnd.youtube URI, startActivity throws
					// ActivityNotFoundException and control reaches the same fallback.
					intent.setData(Uri.parse("vnd.youtube:" + id));
	                startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Fallback: hand the original URL to whatever app handles ACTION_VIEW for it.
					intent = new Intent (Intent.ACTION_VIEW);
	                intent.setData (Uri.parse(mGuideYoutubeUrl));
	                startActivity (intent);
				}
			}
		}
    };
    

    /**
     * Promotion 플레이 버튼 클릭 리스너
     */
    private View.OnClickListener mPromotionPlayButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same flow as the guide listener, applied to mPromoYoutubeUrl and using the same
			// mIsPlayButtonEnabled gate, so a launch from either button blocks both until
			// onResume.
			if (Util.isEmpty(mPromoYoutubeUrl)) {
				Toast.makeText(getActivity(), "동영상 주소를 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mIsPlayButtonEnabled) {
				mIsPlayButtonEnabled = false;
				
				// 유투브 앱 실행하기
		        Intent intent;
		        try {
					int i = mPromoYoutubeUrl.lastIndexOf("?v=");
					if (i < 0) {
						Toast.makeText(getActivity(), "잘못된 동영상 주소입니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					int j = i + 3;
					
					if (j >= mPromoYoutubeUrl.length()) {
						Toast.makeText(getActivity(), "잘못된 동영상 주소입니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					int k = mPromoYoutubeUrl.indexOf('&', j);
					String id = mPromoYoutubeUrl.substring(j, k < 0 ? mPromoYoutubeUrl.length() : k);
					
					if (Util.isEmpty(id)) {
						Toast.makeText(getActivity(), "동영상 주소가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
						throw new ActivityNotFoundException();
					}
					
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("vnd.youtube:" + id));
	                startActivity(intent);
				} catch (ActivityNotFoundException e) {
					intent = new Intent (Intent.ACTION_VIEW);
	                intent.setData (Uri.parse(mPromoYoutubeUrl));
	                startActivity (intent);
				}
			}
		}
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Subviews are looked up in onActivityCreated through getView(), after this layout has
        // been returned here.
        return inflater.inflate(R.layout.fragment_setup_use_guide, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mGuideTabButton      = (Button) getView().findViewById(R.id.setup_useguide_guide_button);
		mGuideTabButton.setOnClickListener(mGuideTabButtonClickListener);
		
		mPromotionTabButton  = (Button) getView().findViewById(R.id.setup_useguide_promotion_button);
		mPromotionTabButton.setOnClickListener(mPromotionTabButtonClickListener);
		
		mGuideContainer      = getView().findViewById(R.id.setup_useguide_guide_container);
		mGuidePlayButton     = (ImageButton) getView().findViewById(R.id.setup_useguide_guide_play_button);
		mGuidePlayButton.setOnClickListener(mGuidePlayButtonClickListener);
		
		mGuideWebView        = (WebView) getView().findViewById(R.id.setup_useguide_guide_weview);
		mGuideWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mGuideWebView.setHorizontalScrollBarEnabled(false);
		mGuideWebView.setVerticalScrollBarEnabled(false);
		// The help text is loaded as a local HTML string with no base URL, decoded as utf-8.
		mGuideWebView.loadDataWithBaseURL(null, createHtml(), "text/html", "utf-8", null);
		mGuideWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		
		// Returning true consumes every touch, so the help text cannot be scrolled, selected or
		// tapped; scroll bars are hidden to match.
		mGuideWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mPromotionContainer  = getView().findViewById(R.id.setup_useguide_promotion_container);
		mPromotionPlayButton = (ImageButton) getView().findViewById(R.id.setup_useguide_promotion_play_button);
		mPromotionPlayButton.setOnClickListener(mPromotionPlayButtonClickListener);
		
		// Every new view starts on the guide tab; onResume then applies it through updateViews.
		mTabType = TabType.GUIDE;
		
		// 유투브 링크 가져오기
		if (Util.isEmpty(mGuideYoutubeUrl) && Util.isEmpty(mPromoYoutubeUrl)) {
			mGetYoutubeLinksThread = new GetYoutubeLinksThread();
			mGetYoutubeLinksThread.start();
		}
	}
	
	/**
     * HTML 컨텐츠를 구성합니다.
     */
    private String createHtml() {
        // Wraps the help string resource in black font; replacing each newline with <br />
        // afterwards keeps the resource's line breaks, which HTML would otherwise collapse into
        // spaces.
        StringBuilder html = new StringBuilder();
        html.append("<html><head></head><body>");
        
        html.append("<font color=\"black\">");
        html.append(getActivity().getString(R.string.setup_useguide_guide_help));
        html.append("</font>");
        
        html.append("</body></html>");
        
        return html.toString().replace("\n", "<br />");
    }
	
	@Override
    public void onResume() {
		super.onResume();
		// Re-arms the play buttons each time the screen comes back, for example after the video
		// app is closed.
		mIsPlayButtonEnabled = true;
		updateViews();
    }
	
	/**
	 * 탭별 화면 구성하기
	 */
	private void updateViews() {
		// INVISIBLE rather than GONE keeps the hidden container's space in the layout.
		switch (mTabType) {
		case GUIDE:
			mGuideTabButton.setSelected(true);
			mPromotionTabButton.setSelected(false);
			mGuideContainer.setVisibility(View.VISIBLE);
			mPromotionContainer.setVisibility(View.INVISIBLE);
			break;
		case PROMOTION:
			mPromotionTabButton.setSelected(true);
			mGuideTabButton.setSelected(false);
			mPromotionContainer.setVisibility(View.VISIBLE);
			mGuideContainer.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when no fetch was started; doInBackground checks isCancelled only before its
		// network call.
		if (mGetYoutubeLinksThread != null) {
			mGetYoutubeLinksThread.stop();
		}
	}
	
	//
	// Flurry 세션 시작하기
	//
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the end call in onStop, one session per start/stop cycle.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
	}
	
	//
	// Flurry 세션 종료하기
	//
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
	
	
	/**
	 * CMS 서버에서 유투브 링크 주소를 가져오는 쓰레드
	 *
	 */
	private class GetYoutubeLinksThread extends AsyncTask<Void, Void, Void> {
		
		public void start() {
			execute();
		}
		
		public void stop() {
			cancel(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Returns early only if cancelled before running; once getYoutubeLinks has begun, its
			// results are still stored.
			if (isCancelled()) return null;
			
			List<NameValuePair> youtubeLinks = CmsClient.getInstance().getYoutubeLinks();
			// A null list leaves both URLs empty, so play taps only show the toast, and the next
			// new view of this fragment tries again.
			if (youtubeLinks == null) return null;
			
			for (NameValuePair youtubeLink : youtubeLinks) {
				// Only entries named "guide" and "promo" are used; other names are ignored, and a
				// repeated name keeps its last value.
				if (youtubeLink.getName().equals("guide")) {
					mGuideYoutubeUrl = youtubeLink.getValue();
				} else if (youtubeLink.getName().equals("promo")) {
					mPromoYoutubeUrl = youtubeLink.getValue();
				}
			}
			
			return null;
		}
	}
}
