// Stand-in for Firebase Analytics (not served): events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public static class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }

    public static class Param {
        public static final String METHOD = "method";
        public static final String LEVEL_NAME = "level_name";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
    }
}
