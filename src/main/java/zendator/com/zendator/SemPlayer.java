/*
 * Launches VideoPlayerActivity for a SemContent and stores subtitle display preferences. init must
 * run first, because it stores the username and password in Settings and then builds the player,
 * whose constructor initializes GlobalApplication with the app key. Each play overload passes on
 * to the four-argument version, which supplies the resume time and the progress flag. The setters
 * save enum ordinals in the "settings.xml" preferences.
 */
package zendator.com.zendator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.player.VideoPlayerActivity;

public class SemPlayer {
    /**
     * The setters store ordinals, so reordering these constants changes what a saved value means;
     * YELLOW is stored as 0.
     */
    public static enum SemSubtitleColor {
        YELLOW, PURPLE, WHITE, BLACK;
    }

    /**
     * Also stored by ordinal, so SIZE_12 is saved as 2.
     */
    public static enum SemFontSize {
        SIZE_08, SIZE_10, SIZE_12;
    }

    private SemPlayer(Context context, String appKey)
    {
        GlobalApplication application = new GlobalApplication();
        application.initFromSDK(context, appKey);
    }

    /**
     * Settings is initialized before the id and password are set, so this order must be kept.
     */
    public static SemPlayer init(Context context, String username, String password, String appKey)
    {
        Settings.getInstance().init(context);
        Settings.getInstance().setId(username);
        Settings.getInstance().setPassword(password);

        return new SemPlayer(context, appKey);
    }

    public void play(Activity activity, SemContent content) {
        // A resume time of 0 makes the main overload look up the saved position.
        play(activity, content, 0);
    }

    public void play(Activity activity, SemContent content, int resumeTime) {
        // When not given, progress saving defaults to true.
        play(activity, content, resumeTime, true );
    }

    /**
     * 컨텐츠 실행.
     *
     * @param resumeTime : 이어보기 시간. 0이면 데이터베이스에 저장된 재생정보를 가져온다.
     * @param saveProgress : 재생 진행 정보 저장 여부.
     */
    public void play(Activity activity, SemContent content, int resumeTime, boolean saveProgress) {
        String resumeTimeTime;

        Intent i = new Intent(activity, VideoPlayerActivity.class);
        content._injectToIntnet(i);

        // For example, passing 0 for content "A" replaces it with the position that SemDatabase
        // holds for "A". To start at the beginning without that lookup, a caller would have to
        // pass a nonzero value.
        if (resumeTime == 0)
            resumeTime = SemDatabase.getInstance(activity).getContentResumeInfo(content.contentId);

        resumeTimeTime = String.valueOf(resumeTime);

        // The value is sent as a string, after the content's own extras, under a key that differs
        // from the content's "resume" key.
        i.putExtra("resumeTime", resumeTimeTime);
        i.putExtra("saveProgress", saveProgress);

        activity.startActivity(i);
    }

    public void setFontSize(Context context, SemFontSize value) {
        SharedPreferences pref = context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Uses apply, so the write finishes in the background. The three setters share this file
        // but each uses its own key.
        editor.putInt("PREF_SUBTITLE_FONT_SIZE", value.ordinal());
        editor.apply();
    }

    public void setEnglishSubtitleColor(Context context, SemSubtitleColor value) {
        SharedPreferences pref = context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PREF_SUBTITLE_ENGLISH_COLOR", value.ordinal());
        editor.apply();
    }

    public void setKoreanSubtitleColor(Context context, SemSubtitleColor value) {
        SharedPreferences pref = context.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PREF_SUBTITLE_KOREAN_COLOR", value.ordinal());
        editor.apply();
    }
}
