/*
 * Presents a remote web page inside a WebView that is created in code and placed in a layout
 * container, above a bar of four tabs, and shows the page's JavaScript alert and confirm prompts
 * as native dialogs. onActivityCreated assembles the WebView, its settings, back-key handling and
 * the tabs. Each onResume resumes timers and loads the URL given by the "comingsoon.url" system
 * property, or a built-in default. onPause pauses the timers and onDestroy detaches and destroys
 * the WebView. onStart and onStop bracket a Flurry analytics session.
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
 * Suppresses the lint check that warns about enabling JavaScript, which onActivityCreated does.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ComingSoonFragment extends Fragment {
    private ProgressBar m_progress;
    private Bitmap mBitmap;
    private ImageView mImageView;
    /**
     * Exists only between onActivityCreated and onDestroy; onResume and onPause use it without a
     * null check and rely on that lifecycle order.
     */
    private WebView mWebView;
    /**
     * onDestroy empties this container to detach the WebView.
     */
    private RelativeLayout mWebViewContainer;

    /**
     * Used as the parent when inflating tab views, so it has to be set before createTabView is
     * called.
     */
    private TabBarView mMainTabBarView;

    /**
     * Every callback body is empty; tab events change nothing in this fragment.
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
        // The host must be an AppCompatActivity that has a support action bar, or this cast or the
        // setLogo call fails.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_ab_logo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragmnet_silde_menu_coming_soon_layout, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //webView
        mWebViewContainer = (RelativeLayout) getView().findViewById(R.id.webView_container);
        // When the view is rebuilt for the same fragment instance, the previous WebView is
        // destroyed before being replaced.
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Created with the activity context and inserted into the container by code, which lets
        // onDestroy remove it by clearing that container.
        mWebView = new WebView(getActivity());
        mWebViewContainer.addView(mWebView);
        m_progress = (ProgressBar)getView().findViewById(R.id.webview_progress);

        //webView 옵션 설정
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        // Allows scripts to open new windows without a user action.
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Bypasses the cache completely, so each load is fetched from the network.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The viewport meta tag of the page is honoured.
        setting.setUseWideViewPort(true);

        //webView Client 설정
        mWebView.setWebViewClient(new McrasWebViewClient());
        mWebView.setWebChromeClient(new McrasWebChromeClient());
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-up events are not matched and return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back goes through the WebView's history while it has any; once the history
                    // is exhausted, false lets the activity handle back.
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
        // The indicator drawable is transparent, so no selection marker is drawn.
        mMainTabBarView.setTabIndicator(getResources().getDrawable(android.R.color.transparent));
        // Tab position follows insertion order (Home, Best, ALL, zendaTor); each tab's tag is its
        // ScreenType.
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
        // The tab bar supplies layout parameters only; the inflated view is returned unattached
        // for use as a tab's custom view.
        View tabView = getActivity().getLayoutInflater().inflate(R.layout.slide_menu_tab_menu, mMainTabBarView, false);

        ImageView tabIcon = (ImageView) tabView.findViewById(R.id.slide_menu_icon_imageview);
        tabIcon.setImageResource(resId);
        TextView tabText = (TextView) tabView.findViewById(R.id.name_textview);
        tabText.setText(tabName);

        return tabView;
    }

    /**
     * Builds an HTML page whose centred, zero-margin body holds one img tag filling 100% width and
     * height; the numeric 0 becomes the text "0".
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
        // Timer pause and resume are process-wide for WebViews, so this undoes onPause for every
        // WebView, not just this one.
        mWebView.resumeTimers();
        // Reads the URL from a system property, with a default if it is unset. Loading on every
        // resume restarts the page whenever the fragment returns to the foreground.
        mWebView.loadUrl(System.getProperty("comingsoon.url", "http://m.blog.naver.com/PostList.nhn?blogId=sample_blog&from=postList&categoryNo=18"));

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
        // With both clients removed, callbacks arriving during teardown no longer reach the inner
        // classes that refer to this fragment.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        // Releases the WebView's resources; the object is unusable afterwards, which is why the
        // field is cleared next.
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
            // False keeps navigation inside this WebView; the method only logs the view and the
            // URL.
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
        // Starts the analytics session on the activity's base context; onStop ends it.
        FlurryAgent.onStartSession(this.getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }
    @Override
    public void onStop() {
		/*
		Captures the ending of an activity using the onEndSession state in its
		onStop method
		*/
        super.onStop();
        // Closes the session begun in onStart, using the same base context.
        FlurryAgent.onEndSession(this.getActivity().getBaseContext());
    }
}
