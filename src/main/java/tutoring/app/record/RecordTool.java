/*
 * Keeps at most one MediaRecorder and one MediaPlayer in static fields, and both work on the same
 * AAC file in the app's recording folder. startRecorder and startPlayer stop any earlier instance
 * first, so repeated calls restart cleanly; stopRecorder then hands the finished file to the audio
 * converter. Failures are logged and leave the field null instead of throwing.
 */
package tutoring.app.record;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import tutoring.app.common.TheApp;
import tutoring.app.rtc.RecordingTool;
import tutoring.framework.android.tools.LogTool;
import tutoring.framework.android.tools.MediaTool;

/**
 * Records the user's voice and plays it back. The recording is turned into RECORDING_NAME + ".mp3", the file a page
 * uploads with uploadRecordingFile(RECORDING_NAME, ..).
 */
public class RecordTool {
    public static final String RECORDING_NAME = "recording";

    private static MediaRecorder recorder;
    private static MediaPlayer player;

    private static String sourcePath() {
        return RecordingTool.getRealRecordingPath(RECORDING_NAME + ".m4a");
    }

    public static void startRecorder() {
        stopRecorder();
        // Deletes the mp3 from an earlier take, so that file is gone until the new take has been
        // converted.
        new File(RecordingTool.getRealRecordingPath(RECORDING_NAME + RecordingTool.MP3_FILE_EXT)).delete();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The MPEG-4 container with AAC audio matches the ".m4a" name that sourcePath uses.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(sourcePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            LogTool.e("RecordTool", e.getMessage());
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops recording and converts the recording to mp3.
     */
    public static void stopRecorder() {
        if (recorder == null) return;
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example right
            // after start; the recorder is released either way.
            recorder.stop();
        } catch (RuntimeException e) {
            LogTool.e("RecordTool", e.getMessage());
        }
        recorder.release();
        recorder = null;
        final MediaTool.AndroidAudioConvertTool converter = new MediaTool.AndroidAudioConvertTool(TheApp.instance);
        // The conversion runs in the init callback, so it starts only after the converter has
        // finished setting up.
        converter.init(new Runnable() {
            @Override
            public void run() {
                converter.wavToMp3(new File(sourcePath()), null, null);
            }
        }, null);
    }

    public static void startPlayer() {
        stopPlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(sourcePath());
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            LogTool.e("RecordTool", e.getMessage());
            // Releases the half-prepared player and clears the field, so a failed start leaves no
            // player behind.
            stopPlayer();
        }
    }

    public static void stopPlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }
}
