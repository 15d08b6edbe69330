/*
 * Receives FCM data messages and dispatches on their numeric "type" field. Some types only drive
 * live UI: logout, review and decline callbacks posted to the main thread, closing the lesson, or
 * an RTC error sent to the web view. A lesson start is re-broadcast to CallbackLessonReceiver.
 * Chat messages, force logout and all unhandled types become local notifications.
 * sendLocalNotification copies the data into the click intent for FcmEventHandlingService, may
 * download a big picture, maps the notification mode to sound and vibration, and posts on a
 * channel named by the noti type.
 */
package tutoring.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import tutoring.app.R;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.LessonActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.framework.android.tools.LogTool;
import tutoring.framework.tools.TypeTool;

public class FcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    /**
     * These are values of the "type" field in the data payload; FcmEventHandlingService also
     * switches on PUSH_TYPE_CHATTING_MSG when handling clicks.
     */
    public static final int PUSH_TYPE_FORCE_LOGOUT = 999;

    public static final int PUSH_TYPE_LESSON_START = 101;
    public static final int PUSH_TYPE_LESSON_DECLINE = 108;
    public static final int PUSH_TYPE_LESSON_CANCEL = 109;
    public static final int PUSH_TYPE_LESSON_CONNECTION_FAIL = 110;
    public static final int PUSH_TYPE_LESSON_STARTED_BY_PC = 111;

    public static final int PUSH_TYPE_CHATTING_MSG = 201;

    public static final int PUSH_TYPE_NEW_REVIEW_FROM_TUTOR = 121;

    /**
     * On Android O and later, noti type strings double as notification channel ids. Chat pushes
     * also look up a stored mode under "notification_mode_" plus this value.
     */
    public static final String NOTI_TYPE_FROM_TUTOR = "T";
    public static final String NOTI_TYPE_DEFAULT = "D";
    public static final String NOTI_TYPE_TUTOR_LOGIN = "L";

    /**
     * Non-chat notifications share this id, so each new one replaces the previous one.
     */
    public static final int COMMON_NOTIFICATION_ID = 1;

    /**
     * The service is constructed on the main thread, so posts through this handler run there
     * rather than on the worker thread that calls onMessageReceived.
     */
    private Handler handler = new Handler();

    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        LogTool.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogTool.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged; only the data map drives behaviour.
            LogTool.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Messages without "type" are dropped, and a non-numeric type makes parseInt throw. Types with
     * no case, such as PUSH_TYPE_LESSON_STARTED_BY_PC (111), break out of the switch and get the
     * default notification under COMMON_NOTIFICATION_ID.
     */
    private void handleNow(final Map<String, String> data) {
        String typeStr = data.get("type");
        if(typeStr == null) return;
        int type = Integer.parseInt(typeStr);

        switch (type){

            case PUSH_TYPE_FORCE_LOGOUT :{
                // The notification is posted first; the logout call is then queued on the main
                // thread.
                sendLocalNotification(type, NOTI_TYPE_DEFAULT, COMMON_NOTIFICATION_ID, data, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TheApp.instance.callJSforceLogout();
                    }
                });
                return;
            }

            case PUSH_TYPE_NEW_REVIEW_FROM_TUTOR :{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.notifyNewReviewPush();
                    }
                });
                return;
            }

            case PUSH_TYPE_LESSON_CANCEL:{
                LessonActivity.close();
                return;
            }

            case PUSH_TYPE_LESSON_DECLINE:{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LessonActivity.onReceiveDeclineFromTutor();
                    }
                });
                return;
            }

            case PUSH_TYPE_LESSON_CONNECTION_FAIL :{
                // Closes the lesson first. After 1 s it checks whether the activity now on top is
                // a CustomWebViewActivity and, if so, reports RTC error 1024 to its page; any
                // other top activity gets nothing.
                LessonActivity.close();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Activity topActivity = TheApp.instance.getTopActivity();
                        if(topActivity instanceof CustomWebViewActivity){
                            final CustomWebViewActivity webViewActivity = (CustomWebViewActivity) topActivity;
                            webViewActivity.callJavascriptInWebViewUsingHandler("window.catchErrorRTC(1024)");
                        }
                    }
                }, 1000L);
                return;
            }

            case PUSH_TYPE_LESSON_START : {
                if(TheApp.instance.isOnLesson) return; // 이미 수업 진행중이면 pass

                // l_idx must be present and numeric, otherwise parseInt throws.
                int l_idx = Integer.parseInt(data.get("l_idx"));

                Intent intent = new Intent();
                // The explicit component means the broadcast reaches only CallbackLessonReceiver
                // in the tutoring.app package.
                intent.setComponent(new ComponentName("tutoring.app", "tutoring.app.push.CallbackLessonReceiver"));
                intent.putExtra("l_idx", l_idx);
                sendBroadcast(intent);

                PushWakeLock.acquireCpuWakeLock(getApplicationContext()); // CPU를 깨운 뒤 바로 해제
                PushWakeLock.releaseCpuLock();

                return;
            }

            case PUSH_TYPE_CHATTING_MSG :{
                String csIdx = data.get("cs_idx");

                // 앱이 화면에 떠 있을 때 on_active_link 가 있으면 우선해서 해당 링크로 이동
                String linkToVisit = data.get("on_active_link");
                // The link is opened only while some activity is showing, and in that case the
                // chat checks and the notification are skipped.
                if(linkToVisit != null && !linkToVisit.isEmpty() && TheApp.instance.getNowShowingActivity() != null){
                    openLink(linkToVisit);
                    return;
                }

                int csIdxInt = TypeTool.toInt(csIdx);

                // A ChatActivity already showing the same session suppresses the notification; one
                // showing a different session still gets it.
                if(TheApp.instance.getTopActivity() instanceof ChatActivity){
                    if(((ChatActivity) TheApp.instance.getTopActivity()).getChatSessionIdx() == csIdxInt) return;
                }else{
                    if(TheApp.instance.getTopActivity() instanceof LessonActivity) return; // 강의중 채팅 푸시오면 pass
                }

                String notiType = data.get("noti_type");
                // For example, cs_idx "42" gives id 300000042, so each chat room keeps one
                // notification that later messages replace.
                int id = csIdxInt + 300000000; // 채팅방별 알림 id
                String notificationModeStr = Session.getPersistent("notification_mode_" + notiType);
                // With no stored value the mode is IMPORTANCE_DEFAULT (3), which
                // sendLocalNotification maps to sound plus vibration. A stored value that is not
                // numeric throws.
                int notificationMode = notificationModeStr != null ? Integer.parseInt(notificationModeStr) : NotificationManager.IMPORTANCE_DEFAULT; // 기본값 (저장 없을 경우)

                sendLocalNotification(type, notiType, id, data, R.drawable.ic_noti_chat, notificationMode);
                // The badge rises by one per chat notification, and then MainActivity is told on
                // the main thread.
                Session.addAppBadgeCount(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.notifyNewChatMsgPush();
                    }
                });
                return;
            }

            default: break;
        }

        sendLocalNotification(type, NOTI_TYPE_DEFAULT, COMMON_NOTIFICATION_ID, data, 0);
    }


    /**
     * This overload is for pushes without a user setting: it uses mode IMPORTANCE_DEFAULT, which
     * means sound plus vibration.
     */
    private void sendLocalNotification(int type, String notiType, int notificationId, Map<String, String> data, int smallIconRes){
        sendLocalNotification(type, notiType, notificationId, data, smallIconRes, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private void sendLocalNotification(int type, String notiType, int notificationId, Map<String, String> data, int smallIconRes, int notificationMode) {

        if (notificationMode == NotificationManager.IMPORTANCE_NONE) return; // 푸시알림 미사용 설정인 경우

        // Callers pass 0 for non-chat pushes, which selects the default icon.
        if(smallIconRes == 0) smallIconRes = R.drawable.ic_noti_default;

        Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // Every data entry is copied, so FcmEventHandlingService sees the same keys under PAYLOAD.
        Bundle bundle = new Bundle();
        for(Map.Entry<String,String> entry : data.entrySet())
            bundle.putString(entry.getKey(), entry.getValue());

        Intent intent = new Intent(this, FcmEventHandlingService.class);
        intent.putExtra("EVENT", "CLICK");
        intent.putExtra("PUSH_TYPE", type);
        intent.putExtra("PAYLOAD", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

        // One PendingIntent per notification id; FLAG_UPDATE_CURRENT gives it the latest payload of that id.
        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel(true) 푸시 클릭시 자동으로 푸시 지워짐

        String title = data.get("title");
        String text = data.get("text");
        String imgUrl = data.get("img_url");

        Bitmap bitmapPicture = null;
        // The image is fetched synchronously on the calling thread. Any failure is printed and
        // leaves bitmapPicture null, so the plain layout is used.
        if(imgUrl != null && !imgUrl.isEmpty()){
            try {
                URL url = new URL(imgUrl);
                try (InputStream in = url.openConnection().getInputStream()) {
                    bitmapPicture = BitmapFactory.decodeStream(in);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        NotificationManager notificationManager = null;
        NotificationCompat.Builder notificationBuilder = null;
        Notification notification = null;

        boolean vibrationEnable = false;  // 진동 사용 여부
        long[] vibrationPattern = {0, 750};  // 진동 패턴 설정
        boolean soundEnable = false;  // 소리 사용 여부

        // Modes follow NotificationManager importance values: 3 gives sound and vibration, 2 gives
        // vibration only, and anything else, such as 1, is silent.
        switch (notificationMode) {
            case 3: // 소리 + 진동
                vibrationEnable = true;
                soundEnable = true;
                break;
            case 2: // 진동
                vibrationEnable = true;
                break;
            default: // 무음
                break;
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "TUTORING_FCM_CHANNEL")
                .setAutoCancel(true)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(TheApp.instance.getString("tutoring") + " - " + title + " " + text) // 상단바에 티커 떠줄 때 표시될 String
                .setContentIntent(pendingIntent);
        if (bitmapPicture != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmapPicture)
                    .setBigContentTitle(title)
                    .setSummaryText(text)
                    // contentText = summaryText = collapsed view 보여지는 text
            );
        }

        if (soundEnable) notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.setContentText(text);

        String notiCategory = "Notification";
        // noti_category from the data becomes the channel's visible name, defaulting to
        // "Notification".
        if (data.get("noti_category") != null) notiCategory = data.get("noti_category");

        // On O and later, sound and vibration are set on the channel, whose id is the noti type
        // and whose importance is always HIGH whatever the mode. Older versions put vibration on
        // the builder, and sound was already set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notiType, notiCategory, NotificationManager.IMPORTANCE_HIGH);
            if (!soundEnable) channel.setSound(null, null);
            if (vibrationEnable) {
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
            } else {
                channel.enableVibration(false);
            }
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(notiType);
        } else {
            if (vibrationEnable) { // 진동사용
                notificationBuilder.setVibrate(vibrationPattern);
            }
        }

        notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Same routing as FcmEventHandlingService.openLink: ACTION_VIEW with NEW_TASK, because a
     * service starts the activity.
     */
    private void openLink(String link){
        Uri uri = Uri.parse(link);
        Intent goingIntent = new Intent(Intent.ACTION_VIEW, uri);
        goingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.keyOwnLink(this, goingIntent);
        startActivity(goingIntent);
        return;
    }
}
