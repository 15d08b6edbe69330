/*
 * Forwards a refreshed FCM token to the web page of the running MainActivity by calling its
 * getPushKeyCallback JavaScript function with the token as a quoted string. When no MainActivity
 * exists, the refreshed token is not passed on from here.
 */
package tutoring.app.push;

import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tutoring.app.activity.MainActivity;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.framework.android.tools.LogTool;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if(MainActivity.getSigleton() != null) {

            WebView webView = MainActivity.getSigleton().getWebView();

            LogTool.d("FCM", "Refreshed token received");

            String callbackJavascript = "getPushKeyCallback('"+refreshedToken+"')";
            CustomWebViewActivity.callJavascriptInWebViewUsingHandler(webView, callbackJavascript);
        }
    }

}
