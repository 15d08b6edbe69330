/*
 * Drives the tutoring app's screens under Robolectric against the StandIns servers. Each test
 * calls a screen's JavaScript bridge the way a page would, then checks what the screen's web view
 * was told to load, the intents it started, and the toasts, broadcasts, notifications and system
 * services it touched. Helpers handle the shared steps: start reads a screen's first URL before
 * later javascript: loads replace it, pageLoaded plays the page finishing, page calls bridge
 * methods by reflection, and tutor opens a second RemonCall client for the other side.
 * MainActivity, LessonActivity and RtcManager keep singletons and Session keeps the key in memory,
 * so setUp and tearDown reset them around every test.
 */
package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.TextView;

import com.draroria.sdk.RemonCall;
import com.draroria.sdk.data.CloseType;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.LessonActivity;
import tutoring.app.activity.MainActivity;
import standin.StandIns;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.push.FcmMessagingService;
import tutoring.app.rtc.RtcManager;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.app.webview.JavascriptInterfaceImpl;

/**
 * The tutoring app's jobs from its own start (the launcher, deep links, pushes, a page's calls on its bridge). Native
 * graphics, as the start draws with, also give these tests a sandbox of their own: the lesson-call SDK keeps its log
 * client in a static, bound to the first signalling stand-in that gets a log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class TutoringAppTest {
    /**
     * The application under test, cast to TheApp so tests can read its lang and isOnLesson fields.
     */
    TheApp app;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.tutoring();
        StandIns.cms();
        StandIns.signal();
    }

    @Before
    public void setUp() {
        app = (TheApp) RuntimeEnvironment.getApplication();
        // the in-memory layer of Session outlives a test's preferences
        Session.setNonPersistent("key", null);
    }

    @After
    public void tearDown() {
        // Finishes the main screen, closes any lesson screen and ends the RTC session with true,
        // so no test inherits another test's singletons.
        if (MainActivity.getSigleton() != null) MainActivity.getSigleton().finish();
        LessonActivity.close();
        RtcManager.tryFinishSession(true);
    }

    static String loaded(CustomWebViewActivity activity) {
        // Reads the shadow's last loaded URL, which is whatever the bridge most recently pushed
        // into the view, so a javascript: call replaces the page URL.
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    Intent nextStarted() {
        // Pops the oldest started activity from the application's shadow, so each call returns a
        // different intent, and null when none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the screen and returns the URL it loaded first (before its onResume calls the page). */
    static <T extends CustomWebViewActivity> String start(ActivityController<T> controller) {
        // create() runs only onCreate, so the URL is read before the later lifecycle steps can
        // overwrite it with a javascript: load.
        String url = loaded(controller.create().get());
        controller.start().postCreate(null).resume().visible();
        return url;
    }

    MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in one call, with the same
        // launcher intent the start resolves.
        return Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup().get();
    }

    static void pageLoaded(CustomWebViewActivity activity) {
        WebView webView = activity.getWebView();
        // Hands the current URL to the client's onPageFinished as if the page had just loaded;
        // deep links wait for this call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(activity));
    }

    /** Calls a method of a page's bridge the way the page would (the lesson screen's bridge is its own subclass). */
    static void page(JavascriptInterfaceImpl bridge, String method, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones included, so bridge methods declared on
        // the lesson subclass are found too. Only the name and argument count are matched and the
        // first hit is used, and invoke unboxes the arguments, so passing false reaches a boolean
        // parameter.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        // Reached only when no public method has that name and argument count.
        throw new NoSuchMethodException(method);
    }

    void grantLessonPermissions() {
        // Grants the lesson permissions up front, so lesson tests start a session without opening
        // the permission screen.
        shadowOf(app).grantPermissions(CustomWebViewActivity.PERMISSIONS_FOR_LESSON);
    }

    /** The tutor's side of a lesson call: another client of the signalling stand-in. */
    static RemonCall tutor(List<String> events) {
        // A separate plain activity gives the tutor's call its own context, apart from the app's
        // screens.
        Activity tutorApp = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback appends a line to events. Callers pass a synchronized list because
        // StandIns.await polls it while the callbacks add to it.
        RemonCall call = RemonCall.builder().context(tutorApp).isVideoCall(false).build();
        call.onConnect(id -> events.add("connect " + id));
        call.onComplete(() -> events.add("complete"));
        call.onMessage(message -> events.add("message " + message));
        call.onClose(type -> events.add("close " + type));
        return call;
    }

    @Test
    public void launcherOpensTheHomePageForAGuestThenWithTheKeyThePageStored() throws Exception {
        String home = start(Robolectric.buildActivity(MainActivity.class, Start.launcher(app)));
        // With no key stored, the launcher loads the guest home page. The time parameter varies,
        // so only the start and the end of the URL are checked.
        assertTrue(home, home.startsWith(StandIns.tutoring().baseUrl() + "web/app.html?lang=" + app.lang + "&time=") && home.endsWith("&start_point=1"));
        MainActivity main = MainActivity.getSigleton();

        // The page stores a key through the bridge, then asks for a restart.
        main.javascriptInterfaceImpl.setPersistent("key", "k1");
        main.javascriptInterfaceImpl.restartApp();
        // Idling runs any work restartApp queued on the main looper before the old screen's finish
        // is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The restarted screen comes from the intent the restart started, and its home URL now
        // carries key=k1.
        String again = start(Robolectric.buildActivity(MainActivity.class, nextStarted()));
        assertTrue(again, again.startsWith(StandIns.tutoring().baseUrl() + "app?key=k1&lang=" + app.lang + "&time="));

        assertTrue(main.javascriptInterfaceImpl.getNativeInfo().contains("\"os\":1,"));
        main.javascriptInterfaceImpl.logout();
        // After logout, Session holds no key.
        assertNull(Session.getKey());
    }

    @Test
    public void deepLinksOpenAPageAndAChatRoomOnceTheHomePageHasLoaded() throws Exception {
        Session.setPersistent("key", "k1");
        String notice = StandIns.tutoring().baseUrl() + "web/notice.html";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tutoring://app/open_web_view?url=" + Uri.encode(notice) + "&title=Notice"))).setup();
        // Nothing opens until the home page reports that it has loaded.
        assertNull(nextStarted());
        pageLoaded(controller.get());
        Intent web = nextStarted();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web screen loads exactly the notice URL that the link carried.
        assertEquals(notice, start(Robolectric.buildActivity(CustomWebViewActivity.class, web)));

        // A second link reaches the running screen as a new intent, and the chat is started only
        // after the pause and resume that follow.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tutoring://app/open_chat?cs_idx=7&op_idx=3&def_msg=hi%20there")));
        controller.pause().resume();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat URL keeps the link's cs_idx, op_idx and def_msg in order, then appends the
        // stored key and the language.
        assertTrue(chat.getStringExtra("url"), chat.getStringExtra("url").startsWith(StandIns.tutoring().baseUrl() + "web/chat.html?cs_idx=7&op_idx=3&def_msg=hi%20there&key=k1&lang="));
        // The chat screen exposes the cs_idx value, 7, as its chat session index.
        assertEquals(7, Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getChatSessionIdx());
    }

    @Test
    public void aTurnedScreenStaysTheAppsScreenAndDoesNotRunItsLinkAgain() {
        Session.setPersistent("key", "k1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tutoring://app/open_chat?cs_idx=4"))).setup();
        pageLoaded(controller.get());
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A copy of the current configuration with only the orientation changed, so the turn
        // differs from the current configuration in a single field.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned).visible();
        assertFalse(controller.get().isFinishing());
        // After the turn, the controller's activity must still be the live singleton rather than a
        // screen that is finishing.
        assertSame(controller.get(), MainActivity.getSigleton());
        pageLoaded(controller.get());
        // The second page load starts nothing, so the link is acted on only once.
        assertNull(nextStarted());
    }

    @Test
    public void aDeepLinkWaitsUntilThePageHasStoredTheUsersKey() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tutoring://app/open_chat?cs_idx=4"))).setup();
        pageLoaded(controller.get());
        // With no key stored, even a loaded page leaves the link pending.
        assertNull(nextStarted());

        controller.get().javascriptInterfaceImpl.setPersistent("key", "k2");
        // Once the page has stored k2, the pending link runs on the next resume.
        controller.pause().resume();
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void inAppBrowserShowsTitleAndLoadingTextAndSendsOtherSchemesAndOfflineToTheirPlaces() throws Exception {
        MainActivity main = launch();
        String outside = StandIns.cms().baseUrl() + "/notice";
        // A URL on the CMS server, not the tutoring server, still opens in the in-app browser with
        // the title the page passed.
        main.javascriptInterfaceImpl.openWebView(outside, "Notice");
        ActivityController<CustomWebViewActivity> controller = Robolectric.buildActivity(CustomWebViewActivity.class, nextStarted());
        assertEquals(outside, start(controller));
        CustomWebViewActivity page = controller.get();
        assertEquals("Notice", ((TextView) page.findViewById(R.id.txt_maintitle)).getText().toString());
        assertEquals(app.getString(R.string.webview_loading_text), ((TextView) page.findViewById(R.id.loadingView)).getText().toString());

        WebView webView = page.getWebView();
        // A tel: URL is taken out of the web view and started as an intent carrying that URL as
        // its data.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0101234"));
        assertEquals(Uri.parse("tel:0101234"), nextStarted().getData());
        // An intent: URL that names a package is turned into a market search for that package, as
        // the next assertion checks.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals(Uri.parse("market://search?q=pname:com.example.scanner"), nextStarted().getData());
        // An intent: URL with an action starts that action; the result true means the web view
        // does not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent:#Intent;action=android.intent.action.SEND;type=text/plain;end"));
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
        // A failed load swaps the page for the bundled error page. Its query is the language and
        // the error description joined by '|'.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, null, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        assertEquals("file:///android_asset/webview_error_page.html?" + app.lang + "|net::ERR_INTERNET_DISCONNECTED", loaded(page));

        // The screen's back button finishes the screen.
        page.findViewById(R.id.btnBackActivity).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageControlsItsScreen() throws Exception {
        MainActivity main = launch();
        main.javascriptInterfaceImpl.toastFromWebView("saved", "long");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        main.javascriptInterfaceImpl.startVibrate();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        main.javascriptInterfaceImpl.stopVibrate();
        assertFalse(shadowOf(vibrator).isVibrating());

        main.javascriptInterfaceImpl.setAppBadge(3);
        // The last broadcast sent carries the badge count, and the class name of the screen the
        // bridge belongs to.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

        // The page can close its own screen.
        main.javascriptInterfaceImpl.closeFromWebView();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageLearnsTheNetworkQuality() {
        MainActivity main = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network before the page asks about it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.javascriptInterfaceImpl.isWifiConnected();
        // The answer is delivered through the main looper as a javascript: call on the page, so
        // the looper is idled before reading it.
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:C.NativeTool.isWifiConnectedCallbackFromNative(1)", loaded(main));
        // Only the shape of the JSON is checked: a Wi-Fi level from 0 to 3, and the LTE level
        // shown.
        assertTrue(main.javascriptInterfaceImpl.getNetworkLevel().matches("\\{\"wifi_level\":\"[0-3]\",\"lte_level\":\"-1\"}"));
    }

    /** The user answers the permission screen the app opened. */
    static void answerPermissions(Activity activity, int... results) {
        // Robolectric models a permission request as a started activity whose intent lists the
        // requested names.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Sends back the same names with one result per name, in the same order, which the
        // activity receives as its permission result.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void lessonPermissionsAreAskedAndThePageIsToldOnlyWhenAllAreGranted() {
        MainActivity main = launch();
        main.javascriptInterfaceImpl.checkPermissionsForLesson();
        // The request covers exactly the lesson permission list, in that order.
        assertArrayEquals(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        answerPermissions(main, granted, denied, granted, granted);
        shadowOf(getMainLooper()).idle();
        // With one denial among the answers, the page is not told of success.
        assertFalse(loaded(main).contains("onSuccessCheckPermissionsForLesson"));

        main.javascriptInterfaceImpl.checkPermissionsForLesson();
        answerPermissions(main, granted, granted, granted, granted);
        shadowOf(getMainLooper()).idle();
        // Only when every answer is granted does the page get its success call.
        assertEquals("javascript:G.onSuccessCheckPermissionsForLesson()", loaded(main));
    }

    @Test
    public void aPageStartsALessonSessionSignalsTheTutorAndOpensTheLessonScreen() throws Exception {
        grantLessonPermissions();
        MainActivity main = launch();
        main.javascriptInterfaceImpl.makeRtcLessonSession(false);
        // The session starts asynchronously, so the test polls until the page receives the start
        // callback carrying the session id.
        StandIns.await(() -> loaded(main).startsWith("javascript:G.startLessonCallbackFromNative('"));
        // The id is the text between the first pair of single quotes; in "...FromNative('abc')"
        // the split gives "abc".
        String sessionId = loaded(main).split("'")[1];
        RtcManager session = RtcManager.getSingleton();
        main.javascriptInterfaceImpl.makeRtcLessonSession(false);
        shadowOf(getMainLooper()).idle();
        // A second request while a session is live keeps the same RtcManager singleton.
        assertEquals(session, RtcManager.getSingleton());

        List<String> tutor = Collections.synchronizedList(new ArrayList<>());
        RemonCall tutorCall = tutor(tutor);
        // The tutor joins the session the page created, then waits for its complete event.
        tutorCall.connect(sessionId);
        StandIns.await(() -> tutor.contains("complete"));
        main.javascriptInterfaceImpl.sendRtcSignal("page", "{\"n\":1}");
        // The page's signal reaches the tutor wrapped with its type and the page's JSON as data.
        StandIns.await(() -> tutor.contains("message {\"type\":\"page\",\"data\":{\"n\":1}}"));

        main.javascriptInterfaceImpl.openLessonWebView(5);
        shadowOf(getMainLooper()).idle();
        ActivityController<LessonActivity> lesson = Robolectric.buildActivity(LessonActivity.class, nextStarted());
        // The lesson screen loads the lesson page with l_idx=5 and is_callback_lesson=0.
        assertTrue(start(lesson).startsWith(StandIns.tutoring().baseUrl() + "web/lesson_mobile.html?l_idx=5&is_callback_lesson=0&"));
        tutorCall.sendMessage("{\"type\":\"next\"}");
        // A message from the tutor is passed to the lesson page as onRtcSignalFromNative,
        // unchanged.
        StandIns.await(() -> "javascript:G.lessonModule.onRtcSignalFromNative({\"type\":\"next\"})".equals(loaded(lesson.get())));
        tutorCall.close();
        // When the tutor hangs up, the singleton session is cleared.
        StandIns.await(() -> RtcManager.getSingleton() == null);
    }

    @Test
    public void aSessionThatFailsToStartLetsTheNextOneStart() throws Exception {
        grantLessonPermissions();
        MainActivity main = launch();
        // Saves the signalling URL so the finally block can put it back for later tests.
        String signal = System.getProperty(RtcManager.SETTING_SIGNAL_URL);
        // Points signalling at a local port that the test expects to refuse the connection, so the
        // start fails.
        System.setProperty(RtcManager.SETTING_SIGNAL_URL, "http://127.0.0.1:1");
        try {
            main.javascriptInterfaceImpl.makeRtcLessonSession(false);
            StandIns.await(() -> "javascript:window.catchErrorRTC(4204)".equals(loaded(main)));
        } finally {
            System.setProperty(RtcManager.SETTING_SIGNAL_URL, signal);
        }
        main.javascriptInterfaceImpl.makeRtcLessonSession(false);
        // The next request starts normally, so the failed attempt left no session blocking the new
        // one.
        StandIns.await(() -> loaded(main).startsWith("javascript:G.startLessonCallbackFromNative('"));
    }

    @Test
    public void theLessonScreenAcceptsTheTutorsSessionRingsAndCancels() throws Exception {
        grantLessonPermissions();
        List<String> tutor = Collections.synchronizedList(new ArrayList<>());
        RemonCall tutorCall = tutor(tutor);
        // Connecting with null makes the tutor open a new session, and its first event is "connect
        // <id>".
        tutorCall.connect(null);
        StandIns.await(() -> !tutor.isEmpty());
        // Strips the "connect " prefix, so "connect abc" gives the session id "abc".
        String sessionId = tutor.get(0).substring("connect ".length());

        // a lesson the tutor calls in: the push path hands MainActivity the lesson's index
        Intent callback = new Intent(app, MainActivity.class).putExtra("lIdx", 15).putExtra("isCallbackLesson", 1);
        Robolectric.buildActivity(MainActivity.class, callback).setup();
        Intent open = nextStarted();
        // Opening the callback lesson marks the app as on a lesson and posts a notification with
        // the on-lesson text.
        assertTrue(app.isOnLesson);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.noti_msg_on_lesson), shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        ActivityController<LessonActivity> controller = Robolectric.buildActivity(LessonActivity.class, open);
        // The lesson URL carries the index 15 and the callback flag 1 from the intent.
        assertTrue(start(controller).contains("l_idx=15&is_callback_lesson=1&"));
        LessonActivity lesson = controller.get();

        // ShadowMediaPlayer needs media info for a data source before a player can use it; the
        // ringing sound is given a duration of 500 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://tutoring.app/" + R.raw.ringing)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        page(lesson.javascriptInterfaceImpl, "playRingingSound");
        // The lesson page accepts the session the tutor opened, without video, and the tutor then
        // sees its call complete.
        page(lesson.javascriptInterfaceImpl, "rtcAcceptSession", sessionId, false);
        shadowOf(getMainLooper()).idle();
        StandIns.await(() -> tutor.contains("complete"));

        // A ringing phone shows a toast; going off-hook tells the lesson page through
        // onTelephoneCall.
        LessonActivity.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(app.getString(R.string.call_comes_in_and_lesson_finished), ShadowToast.getTextOfLatestToast());
        LessonActivity.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:G.lessonModule.onTelephoneCall()", loaded(lesson));

        // Cancelling finishes the screen, clears isOnLesson, removes the notification and closes
        // the tutor's call with type OTHER.
        page(lesson.javascriptInterfaceImpl, "cancelLesson");
        shadowOf(getMainLooper()).idle();
        assertTrue(lesson.isFinishing());
        assertFalse(app.isOnLesson);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        StandIns.await(() -> tutor.contains("close " + CloseType.OTHER));
    }

    @Test
    public void lessonPushesCloseTheLessonScreenAndReportAFailedConnection() throws Exception {
        MainActivity main = launch();
        // The messaging service is created like the system would create it, so its
        // onMessageReceived can be called directly.
        FcmMessagingService messaging = Robolectric.setupService(FcmMessagingService.class);
        ActivityController<LessonActivity> cancelled = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("lIdx", 1).putExtra("isCallbackLesson", false)).setup();
        // A push of type 109 finishes the open lesson screen held as cancelled.
        messaging.onMessageReceived(new RemoteMessage("server", Map.of("type", "109"), null));
        assertTrue(cancelled.get().isFinishing());
        // Each finished screen is destroyed before the next one is built, so only one lesson
        // screen is alive when the next push arrives.
        cancelled.pause().stop().destroy();

        ActivityController<LessonActivity> failed = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("lIdx", 2).putExtra("isCallbackLesson", false)).setup();
        messaging.onMessageReceived(new RemoteMessage("server", Map.of("type", "110"), null));
        assertTrue(failed.get().isFinishing());
        failed.pause().stop().destroy();
        // Advances the main looper's clock by a second, so work posted with a delay up to then
        // runs before the main page is checked.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("javascript:window.catchErrorRTC(1024)", loaded(main));

        ActivityController<LessonActivity> declined = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("lIdx", 3).putExtra("isCallbackLesson", false)).setup();
        // A push of type 108 also finishes the open lesson screen, after its queued work has run.
        messaging.onMessageReceived(new RemoteMessage("server", Map.of("type", "108"), null));
        shadowOf(getMainLooper()).idle();
        assertTrue(declined.get().isFinishing());
    }

    @Test
    public void anOlderLessonScreenFinishingLeavesTheNewerOneTheCurrentLesson() {
        ActivityController<LessonActivity> older = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("lIdx", 1).putExtra("isCallbackLesson", false)).setup();
        ActivityController<LessonActivity> newer = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("lIdx", 2).putExtra("isCallbackLesson", false)).setup();
        // Finishing the older screen must not clear the lesson singleton that the newer screen now
        // holds.
        older.get().finish();
        assertSame(newer.get(), LessonActivity.getSingleton());
    }

    @Test
    public void aPagePlaysADownloadedVideoInThePlayer() throws Exception {
        MainActivity main = launch();
        byte[] video = Files.readAllBytes(Paths.get("src/test/data/player/1001.mp4"));
        // Puts the test video and both subtitle files on the tutoring server under the names the
        // download asks for.
        StandIns.tutoring().files.put("101.mp4", video);
        StandIns.tutoring().files.put("101.smi", Files.readAllBytes(Paths.get("src/test/data/player/1001.smi")));
        StandIns.tutoring().files.put("101.exp", Files.readAllBytes(Paths.get("src/test/data/player/1001-expressions.smi")));
        String files = StandIns.tutoring().baseUrl() + "files/";
        main.javascriptInterfaceImpl.downloadSemContent("101", files + "101.mp4", files + "101.smi", files + "101.exp", "onProgress");
        // The download runs in the background, so the test polls until the content is reported as
        // available (1).
        StandIns.await(() -> main.javascriptInterfaceImpl.isAvailableSemContent("101") == 1);

        main.javascriptInterfaceImpl.playSemContent("student1", "101", "YELLOW", "WHITE");
        Intent play = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player's title and video path show the content was resolved to the downloaded file
        // under files/sem.
        assertEquals("The Lighthouse Keeper", play.getStringExtra("title"));
        assertEquals(new java.io.File(app.getFilesDir(), "sem/101.mp4").getPath(), play.getStringExtra("video"));

        // offline the downloaded files still play
        String cms = System.getProperty("cms.base");
        // Points the CMS at a local port that the test expects to refuse the connection, then
        // plays again.
        System.setProperty("cms.base", "http://127.0.0.1:1");
        try {
            main.javascriptInterfaceImpl.playSemContent("student1", "101", "YELLOW", "WHITE");
        } finally {
            System.setProperty("cms.base", cms);
        }
        play = nextStarted();
        // With the CMS unreachable, the player still gets the downloaded file and the content id.
        assertEquals(new java.io.File(app.getFilesDir(), "sem/101.mp4").getPath(), play.getStringExtra("video"));
        assertEquals("101", play.getStringExtra("content_id"));
    }
}
