package tutoring.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no engine behind it, so its getHandler() answers null even in a window. On a device an
 * attached WebView hands out its window's (the main thread's) handler, and the app's bridge posts through it.
 */
@Implements(WebView.class)
public class AttachedWebViewShadow extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected Handler getHandler() {
        return webView.isAttachedToWindow() ? new Handler(Looper.getMainLooper()) : null;
    }
}
