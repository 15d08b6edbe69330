/*
 * Hosts the app's main web page and keeps a single live instance in a static field. Deep links
 * picked up in `onCreate` or `onNewIntent` wait in `deeplinkUri` until the page has loaded or the
 * screen resumes, and then run once. Only links the app keyed itself through `keyOwnLink` may run
 * page script. Static push handlers post JavaScript calls to the live page, and a callback-lesson
 * intent opens the lesson screen.
 */
package tutoring.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tutoring.app.common.Consts;
import tutoring.app.common.NetworkTool;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.framework.android.tools.LogTool;
import tutoring.framework.tools.TypeTool;

public class MainActivity extends CustomWebViewActivity {

    private static MainActivity mainActivitySingleton;

    public static boolean isAliveMainActivity() {
        return mainActivitySingleton != null;
    }

    public static MainActivity getSigleton() {
        return mainActivitySingleton;
    }

    public boolean noPopup = false;

    @Override
    protected void configure() {
        StringBuilder newUrl = new StringBuilder();
        newUrl.append(TheApp.instance.serverUrl);
        // With a session key the URL is `"app?key=K&lang=…"`, otherwise `"web/app.html?lang=…"`.
        // The current time in milliseconds makes each URL distinct.
        if (Session.getKey() == null) newUrl.append("web/app.html?");
        else newUrl.append("app?key=").append(Session.getKey()).append("&");
        newUrl.append("lang=").append(TheApp.instance.lang);
        newUrl.append("&time=").append(new Date().getTime());
        newUrl.append("&start_point=1");
        this.url = newUrl.toString();
    }

    public static Uri deeplinkUri;

    /** Carried by the links that this app's push services open; another app or a web page can't know the key. */
    private static final String EXTRA_OWN_LINK_KEY = "ownLinkKey";
    /**
     * A fresh random value for each process, never exposed outside the intents this app builds.
     */
    private static final String OWN_LINK_KEY = UUID.randomUUID().toString();
    private static boolean deeplinkFromThisApp;

    /** Keys a link to this app that the app opens itself, so its script may run; only this app gets the key. */
    public static void keyOwnLink(Context context, Intent intent) {
        // Only links under the app's deep-link base are keyed. `setPackage` limits delivery of the
        // intent to this app.
        if (intent.getDataString().startsWith(Consts.DEEPLINK_URL_BASE)) {
            intent.setPackage(context.getPackageName()).putExtra(EXTRA_OWN_LINK_KEY, OWN_LINK_KEY);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Runs before anything in this screen reads `serverUrl`, `configure` included.
        TheApp.instance.initServerUrl();

        Intent intent = getIntent();
        // A screen recreated after a configuration change doesn't run the link that opened it again.
        deeplinkUri = savedInstanceState == null ? intent.getData() : null;
        deeplinkFromThisApp = OWN_LINK_KEY.equals(intent.getStringExtra(EXTRA_OWN_LINK_KEY));

        LogTool.d("isAliveMainActivity", isAliveMainActivity() ? "alive" : "none");

        // A second instance finishes at once and leaves the first as the singleton, yet the steps
        // after this branch still run for it.
        if (isAliveMainActivity()) {
            finish();
        }
        else {
            mainActivitySingleton = this;

            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "877837526", "ve7BCIvinnQQ1vnKogM", "1.00", false);

            if (Session.getKey() == null) AppEventsLogger.activateApp(this);

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Stops call-state callbacks to the lesson listener.
            telephonyManager.listen(LessonActivity.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        NetworkTool.startMonitoringLteLevel(this);

        int lIdx = intent.getIntExtra("lIdx", 0);
        boolean isCallbackLesson = intent.getIntExtra("isCallbackLesson", 0) == 1;
        // `cbLessonIdxDialing` keeps the same callback lesson from being opened twice. For
        // example, intents with `lIdx` 7 then 7 open one lesson screen, and a later 8 opens
        // another.
        if (isCallbackLesson && lIdx != cbLessonIdxDialing) {
            cbLessonIdxDialing = lIdx;
            LessonActivity.open(this, lIdx, true);
        }

        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
        // Before the first load, `onWebviewLoadFinished` handles the link instead.
        if (isDoneFirstLoading) deeplinkProcAfterMainActivityStarted();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces any pending link and its own-link flag; `onResume`, which follows, processes
        // it.
        deeplinkUri = intent.getData();
        deeplinkFromThisApp = OWN_LINK_KEY.equals(intent.getStringExtra(EXTRA_OWN_LINK_KEY));
    }

    @Override protected void onWebviewLoadFinished() {
        super.onWebviewLoadFinished();
        deeplinkProcAfterMainActivityStarted();
    }

    @Override
    public void finish() {
        // Cleared only when it points here, so a duplicate instance finishing itself does not drop
        // the live one.
        if (mainActivitySingleton == this) mainActivitySingleton = null;
        super.finish();
    }

    /** A configuration change destroys the screen without finish(); the recreated one takes its place. */
    @Override protected void onDestroy() {
        if (mainActivitySingleton == this) mainActivitySingleton = null;
        super.onDestroy();
    }

    private static int cbLessonIdxDialing;

    public void deeplinkProcAfterMainActivityStarted() {
        // Without a session key the link stays pending for a later call. Otherwise it is taken and
        // cleared first, so the load and resume paths never act on it twice.
        if (deeplinkUri == null || Session.getKey() == null) return;

        final Uri tempDeeplinkUri = deeplinkUri;
        deeplinkUri = null;

        String cmd = tempDeeplinkUri.getLastPathSegment();
        if ("open_chat".equals(cmd)) {
            // A missing `def_msg` becomes empty, and the value is URL-encoded before it goes into
            // the chat URL.
            int csIdx = TypeTool.toInt(tempDeeplinkUri.getQueryParameter("cs_idx"));
            int opIdx = TypeTool.toInt(tempDeeplinkUri.getQueryParameter("op_idx"));
            String defMsg = StringUtils.trimToEmpty(tempDeeplinkUri.getQueryParameter("def_msg"));
            ChatActivity.open(this, TheApp.instance.serverUrl + "web/chat.html?" + Tool.addCommonParams("cs_idx=" + csIdx + "&op_idx=" + opIdx + "&def_msg=" + Uri.encode(defMsg)));
        }
        else if ("open_web_view".equals(cmd)) {
            String url = tempDeeplinkUri.getQueryParameter("url");
            String title = tempDeeplinkUri.getQueryParameter("title");
            CustomWebViewActivity.open(this, url, title);
        }
        else if ("call_javascript".equals(cmd)) {
            // Script runs only for links keyed by this app and only on a web view screen at the
            // top. In every other case the link is dropped, since it was already cleared.
            if (deeplinkFromThisApp && TheApp.instance.getTopActivity() instanceof CustomWebViewActivity) {
                String javascriptCode = tempDeeplinkUri.getQueryParameter("js_code");
                ((CustomWebViewActivity) TheApp.instance.getTopActivity()).callJavascriptInWebView(javascriptCode);
            }
        }
        else if ("start_lesson".equals(cmd)) {
            noPopup = true;
            tempDeeplinkUri.getQueryParameter("partner_id");
            tempDeeplinkUri.getQueryParameter("card_url");
        }
    }

    @Deprecated public static void logoutAndReloadApp() {
        if (mainActivitySingleton != null) {
            final WebView webview = mainActivitySingleton.getWebView();
            if (webview != null) {
                webview.getHandler().post(new Runnable() {
                    @Override public void run() {
                        // Reloads the start page without a session key, on the WebView's UI
                        // thread.
                        webview.loadUrl(TheApp.instance.serverUrl + "web/app.html?lang=" + TheApp.instance.lang);
                    }
                });
            }
        }
    }

    /**
     * Each push handler does nothing when no main screen is alive. Otherwise it posts the page
     * callback to the UI thread.
     */
    public static void notifyNewReviewPush() {
        if (mainActivitySingleton != null) {
            mainActivitySingleton.getWebView().getHandler().post(new Runnable() {
                @Override public void run() {
                    mainActivitySingleton.callJavascriptInWebView("G.appModule.onReceiveNewReviewPush()");
                }
            });
        }
    }

    public static void notifyNewChatMsgPush() {
        if (mainActivitySingleton != null) {
            mainActivitySingleton.getWebView().getHandler().post(new Runnable() {
                @Override public void run() {
                    mainActivitySingleton.callJavascriptInWebView("G.appModule.onReceiveNewChatMsgPush()");
                }
            });
        }
    }
}
