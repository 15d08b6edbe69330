// Stand-in for Facebook's app events (an ad-attribution service): the served SDK needs a Facebook app id, which the
// project has none of, and sends its events to Facebook's servers. Here an app activation goes to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "app activated: " + context.getPackageName());
    }
}
