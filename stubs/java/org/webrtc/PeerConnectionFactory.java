// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

import java.util.List;

/** Makes sources, tracks, streams and peer connections. */
public class PeerConnectionFactory {
    public static class Options {
    }

    public PeerConnectionFactory(Options options) {
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public void dispose() {
    }
}
