/*
 * Wraps the AndroidAudioConverter library for one Context: init runs the library's load step and
 * wavToMp3 runs a WAV-to-MP3 conversion. Both report only success or failure through optional
 * Runnables, so the converted File is not passed on and the exception message only reaches the
 * log.
 */
package tutoring.framework.android.tools;

import android.content.Context;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;

public class MediaTool {

    public static class AndroidAudioConvertTool {
        private Context context;

        public AndroidAudioConvertTool(Context context) {
            this.context = context;
        }

        public void init(Runnable onSuccess, Runnable onFailure) {
            AndroidAudioConverter.load(context, new ILoadCallback() {
                @Override
                public void onSuccess() {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

                @Override
                public void onFailure(Exception error) {

                    // A null exception message is logged as an empty string, because LogTool trims
                    // it to empty.
                    LogTool.e("AndroidAudioConverter", error.getMessage());

                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            });
        }

        public void wavToMp3(File wavFile, Runnable onSuccess, Runnable onFailure) {

            // Logs the expected output name; replace changes every ".wav" in the name, not just
            // the extension.
            LogTool.d("devtest mp3 > ", wavFile.getName().replace(".wav", ".mp3"));

            IConvertCallback callback = new IConvertCallback() {
                @Override
                public void onSuccess(File file) {
                    LogTool.e("wavToMp3", "OK");
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    LogTool.e("wavToMp3", "NG: " + error.getMessage());
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            };

            // The outcome arrives only through the callback; the library chooses where the MP3 is
            // written, and this method returns nothing.
            AndroidAudioConverter.with(context)
                    .setFile(wavFile)
                    .setFormat(AudioFormat.MP3)
                    .setCallback(callback)
                    .convert();
        }

    }
}
