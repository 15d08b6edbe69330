package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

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

import standin.StandIns;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.push.FcmEventHandlingService;
import tutoring.app.push.FcmMessagingService;

/** Pushes delivered to the messaging service while the app runs, and the tap on their notification. */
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
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        messaging.onMessageReceived(new RemoteMessage("server", data, null));
        shadowOf(getMainLooper()).idle();
    }

    String loaded() {
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    // J-TUT-18, J-TUT-19
    @Test
    public void aChatPushNotifiesCountsAndItsTapOpensTheRoomAndLogsTheTap() throws Exception {
        int badge = Session.getAppBadgeCount();
        push("type", "201", "cs_idx", "42", "noti_type", "T", "title", "Tutor Kim", "text", "See you", "ipsl_idx", "7");
        Notification chat = shadowOf(notifications).getNotification(300_000_042);
        assertEquals("Tutor Kim", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(badge + 1, Session.getAppBadgeCount());
        assertEquals("javascript:G.appModule.onReceiveNewChatMsgPush()", loaded());

        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(FcmEventHandlingService.class, tap).handleIntent();
        StandIns.await(() -> !StandIns.tutoring().callsOf("open/setPushClick").isEmpty());
        assertEquals("7", StandIns.tutoring().callsOf("open/setPushClick").get(0).get("ipslIdx"));
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        assertTrue(room.getStringExtra("url"), room.getStringExtra("url").startsWith(StandIns.tutoring().baseUrl() + "web/chat.html?cs_idx=42&"));

        // the room is open: its messages notify no more; a room whose mode is off counts without a notification
        Robolectric.buildActivity(ChatActivity.class, room).setup();
        push("type", "201", "cs_idx", "42", "noti_type", "T", "title", "Tutor Kim", "text", "Again");
        assertEquals(badge + 1, Session.getAppBadgeCount());
        Session.setPersistent("notification_mode_T", "0");
        push("type", "201", "cs_idx", "43", "noti_type", "T", "title", "Tutor Lee", "text", "Hi");
        assertNull(shadowOf(notifications).getNotification(300_000_043));
        assertEquals(badge + 2, Session.getAppBadgeCount());
    }

    // J-TUT-20
    @Test
    public void otherPushesLogOutReportAReviewOrShowACommonNotification() {
        push("type", "121");
        assertEquals("javascript:G.appModule.onReceiveNewReviewPush()", loaded());

        push("type", "300", "title", "New course", "text", "Spring classes are open");
        assertEquals("New course", shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

        Session.setPersistent("key", "k1");
        push("type", "999", "title", "Logged out", "text", "Your account was used elsewhere");
        shadowOf(getMainLooper()).idle();
        assertNull(Session.getKey());
        assertEquals(StandIns.tutoring().baseUrl() + "web/app.html?lang=" + app.lang, loaded());
        assertEquals("Logged out", shadowOf(notifications).getNotification(FcmMessagingService.COMMON_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
    }
}
