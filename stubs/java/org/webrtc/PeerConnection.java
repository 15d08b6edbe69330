// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One peer connection. It writes SDP offers and answers as text from its local tracks and the remote
 * offer, gathers one host candidate on 127.0.0.1, and counts as connected once both descriptions and a
 * remote candidate are set. Its stats follow from the tracks each side sends and the time connected.
 * Observer and SDP callbacks run on the calling thread.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /**
     * WebRTC's Observer also reports signalling and gathering changes, removed streams, data
     * channels and renegotiation; this stub has only these three callbacks, so nothing else is
     * signalled.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final AtomicInteger ids = new AtomicInteger();
    private final int id = ids.incrementAndGet();
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private MediaStream remoteStream;
    private IceConnectionState state = IceConnectionState.NEW;
    private long connectedAt;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * Constraints are ignored here, unlike WebRTC, which honours OfferToReceiveAudio and
     * OfferToReceiveVideo; audio is always offered and video only when a local video track exists.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(null)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(remoteDescription.description)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Any description is taken as is, with none of the parsing or signalling-state check that
        // WebRTC makes.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (localCandidate == null) {
            localCandidate = new IceCandidate(attribute(sections(sdp.description).get(0), "mid"), 0,
                    "candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (40000 + id) + " typ host generation 0");
            observer.onIceCandidate(localCandidate);
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the v=0 start and at least one m= section are checked; WebRTC parses the whole
        // description and rejects bad lines.
        if (sdp.description == null || !sdp.description.startsWith("v=0") || sections(sdp.description).isEmpty()) {
            sdpObserver.onSetFailure("Failed to parse the session description.");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        if (remoteStream == null) {
            remoteStream = new MediaStream("remote" + id);
            for (String section : sections(sdp.description)) {
                if (!sends(section)) continue;
                if (section.startsWith("m=audio")) remoteStream.addTrack(new AudioTrack("remoteAudio" + id));
                else remoteStream.addTrack(new VideoTrack("remoteVideo" + id, null));
            }
            observer.onAddStream(remoteStream);
        }
        checkConnected();
    }

    /**
     * Every candidate is accepted and true returned, even before a remote description is set,
     * which WebRTC refuses.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * Unlike WebRTC, state jumps from NEW straight to CONNECTED without CHECKING, the candidate
     * itself is never checked, and FAILED, DISCONNECTED or COMPLETED is never reached.
     */
    private void checkConnected() {
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            state = IceConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
            observer.onIceConnectionChange(state);
        }
    }

    /**
     * The track argument is ignored and every report returned, whereas WebRTC's legacy getStats
     * limits the reports to a given track.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(stats());
        return true;
    }

    public void close() {
        if (state == IceConnectionState.CLOSED) return;
        state = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(state);
    }

    /** Closes the connection and lets go of the local streams it still holds. */
    public void dispose() {
        close();
        // The streams are only forgotten; WebRTC's dispose also removes and disposes each local
        // stream.
        localStreams.clear();
    }

    private String describe(String offer) {
        AudioTrack audio = null;
        VideoTrack video = null;
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) audio = stream.audioTracks.get(0);
            if (!stream.videoTracks.isEmpty()) video = stream.videoTracks.get(0);
        }
        List<String> kinds = new ArrayList<>();
        List<String> offered = offer == null ? null : sections(offer);
        if (offered == null) {
            kinds.add("audio");
            if (video != null) kinds.add("video");
        } else {
            for (String section : offered) kinds.add(section.substring(2, section.indexOf(' ')));
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (1000L * id + kinds.size()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", kinds) + "\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            MediaStreamTrack track = kind.equals("audio") ? audio : video;
            boolean send = track != null;
            boolean receive = offered == null || sends(offered.get(i));
            String direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
            sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96 97")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind)
                    .append("\r\na=ice-ufrag:u").append(id).append("\r\na=ice-pwd:p").append(id).append("standinpassword")
                    .append("\r\na=").append(direction).append("\r\n");
            int ssrc = 1000 * id + 10 * i + 1;
            if (kind.equals("audio")) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
                if (send) appendSsrc(sdp, ssrc, track);
            } else {
                sdp.append("a=rtpmap:96 H264/90000\r\na=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n");
                if (send) {
                    VideoSource source = ((VideoTrack) track).source;
                    if (source != null && source.capturing && track.enabled()) {
                        sdp.append("a=framerate:").append(source.fps).append("\r\na=framesize:96 ")
                                .append(source.width).append('-').append(source.height).append("\r\n");
                    }
                    sdp.append("a=ssrc-group:FID ").append(ssrc).append(' ').append(ssrc + 1).append("\r\n");
                    appendSsrc(sdp, ssrc, track);
                    appendSsrc(sdp, ssrc + 1, track);
                }
            }
        }
        return sdp.toString();
    }

    private void appendSsrc(StringBuilder sdp, int ssrc, MediaStreamTrack track) {
        String prefix = "a=ssrc:" + ssrc;
        sdp.append(prefix).append(" cname:c").append(id).append("\r\n")
                .append(prefix).append(" msid:stream").append(id).append(' ').append(track.id()).append("\r\n")
                .append(prefix).append(" mslabel:stream").append(id).append("\r\n")
                .append(prefix).append(" label:").append(track.id()).append("\r\n");
    }

    /**
     * Numbers are computed, not measured: audio counts one packet per 20 ms connected, video one
     * per frame at the sender's frame rate, loss is 0 and round trip 1, so 5000 ms connected gives
     * 250 audio packets.
     */
    private StatsReport[] stats() {
        long now = System.currentTimeMillis();
        long elapsed = state == IceConnectionState.CONNECTED ? now - connectedAt : 0;
        List<StatsReport> reports = new ArrayList<>();
        reports.add(report("Conn-audio-1-0", "googCandidatePair", now,
                "googActiveConnection", String.valueOf(state == IceConnectionState.CONNECTED),
                "googLocalCandidateType", candidateType(localCandidate),
                "googRemoteCandidateType", candidateType(remoteCandidates.isEmpty() ? null : remoteCandidates.get(0))));
        if (localDescription != null) {
            for (String section : sections(localDescription.description)) {
                if (!sends(section)) continue;
                String ssrc = attribute(section, "ssrc").split(" ")[0];
                if (section.startsWith("m=audio")) {
                    reports.add(report("ssrc_" + ssrc + "_send", "ssrc", now, "packetsSent", String.valueOf(elapsed / 20),
                            "packetsLost", "0", "googRtt", "1"));
                } else {
                    VideoSource source = null;
                    for (MediaStream stream : localStreams) if (!stream.videoTracks.isEmpty()) source = stream.videoTracks.get(0).source;
                    int fps = source != null && source.capturing ? source.fps : 0;
                    reports.add(report("ssrc_" + ssrc + "_send", "ssrc", now,
                            "googFrameWidthSent", String.valueOf(source == null ? 0 : source.width),
                            "googFrameHeightSent", String.valueOf(source == null ? 0 : source.height),
                            "googFrameRateSent", String.valueOf(fps), "packetsSent", String.valueOf(elapsed * fps / 1000),
                            "packetsLost", "0", "googRtt", "1"));
                }
            }
        }
        if (remoteDescription != null) {
            for (String section : sections(remoteDescription.description)) {
                if (!sends(section)) continue;
                String ssrc = String.valueOf(attribute(section, "ssrc")).split(" ")[0];
                if (section.startsWith("m=audio")) {
                    reports.add(report("ssrc_" + ssrc + "_recv", "ssrc", now, "packetsReceived", String.valueOf(elapsed / 20),
                            "packetsLost", "0", "bytesReceived", String.valueOf(elapsed / 20 * 160)));
                } else {
                    String rate = attribute(section, "framerate");
                    int fps = rate == null ? 0 : Integer.parseInt(rate);
                    String[] size = String.valueOf(attribute(section, "framesize")).replace("96 ", "").split("-");
                    String frames = String.valueOf(elapsed * fps / 1000);
                    reports.add(report("ssrc_" + ssrc + "_recv", "ssrc", now,
                            "googFrameWidthReceived", size.length == 2 ? size[0] : "0",
                            "googFrameHeightReceived", size.length == 2 ? size[1] : "0",
                            "googFrameRateReceived", String.valueOf(fps), "packetsReceived", frames, "packetsLost", "0",
                            "bytesReceived", String.valueOf(elapsed * fps), "googFrameRateOutput", String.valueOf(fps),
                            "framesDecoded", frames, "googFrameRateDecoded", String.valueOf(fps)));
                }
            }
        }
        reports.add(report("bweforvideo", "VideoBwe", now,
                "googAvailableSendBandwidth", String.valueOf(bandwidth(remoteDescription)),
                "googAvailableReceiveBandwidth", String.valueOf(bandwidth(localDescription))));
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport report(String id, String type, long timestamp, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        return new StatsReport(id, type, timestamp, values);
    }

    private static String candidateType(IceCandidate candidate) {
        if (candidate == null) return "";
        Matcher matcher = Pattern.compile(" typ (\\w+)").matcher(candidate.sdp);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The video bandwidth (bps) a description asks for with b=AS, or 0. */
    private static int bandwidth(SessionDescription description) {
        if (description == null) return 0;
        for (String section : sections(description.description)) {
            Matcher matcher = Pattern.compile("\r\nb=AS:(\\d+)").matcher(section);
            if (section.startsWith("m=video") && matcher.find()) return Integer.parseInt(matcher.group(1)) * 1000;
        }
        return 0;
    }

    private static List<String> sections(String sdp) {
        List<String> sections = new ArrayList<>();
        int start = sdp.indexOf("m=");
        while (start >= 0) {
            int next = sdp.indexOf("\nm=", start);
            sections.add(next < 0 ? sdp.substring(start) : sdp.substring(start, next + 1));
            start = next < 0 ? -1 : next + 1;
        }
        return sections;
    }

    private static boolean sends(String section) {
        return section.contains("a=sendrecv") || section.contains("a=sendonly");
    }

    private static String attribute(String section, String name) {
        Matcher matcher = Pattern.compile("a=" + name + ":([^\r\n]*)").matcher(section);
        return matcher.find() ? matcher.group(1) : null;
    }
}
