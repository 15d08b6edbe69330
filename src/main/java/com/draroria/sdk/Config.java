/*
 * Holds one session's settings as plain mutable fields that other parts of the SDK reach through
 * recon.getConfig(). The audio manager reads speakerPhone, videoCall and changeAudioMode to route
 * sound. The peer connection client reads iceServers, the video size and frame rate, the start
 * bitrate and statInterval as it builds and runs the connection. Fields start at the defaults
 * written on them, and each setter stores its value as given with no checks, so keeping values in
 * range is up to the caller.
 */
package com.draroria.sdk;

import android.app.Activity;

import com.draroria.sdk.data.AudioType;

import java.util.HashMap;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * The settings of one session: servers, media, views, logging and the values REST init returns.
 */
public class Config {
    private Activity activity;
    private SurfaceViewRenderer localView;
    /**
     * Package-private rather than private, so classes in com.draroria.sdk can read or replace it
     * without the accessors.
     */
    SurfaceViewRenderer remoteView;
    private String restHost;
    private String socketUrl;
    private String key;
    private String serviceId;
    /**
     * Decides whether the local stream gets a video track at all, and with speakerPhone "AUTO" it
     * sends audio-only calls to the earpiece instead of the speaker.
     */
    private boolean videoCall = true;
    private String videoCodec = "H264";
    private AudioType audioType = AudioType.VOICE;
    /**
     * At zero or below, adjustLocalSdpBandwidth returns the SDP untouched, so the default 0 adds
     * no b=AS line.
     */
    private int startVideoBitrate;
    private int audioStartBitrate;
    /**
     * Width, height and fps go straight to the capturer's startCapture, both when the stream is
     * first made and when video restarts; the defaults ask for 480 wide by 640 high at 30 frames.
     */
    private int videoWidth = 480;
    private int videoHeight = 640;
    private int videoFps = 30;
    /**
     * Compared case-insensitively by the audio manager: "false" picks the earpiece if the device
     * has telephony, "auto" picks it only for audio-only calls, and any other text, "true"
     * included, means the speaker, unless a headset is connected.
     */
    private String speakerPhone = "AUTO";
    private int logLevel = android.util.Log.INFO;
    /**
     * Handed to the stat observer's startReport once ICE connects.
     */
    private int statInterval = 2000;
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    private boolean saveInputAudioToFile;
    /**
     * When true, starting the audio manager switches the system audio mode to in-communication;
     * the mode found at start is restored on close either way.
     */
    private boolean changeAudioMode;
    private boolean useOpenSLES;
    private boolean aecDump;
    /**
     * getMeta returns this same map object, so changes made through the returned map are seen by
     * every later reader.
     */
    private HashMap<String, Object> meta;
    /**
     * Public and read or written directly, with no accessor, unlike the other fields.
     */
    public boolean isCaster = false;
    private String token;
    /**
     * Passed unchanged to the factory when the peer connection is created, so it must be set
     * before then.
     */
    private List<PeerConnection.IceServer> iceServers;
    private boolean camera2;
    private boolean captureToTexture;
    private String videoFileAsCamera;
    private boolean screenCapturer;
    private boolean firstFrontFacing = true;

    /** Hardware volume keys of the activity then control the given stream. */
    public void setVolumeControlStream(Activity activity, int streamType) {
        // Acts on the activity passed in, not the one stored by setActivity.
        activity.setVolumeControlStream(streamType);
    }

    public Activity getActivity() { return activity; }
    public void setActivity(Activity activity) { this.activity = activity; }
    public SurfaceViewRenderer getLocalView() { return localView; }
    public void setLocalView(SurfaceViewRenderer localView) { this.localView = localView; }
    public SurfaceViewRenderer getRemoteView() { return remoteView; }
    public void setRemoteView(SurfaceViewRenderer remoteView) { this.remoteView = remoteView; }
    public String getRestHost() { return restHost; }
    public void setRestHost(String restHost) { this.restHost = restHost; }
    public String getSocketUrl() { return socketUrl; }
    public void setSocketUrl(String socketUrl) { this.socketUrl = socketUrl; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }
    public boolean isVideoCall() { return videoCall; }
    public void setVideoCall(boolean videoCall) { this.videoCall = videoCall; }
    public void setVideoCodec(String videoCodec) { this.videoCodec = videoCodec; }
    public AudioType getAudioType() { return audioType; }
    public void setAudioType(AudioType audioType) { this.audioType = audioType; }
    public int getStartVideoBitrate() { return startVideoBitrate; }
    public void setStartVideoBitrate(int startVideoBitrate) { this.startVideoBitrate = startVideoBitrate; }
    public int getAudioStartBitrate() { return audioStartBitrate; }
    public void setAudioStartBitrate(int audioStartBitrate) { this.audioStartBitrate = audioStartBitrate; }
    public int getVideoWidth() { return videoWidth; }
    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }
    public int getVideoFps() { return videoFps; }
    public void setVideoFps(int videoFps) { this.videoFps = videoFps; }
    public String getSpeakerPhone() { return speakerPhone; }
    public void setSpeakerPhone(String speakerPhone) { this.speakerPhone = speakerPhone; }
    public int getLogLevel() { return logLevel; }
    public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
    public int getStatInterval() { return statInterval; }
    public void setStatInterval(int statInterval) { this.statInterval = statInterval; }
    public void setFileSizeLimitBytes(int fileSizeLimitBytes) { this.fileSizeLimitBytes = fileSizeLimitBytes; }
    public void setAecDumpFilePath(String aecDumpFilePath) { this.aecDumpFilePath = aecDumpFilePath; }
    public void setSaveInputAudioToFile(boolean saveInputAudioToFile) { this.saveInputAudioToFile = saveInputAudioToFile; }
    public boolean isChangeAudioMode() { return changeAudioMode; }
    public void setChangeAudioMode(boolean changeAudioMode) { this.changeAudioMode = changeAudioMode; }
    public void setUseOpenSLES(boolean useOpenSLES) { this.useOpenSLES = useOpenSLES; }
    public void setAecDump(boolean aecDump) { this.aecDump = aecDump; }
    public HashMap<String, Object> getMeta() { return meta; }
    public void setMeta(HashMap<String, Object> meta) { this.meta = meta; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public List<PeerConnection.IceServer> getIceServers() { return iceServers; }
    public void setIceServers(List<PeerConnection.IceServer> iceServers) { this.iceServers = iceServers; }
    public boolean isCamera2() { return camera2; }
    public void setCamera2(boolean camera2) { this.camera2 = camera2; }
    public boolean isCaptureToTexture() { return captureToTexture; }
    public void setCaptureToTexture(boolean captureToTexture) { this.captureToTexture = captureToTexture; }
    public String getVideoFileAsCamera() { return videoFileAsCamera; }
    public boolean isScreenCapturer() { return screenCapturer; }
    public boolean isFirstFrontFacing() { return firstFrontFacing; }
}
