// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A capturer that plays a video file as the camera; the file must exist. */
public class FileVideoCapturer implements VideoCapturer {
    private CapturerObserver observer;

    public FileVideoCapturer(String inputFile) throws IOException {
        if (!new File(inputFile).isFile()) throw new FileNotFoundException(inputFile);
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer instanceof VideoSource) ((VideoSource) observer).setFormat(width, height, framerate);
        if (observer != null) observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (observer != null) observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
