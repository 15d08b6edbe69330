/*
 * Facebook variant of SnsManager: sign-in asks the Facebook login SDK for the public profile and
 * email, and the answer is read back from the login manager when the activity result arrives. It
 * also opens the Facebook share dialog for a link.
 */
package tutoring.app.outer;

import android.content.Intent;
import android.net.Uri;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import tutoring.app.webview.CustomWebViewActivity;

public class FacebookSnsManager extends SnsManager {

    public FacebookSnsManager(CustomWebViewActivity activity) {
        super(activity);
    }

    @Override
    protected String getSnsType() {
        return "facebook";
    }

    @Override
    protected void startLogin() {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected String[] readAccount(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().getAccount(requestCode, data);
    }

    /**
     * Shares a link with a quote on Facebook. The image and its description are shown by Facebook from the linked
     * page's own tags.
     */
    public void share(String link, String quote, String imgUrl, String altInfo) {
        final ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).setQuote(quote).build();
        // ShareDialog.show opens UI, so it is posted to the main thread; the content is built
        // first on the caller's thread and captured as final by the Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareDialog.show(activity, content);
            }
        });
    }
}
