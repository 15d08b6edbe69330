// Stand-in for Facebook Login (a sign-in service, not rebuilt): starts its sign-in screen as an intent for a result
// and reads the account from that result's extras "id", "token" and "email".
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /** The account of a successful sign-in: id, token, email; null for another request or no account. */
    public String[] getAccount(int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE || data == null || data.getStringExtra("id") == null) return null;
        return new String[]{data.getStringExtra("id"), data.getStringExtra("token"), data.getStringExtra("email")};
    }
}
