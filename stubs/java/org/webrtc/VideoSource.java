// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

/** The source a capturer feeds: it knows whether frames come, and in which format. */
public class VideoSource implements CapturerObserver {
    final boolean isScreencast;
    boolean capturing;
    int width;
    int height;
    int fps;

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return this;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        capturing = success;
    }

    @Override
    public void onCapturerStopped() {
        capturing = false;
    }

    void setFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
