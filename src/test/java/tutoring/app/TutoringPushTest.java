/*
 * Hands FcmMessagingService push payloads built from key and value pairs, then checks the
 * notifications posted, the badge count kept in Session, the javascript: callbacks loaded into
 * MainActivity's web view and the activities started. setUp clears the session key and the T
 * notification mode, builds MainActivity and the messaging service, and looks up the notification
 * manager. Follow-on steps are checked as well: a notification tap run through
 * FcmEventHandlingService, the push token reaching the page, and a crash that the
 * uncaught-exception handler keeps and CrashReport sends on a later call.
 */
package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import standin.StandIns;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.LessonActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.CrashReport;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.push.FcmEventHandlingService;
import tutoring.app.push.FcmInstanceIdService;
import tutoring.app.push.FcmMessagingService;
import tutoring.app.webview.CustomWebViewActivity;

/** Pushes delivered to the messaging service while the app runs, the tap on their notification, the push token, crash reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class TutoringPushTest {
    TheApp app;
    MainActivity main;
    FcmMessagingService messaging;
    NotificationManager notifications;

    @BeforeClass
    public static void servers() {
        StandIns.tutoring();
    }

    @Before
    public void setUp() {
        app = (TheApp) RuntimeEnvironment.getApplication();
        Session.setNonPersistent("key", null);
        // Cleared so that notification_mode_T comes only from what a test sets.
        Session.setNonPersistent("notification_mode_T", null);
        main = Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup().get();
        messaging = Robolectric.setupService(FcmMessagingService.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (MainActivity.getSigleton() != null) MainActivity.getSigleton().finish();
    }

    void push(String... fields) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value and must come in pairs, or the last key would read
        // past the array's end.
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        messaging.onMessageReceived(new RemoteMessage("server", data, null));
        // Draining the main looper lets work the service posted, such as loading a page callback,
        // run before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    String loaded() {
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void aChatPushNotifiesCountsAndItsTapOpensTheRoomAndLogsTheTap() throws Exception {
        // Asserts are made relative to the starting badge count rather than to a fixed number.
        int badge = Session.getAppBadgeCount();
        push("type", "201", "cs_idx", "42", "noti_type", "T", "title", "Tutor Kim", "text", "See you", "ipsl_idx", "7");
        // A chat notification's id is 300,000,000 plus cs_idx: 300_000_000 + 42 = 300_000_042, and
        // room 43 below gives 300_000_043.
        Notification chat = shadowOf(notifications).getNotification(300_000_042);
        assertEquals("Tutor Kim", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(badge + 1, Session.getAppBadgeCount());
        assertEquals("javascript:G.appModule.onReceiveNewChatMsgPush()", loaded());

        // The tap is replayed by taking the intent saved in the notification's content
        // PendingIntent and running it through FcmEventHandlingService directly.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(FcmEventHandlingService.class, tap).handleIntent();
        StandIns.await(() -> !StandIns.tutoring().callsOf("open/setPushClick").isEmpty());
        // The tap log carries the push's ipsl_idx, sent as ipslIdx.
        assertEquals("7", StandIns.tutoring().callsOf("open/setPushClick").get(0).get("ipslIdx"));
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        // The URL is passed as the assert message so a failed prefix check shows the actual value.
        assertTrue(room.getStringExtra("url"), room.getStringExtra("url").startsWith(StandIns.tutoring().baseUrl() + "web/chat.html?cs_idx=42&"));

        // the room is open: its messages notify no more; a room whose mode is off counts without a notification
        Robolectric.buildActivity(ChatActivity.class, room).setup();
        // With room 42 open, this second message for it leaves the badge at +1.
        push("type", "201", "cs_idx", "42", "noti_type", "T", "title", "Tutor Kim", "text", "Again");
        assertEquals(badge + 1, Session.getAppBadgeCount());
        // Turning T mode off persistently with "0" keeps room 43 from posting a notification, yet
        // the badge still rises to +2.
        Session.setPersistent("notification_mode_T", "0");
        push("type", "201", "cs_idx", "43", "noti_type", "T", "title", "Tutor Lee", "text", "Hi");
        assertNull(shadowOf(notifications).getNotification(300_000_043));
        assertEquals(badge + 2, Session.getAppBadgeCount());
    }

    @Test
    public void otherPushesLogOutReportAReviewOrShowACommonNotification() {
        // Type 121 is forwarded to the page's review handler.
        push("type", "121");
        assertEquals("javascript:G.appModule.onReceiveNewReviewPush()", loaded());

        push("type", "300", "title", "New course", "text", "Spring classes are open");
        // Type 300 posts under the shared COMMON_NOTIFICATION_ID, so the logout notification below
        // replaces it under the same id.
        assertEquals("New course", shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

        Session.setPersistent("key", "k1");
        // Type 999 with a key set clears the key, reloads app.html with the app's language and
        // posts its title as the common notification.
        push("type", "999", "title", "Logged out", "text", "Your account was used elsewhere");
        shadowOf(getMainLooper()).idle();
        assertNull(Session.getKey());
        assertEquals(StandIns.tutoring().baseUrl() + "web/app.html?lang=" + app.lang, loaded());
        assertEquals("Logged out", shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anIncomingLessonPushOpensTheLessonScreenOnceAndAsksForItsPermissions() {
        // The lesson index arrives as the string l_idx "8" and leaves as the int extra lIdx 8,
        // with isCallbackLesson true.
        push("type", "101", "l_idx", "8");
        Intent lesson = shadowOf(app).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(8, lesson.getIntExtra("lIdx", 0));
        assertTrue(lesson.getBooleanExtra("isCallbackLesson", false));
        assertTrue(app.isOnLesson);
        // The app marks itself on a lesson, and the latest wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second lesson push while the first lesson is on starts no activity.
        push("type", "101", "l_idx", "9");
        assertNull(shadowOf(app).getNextStartedActivity());
        // idleFor advances the looper clock 100 ms, so delayed work runs before the last
        // permission request is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void thePushTokenReachesThePage() {
        // The token is read first so the expected callback can embed it in single quotes.
        String callback = "javascript:getPushKeyCallback('" + FirebaseInstanceId.getInstance().getToken() + "')";
        main.javascriptInterfaceImpl.getPushKey();
        shadowOf(getMainLooper()).idle();
        assertEquals(callback, loaded());
        // Called in between so the last loaded URL is no longer the token callback; the final
        // assert then shows onTokenRefresh sent the token to the page again.
        main.javascriptInterfaceImpl.isWifiConnected();
        shadowOf(getMainLooper()).idle();
        Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
        shadowOf(getMainLooper()).idle();
        assertEquals(callback, loaded());
    }

    @Test
    public void aCrashIsKeptAndReportedOnTheNextStartWithTheAdvertisingId() throws Exception {
        // Waits until the device id is stored in pref_tutoring, since the report sends it as
        // dev_ad_id.
        StandIns.await(() -> app.getSharedPreferences("pref_tutoring", 0).getString("pref_device_id", null) != null);
        // Calling the installed default handler keeps the crash and kills the process, which
        // Robolectric records instead of ending the run.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("a&b=c"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The kept crash is sent with os 1, app_ver 1.0, the stored device id and a trace
        // containing the exception and its message.
        CrashReport.sendPreviousErrMsgAndInit();
        StandIns.await(() -> !StandIns.tutoring().callsOf("send_crash_log").isEmpty());
        Map<String, String> report = StandIns.tutoring().callsOf("send_crash_log").get(0);
        assertEquals("1", report.get("os"));
        assertEquals("1.0", report.get("app_ver"));
        assertEquals(app.getSharedPreferences("pref_tutoring", 0).getString("pref_device_id", null), report.get("dev_ad_id"));
        assertTrue(report.get("dump_msg"), report.get("dump_msg").contains("java.lang.IllegalStateException: a&b=c"));
        // A second call finds nothing left to send, so the count of send_crash_log calls stays at
        // 1.
        CrashReport.sendPreviousErrMsgAndInit();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, StandIns.tutoring().callsOf("send_crash_log").size());
    }
}
