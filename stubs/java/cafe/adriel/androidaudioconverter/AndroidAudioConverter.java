/*
 * Stand-in for cafe.adriel.androidaudioconverter (an FFmpeg-based audio converter that no registry serves).
 * The media engine itself is not rebuilt: as the library does on a device where FFmpeg can't run, load and
 * convert report onFailure, so the callers' failure paths run. Only the members the project calls.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import java.io.File;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

public class AndroidAudioConverter {

    private static final String NO_ENGINE = "FFmpeg is not available in this build";

    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    public static void load(Context context, ILoadCallback callback) {
        callback.onFailure(new Exception(NO_ENGINE));
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File audioFile) {
        this.audioFile = audioFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        if (callback != null) {
            callback.onFailure(new Exception(NO_ENGINE + ": " + audioFile + " to " + format));
        }
    }
}
