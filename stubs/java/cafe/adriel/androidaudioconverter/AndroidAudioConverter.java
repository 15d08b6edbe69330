// Stand-in for AndroidAudioConverter (an FFmpeg-based converter, not served): loads at once, and "converts" by
// writing the input's bytes to a file of the same name with the format's extension, on a background thread.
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
    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    public static void load(Context context, ILoadCallback callback) {
        callback.onSuccess();
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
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
        new Thread(() -> {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File out = new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + format.getFormat());
            try {
                Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                callback.onSuccess(out);
            } catch (IOException e) {
                callback.onFailure(e);
            }
        }).start();
    }
}
