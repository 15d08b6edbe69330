// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

/** A GL context holder; here only an identity that renderers and capturers share. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void releaseSurface() {
    }
}
