/*
 * Application subclass that, at process start, publishes itself as a static instance, picks the UI
 * language, derives the server and API URLs and starts the analytics, ad and crash tools. A
 * lifecycle callback keeps a list of activities that were created and not yet destroyed, plus the
 * one currently resumed; getTopActivity, getNowShowingActivity and restart read that state. Other
 * classes reach serverUrl, apiUrl and lang through instance, so those values exist only after
 * onCreate has run.
 */
package tutoring.app.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.garnodor.zendator.GlobalApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tutoring.app.activity.MainActivity;
import tutoring.app.sem.SemTool;
import tutoring.app.tracking.FirebaseAnalyticsTool;
import tutoring.app.tracking.KakaoAdTool;
import tutoring.app.webview.CustomWebViewActivity;

/**
 * The application: sets up the tools at start and keeps track of the activities (the top one and the showing one).
 */
public class TheApp extends GlobalApplication {
    /**
     * The setting that holds the tutoring web server's base URL; Consts.BASE_REAL when unset.
     */
    public static final String SETTING_SERVER_URL = "tutoring.server.url";

    /**
     * Set in onCreate; static helpers such as Tool.addCommonParams dereference it, so calling them
     * earlier fails with a NullPointerException.
     */
    public static TheApp instance;

    public String serverUrl;
    public String apiUrl;
    public String lang;
    public String packageName;
    public boolean isOnLesson = false;

    /**
     * Kept in creation order; every read and write synchronizes on the list itself, so callers off
     * the main thread see a consistent list.
     */
    private final List<Activity> aliveActivities = new ArrayList<>();
    private Activity nowShowingActivity;
    private String urlOfTopWebView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();
        // Only Korean, Chinese and Japanese device languages are kept; any other language, for
        // example "fr", becomes English.
        lang = toLang(Locale.getDefault().getLanguage());
        registerActivityLifecycleCallbacks(new ActivityTracker());
        initServerUrl();

        SemTool.init(getApplicationContext());
        FirebaseAnalyticsTool.init(this);
        KakaoAdTool.init(this);
        Session.initAdvertisingInfo(null);
        CrashReport.sendPreviousErrMsgAndInit();
    }

    private static String toLang(String language) {
        if ("ko".equals(language)) return Consts.LANGUAGE_KOREAN;
        if ("zh".equals(language)) return Consts.LANGUAGE_CHINESE;
        if ("ja".equals(language)) return Consts.LANGUAGE_JAPANESE;
        return Consts.LANGUAGE_ENGLISH;
    }

    public void initServerUrl() {
        // A system property overrides the default base, and a slash is appended only when missing:
        // a base ending in ".../app" becomes ".../app/" and apiUrl ".../app/api/", so relative
        // paths such as "web/chat.html" join cleanly.
        serverUrl = System.getProperty(SETTING_SERVER_URL, Consts.BASE_REAL);
        if (!serverUrl.endsWith("/")) serverUrl += "/";
        apiUrl = serverUrl + "api/";
    }

    /**
     * A string resource looked up by its name.
     */
    public String getString(String resName) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return getString(getResources().getIdentifier(resName, "string", getPackageName()));
    }

    /**
     * The most recently created activity that is still alive, or null.
     */
    public Activity getTopActivity() {
        synchronized (aliveActivities) {
            // The last element is the newest living activity, because onActivityCreated appends
            // and onActivityDestroyed removes from any position.
            return aliveActivities.isEmpty() ? null : aliveActivities.get(aliveActivities.size() - 1);
        }
    }

    /**
     * The activity in the foreground, or null while the app is in the background.
     */
    public Activity getNowShowingActivity() {
        return nowShowingActivity;
    }

    public void setUrlOfTopWebView(CustomWebViewActivity activity, String url) {
        urlOfTopWebView = url;
    }

    public String getUrlOfTopWebView() {
        return urlOfTopWebView;
    }

    /**
     * A forced logout (push): the user's key goes and the home page loads again as a guest.
     */
    public void callJSforceLogout() {
        UserTool.logout(true);
    }

    public void sendScreenNameToGA(String name) {
        Log.i("GA", "screen " + name);
    }

    public void sendActionToGA(String category, String action, String label, int value) {
        Log.i("GA", "event " + category + " " + action + " " + label + " " + value);
    }

    public void sendEventToAF(String eventName, String contentId, String contentType, String name, String userId, String productId) {
        Log.i("AF", "event " + eventName + " " + contentId + " " + contentType + " " + name + " " + userId + " " + productId);
    }

    public void sendUserIdToAF(String userId) {
        Log.i("AF", "user " + userId);
    }

    /**
     * Clears the web views' cache (shared by every WebView of the app).
     */
    public void clearCache() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // WebView must be created and used on the main thread, so the work is posted there
                // whatever thread calls clearCache.
                new WebView(TheApp.this).clearCache(true);
            }
        });
    }

    /**
     * Closes every screen and starts the launcher screen again.
     */
    public void restart() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Activity> activities;
                synchronized (aliveActivities) {
                    // The list is copied under the lock, so the activities are finished without
                    // holding the lock and without iterating a list that the destroy callbacks
                    // change.
                    activities = new ArrayList<>(aliveActivities);
                }
                for (Activity activity : activities) activity.finish();
                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK drops what is left of the old task so that MainActivity becomes its
                // root.
                startActivity(new Intent(TheApp.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (aliveActivities) {
                aliveActivities.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            nowShowingActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The field is cleared only when the paused activity is the recorded one, so a late
            // pause of an older activity does not erase a newer resumed one.
            if (nowShowingActivity == activity) nowShowingActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (aliveActivities) {
                aliveActivities.remove(activity);
            }
        }
    }
}
