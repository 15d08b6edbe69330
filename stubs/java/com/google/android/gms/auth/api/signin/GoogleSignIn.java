// Stand-in for Google Sign-In (a sign-in service, not served): starts its sign-in screen as an intent for a result
// and reads the account from that result's extras "id", "token" and "email".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static Intent getSignInIntent(Activity activity) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The account of a successful sign-in: id, token, email; null when there is none. */
    public static String[] getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) return null;
        return new String[]{data.getStringExtra("id"), data.getStringExtra("token"), data.getStringExtra("email")};
    }
}
