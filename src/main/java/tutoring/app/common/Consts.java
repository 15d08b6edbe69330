/*
 * Shared constants for the app: server base URLs, the deep-link scheme, language codes,
 * notification modes, upload image widths and the common image-loader display options.
 */
package tutoring.app.common;

import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public interface Consts {
    // RELEASE
    String BASE_HOST = "learning-app.example";
    /**
     * Built from BASE_HOST with a trailing slash, so request paths can be appended directly.
     */
    String BASE_REAL = "https://app."+BASE_HOST+"/";

    // BASE OF DEEP_LINK
    String DEEPLINK_URL_BASE = "tutoring://app/";

    int OS_ANDROID = 1;
    char TUTOR_TYPE_EXPERT = 'C';
    String LANGUAGE_KOREAN = "kr";
    String LANGUAGE_CHINESE = "cn";
    String LANGUAGE_JAPANESE = "jp";
    String LANGUAGE_ENGLISH = "en";

    String BUILD_TYPE_DEBUG = "debug";

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing instance, drops the activities above it
     * and hands it the intent instead of recreating it. NEW_TASK allows launching from a
     * non-activity context.
     */
    int REUSE_INTENT_FLAGS =
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK;

    String NOTIFICATION_MODE_KEY_PREFIX = "notification_mode_";
    /**
     * Modes are ordered from 0 (off) to 3 (vibration and audio).
     */
    int NOTIFICATION_MODE_OFF = 0;
    int NOTIFICATION_MODE_SILENT = 1;
    int NOTIFICATION_MODE_ONLY_VIBRATION = 2;
    int NOTIFICATION_MODE_VIBRATION_AND_AUDIO = 3;

    int UPLOAD_USER_PROFILE_IMG_WIDTH = 1000;
    int UPLOAD_CHAT_IMG_MSG_MAX_WIDTH = 1600;

    int NOTI_ID_PREFIX_FOR_CHAT = 300_000_000;

    //---------------------------------------------------------------------------------------------------
    // ImageLoader common options
    //---------------------------------------------------------------------------------------------------
    DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
}
