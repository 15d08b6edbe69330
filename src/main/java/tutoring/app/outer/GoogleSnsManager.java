/*
 * Google variant of SnsManager: sign-in starts Google's sign-in intent for a result, and the
 * account is read from the returned intent.
 */
package tutoring.app.outer;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import tutoring.app.webview.CustomWebViewActivity;

public class GoogleSnsManager extends SnsManager {
    /**
     * readAccount returns null for any other request code, so results that belong to something
     * else count as a failed sign-in.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 8000;

    public GoogleSnsManager(CustomWebViewActivity activity) {
        super(activity);
    }

    @Override
    protected String getSnsType() {
        return "google";
    }

    @Override
    protected void startLogin() {
        activity.startActivityForResult(GoogleSignIn.getSignInIntent(activity), REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    @Override
    protected String[] readAccount(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE_GOOGLE_SIGN_IN ? GoogleSignIn.getSignedInAccountFromIntent(data) : null;
    }
}
