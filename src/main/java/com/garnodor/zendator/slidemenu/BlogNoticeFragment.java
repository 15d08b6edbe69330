/*
 * Shows a remote web page in a WebView that is built at runtime, with a four-tab bar below it, and
 * turns the page's JavaScript alert and confirm calls into native dialogs. onActivityCreated
 * creates and configures the WebView, its back-key handling and the tabs. onResume then loads the
 * page, using the "blognotice.url" system property or a built-in default, and restarts WebView
 * timers. onPause stops the timers and onDestroy tears the WebView down. onStart and onStop open
 * and close a Flurry analytics session around the visible period.
 */
package com.garnodor.zendator.slidemenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.widget.TabBarView;
import com.garnodor.zendator2.R;

/**
 * The JavaScript lint warning is silenced because onActivityCreated turns JavaScript on for the
 * WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BlogNoticeFragment extends Fragment {
    private ProgressBar m_progress;

    private Bitmap mBitmap;
    private ImageView mImageView;

    /**
     * Created in onActivityCreated, then destroyed and set to null in onDestroy; onResume and
     * onPause dereference it, so they depend on onActivityCreated having already run.
     */
    private WebView mWebView;
    /**
     * Holds the runtime-built WebView; onDestroy detaches it by clearing this container's
     * children.
     */
    private RelativeLayout mWebViewContainer;
    /**
     * Also passed as the inflation parent in createTabView, so it must be assigned before any tab
     * view is built.
     */
    private TabBarView mMainTabBarView;

    /**
     * All three callbacks are empty, so selecting, leaving or reselecting a tab has no effect
     * inside this fragment.
     */
    private TabBarView.TabListener mOnMainTabListener = new TabBarView.TabListener() {
        @Override
        public void onTabSelected(TabBarView.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabBarView.Tab tab) {

        }

        @Override
        public void onTabReselected(TabBarView.Tab tab) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be an AppCompatActivity with a support action bar; any other host
        // throws a ClassCastException, and a missing bar throws a NullPointerException.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_ab_logo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_silde_menu_blog_notice_layout, container, false);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //webView
        mWebViewContainer = (RelativeLayout) getView().findViewById(R.id.webView_container);
        // If this fragment instance outlives its view and this method runs again, the earlier
        // WebView is destroyed before a new one replaces it.
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Built with the activity as context and added in code rather than declared in the layout,
        // so that onDestroy can remove and destroy it separately.
        mWebView = new WebView(getActivity());
        mWebViewContainer.addView(mWebView);
        m_progress = (ProgressBar)getView().findViewById(R.id.webview_progress);

        //webView 옵션 설정
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        // Lets page scripts call window.open without a user gesture.
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every load goes to the network and nothing is served from the cache, so each resume
        // fetches fresh content.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Makes the page honour its viewport meta tag instead of using the default viewport width.
        setting.setUseWideViewPort(true);

        //webView Client 설정
        mWebView.setWebViewClient(new McrasWebViewClient());
        mWebView.setWebChromeClient(new McrasWebChromeClient());
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is examined; the matching key-up falls through and
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back is consumed only when the WebView has history to return to. With no
                    // history the listener returns false, and the key reaches the activity, which
                    // handles back normally.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        //탭바 설정
        mMainTabBarView = (TabBarView) getView().findViewById(R.id.main_tabbarview);
        // A transparent drawable makes the selection indicator invisible.
        mMainTabBarView.setTabIndicator(getResources().getDrawable(android.R.color.transparent));
        // Tabs appear in the order added (Home, Best, ALL, zendaTor), and each tag is the ScreenType
        // for that slot.
        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.HOME)
                .setCustomView(createTabView(R.drawable.ic_tab_home_normal, "Home"))
                .setTabListener(mOnMainTabListener));
        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.MOVIE)
                .setCustomView(createTabView(R.drawable.ic_tab_best_normal, "Best"))
                .setTabListener(mOnMainTabListener));
        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.TV_SERIES)
                .setCustomView(createTabView(R.drawable.ic_tab_all_normal, "ALL"))
                .setTabListener(mOnMainTabListener));
        mMainTabBarView.addTab(mMainTabBarView.newTab().setTag(MainFragment.ScreenType.MY_PAGE)
                .setCustomView(createTabView(R.drawable.ic_tab_zendator_normal, "zendaTor"))
                .setTabListener(mOnMainTabListener));
    }


    /**
     * create tab view
     *
     * @param resId
     * @param tabName
     * @return View
     */
    private View createTabView(int resId, String tabName) {
        // The tab bar is passed only to supply layout parameters; with attachToRoot false, the
        // view comes back unattached and is handed to the tab as its custom view.
        View tabView = getActivity().getLayoutInflater().inflate(R.layout.slide_menu_tab_menu, mMainTabBarView, false);

        ImageView tabIcon = (ImageView) tabView.findViewById(R.id.slide_menu_icon_imageview);
        tabIcon.setImageResource(resId);
        TextView tabText = (TextView) tabView.findViewById(R.id.name_textview);
        tabText.setText(tabName);

        return tabView;
    }


    /**
     * Wraps the given URL in an img tag sized to 100% on both axes, inside a body that is centred
     * with zero margin and padding. The integer 0 is concatenated as the text "0".
     */
    private String createHtmlBody(String imgUrl) {
        String imgTag = "<img width='100%' height='100%'" + "src=\"" + imgUrl + "\">";
        String body = "<HTML><HEAD></HEAD><BODY style='" + "margin:" + 0 + " "
                + "padding:" + 0 + ";" + "text-align:" + "center"
                + ";'>" + imgTag + "</BODY></HTML>";
        return body;
    }


    // WebView 강제 가져오기
    @Override
    public void onResume() {
        super.onResume();
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one, so
        // this call balances the pause made in onPause.
        mWebView.resumeTimers();
        // The URL can be overridden through a system property and otherwise falls back to the
        // default. The load runs on every resume, so returning to this screen restarts at that
        // page and drops any in-page navigation.
        mWebView.loadUrl(System.getProperty("blognotice.url", "http://m.blog.naver.com/PostList.nhn?blogId=sample_blog&categoryNo=6"));

    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pauseTimers(); // 일시 중단
    }

    @Override
    public void onDestroy() {
        Log.d("dk", ">>>>>>>>>>>>>>>>>>>>>Blog webView onDestoty!!!!!!!!!!!");
        // 화면 종료
        mWebViewContainer.removeAllViews();
        mWebView.loadUrl("");
        mWebView.stopLoading();
        // Clearing both clients stops late callbacks from reaching the inner client classes, which
        // hold a reference to this fragment.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        // After destroy the WebView must not be used again; the field is nulled next so nothing
        // keeps it reachable.
        mWebView.destroy();

        mWebView = null;
        super.onDestroy();
    }

    /**
     * WebView Setting Client
     */
    private class McrasWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("dk", "WebView:" + view);
            Log.d("dk", "url:" + url);
            // Returning false lets this WebView load the link itself instead of handing it to
            // another app; the method only logs the view and the URL.
            return false;
        }
    }

    /**
     * WebView alert popup
     */
    private class McrasWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.confirm();
                        }
                    })
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();
            return true;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Opens the analytics session with the activity's base context; onStop closes it with
        // onEndSession on the same context.
        FlurryAgent.onStartSession(this.getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }
    @Override
    public void onStop() {
		/*
		Captures the ending of an activity using the onEndSession state in its
		onStop method
		*/
        super.onStop();
        // Ends the session opened in onStart; getActivity() is still non-null here because the
        // fragment is still attached during onStop.
        FlurryAgent.onEndSession(this.getActivity().getBaseContext());
    }
}
