/*
 * Shows a notice web page in a WebView that is built in code and placed in the layout's container,
 * under a row of four tabs. onActivityCreated creates the WebView and sets it up with JavaScript,
 * no caching and a wide viewport. It also attaches a client that keeps navigation in place, a
 * chrome client that turns page alerts and confirms into native dialogs, and a back-key listener.
 * onResume restarts the WebView timers and loads the page, onPause pauses the timers, and
 * onDestroy tears the WebView down, so the WebView field is set only between onActivityCreated and
 * onDestroy. Analytics sessions open in onStart and close in onStop.
 */
package com.garnodor.zendator.slidemenu;

import android.annotation.SuppressLint;
import android.app.Activity;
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
 * Suppresses the lint warning raised by the setJavaScriptEnabled(true) call in onActivityCreated.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoticeFragment extends Fragment {
    private RelativeLayout mWebViewContainer;
    /**
     * Created in onActivityCreated and cleared in onDestroy; onResume and onPause rely on it being
     * set in between.
     */
    private WebView mWebView;
    private Bitmap mBitmap;
    private ImageView mImageView;
    /**
     * Assigned before any tab is built, because createTabView inflates each tab view against it as
     * the parent.
     */
    private TabBarView mMainTabBarView;
    private ProgressBar m_progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_ab_logo);
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_notice_layout, viewGroup, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWebViewContainer = (RelativeLayout) getView().findViewById(R.id.webView_container);
         
        // If the field still holds a WebView from an earlier view of this same instance, that
        // WebView is destroyed before the field is replaced.
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Built from the activity so that view.getContext() in McrasWebChromeClient can serve as
        // the context for its AlertDialogs.
        mWebView = new WebView(getActivity());
        mWebViewContainer.addView(mWebView);
        
        m_progress = (ProgressBar) getView().findViewById(R.id.webview_progress);
        
        WebSettings websettings = mWebView.getSettings();
        websettings.setJavaScriptEnabled(true);
        // Lets page scripts open windows through window.open without a user gesture.
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);      
        // Each load bypasses the HTTP cache, so every onResume fetches the page from the network.
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Makes the WebView use the width from the page's viewport meta tag rather than the device
        // width.
        websettings.setUseWideViewPort(true); 
        
        // McrasWebViewClient returns false for every URL, so links open inside this WebView rather than
        // in another app.
        mWebView.setWebViewClient(new McrasWebViewClient());
        // Page alert() and confirm() calls reach McrasWebChromeClient, which shows them as native
        // dialogs.
        mWebView.setWebChromeClient(new McrasWebChromeClient());
        
        
        // back key navigates the web history first
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is checked, so the matching ACTION_UP always falls through to
                // return false; the listener sees keys only while the WebView has focus.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (mWebView.canGoBack() == true) {
                            mWebView.goBack();
                            return true;
                        }
                    }
                }

                // For any other key, or for back with no history left, the event is left unhandled
                // and falls to the activity's own back handling.
                return false;

            }

        });
        

        mMainTabBarView = (TabBarView) getView().findViewById(R.id.main_tabbarview);
        // A transparent drawable is passed as the indicator, so the selected tab is not
        // underlined.
        mMainTabBarView.setTabIndicator(getResources().getDrawable(android.R.color.transparent));
        
        TabBarView tabBarView = mMainTabBarView;
        // Tabs are added in this order: Home, Best, ALL, zendaTor. Each is tagged with a
        // MainFragment.ScreenType and shares mOnMainTabListener.
        tabBarView.addTab(tabBarView.newTab().setTag(MainFragment.ScreenType.HOME)
                .setCustomView(createTabView(R.drawable.ic_tab_home_normal, "Home")).setTabListener(mOnMainTabListener));
        tabBarView.addTab(tabBarView.newTab().setTag(MainFragment.ScreenType.MOVIE)
                .setCustomView(createTabView(R.drawable.ic_tab_best_normal, "Best")).setTabListener(mOnMainTabListener));
        tabBarView.addTab(tabBarView.newTab().setTag(MainFragment.ScreenType.TV_SERIES)
                .setCustomView(createTabView(R.drawable.ic_tab_all_normal, "ALL")).setTabListener(mOnMainTabListener));
        tabBarView.addTab(tabBarView.newTab().setTag(MainFragment.ScreenType.MY_PAGE)
                .setCustomView(createTabView(R.drawable.ic_tab_zendator_normal, "zendaTor")).setTabListener(mOnMainTabListener));
    }
    
    /**
     * Inflates one tab from the shared tab layout and fills in the icon resource id and the label.
     * Passing mMainTabBarView as the parent with attachToRoot false applies its layout params,
     * while addTab does the actual adding.
     */
    private View createTabView(int id, String tabName) {
        Activity activity = getActivity();
        
        View customView = activity.getLayoutInflater().inflate(R.layout.slide_menu_tab_menu, mMainTabBarView, false);
        
        ImageView imageView = (ImageView) customView.findViewById(R.id.slide_menu_icon_imageview);
        imageView.setImageResource(id);
        
        TextView nameTextView= (TextView) customView.findViewById(R.id.name_textview);
        nameTextView.setText(tabName);
        
        return customView;
    }
    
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
    
    public void selectScreen(MainFragment.ScreenType screenType) {
        selectScreen(screenType, null);
    }
    
    public void selectScreen(MainFragment.ScreenType screenType, Bundle param) {
    }
    
    private String createHtmlBody(String url){
        
        String body = "<img width='100%' height='100%'src=\"" + url + "\">";
        return "<HTML><HEAD></HEAD><BODY style='margin:0 padding:0;text-align:center;'>" + body + "</BODY></HTML>";
        
    }
    
    @Override
    public void onResume(){
        super.onResume();
        
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one, so
        // each pause in onPause is undone here.
        mWebView.resumeTimers();
        // The page reloads on every resume; a notice.url system property, when set, replaces the
        // built-in address.
        mWebView.loadUrl(System.getProperty("notice.url", "http://notice.example/PostList.nhn?blogId=sample_blog&categoryNo=9"));
    }
    
    @Override
    public void onPause(){
        super.onPause();
        mWebView.pauseTimers();
    }
    
    @Override
    public void onDetach(){
        super.onDetach();
    }
    
    @Override
    public void onDestroy(){
        
        Log.d("web", ">>>>>>>>>>>>>>>>>>>>>Notice webView onDestoty!!!!!!!!!!!");
        // Detaches the WebView from the view tree before it is destroyed.
        mWebViewContainer.removeAllViews();
        
        mWebView.loadUrl("");
        mWebView.stopLoading();
        
        // With both clients cleared, late callbacks such as an alert or a URL log no longer reach
        // this fragment's inner classes.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.destroy();
        
        // Dropping the reference releases the destroyed WebView together with this fragment.
        mWebView = null;
        
        super.onDestroy();
    }
    
    private class McrasWebChromeClient extends WebChromeClient
    {
        
        /**
         * Returning true tells the WebView the alert is handled here. The page's script waits
         * until result is resolved, so OK confirms it and dismissing the dialog cancels it.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     result.confirm();
                 }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
                     result.cancel();
                 }
                })
                .setCancelable(true)
                .create()
                .show();
            return true;
        };
        
        /**
         * The page's confirm() gets true from result.confirm() through OK, and false from
         * result.cancel(), which both the Cancel button and a back-press dismissal reach.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     result.confirm();
                 }
                })
                .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.cancel();
                    }
                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                   })
                .create()
                .show();
            return true;
        };
        
    }
    
    private class McrasWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            
            // Logs each navigation request; loading still proceeds in this WebView because false
            // is returned.
            Log.d("web", "WebView:" + view);
            Log.d("web", "url:" + url);
            
            return false;
        }
    }
    

    
    @Override
    public void onStart() {
        super.onStart();
        // The analytics session covers the visible period, opened here and closed in onStop, using
        // the activity's base context.
        FlurryAgent.onStartSession(getActivity().getBaseContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getBaseContext());
    }
}
