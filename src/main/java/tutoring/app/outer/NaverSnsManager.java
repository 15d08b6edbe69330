/*
 * Naver variant of SnsManager: sign-in starts the OAuth login activity of the shared OAuthLogin
 * instance, which also turns the activity result into the id, token and email that readAccount
 * returns.
 */
package tutoring.app.outer;

import android.content.Intent;

import com.nhn.android.naverlogin.OAuthLogin;

import tutoring.app.webview.CustomWebViewActivity;

public class NaverSnsManager extends SnsManager {

    public NaverSnsManager(CustomWebViewActivity activity) {
        super(activity);
    }

    @Override
    protected String getSnsType() {
        return "naver";
    }

    @Override
    protected void startLogin() {
        OAuthLogin.getInstance().startOauthLoginActivity(activity);
    }

    @Override
    protected String[] readAccount(int requestCode, int resultCode, Intent data) {
        return OAuthLogin.getInstance().getAccount(requestCode, data);
    }
}
