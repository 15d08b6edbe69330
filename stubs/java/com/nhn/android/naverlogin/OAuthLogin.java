// Stand-in for the Naver login SDK (a sign-in service, not served): starts its sign-in screen as an intent for a
// result and reads the account from that result's extras "id", "token" and "email".
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Intent;

public class OAuthLogin {
    public static final String ACTION_LOGIN = "com.nhn.android.naverlogin.LOGIN";
    public static final int REQUEST_CODE = 8100;
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void startOauthLoginActivity(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** The account of a successful sign-in: id, token, email; null for another request or no account. */
    public String[] getAccount(int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE || data == null || data.getStringExtra("id") == null) return null;
        return new String[]{data.getStringExtra("id"), data.getStringExtra("token"), data.getStringExtra("email")};
    }
}
