/*
 * Starts VideoPlayerActivity the way the app does and drives it through its controls, script lists
 * and dialogs. setUp initialises SemPlayer and copies a video, a subtitle file and a
 * key-expression file from src/test/data/player to the storage paths for content 1001. It also
 * makes ShadowMediaPlayer report every source as 8000 ms long. start builds the activity from an
 * intent, usually moviePlayIntent, and waits until the fragment's private mMediaPlayer exists and
 * is playing. Tests then advance the main looper with play, tap views, and read the player's
 * position through reflection, comparing with assertNear because the looper runs a few
 * milliseconds past each seek. Two tests start a local licence server, and one fetches script
 * files from the CMS server.
 */
package com.garnodor.zendator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import com.privofen.ncg.server.NcgLicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import zendator.com.zendator.SemContent;
import zendator.com.zendator.SemPlayer;

/**
 * The player started as the app starts it, on a short downloaded video with its subtitles and key
 * expressions (src/test/data/player), played by MediaPlayer's shadow through the DRM agent's local
 * web server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Content id used for every placed file and for the play intent.
     */
    private static final String ID = "1001";
    private Application app;
    private SemPlayer semPlayer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        semPlayer = SemPlayer.init(app, "learner@example.com", "secret", "learner@example.com");
        // Each file goes to the path the Storages helpers give for the id, which is where the
        // intent below points the player.
        place("1001.mp4", Storages.getVideoContentPath(ID));
        place("1001.smi", Storages.getSubtitleContentPath(ID));
        place("1001-expressions.smi", Storages.getKeyScriptContentPath(ID));
        // The shadow knows no real media: every source is an 8 s video.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 8000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(8000, 0);
            }
        });
    }

    private static void place(String name, String path) throws Exception {
        File target = new File(path);
        target.getParentFile().mkdirs();
        // REPLACE_EXISTING resets files that an earlier test placed or overwrote.
        Files.copy(new File("src/test/data/player", name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The extras a movie's play button puts (MovieDetailFragment). */
    private Intent moviePlayIntent() {
        Intent intent = new Intent(app, VideoPlayerActivity.class);
        intent.putExtra("content_id", ID);
        intent.putExtra("title", "Sample");
        intent.putExtra("poster", "http://127.0.0.1/poster.jpg");
        intent.putExtra("ageRating", "1");
        intent.putExtra("video", Storages.getVideoContentPath(ID));
        intent.putExtra("subtitle", Storages.getSubtitleContentPath(ID));
        intent.putExtra("expression", Storages.getKeyScriptContentPath(ID));
        // Every grade extra starts as the string "null", so that only the one set below counts as
        // a descriptor; the age-guide test relies on this.
        for (String key : Arrays.asList("gradeSubject", "gradeSuggestive", "gradeViolence", "gradeLine", "gradeHorror",
                "gradeDrug", "gradeCopy", "gradeNo")) {
            intent.putExtra(key, "null");
        }
        // Overwrites the "null" that the loop put in, leaving exactly one descriptor.
        intent.putExtra("gradeViolence", "폭력");
        intent.putExtra("createYear", "2015");
        intent.putExtra("createMonth", "3");
        return intent;
    }

    private ActivityController<VideoPlayerActivity> start(Intent intent) {
        // setup runs the activity through create, start and resume.
        final ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // the subtitles load and the video registers on a worker thread; then MediaPlayer prepares
        StandIns.await(() -> player(controller) != null && player(controller).isPlaying());
        return controller;
    }

    /** A seek lands where asked, give or take the few milliseconds the looper runs on. */
    private static void assertNear(int expected, int position) {
        // The accepted window is [expected, expected + 100); for example, a seek to 2500 passes
        // for positions 2500 to 2599.
        assertTrue("position " + position, position >= expected && position < expected + 100);
    }

    private static void play(long millis) {
        // Advances the main looper's clock, and while the shadow MediaPlayer is playing its
        // position moves by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap; MediaPlayer's seeks complete on the main looper. */
    private static void tap(View view) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(view.performClick());
        // Runs the queued main-looper tasks without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VideoPlayerFragment fragment(ActivityController<VideoPlayerActivity> controller) {
        // The player UI is a VideoPlayerFragment in the activity's fragment container.
        return (VideoPlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.videoplayer_fragment_container);
    }

    private static Object field(VideoPlayerFragment fragment, String name) {
        try {
            // getDeclaredField finds fields declared on VideoPlayerFragment itself. If the field
            // is missing, the test fails with an AssertionError.
            java.lang.reflect.Field field = VideoPlayerFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static MediaPlayer player(ActivityController<VideoPlayerActivity> controller) {
        return (MediaPlayer) field(fragment(controller), "mMediaPlayer");
    }

    private static String subtitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.subtitle_textview)).getText().toString();
    }

    /** Row i of the script panel's list "all", as the list shows it. */
    private static View scriptRow(Activity activity, int listId, int i) {
        ListView list = (ListView) activity.findViewById(listId);
        // Builds the row from the adapter rather than taking a laid-out child, so it works for any
        // position in the list.
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean hasState(View row, int state) {
        // Looks for the given state among the repeat button's drawable states, which carry the A
        // and B marks.
        for (int each : row.findViewById(R.id.section_repeat_button).getDrawableState()) {
            if (each == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void moviePlayButtonPlaysWithBilingualSubtitles() throws Exception {
        // the subtitle look the tutoring bridge sets
        semPlayer.setFontSize(app, SemPlayer.SemFontSize.SIZE_12);
        // These SemPlayer settings apply to the next player started: 12 pt text and yellow
        // English.
        semPlayer.setEnglishSubtitleColor(app, SemPlayer.SemSubtitleColor.YELLOW);
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        Activity activity = controller.get();
        // 700 ms in, the first cue shows its English line and its Korean line on separate lines.
        play(700);
        assertEquals("Hello, how are you?\n안녕하세요, 잘 지내세요?", subtitle(activity));
        TextView view = (TextView) activity.findViewById(R.id.subtitle_textview);
        // The expected size is 12 pt converted to pixels with the display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 12, activity.getResources().getDisplayMetrics()),
                view.getTextSize(), 0.1);
        // The span on the first character gives the English line's color.
        ForegroundColorSpan english = ((Spanned) view.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals(activity.getResources().getColor(R.color.subtitle_color_yellow), english.getForegroundColor());

        // the first time, the player's guide; a tap closes it for good
        View guide = activity.findViewById(R.id.player_guide_textview);
        assertEquals(View.VISIBLE, guide.getVisibility());
        tap(guide);
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(Settings.getInstance().getIsPlayerGuideShown());

        // a swipe to the left over the video: the next line
        View video = activity.findViewById(R.id.video_container);
        // A drag from x 300 to x 100 at the same height over 30 ms is read as a swipe to the left.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The swipe moved playback to the next line's start at 2500.
        assertNear(2500, player(controller).getCurrentPosition());
        // Goes back one line so the button checks below start from the first line.
        tap(activity.findViewById(R.id.player_prev_script_button));

        // next line, then previous line
        tap(activity.findViewById(R.id.player_next_script_button));
        // From the first line, next seeks to 2500.
        assertNear(2500, player(controller).getCurrentPosition());
        play(250);
        // 250 ms later the second cue shows, and each language takes two lines.
        assertEquals("I'm fine.\nThank you.\n잘 지내요.\n고마워요.", subtitle(activity));
        tap(activity.findViewById(R.id.player_prev_script_button));
        // Previous from the second line lands on the first line's start at 500.
        assertNear(500, player(controller).getCurrentPosition());

        // English only
        tap(activity.findViewById(R.id.player_subtitle_language_button));
        // One tap on the language button switches from both languages to English only.
        play(200);
        assertEquals("Hello, how are you?", subtitle(activity));

        // the key-expression tab holds the one expression
        assertEquals(1, ((ListView) activity.findViewById(R.id.video_script_primary_script_listview)).getAdapter().getCount());
    }

    @Test
    public void theWatchModePlaysLandscapeWithoutTheScriptPanel() {
        // The play mode is read from Settings when the player starts, so it is set before start.
        Settings.getInstance().setDefaultPlayMode(Settings.PlayMode.HORIZONTAL_MOVIE_WATCH);
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals(View.GONE, controller.get().findViewById(R.id.video_script_group_view).getVisibility());
    }

    @Test
    public void theAgeGuideShowsTheRatingsDescriptorsAndClosesByItself() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        AgeLimitGuideView guide = (AgeLimitGuideView) field(fragment(controller), "mAgeLimitGuideView");
        // The age guide is showing right after start.
        assertTrue(guide.isShowing());
        // one descriptor (violence) in the first slot, the other six slots hidden
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_img_1).getVisibility());
        assertEquals("폭력", ((TextView) guide.findViewById(R.id.guide_text_1)).getText().toString());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.guide_img_2).getVisibility());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.guide_img_7).getVisibility());
        // The third guide line carries the createYear and createMonth extras joined by a dot.
        assertEquals("제작연월일:2015.3", ((TextView) guide.findViewById(R.id.player_guide_text_3)).getText().toString());
        // After about three seconds the guide has closed by itself.
        play(3100);
        assertFalse(guide.isShowing());
    }

    @Test
    public void tappingALineSeeksAndItsRepeatButtonLoops() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        Activity activity = controller.get();
        tap(scriptRow(activity, R.id.video_script_all_script_listview, 2).findViewById(R.id.script_textview));
        assertNear(4500, player(controller).getCurrentPosition());

        // infinite repeat of line 0: past its end (2000) playback goes back to 500
        tap(scriptRow(activity, R.id.video_script_all_script_listview, 0).findViewById(R.id.section_repeat_button));
        assertNear(500, player(controller).getCurrentPosition());
        play(1800);
        // Without the loop, 1800 ms from 500 would reach about 2300. A position still below 2000
        // shows playback jumped back.
        assertTrue(player(controller).getCurrentPosition() < 2000);

        // A on line 0, B on line 1: lines 0..1 loop
        tap(scriptRow(activity, R.id.video_script_all_script_listview, 0).findViewById(R.id.section_repeat_button));
        tap(scriptRow(activity, R.id.video_script_all_script_listview, 1).findViewById(R.id.section_repeat_button));
        play(3000);
        int position = player(controller).getCurrentPosition();
        assertTrue("position " + position, position >= 500 && position <= 4000);
        // the marks: A on line 0, B on line 1
        assertTrue(hasState(scriptRow(activity, R.id.video_script_all_script_listview, 0), R.attr.state_SETA));
        assertTrue(hasState(scriptRow(activity, R.id.video_script_all_script_listview, 1), R.attr.state_SETB));

        // a tap after that ends the repeat
        tap(scriptRow(activity, R.id.video_script_all_script_listview, 2).findViewById(R.id.section_repeat_button));
        assertFalse(hasState(scriptRow(activity, R.id.video_script_all_script_listview, 1), R.attr.state_SETB));
        play(3000);
        // With the repeat off, 3000 ms more takes playback past 4000.
        assertTrue(player(controller).getCurrentPosition() > 4000);
    }

    /** The CMS stand-in's scripts for title 101, as a bought movie's download stores them. */
    @Test
    public void eachScriptRowHasItsOwnKoreanKeyExpressionTimeAndStudyLine() throws Exception {
        // Overwrites the placed subtitle and key-expression files with the server's script files
        // for title 101, fetched over HTTP. The placed video stays in place.
        for (String[] file : new String[][] { { "101.smi", Storages.getSubtitleContentPath(ID) },
                { "101-expressions.smi", Storages.getKeyScriptContentPath(ID) } }) {
            try (java.io.InputStream in = new java.net.URL(StandIns.cms().baseUrl() + "/media/" + file[0]).openStream()) {
                Files.copy(in, new File(file[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        Activity activity = controller.get();
        View row = scriptRow(activity, R.id.video_script_all_script_listview, 1);
        // Row 1 holds the English and Korean lines of the second cue on separate lines.
        assertEquals("Keep the light burning.\n불을 계속 켜 두세요.", ((TextView) row.findViewById(R.id.script_textview)).getText().toString().trim());
        // key expression 0 repeats script line 1 (6000)
        tap(scriptRow(activity, R.id.video_script_primary_script_listview, 0).findViewById(R.id.script_textview));
        assertNear(6000, player(controller).getCurrentPosition());

        tap(scriptRow(activity, R.id.video_script_all_script_listview, 0).findViewById(R.id.script_textview));
        play(300);
        // getChildAt needs laid-out rows, hence the play(300) before it. study_open_btn on row 1
        // opens the study panel, which seeks into that line.
        tap(((ListView) activity.findViewById(R.id.video_script_all_script_listview)).getChildAt(1).findViewById(R.id.study_open_btn));
        play(300);
        int position = player(controller).getCurrentPosition();
        assertTrue("position " + position, position >= 6000 && position < 8500);
    }

    @Test
    public void aFavouriteIsKeptWhereTheStudyScreenReadsIt() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        tap(scriptRow(controller.get(), R.id.video_script_all_script_listview, 1).findViewById(R.id.favorite_button));
        controller.pause().stop().destroy();

        // Favourites are keyed by user id, an underscore, the content id and .smi.
        String key = InkaLibrary.getUserID(app) + "_" + ID + ".smi";
        // The stored list holds index 1 and nothing else.
        assertEquals(Arrays.asList(1), Arrays.asList(SemDatabase.getInstance(app).getContentFavoriteSubtitles(key)));

        // found again by the next player: the favourites tab lists line 1
        ActivityController<VideoPlayerActivity> again = start(moviePlayIntent());
        View row = scriptRow(again.get(), R.id.video_script_favorite_script_listview, 0);
        assertTrue(((TextView) row.findViewById(R.id.script_textview)).getText().toString().startsWith("I'm fine."));
        // The favourite button is selected on a row that is a favourite.
        assertTrue(row.findViewById(R.id.favorite_button).isSelected());
    }

    @Test
    public void theResumePositionAndRecentEntryAreKeptAndSemPlayerResumesThere() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        // Playing 2600 ms and then destroying the activity stores a resume position and a recent
        // entry.
        play(2600);
        controller.pause().stop().destroy();

        int resume = SemDatabase.getInstance(app).getContentResumeInfo(ID);
        // The resume position is near 2600; the range allows for the start-up delay and looper
        // drift.
        assertTrue("resume " + resume, resume >= 2500 && resume <= 2800);
        Settings.RecentContent recent = Settings.getInstance().getRecenltyPlayedContents().get(0);
        assertEquals(ID, recent.id);
        // The recent entry keeps the same position, as a string.
        assertEquals(String.valueOf(resume), recent.resumePos);

        // the tutoring bridge: SemPlayer.play reads the stored position (resume 0 = stored)
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SemContent content = new SemContent();
        content.contentId = ID;
        content.title = "Sample";
        content.videoFilePath = Storages.getVideoContentPath(ID);
        content.subtitleFilePath = Storages.getSubtitleContentPath(ID);
        content.expressionFilePath = Storages.getKeyScriptContentPath(ID);
        content.isPreview = "false";
        semPlayer.play(host, content, 0, false);
        // play starts the player activity from the host. The shadow records the intent without
        // launching it, so the test starts it itself below.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<VideoPlayerActivity> resumed = start(started);
        play(100);
        // 100 ms in, the second cue shows, so playback resumed near the stored position instead of
        // starting at 0.
        assertTrue(subtitle(resumed.get()).startsWith("I'm fine."));
        // saveProgress false: the stored position stays
        play(1000);
        resumed.pause();
        // Pausing after more playback leaves the stored position unchanged.
        assertEquals(resume, SemDatabase.getInstance(app).getContentResumeInfo(ID));
    }

    @Test
    public void theStudyPanelRecordsAndQuizzesALine() throws Exception {
        // The study panel records from the microphone, so the permission is granted first.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // the microphone: a tone, at the pace of 16-bit 16 kHz sound
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps sizeInBytes / 32 ms, since 16-bit sound at 16 kHz is 32 bytes per
                    // millisecond; for example, 3200 bytes take 100 ms.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Writes only the odd, high bytes of the little-endian samples, switching between
                // +40 and -40 every 32 bytes (16 samples), which makes a square wave.
                for (int i = 1; i < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i] = (byte) (i % 64 < 32 ? 40 : -40);
                }
                return sizeInBytes;
            }
        });
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        ListView list = (ListView) controller.get().findViewById(R.id.video_script_all_script_listview);
        play(300);
        // Row 2 must already be laid out, which the play(300) before it allows.
        View row = list.getChildAt(2);
        tap(row.findViewById(R.id.study_open_btn));
        play(300);
        // the panel seeks to its line (4500-6000)
        int position = player(controller).getCurrentPosition();
        assertTrue("position " + position, position >= 4500 && position < 6000);

        // record: the "done" button replaces "record"
        tap(row.findViewById(R.id.rec_button));
        // The record button opens a dialog, and its views are found through the latest dialog.
        android.app.Dialog window = ShadowDialog.getLatestDialog();
        tap(window.findViewById(R.id.subtitle_rec_button));
        assertEquals(View.VISIBLE, window.findViewById(R.id.subtitle_rec_done_layer).getVisibility());
        tap(window.findViewById(R.id.subtitle_rec_done_button));
        // Done replaces the recording controls with the listen layer.
        assertEquals(View.VISIBLE, window.findViewById(R.id.subtitle_listen_layer).getVisibility());
        // compare: the line's original sound plays, and stops at the line's end
        tap(window.findViewById(R.id.recoding_sound_compare_button));
        // Compare seeks back to the line's start.
        assertNear(4500, player(controller).getCurrentPosition());
        play(2000);
        // After 2000 ms from 4500, the player has stopped at the line's end, 6000, instead of
        // playing on to 6500.
        assertFalse(player(controller).isPlaying());
        assertNear(6000, player(controller).getCurrentPosition());
        tap(window.findViewById(R.id.subtitle_close_button));

        // quiz: the longest word is blanked out; typing it is right
        tap(row.findViewById(R.id.quiz_button));
        // The quiz opens a new dialog, so the reference is replaced.
        window = ShadowDialog.getLatestDialog();
        TextView sentence = (TextView) window.findViewById(R.id.subtitle_script);
        assertEquals("What a (________) morning!", sentence.getText().toString().trim());
        android.widget.EditText answer = (android.widget.EditText) window.findViewById(R.id.quiz_text);
        answer.setText("Wonderful");
        answer.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // Enter checks the answer. The capitalised answer is accepted, the sentence shows the word
        // as written in the line, and the field is disabled.
        assertEquals("What a wonderful morning!", sentence.getText().toString().trim());
        assertFalse(answer.isEnabled());
    }

    @Test
    public void theVolumeButtonsKeepTheVolumeAHeadsetPlugRestores() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(moviePlayIntent());
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume is set to 5 directly, so one tap on the up button gives 6, which the app
        // keeps in Settings.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        tap(controller.get().findViewById(R.id.player_volume_up_button));
        assertEquals(6, Settings.getInstance().getAudioVolume());

        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
        // A state of 0 means the headset was unplugged. The player puts back the kept volume 6
        // over the 1 just set.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // not while the player is away
        controller.pause();
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
        // While the activity is paused, the plug event leaves the volume at 1.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aProtectedVideoAsksTheLicenceServerAndShowsItsRefusal() throws Exception {
        NcgLicenceServer server = new NcgLicenceServer(0).start();
        try {
            String video = Storages.getVideoContentPath("1002");
            // Writes a protected header with content id CID-1002 and the local licence URL,
            // followed by plain bytes.
            Files.write(new File(video).toPath(), ("NCGFILE_HEADER<header><cid>CID-1002</cid><sid>ABC</sid><url>" + server.baseUrl()
                    + "/licence</url><encryption binding=\"\"/></header>movie bytes").getBytes(StandardCharsets.ISO_8859_1));
            Intent intent = moviePlayIntent();
            intent.putExtra("content_id", "1002");
            intent.putExtra("video", video);
            // The activity is built directly instead of through start, because start waits for
            // playback that never begins here.
            final ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
            // Waits for the error dialog that follows the refused licence request.
            StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof BLDialog);
            assertTrue(server.requests().toString(), server.requests().toString().contains("cid=CID-1002"));
            BLDialog dialog = (BLDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.player_license_error),
                    ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString());
            // No MediaPlayer is created when the licence fails.
            assertEquals(null, player(controller));
            tap(dialog.findViewById(R.id.positive_button));
            // Confirming the dialog finishes the activity.
            assertTrue(controller.get().isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void startersExtrasAreReadInBothForms() {
        android.os.Bundle args = new android.os.Bundle();
        // An empty bundle gives false for preview and 0 for the resume time.
        assertFalse(VideoPlayerFragment.readPreviewFlag(args));
        assertEquals(0, VideoPlayerFragment.readResumeTime(args));
        args.putBoolean("isPreview", true);
        // A resumeTime of "null" reads as 0 even though resume holds 900, so resumeTime takes
        // precedence whenever it is present.
        args.putString("resumeTime", "null");
        args.putString("resume", "900");
        // Preview is read from a boolean extra.
        assertTrue(VideoPlayerFragment.readPreviewFlag(args));
        assertEquals(0, VideoPlayerFragment.readResumeTime(args));
        // putString replaces the boolean with the string "true", which also reads as true.
        args.putString("isPreview", "true");
        args.remove("resumeTime");
        assertTrue(VideoPlayerFragment.readPreviewFlag(args));
        // Without resumeTime, the resume string 900 is used instead.
        assertEquals(900, VideoPlayerFragment.readResumeTime(args));
        args.putString("isPreview", "false");
        assertFalse(VideoPlayerFragment.readPreviewFlag(args));
    }
}
