/*
 * Stand-in for cafe.adriel.androidaudioconverter (an FFmpeg-based audio converter that no registry serves).
 * The media engine itself is not rebuilt: load succeeds, and convert writes the target file (the input's name
 * with the format's extension) as a plain copy of the input, encoding nothing, then reports onSuccess with it.
 * Only the members the project calls.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

public class AndroidAudioConverter {

    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    public static void load(Context context, ILoadCallback callback) {
        callback.onSuccess();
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
        String name = audioFile.getName();
        int dot = name.lastIndexOf('.');
        File converted = new File(audioFile.getParentFile(),
                (dot < 0 ? name : name.substring(0, dot)) + "." + format.name().toLowerCase());
        try {
            Files.copy(audioFile.toPath(), converted.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (callback != null) callback.onFailure(e);
            return;
        }
        if (callback != null) callback.onSuccess(converted);
    }
}
