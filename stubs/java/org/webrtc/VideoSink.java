// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

/** Receives the frames of a video track; the stand-in has no frames, only the attachment. */
public interface VideoSink {
}
