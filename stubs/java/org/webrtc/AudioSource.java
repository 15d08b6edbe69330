// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

public class AudioSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
