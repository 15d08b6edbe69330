package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.LessonActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.push.FcmEventHandlingService;
import tutoring.app.push.FcmMessagingService;

/**
 * The tutoring app's pushes, each delivered to its messaging service as Firebase would, and their notifications'
 * taps; the push token and the app badge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class PushJobsTest {
    TheApp app;
    /**
     * Created fresh for each test with setupService, so its onCreate has run before any push.
     */
    FcmMessagingService messaging;
    NotificationManager notifications;

    @BeforeClass
    public static void servers() {
        StandIns.tutoring();
    }

    @Before
    public void setUp() {
        app = (TheApp) RuntimeEnvironment.getApplication();
        // Leaves the non-persistent "key" null, so no test starts with a key from an earlier one.
        Session.setNonPersistent("key", null);
        messaging = Robolectric.setupService(FcmMessagingService.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (MainActivity.getSigleton() != null) MainActivity.getSigleton().finish();
        LessonActivity.close();
    }

    /**
     * Builds and resumes MainActivity, standing for the app being shown.
     */
    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup().get();
    }

    /**
     * Fields alternate key and value; push("type", "101", "l_idx", "32") delivers {type=101,
     * l_idx=32}, and an odd count fails on fields[i + 1].
     */
    void push(String... fields) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        messaging.onMessageReceived(new RemoteMessage("server", data, null));
    }

    int lastBadge() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Reads "badge_count" from the most recent broadcast; -1 means that broadcast had no
        // count.
        return broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1);
    }

    /** The user taps the notification: its PendingIntent starts the tap service. */
    void tap(Notification notification) throws Exception {
        // Robolectric records the service the PendingIntent starts instead of running it.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FcmEventHandlingService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so any activity it starts is
        // recorded before the next line.
        Robolectric.buildIntentService(FcmEventHandlingService.class, started).create().handleIntent();
    }

    @Test
    public void aLessonPushStartsTheClosedAppWithTheLesson() {
        push("type", "101", "l_idx", "32");
        // Runs whatever the service posted to the main looper, so the activity start is recorded.
        shadowOf(getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(32, start.getIntExtra("lIdx", 0));
        // With no activity open, the lesson push starts MainActivity carrying the lesson index 32
        // and the callback flag 1.
        assertEquals(1, start.getIntExtra("isCallbackLesson", 0));
    }

    @Test
    public void chatNotificationModesSilenceVibrateRingOrShowNothingAndAllCount() {
        // Modes per noti_type: T is 1, V is 2, L is 0, and D has none stored.
        Session.setPersistent("notification_mode_T", "1");
        Session.setPersistent("notification_mode_V", "2");
        Session.setPersistent("notification_mode_L", "0");
        Session.setPersistent("notification_mode_D", null);
        // Starting from zero, the four pushes below should leave a badge of 4.
        Session.setAppBadgeCount(0);
        push("type", "201", "cs_idx", "1", "noti_type", "T");
        push("type", "201", "cs_idx", "2", "noti_type", "L");
        push("type", "201", "cs_idx", "3", "noti_type", "D");
        push("type", "201", "cs_idx", "4", "noti_type", "V");

        NotificationChannel silent = notifications.getNotificationChannel("T");
        assertFalse(silent.shouldVibrate());
        assertNull(silent.getSound());
        // cs_idx 2 is the L push (mode 0); the test looks up each chat notification by 300000000
        // plus its cs_idx.
        assertNull(shadowOf(notifications).getNotification(300000002));
        assertNull(notifications.getNotificationChannel("L"));
        NotificationChannel ringing = notifications.getNotificationChannel("D");
        assertTrue(ringing.shouldVibrate());
        assertNotNull(ringing.getSound());
        NotificationChannel vibrating = notifications.getNotificationChannel("V");
        assertTrue(vibrating.shouldVibrate());
        assertNull(vibrating.getSound());
        // Three notifications, from T, D and V; the L push posted none.
        assertEquals(3, shadowOf(notifications).size());
        // The badge counts all four pushes, the one that showed nothing included.
        assertEquals(4, lastBadge());
    }

    @Test
    public void aChatPushFollowsItsLinkWhileTheAppShowsAndIsQuietInALesson() {
        launch();
        // While the app is shown, the push's on_active_link is opened as an activity and no
        // notification is posted.
        push("type", "201", "cs_idx", "44", "noti_type", "T", "on_active_link", "tutoring://app/open_chat?cs_idx=44");
        assertEquals(Uri.parse("tutoring://app/open_chat?cs_idx=44"), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(notifications).getNotification(300000044));

        // With a lesson activity open, the next chat push posts no notification.
        Robolectric.buildActivity(LessonActivity.class, new Intent(app, LessonActivity.class).putExtra("lIdx", 1)).setup();
        push("type", "201", "cs_idx", "45", "noti_type", "T");
        assertNull(shadowOf(notifications).getNotification(300000045));
    }

    @Test
    public void aScriptLinkRunsInThePageOnlyWhenThisAppsPushOpensIt() {
        Session.setPersistent("key", "k1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup();
        WebView page = controller.get().getWebView();
        TutoringAppTest.pageLoaded(controller.get());
        String link = "tutoring://app/call_javascript?js_code=" + Uri.encode("G.openTab(2)");
        // the same link from another app or a web page runs nothing
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // After the resume the page only gets its onResume call; the script in the outside link
        // did not run.
        controller.pause().resume();
        assertEquals("javascript:C.NativeTool.onResume()", shadowOf(page).getLastLoadedUrl());

        push("type", "201", "cs_idx", "46", "noti_type", "T", "on_active_link", link);
        // Hands the activity the intent the push started, as the system would deliver it to the
        // running activity.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        controller.pause().resume();
        // Through the app's own push, the same link's script is loaded into the page.
        assertEquals("javascript:G.openTab(2)", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tappingAnOlderChatNotificationOpensItsOwnRoom() throws Exception {
        launch();
        push("type", "201", "cs_idx", "42", "noti_type", "T", "ipsl_idx", "9");
        push("type", "201", "cs_idx", "43", "noti_type", "T", "ipsl_idx", "10");
        // Taps the older of two notifications, 42, while 43 is the latest.
        tap(shadowOf(notifications).getNotification(300000042));

        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("url"), chat.getStringExtra("url").startsWith(StandIns.tutoring().baseUrl() + "web/chat.html?cs_idx=42&lang="));
    }

    @Test
    public void aTapFollowsItsLinkOrTheDeepLinkWhenTheAppIsClosedAndOnlyLogsDuringALesson() throws Exception {
        // With the app closed, ipsl_idx 0 and no link, the tap opens the chat's deep link for
        // cs_idx 50.
        push("type", "201", "cs_idx", "50", "noti_type", "T", "ipsl_idx", "0");
        tap(shadowOf(notifications).getNotification(300000050));
        assertEquals(Uri.parse("tutoring://app/open_chat?cs_idx=50"), shadowOf(app).getNextStartedActivity().getData());

        // An on_click_link is followed on tap instead of the chat deep link.
        push("type", "201", "cs_idx", "51", "noti_type", "T", "on_click_link", "https://example.org/event");
        tap(shadowOf(notifications).getNotification(300000051));
        assertEquals(Uri.parse("https://example.org/event"), shadowOf(app).getNextStartedActivity().getData());

        // Posted before isOnLesson is set, so this common notification exists to be tapped during
        // the lesson.
        push("type", "300", "title", "Sale", "ipsl_idx", "11");
        app.isOnLesson = true;
        push("type", "201", "cs_idx", "52", "noti_type", "T");
        tap(shadowOf(notifications).getNotification(300000052));
        tap(shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID));
        // During a lesson neither tap starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        StandIns.await(() -> StandIns.tutoring().callsOf("open/setPushClick").stream().anyMatch(call -> "11".equals(call.get("ipslIdx"))));
    }

    @Test
    public void aCommonPushShowsItsPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 20 PNG under native graphics, so the downloaded picture can be decoded and
        // measured.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StandIns.tutoring().files.put("event.png", png.toByteArray());
        push("type", "300", "title", "Spring event", "text", "Two free lessons", "img_url", StandIns.tutoring().baseUrl() + "files/event.png");
        Notification common = shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID);
        assertEquals("Spring event", common.extras.getString(Notification.EXTRA_TITLE));
        // A width of 40 shows img_url was fetched and decoded into the notification's big picture.
        assertEquals(40, ((Bitmap) common.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The common push is posted on channel "D".
        assertEquals("D", common.getChannelId());
    }
}
