/*
 * Applies the shared WebView setup used by CustomWebViewActivity. It registers a JavaScript bridge
 * as window.AndroidNative, installs a WebViewClient and a WebChromeClient bound to the activity,
 * optionally enables remote debugging, and configures WebSettings. The client shows the activity's
 * loading view during each load and reports every navigated URL and load finish back to the
 * activity. It hands non-http links to other apps and swaps in a bundled error page when the
 * device is offline.
 */
package tutoring.app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URISyntaxException;

import tutoring.app.R;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;

public class CustomWebViewTool {
    /**
     * Persistent session key. The value "1" turns on content debugging for WebViews on KitKat and
     * later.
     */
    private static final String SESS_KEY_WEBVIEW_DEBUGGING_ENABLED = "webviewDebuggingEnabled";

    @SuppressLint("JavascriptInterface")
    public static void webViewCommonSetting(WebView webView, final CustomWebViewActivity activity, Object javascriptInterface) {
        // The activity itself becomes the bridge when no interface object is passed.
        webView.addJavascriptInterface((javascriptInterface != null)? javascriptInterface : activity, "AndroidNative"); // window.AndroidNative.~()
        final CustomWebViewClinet webViewClient = new CustomWebViewClinet(activity);
        webView.setWebViewClient(webViewClient);
        // The client is also kept as the view's tag, so it can be fetched back with getTag().
        webView.setTag(webViewClient);
        webView.setWebChromeClient(new CustomWebChromeClient(activity));

        // WebView debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("1".equals(Session.getPersistent(SESS_KEY_WEBVIEW_DEBUGGING_ENABLED))) {
                // This is a static, process-wide switch, and nothing here ever turns it off again.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // webview config
        final WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true); // WebView에서 HTML viewport 속성을 지원하도록 할 것인지 결정 true=지원되는 HTML viewport(예,980) 적용, false=무시
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true); // 로컬 스토리지.
        settings.setAppCacheEnabled(true); // 응용 프로그램 캐시를 활성화
        settings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // LOAD_NO_CACHE 이면 웹뷰 재호출시마다 웹서버 콜됨
        // Together with multiple-window support, window.open calls reach
        // CustomWebChromeClient.onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true); // js 활성화 (기본은 false)
        settings.setSupportMultipleWindows(true); // multiple windows.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // File URLs may not read other files or cross-origin content, although general file and
        // content access stays on.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Page text is drawn at 90% of its normal size.
        settings.setTextZoom(90);
    }

    public static class CustomWebChromeClient extends WebChromeClient {
        private Activity activity;

        public CustomWebChromeClient(Activity activity) {
            this.activity = activity;
        }

        // hands a new WebView to window.open requests
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new window gets a fresh WebView that has none of the settings above and is not
            // added to any layout. Sending resultMsg completes the page's request, and returning
            // true reports that a window was created.
            final WebView newWebView = new WebView(this.activity);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }

    public static class CustomWebViewClinet extends WebViewClient {
        protected CustomWebViewActivity activity;
        /**
         * Set only by the offline case in onReceivedError and reset at each page start. While it
         * is set, onPageFinished keeps the WebView hidden.
         */
        private boolean isLoadingError = false;
        private TextView loadingView;

        public CustomWebViewClinet(CustomWebViewActivity a) {
            this.activity = a;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoadingError = false;
            // The loading view is looked up on each start, and the WebView stays invisible until
            // onPageFinished, so partly loaded pages are not shown.
            loadingView = (TextView) activity.findViewById(R.id.loadingView);
            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) { // 오류 났어도 끝났다는 메시지 넘옴
            // While this load is flagged as an error, the WebView stays hidden and the loading
            // view stays up.
            if (!isLoadingError) {
                view.setVisibility(View.VISIBLE);
                // hide loading view
                if (loadingView != null) loadingView.setVisibility(View.GONE);
            }
            activity.onWebviewLoadFinished();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is recorded before the scheme dispatch, including URLs that are then
            // handed to other apps.
            activity.changeUrl(url); // 새 화면으로 연결될때도 동작됨

            // http and https links use the default handling, which returns false and lets the
            // WebView load them.
            if (url.startsWith("http")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else if (url.startsWith("intent")) { // Android Intent Start
                Intent intent;
                try {
                    // An intent: URL that cannot be parsed returns false, so the WebView tries to
                    // load it itself.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException ex) {
                    return false;
                }

                // target app not installed: open its market page
                if (view.getContext().getPackageManager().resolveActivity(intent, 0) == null) {
                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // no store app
                        }
                        return true;
                    }
                }

                // no data uri: start the resolved intent itself
                if (intent.getDataString() == null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // no activity can handle it
                    }
                    return true;
                }

                // open the intent's data uri
                Uri uri = Uri.parse(intent.getDataString());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // no activity can handle it
                }
                return true;
            } else { // other schemes
                // Any other scheme, such as mailto:, is offered to installed apps as a VIEW
                // intent. The WebView never loads it, and a missing handler is swallowed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // no app handles this scheme
                }
                return true;
            }
        }

        // show the local error page when offline
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Below API 23 the description stays empty, so the offline check never matches there.
            String desc = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                desc = error.getDescription().toString();
            }

            if ("net::ERR_INTERNET_DISCONNECTED".equals(desc)) {
                isLoadingError = true;
                // The error page receives the language and the description in its query string.
                // For example, lang "ko" gives
                // webview_error_page.html?ko|net::ERR_INTERNET_DISCONNECTED.
                view.loadUrl("file:///android_asset/webview_error_page.html?" + TheApp.instance.lang + "|" + desc);
            }
        }
    }
}
