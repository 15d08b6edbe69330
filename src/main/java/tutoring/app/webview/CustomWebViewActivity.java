/*
 * Hosts one WebView screen that loads a URL taken from the launching Intent, either under a title
 * header or without one, and bridges the page to native features. open starts it with "url" and
 * "title" extras. onCreate reads them, lets a subclass adjust them in configure, picks a layout
 * and calls initWebView, which applies CustomWebViewTool's shared client and settings and then
 * loads the URL. The current URL is mirrored into TheApp on every navigation and resume, and
 * lifecycle and back events reach the page as javascript: calls. onActivityResult sends results
 * either to the SNS manager or to the image upload flows.
 */
package tutoring.app.webview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import tutoring.app.R;
import tutoring.app.activity.ChatActivity;
import tutoring.app.common.CameraCropTool;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.outer.SnsManager;
import tutoring.framework.android.tools.HttpTool;
import tutoring.framework.android.tools.LogTool;
import tutoring.framework.tools.BitTool;

public class CustomWebViewActivity extends FragmentActivity {
    /**
     * A subclass may replace this in configure(). Only this default value triggers the header or
     * no-header choice in onCreate, and any other layout is used as it is.
     */
    @LayoutRes public int layoutResource = R.layout.activity_custom_webview;
    /**
     * Set to true by onWebviewLoadFinished when a page finishes loading, including loads that
     * failed.
     */
    public boolean isDoneFirstLoading = false;
    /**
     * While this is non-null, onActivityResult passes every result to it and skips the image
     * upload branches.
     */
    public SnsManager snsManager;
    public Runnable callbackProcAfterGrantedPermission;
    /**
     * Created along with the activity. initWebView gives it its WebView before registering it as
     * the page's JavaScript bridge.
     */
    public JavascriptInterfaceImpl javascriptInterfaceImpl = new JavascriptInterfaceImpl(this);

    /**
     * The URL of the current page, updated by changeUrl whenever the client navigates. It is null
     * when no "url" extra was given.
     */
    protected String url;
    public String title;
    /**
     * Text shown in the loading view. For a null URL, or one outside TheApp.instance.serverUrl,
     * onCreate replaces it with a localized default.
     */
    public String loadingText;
    private WebView webView;

    //--------------------------------- Constants --------------------------------

    public static final int REQUEST_CODE_UPLOAD_PROF_IMG = 1;
    /**
     * Both request codes are tested with BitTool.isIncluded in onActivityResult rather than
     * compared for equality.
     */
    public static final int REQUEST_CODE_UPLOAD_CHAT_IMG_MSG = 2;

    public static String[] PERMISSIONS_FOR_LESSON = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static String[] PERMISSIONS_FOR_PHOTO_SELECTION = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //--------------------------------- Static Method --------------------------------

    public static void open(Context context, String url) {
        // With no title, the default layout resolves to the header-less variant in onCreate.
        open(context, url, null);
    }

    public static void open(Context context, String url, String title) {
        // defaultConfigure reads these extras back. A null title is stored as it is and treated
        // like an empty one.
        Intent intent = new Intent(context, CustomWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    //--------------------------------- Instance Method --------------------------------

    public void changeTitle(String title) {
        TextView titleTextView = (TextView) findViewById(R.id.txt_maintitle);
        // A layout without a title view makes findViewById return null, and then the call does
        // nothing.
        if (titleTextView != null) titleTextView.setText(title);
    }

    public void changeUrl(String url) {
        // A null URL is ignored, so both the field and the app-wide record keep the last known
        // URL.
        if (url == null) return;
        this.url= url;
        // onResume compares against this app-wide record of the topmost web view's URL.
        TheApp.instance.setUrlOfTopWebView(this, url);
    }

    public void changeAndLoadUrl(String url) {
        // Does nothing until initWebView has set webView, so a call made before onCreate finishes
        // is dropped.
        if (webView != null) {
            changeUrl(url);
            LogTool.d("webview change url", url);
            webView.loadUrl(url);
        }
    }

    private void defaultConfigure() {
        Intent intent = getIntent();
        // Missing extras leave url and title null.
        url = getIntent().getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    /**
     * Runs after defaultConfigure, so a subclass can override url, title, layoutResource or
     * loadingText before the layout is chosen.
     */
    protected void configure() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity's window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init
        defaultConfigure();
        configure();

        // activity_custom_webview / activity_custom_webview_noheader
        switch (layoutResource) {
            // A non-empty title selects the header layout, with a back button that finishes the
            // activity. A null or empty title selects the no-header layout, so open(ctx, url) gets
            // no header.
            case R.layout.activity_custom_webview:
                if (title != null && !title.isEmpty()) {
                    setContentView(R.layout.activity_custom_webview);
                    changeTitle(title);
                    findViewById(R.id.btnBackActivity).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    setContentView(R.layout.activity_custom_webview_noheader);
                }
                break;
            default:
                // A custom layout must contain loadingView and customWebview, because the next
                // steps look them up and use them.
                setContentView(layoutResource);
                break;
        }

        // input Loading Text
        if (url == null || !(url.startsWith(TheApp.instance.serverUrl))) {
            loadingText = TheApp.instance.getString("webview_loading_text");
        }
        TextView loadingTextView = (TextView)findViewById(R.id.loadingView);
        if (loadingText != null) loadingTextView.setText(loadingText);

        // init WebView
        initWebView();
    }

    public WebView getWebView() {
        return webView;
    }

    //--------------------------------- webview --------------------------------

    /*
    SUGGESTIONS:
    - add field
    - initialize WebSettings
    */
    public void setWebViewOptions(WebView webView) {}

    protected void initWebView() {
        // Must run after setContentView, otherwise the lookup finds no view.
        webView = (WebView) findViewById(R.id.customWebview);

        // common setting
        javascriptInterfaceImpl.setWebView(webView);
        CustomWebViewTool.webViewCommonSetting(webView, this, javascriptInterfaceImpl);
        // The subclass hook runs after the common settings, so it can override any of them.
        setWebViewOptions(webView);
        LogTool.d("webview init url", url);

        // call url
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update url when pop from stack.
        if (url != null && url.equals(TheApp.instance.getUrlOfTopWebView()) &&
                url.contains("tutor_profile.html")) {
            finish();
        } else TheApp.instance.setUrlOfTopWebView(this, url);

        // Android -> JS onResume 의도적으로 콜하기
        callJavascriptInWebView("C.NativeTool.onResume()");
    }

    @Override
    protected void onPause() {
        // Android -> JS onPause 의도적으로 콜하기
        callJavascriptInWebView("C.NativeTool.onPause()");
        super.onPause();
    }

    @Override
    public void finish() {
        // Destruction is posted to the WebView's handler, so it runs after finish returns instead
        // of while the activity is being torn down.
        if (webView != null) webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        });
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // URLs containing "webapp.example" leave back handling to the page script. Other pages
        // step back through WebView history first and close the activity only when there is no
        // history left.
        if (url != null && url.contains("webapp.example")) {
            callJavascriptInWebView("C.NativeTool.onBackPressed()");
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public void callJavascriptInWebView(final String script) {
        callJavascriptInWebView(getWebView(), script);
    }

    /**
     * Runs the script by loading a javascript: URL on the calling thread. A null WebView is
     * silently ignored.
     */
    public static void callJavascriptInWebView(WebView webView, final String script) {
        if (webView != null) {
            LogTool.d("webview call js", script);
            webView.loadUrl("javascript:" + script);
        }
    }

    public void callJavascriptInWebViewUsingHandler(final String script) {
        callJavascriptInWebViewUsingHandler(getWebView(), script);
    }

    /**
     * Posts to the WebView's handler so that callers on other threads can use it. Nothing happens
     * when the WebView is null or has no handler yet.
     */
    public static void callJavascriptInWebViewUsingHandler(final WebView webView, final String script) {
        if (webView != null && webView.getHandler() != null) {
            webView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callJavascriptInWebView(webView, script);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tool handles the grant outcome for this activity.
        Tool.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An active SNS manager takes every result, even results for the upload request codes
        // below.
        if (snsManager != null) {
            snsManager.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Profile image: the cropped bitmap is uploaded with the guest key and the response is
        // ignored. A cancelled pick or a null bitmap does nothing.
        if (BitTool.isIncluded(requestCode, REQUEST_CODE_UPLOAD_PROF_IMG)) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = CameraCropTool.onActivityResult(requestCode, resultCode, data);
                if (bitmap != null) {
                    Tool.uploadImage("upload_prof_img", "guest_key=" + Session.getGuestKey(), bitmap, new HttpTool.Block() {
                        @Override
                        public void run(String result) {}
                    });
                }
            }
            return;
        }

        if (BitTool.isIncluded(requestCode, REQUEST_CODE_UPLOAD_CHAT_IMG_MSG)) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = CameraCropTool.onActivityResult(requestCode, resultCode, data);
                if (bitmap != null) {
                    // Chat image: the upload uses ChatActivity.sendImgMsgParams, and the returned
                    // row is then appended to the page's chat through JavaScript.
                    Tool.uploadImage("upload_chat_img_msg", ChatActivity.sendImgMsgParams, bitmap, new Tool.CallBackWithMap() {
                        @Override
                        public void run(Map<String, String> row) {
                            String cs_idx = row.get("cs_idx");
                            String msg = row.get("msg");
                            // escape for use inside a single-quoted JS string
                            if (msg != null) msg = msg.replace("\\", "\\\\").replace("'", "\\'");
                            // cs_idx is inserted unquoted as a JavaScript expression. For example,
                            // cs_idx "42" with msg "a'b" produces appendMyImgMsgFromNative('a\'b',
                            // 42). A null value turns into the text null.
                            callJavascriptInWebView("G.chatModule.appendMyImgMsgFromNative('" + msg + "', " + cs_idx + ")");
                        }
                    });
                }
            }
            return;
        }
    }

    protected void onWebviewLoadFinished() {
        // Called from the client's onPageFinished, which also fires after failed loads.
        isDoneFirstLoading = true;

        // When the persistent flag "webview_no_cache" is "1", the cache is cleared after every
        // finished load.
        if ("1".equals(Session.getPersistent("webview_no_cache"))) {
            webView.clearCache(true);
            webView.clearView();
        }
    }
}
