/*
 * Drives the WebRTC side of a session. Public calls queue work on a single worker thread, so
 * factory creation, connection setup, offers, answers, candidates and track changes run in the
 * order they were called. createPeerConnectionFactory must come first, because later tasks use the
 * factory it builds. A remote description that comes before the connection exists is parked on
 * recon and applied when the connection is made. Local descriptions go through sdpObserver, which
 * can munge broadcast offers, and pcObserver turns ICE state into session state and wires remote
 * video to the media manager's view.
 */
package com.draroria.sdk.core;

import android.content.Context;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.util.Constant;
import com.draroria.sdk.util.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Wraps the WebRTC peer connection of a session: the factory, the local stream, offers and answers,
 * candidates and the media controls. Everything runs in order on one worker thread. When ICE connects
 * the session becomes COMPLETE and its stats start.
 */
public class PeerConnectionClient {
    /**
     * Also the name of the worker thread.
     */
    private static final String TAG = "PCClient";

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * Set by the thread factory below so closeOnWorker can tell when it is already running on the
     * worker.
     */
    private Thread worker;
    /**
     * One thread runs tasks strictly in the order queued. After close or softClose shuts it down,
     * later execute or submit calls are rejected by the executor, so an instance serves one
     * session.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> worker = new Thread(runnable, TAG));
    private Context context;
    private RemonContext recon;
    private PeerConnectionEvents events;
    private Config config;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Written by the two offer methods on the worker and read when the created description comes
     * back, so it decides which offer gets munged.
     */
    private boolean isBroadcast;
    private final MediaConstraints sdpConstraints = new MediaConstraints();
    /**
     * Shared by every create and set call, so failures from both paths end in
     * onPeerConnectionError with a "createSDP" or "setSDP" prefix.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            String description = sdp.description;
            // Only broadcast offers that carry local video are munged; answers, plain offers and
            // audio-only offers pass through as created.
            if (isBroadcast && sdp.type == SessionDescription.Type.OFFER && localVideoTrack != null) {
                description = new MungeSdpForSimulcasting().MungeSdpForSimulcasting(description);
            }
            SessionDescription local = new SessionDescription(sdp.type, description);
            // The event fires with the same munged text that is then set locally, so the remote
            // side and the local connection see one description.
            events.onLocalDescription(local);
            peerConnection.setLocalDescription(sdpObserver, local);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    };

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Logger.d(TAG, "IceConnectionState: " + state);
            // On connect the steps run in order: the event, the session state set to COMPLETE, the
            // server told, stats started at the configured interval, then the app observer told.
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
                recon.setState(RemonState.COMPLETE);
                recon.getWebSocketClient().sendStateChange(RemonState.COMPLETE);
                recon.getStatObserver().startReport(config.getStatInterval());
                recon.getObserver().onStateChange(RemonState.COMPLETE);
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
                recon.getObserver().onStateChange(RemonState.CLOSE);
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerConnectionError("ICE connection failed.");
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Only the first remote video track is rendered; a stream with no video is still
            // passed to the app observer.
            if (!stream.videoTracks.isEmpty()) {
                remoteVideoTrack = stream.videoTracks.get(0);
                if (recon.getMediaManager() != null) remoteVideoTrack.addSink(recon.getMediaManager().getRemoteView());
            }
            recon.getObserver().onAddRemoteStream(stream);
        }
    };

    /**
     * The references are stored on the caller's thread, but the factory is built on the worker, so
     * any task queued afterwards finds it ready.
     */
    public void createPeerConnectionFactory(Context context, RemonContext recon, PeerConnectionEvents events) {
        this.context = context;
        this.recon = recon;
        this.events = events;
        this.config = recon.getConfig();
        executor.execute(() -> {
            factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
            if (recon.getMediaManager() != null) recon.getMediaManager().setFactory(factory);
            RemonContext.setIsFactoryInit(true);
        });
    }

    /**
     * A viewer only receives; every other side sends the local stream, made here unless a preview
     * made it already.
     */
    public void createPeerConnection(EglBase.Context eglContext, VideoCapturer capturer, Config config) {
        // A null capturer keeps any earlier one, and config replaces the one stored at factory
        // creation.
        executor.execute(() -> {
            this.config = config;
            if (capturer != null) videoCapturer = capturer;
            peerConnection = factory.createPeerConnection(config.getIceServers(), pcObserver);
            // With no channel yet, the side counts as a sender and attaches the local stream.
            if (recon.getChannel() == null || recon.getChannel().getType() != ChannelType.VIEWER) {
                // A stream already made for a preview through createMediaStream is reused rather
                // than built again.
                if (localStream == null) localStream = makeMediaStream(eglContext);
                peerConnection.addStream(localStream);
            }
            // A description parked by setRemoteDescription is applied now, answered if it is an
            // offer, then cleared so it is applied only once.
            if (recon.getPresdp() != null) {
                peerConnection.setRemoteDescription(sdpObserver, recon.getPresdp());
                if (recon.getPresdp().type == SessionDescription.Type.OFFER) peerConnection.createAnswer(sdpObserver, sdpConstraints);
                recon.setPresdp(null);
            }
            Logger.d(TAG, "Peer connection created.");
        });
    }

    /**
     * Blocks the caller until the worker has made or found the stream. Called from the worker
     * itself it would wait on its own queue forever, so it is for other threads only.
     */
    public MediaStream createMediaStream(EglBase.Context eglContext) throws RemonException {
        try {
            return executor.submit(() -> {
                if (localStream == null) localStream = makeMediaStream(eglContext);
                return localStream;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RemonException(e, RemonErrorCode.mediaError, "local stream is not created");
        }
    }

    /**
     * Audio is always added; video only for a video call with a capturer, and capture starts at
     * once at the configured size and rate.
     */
    private MediaStream makeMediaStream(EglBase.Context eglContext) {
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(Constant.AUDIO_TRACK_ID.getValue(), audioSource);
        localAudioTrack.setEnabled(true);
        stream.addTrack(localAudioTrack);
        // The media manager is asked for a capturer only when none was passed to
        // createPeerConnection.
        if (config.isVideoCall() && videoCapturer == null && recon.getMediaManager() != null) {
            videoCapturer = recon.getMediaManager().createVideoCapturer();
        }
        if (config.isVideoCall() && videoCapturer != null) {
            VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
            localVideoTrack = factory.createVideoTrack(Constant.VIDEO_TRACK_ID.getValue(), videoSource);
            localVideoTrack.setEnabled(true);
            if (recon.getMediaManager() != null) localVideoTrack.addSink(recon.getMediaManager().getLocalView());
            stream.addTrack(localVideoTrack);
        }
        // Registered with MediaManager before the app observer hears of it.
        MediaManager.setLocalMediaStream(stream);
        recon.getObserver().onAddLocalStream(stream);
        return stream;
    }

    public void createOffer() {
        executor.execute(() -> {
            isBroadcast = false;
            peerConnection.createOffer(sdpObserver, sdpConstraints);
        });
    }

    /** An offer whose video carries the three simulcast layers. */
    public void createBroadcastOffer() {
        executor.execute(() -> {
            isBroadcast = true;
            peerConnection.createOffer(sdpObserver, sdpConstraints);
        });
    }

    /** Applies the remote description; an offer is answered. */
    public void setRemoteDescription(SessionDescription sdp) {
        executor.execute(() -> {
            // Arriving before the connection exists, the description is kept on recon for
            // createPeerConnection instead of being applied.
            if (peerConnection == null) {
                recon.setPresdp(sdp);
                return;
            }
            peerConnection.setRemoteDescription(sdpObserver, sdp);
            if (sdp.type == SessionDescription.Type.OFFER) peerConnection.createAnswer(sdpObserver, sdpConstraints);
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            // A candidate that arrives before the connection exists is not kept.
            if (peerConnection != null) peerConnection.addIceCandidate(candidate);
        });
    }

    /** Sets the start video bitrate (b=AS, kbps) on the video section of an SDP given as JSON text. */
    public String adjustLocalSdpBandwidth(String sdpJson) {
        // Example: with a bitrate of 500, "a=mid:video\r\nb=AS:300\r\n" becomes
        // "a=mid:video\r\nb=AS:500\r\n", and without an old b=AS line the new one is simply
        // inserted. SDP with other line endings or another mid name stays as it was.
        if (config.getStartVideoBitrate() <= 0) return sdpJson;
        JsonObject json = JsonParser.parseString(sdpJson).getAsJsonObject();
        String sdp = json.get("sdp").getAsString().replaceAll("(a=mid:video\r\n)b=AS:\\d+\r\n", "$1");
        json.addProperty("sdp", sdp.replace("a=mid:video\r\n", "a=mid:video\r\nb=AS:" + config.getStartVideoBitrate() + "\r\n"));
        // HTML escaping is off so characters such as '=' in the SDP are written as-is rather than
        // as escapes.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(json);
    }

    public String removeUseInbandFEC(String sdp) {
        // Example: "minptime=10;useinbandfec=1" and "useinbandfec=1;minptime=10" both become
        // "minptime=10"; a bare "useinbandfec=1" with no semicolon is left.
        return sdp.replace(";useinbandfec=1", "").replace("useinbandfec=1;", "");
    }

    /** The payload type of opus in the SDP, or null. */
    public String getCodecRtpMap(String sdp) {
        // Only the first match counts; "a=rtpmap:111 opus/48000/2" gives "111".
        Matcher matcher = Pattern.compile("a=rtpmap:(\\d+) opus/48000").matcher(sdp);
        return matcher.find() ? matcher.group(1) : null;
    }

    public Config getConfig() {
        return config;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void switchCamera() {
        executor.execute(() -> {
            // Screen and file capturers are skipped, since only a camera capturer can switch.
            if (!(videoCapturer instanceof CameraVideoCapturer)) return;
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // The switch result reaches the app only when a listener is set, and errors
                    // are only logged.
                    if (recon.getObserver().getRemon() != null) recon.getObserver().getRemon().onCameraSwitchDone(isFrontCamera);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    Logger.e(TAG, "switchCamera: " + errorDescription);
                }
            });
        });
    }

    /**
     * The capturer is kept, so startVideoSource can restart it at the current configured size.
     */
    public void stopVideoSource() {
        executor.execute(() -> {
            if (videoCapturer == null) return;
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Logger.e(TAG, "stopCapture interrupted");
            }
        });
    }

    public void startVideoSource() {
        executor.execute(() -> {
            if (videoCapturer != null) videoCapturer.startCapture(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
        });
    }

    public void setAudioEnabled(boolean enable) {
        executor.execute(() -> {
            if (localAudioTrack != null) localAudioTrack.setEnabled(enable);
        });
    }

    /** The call's volume step, on the stream whose volume the SDK reads. */
    public void setVolume(int volume) {
        // Runs on the caller's thread, not the worker; flags 0 means no volume UI is shown, and
        // the value is an index on the system's scale for that stream.
        if (recon.getMediaManager() != null && recon.getMediaManager().getRTCAudioManager() != null) {
            recon.getMediaManager().getAudioManager().setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    public void setVideoEnabled(boolean enable) {
        // Queues two separate tasks, one for the local track and one for the remote track.
        setLocalVideoEnabled(enable);
        setRemoteVideoEnabled(enable);
    }

    public void setLocalVideoEnabled(boolean enable) {
        executor.execute(() -> {
            if (localVideoTrack != null) localVideoTrack.setEnabled(enable);
        });
    }

    public void setRemoteVideoEnabled(boolean enable) {
        executor.execute(() -> {
            if (remoteVideoTrack != null) remoteVideoTrack.setEnabled(enable);
        });
    }

    /** Closes the connection and the local audio; a preview's capturer keeps running. */
    public void softClose() {
        closeOnWorker(false);
    }

    /** Closes the connection, the capturer and the factory. */
    public void close() {
        closeOnWorker(true);
    }

    private void closeOnWorker(boolean all) {
        Runnable close = () -> {
            if (peerConnection != null) {
                peerConnection.close();
                // On a soft close the local stream is detached before dispose, so disposing the
                // connection does not take the stream and its capturer with it.
                if (!all && localStream != null) peerConnection.removeStream(localStream);
                peerConnection.dispose();
                peerConnection = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (all && videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "stopCapture interrupted");
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (all && surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            // The factory goes last, after everything built from it has been disposed.
            if (all && factory != null) {
                factory.dispose();
                factory = null;
            }
            // Cleared in both modes, so this client no longer holds the stream after either close.
            localStream = null;
            if (events != null) events.onPeerConnectionClosed();
        };
        // Already on the worker, the task runs inline, because waiting on a task queued behind the
        // current one would never finish.
        if (Thread.currentThread() == worker) {
            close.run();
        } else {
            try {
                // Blocks until cleanup ends; a failure is only logged, and shutdown still follows.
                executor.submit(close).get();
            } catch (InterruptedException | ExecutionException e) {
                Logger.e(TAG, "close: " + e);
            }
        }
        // Tasks already queued still run, but the executor takes no new ones.
        executor.shutdown();
    }
}
