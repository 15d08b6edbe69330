/*
 * Wraps Firebase Analytics in static helpers that log sign-up, first-lesson and purchase events.
 * init must run first, because every send method calls logEvent on the shared instance it stores
 * and would throw a NullPointerException while that is still null.
 */
package tutoring.app.tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsTool {
    private static FirebaseAnalytics singleton;

    public static void init(Context context) {
        singleton = FirebaseAnalytics.getInstance(context);
    }

    public static void sendJoinEvent(String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, type);
        singleton.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    public static void sendFirstLessonEvent(String lessonNo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, lessonNo);
        singleton.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
    }

    /**
     * The product goes under the custom key "origin" rather than a standard item parameter, and
     * the currency is always KRW, so price must be given in that unit.
     */
    public static void sendPurchaseEvent(String product, double price) {
        Bundle bundle = new Bundle();
        bundle.putString("origin", product);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "KRW");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        singleton.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }
}
