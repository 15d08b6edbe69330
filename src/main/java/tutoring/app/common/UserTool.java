package tutoring.app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import tutoring.app.R;
import tutoring.app.activity.MainActivity;

/**
 * The user's status notification and logout.
 */
public class UserTool {
    private static final int NOTI_ID_USER_STATUS = 200_000_000;
    private static final String CHANNEL_USER_STATUS = "USER_STATUS";

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) TheApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows the user's status (for instance "on a lesson") as an ongoing, silent notification.
     */
    public static void notifyUserStatus(String msg) {
        NotificationManager manager = getNotificationManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_USER_STATUS, TheApp.instance.getString("tutoring"), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTI_ID_USER_STATUS, new NotificationCompat.Builder(TheApp.instance, CHANNEL_USER_STATUS)
                .setSmallIcon(R.drawable.ic_noti_default)
                .setContentTitle(TheApp.instance.getString("tutoring"))
                .setContentText(msg)
                .setOngoing(true)
                .build());
    }

    public static void cancelNotificationUserStatus() {
        getNotificationManager().cancel(NOTI_ID_USER_STATUS);
    }

    /**
     * Forgets the user's key. With reloadHome (a forced logout) the home page loads again, now as a guest; a page
     * that logs out itself goes on where it likes.
     */
    public static void logout(boolean reloadHome) {
        Session.removeKey();
        cancelNotificationUserStatus();
        if (reloadHome) MainActivity.logoutAndReloadApp();
    }
}
