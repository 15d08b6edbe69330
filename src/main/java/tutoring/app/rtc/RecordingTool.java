package tutoring.app.rtc;

import java.io.File;

import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.framework.android.tools.HttpTool;

/**
 * The voice recordings of the speaking practice: where they lie and their upload to the web API.
 */
public class RecordingTool {
    public static final String MP3_FILE_EXT = ".mp3";

    private static final String RECORDING_DIR_NAME = "recording";

    public static String getRealRecordingPath(String fileName) {
        File dir = new File(TheApp.instance.getFilesDir(), RECORDING_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, fileName).getPath();
    }

    /**
     * Uploads the recording as the part "file" of upload_recording, then runs onDone whatever the answer.
     */
    public static void upload(String mp3FileName, final Runnable onDone) {
        HttpTool.uploadFiles(TheApp.instance.apiUrl + "upload_recording", Tool.addCommonParams("file_name=" + mp3FileName),
                new String[]{getRealRecordingPath(mp3FileName)}, new HttpTool.Block() {
                    @Override
                    public void run(String result) {
                        if (onDone != null) onDone.run();
                    }
                });
    }
}
