// Stand-in for the Kakao login SDK's session (a sign-in service, not served): starts its sign-in screen as an
// intent for a result and reads the account from that result's extras "id", "token" and "email".
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

public class Session {
    public static final String ACTION_LOGIN = "com.kakao.auth.LOGIN";
    public static final int REQUEST_CODE = 8200;
    private static final Session INSTANCE = new Session();

    public static Session getCurrentSession() {
        return INSTANCE;
    }

    public void open(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** The account of a successful sign-in: id, token, email; null for another request or no account. */
    public String[] getAccount(int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE || data == null || data.getStringExtra("id") == null) return null;
        return new String[]{data.getStringExtra("id"), data.getStringExtra("token"), data.getStringExtra("email")};
    }
}
