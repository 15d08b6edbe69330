/*
 * Entry point of the SDK: builds a RemonContext, a MediaManager and a REST handler around a
 * caller's Config, then forwards room, channel, messaging, media and volume calls to them. The
 * most recent instance and its Config are kept in static fields for global lookup, and one EGL
 * context is shared by all instances and both video views. A PeerConnectionManager is created
 * either by the observer-taking constructor or by a later init call. Its factory is then built on
 * a private single-thread executor, not on the caller's thread. close and softClose tear the
 * objects down and shut that executor down.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.core.PeerConnectionClient;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

public class Remon {

    public final String TAG = "REMON";
    /**
     * Holds the most recently constructed instance. Constructors assign it before validating, so a
     * constructor that throws still leaves it pointing at the new object.
     */
    private static Remon sRemon = null;
    private static Config sConfig = null;
    private PeerConnectionFactory.Options options = null;

    private PeerConnectionManager pcMgr = null;
    private RemonContext recon = null;
    private RestServiceHandler initService;
    private MediaManager mediaManager = null;

    /**
     * Single-thread executor that runs PeerConnectionFactory creation off the caller's thread.
     * close and softClose shut it down, so any later init on the same instance has its execute
     * call rejected by the executor.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public boolean isFront = true;

    /**
     * Defaults that stay in place when MediaManager provides no AudioManager; otherwise both are
     * replaced by the STREAM_MUSIC maximum and current level.
     */
    private int mMaxVolume = 15;
    public static int mRemonVolume = 5;

    public static Remon getRemon() {
        if(sRemon != null) {
            return sRemon;
        }
        else {
            return null;
        }
    }

    public static Config getConfig() {
        if(sConfig != null) {
            return sConfig;
        }
        else {
            return null;
        }
    }

    /**
     * Created once on the first construction and reused by every later instance, so local and
     * remote renderers share one EGL context.
     */
    public static EglBase rootEglBase;

    public MediaManager getMediaManager() {
        return this.mediaManager;
    }

    /**
     * Sets up context, media manager and views but no PeerConnectionManager or observer;
     * init(RemonObserver) must follow before room, channel or audio/video calls that go through
     * the peer connection manager. Validation errors are thrown, not reported.
     */
    public Remon(Context context, Config init) throws RemonException{
        sRemon = this;
        sConfig = init;
        validateInitParameter(context, init, null);
        Logger.initialize(init);

        if(rootEglBase == null){
            rootEglBase = EglBase.create();
        }

        recon = new RemonContext(context, init);
        recon.setEglBase(rootEglBase);

        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);

        this.initService = new RestServiceHandler(recon);

        // The remote view is initialised only if it is not yet activated. A failure there is
        // logged instead of aborting construction.
        if(init.isVideoCall() && init.getRemoteView() != null) {
            mediaManager.setRemoteView(init.getRemoteView());
            if(!init.getRemoteView().isActivated()) {
                try {
                    init.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                    Logger.v(TAG,"remote view init is completed");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG,"Remote view is already initialized");
                }
            }
        }


        if (init.isVideoCall() && init.getLocalView() != null) {
            mediaManager.setLocalView(init.getLocalView());
            try {
                // A static local stream means an earlier session already owns the local renderer,
                // so initialising the view again is skipped.
                if(MediaManager.localMediaStream == null){// 로컬 미디어 스트림이 없을 때만 로컬 뷰를 초기화한다.
                    init.getLocalView().init(rootEglBase.getEglBaseContext(), null);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.e(TAG,"Local/Remote view is already initialized");
            }
        }
        mediaManager.createAudioManager();
        if (mediaManager.getAudioManager() != null) {
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG,"createAudioManager is completed");

    }

    /**
     * Does everything the other constructor does and also creates the PeerConnectionManager, wires
     * the observer and starts the REST init. Validation errors go to the observer, which defaults
     * to a plain RemonObserver when null is passed.
     */
    public Remon(Context context, Config init, RemonObserver observer) throws RemonException{
        sRemon = this;
        sConfig = init;
        if (observer == null) observer = new RemonObserver();
        validateInitParameter(context, init, observer);
        // The observer path of validateInitParameter does not throw, so this return is what stops
        // construction on a null context or config.
        if (context == null || init == null) return;
        Logger.initialize(init);

        if(rootEglBase == null){
            rootEglBase = EglBase.create();
        }

        recon = new RemonContext(context, init);
        recon.setEglBase(rootEglBase);

        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);

        this.initService = new RestServiceHandler(recon);

        if(init.isVideoCall() && init.getRemoteView() != null) {
            mediaManager.setRemoteView(init.remoteView);
            if(!init.getRemoteView().isActivated()) {
                init.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                Logger.v(TAG,"remote view init is completed");
            }
        }


        if (init.isVideoCall() && init.getLocalView() != null) {
            mediaManager.setLocalView(init.getLocalView());
            try {
                if(MediaManager.localMediaStream == null) { // 로컬 미디어 스트림이 없을 때만 로컬 뷰를 초기화한다.
                    init.getLocalView().init(rootEglBase.getEglBaseContext(), null);
                }
            } catch (IllegalStateException e) {
                if (observer == null) throw new RemonException(e);
                else observer.onError(new RemonException(e));
            }
        }

        mediaManager.createAudioManager();

        pcMgr = new PeerConnectionManager(recon, new PeerConnectionClient());
        if ( mediaManager.getAudioManager() != null) {
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG,"createAudioManager is completed");

        // The observer gets this instance, the context and the manager before it is registered on
        // the context, so callbacks raised by the REST init below can already reach them.
        observer.setRemon(this);
        observer.setRecon(recon);
        observer.setPeerConnectionManager(pcMgr);

        recon.setObserver(observer);
        Logger.v(TAG,"observer setting is completed");

        RestServiceHandler initService = new RestServiceHandler(recon);
        initService.init();
        Logger.v(TAG,"init service init is completed");

        Logger.i(TAG,"peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(pcMgr);

        // Factory creation is queued last, after the context already holds the manager, so the
        // background task runs against a fully wired context.
        executor.execute(new Runnable(){
            @Override
            public void run() {
                pcMgr.createPeerConnectionFactory();
                Logger.i(TAG,"Create PeerConnectionFactory");
            }
        });
    }

    /**
     * Reuses whatever observer the context already holds.
     */
    public void init() {
        init(recon.getObserver());
    }

    /**
     * Each call replaces pcMgr and the observer wiring with new objects, then repeats the
     * constructor's REST init and background factory creation.
     */
    public void init(RemonObserver observer) {

        pcMgr = new PeerConnectionManager(recon, new PeerConnectionClient());

        observer.setRemon(this);
        observer.setRecon(recon);
        observer.setPeerConnectionManager(pcMgr);

        recon.setObserver(observer);
        Logger.v(TAG,"observer setting is completed");

        this.initService = new RestServiceHandler(recon);
        initService.init();
        Logger.v(TAG,"init service init is completed");

        Logger.i(TAG,"peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(pcMgr);

        executor.execute(new Runnable(){
            @Override
            public void run() {
                pcMgr.createPeerConnectionFactory();
                Logger.i(TAG,"Create PeerConnectionFactory");
            }
        });
    }

    /**
     * Null context or config is the only case reported as a null-parameter error. Key or service
     * id longer than 100 characters produces an invalidParameterError, which is thrown when no
     * observer is given and otherwise passed to onError.
     */
    private void validateInitParameter(Context context, Config init, RemonObserver observer) throws RemonException {
        if(context == null || init == null ) {
            RemonException e =  new RemonException(RemonErrorCode.invalidParameterError, "null parameter");
            if(observer == null) throw e;
            else observer.onError(e);
        } else if(init.getKey() == null || init.getKey().length() < 3 ||
                init.getServiceId() == null || init.getServiceId().length() < 2){
            init.setKey("1234567890");
            init.setServiceId("SERVICEID1");
        } else if(init.getKey().length() > 100 || init.getServiceId().length() > 100) {
            RemonException e =  new RemonException(RemonErrorCode.invalidParameterError, "key length is too long");
            if(observer == null) throw e;
            else observer.onError(e);
        }
    }

    private void setMediaView(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        this.mediaManager.setRemoteView(remote);
        this.mediaManager.setLocalView(local);
    }

    public void searchChannels(String digest) {
        recon.getWebSocketClient().searchChannels(digest);
    }

    public void fetchCasts() {
        initService.getRooms();
    }

    public void fetchCalls() {
        initService.getCalls();
    }

    public void sendMessage(String msg) {
        recon.getWebSocketClient().sendMessage(msg);
    }

    public void sendMessage(String receiver, String msg) {
        recon.getWebSocketClient().sendMessage(receiver, msg);
    }

    /**
     * A null id passes. Only ids over 100 characters fail: for example, a 101-character id reports
     * invalidParameterError to the observer and returns false.
     */
    private boolean checkValidChannelName(String channelId) {
        if(channelId != null && channelId.length() > 100) {
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "channelId is invalid :" + channelId);
            recon.getObserver().onError(e);
            return false;
        }
        return true;
    }

    /**
     * The same id is passed as both key and channel id.
     */
    public void createRoom(String roomid) {
        createRoom(roomid, roomid);
    }

    /**
     * The key argument is not used. The device is marked as master and a null id becomes "noname"
     * before the broadcast channel is requested.
     */
    private void createRoom(String key, String channelId) {
        recon.isMaster = true;
        if (channelId == null) channelId = "noname";
        recon.getWebSocketClient().createBroadcastChannel(channelId, "BROADCAST");
    }

    /**
     * Records the room id and marks the context as master before requesting a viewer channel. A
     * missing WebSocket client is reported to the observer rather than thrown.
     */
    public void joinRoom(String channelId) {
        if(!checkValidChannelName(channelId)) return;

        recon.setRoomid(channelId);
        recon.isMaster = true;

        if(recon.getWebSocketClient() == null) recon.getObserver().onError(new RemonException(RemonErrorCode.wsError,"WebSocketClient is null"));
        else {
            recon.getWebSocketClient().createBroadcastChannelView(channelId, "VIEWER");
        }
    }

    /**
     * Only the new channel id is length-checked; roomid is forwarded unchecked.
     */
    public void simulcastRoom(String roomid, String newChannelId) {
        if(!checkValidChannelName(newChannelId)) return;

        if(recon.getWebSocketClient() == null) recon.getObserver().onError(new RemonException(RemonErrorCode.wsError,"WebSocketClient is null"));
        else {
            recon.getWebSocketClient().simulcastChannelView(roomid, newChannelId, "VIEWER");
        }
    }

    public void connectChannel(String channelId) {
        if(!checkValidChannelName(channelId)) return;
        // Marks this side as the client, the opposite of createRoom and joinRoom.
        recon.isMaster = false; //클라이언트

        if(recon.getWebSocketClient() == null) {
            recon.getObserver().onError(new RemonException(RemonErrorCode.wsError,"WebSocketClient is null"));
            return;
        }

        recon.getWebSocketClient().connectChannel(channelId);
    }

    public void setAudioEnabled(boolean enabled) {
        this.recon.getPeerConnectionManager().setAudioEnabled(enabled);
    }

    public void setAudioVolume(int vol) {
        this.recon.getPeerConnectionManager().setAudioVolume(vol);
    }

    public void setVideoEnabled(boolean enabled) {
        this.recon.getPeerConnectionManager().setVideoEnabled(enabled);
    }

    public void setLocalVideoEnabled(boolean enabled) {
        this.recon.getPeerConnectionManager().setLocalVideoEnabled(enabled);
    }

    public void setRemoteVideoEnabled(boolean enabled) {
        this.recon.getPeerConnectionManager().setRemoteVideoEnabled(enabled);
    }

    public void pauseLocalVideo() {
        if(recon != null) {
            recon.getPeerConnectionManager().pauseLocalVideo();
        }
    }

    public void setMicMute(boolean isMute) {
        if( recon != null) {
            recon.getMediaManager().setMicMute(isMute);
        }
    }

    public void setSpeakerphoneOn(boolean speakerOn) {
        if( recon != null) {
            recon.getMediaManager().setSpeakerphoneOn(speakerOn);
        }
    }

    public void startLocalVideo(){
        if(recon != null) {
            recon.getPeerConnectionManager().startLocalVideo();
        }
    }

    /**
     * Returns false without side effects unless the context is in INIT. Otherwise a capturer is
     * created first, because createMediaStream builds the stream from it; a failure there is
     * swallowed and turned into false.
     */
    public boolean showLocalvideo() {

        //로컬 캡쳐는 RemonState가 INIT일 때만 시작한다.
        if (getRemonContext().getState() != RemonState.INIT) {
            return false;
        }
        getRemonContext().getMediaManager().createVideoCapturer();
        Logger.d(TAG,"capturer is created");

        try {
            getRemonContext().getPeerConnectionManager().createMediaStream();
        } catch (RemonException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void switchCamera() {
        this.recon.getPeerConnectionManager().switchCamera();
    }

    public RemonContext getRemonContext() {
        return this.recon;
    }

    public void stopVideoSource() {
        mediaManager.stopVideoSource();
    }

    public void startVideoSource() {
        mediaManager.startVideoSource();
    }

    /**
     * Two instances are equal when their contexts are equal, since TAG is the same string for
     * every instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Remon remon = (Remon) o;

        if (!TAG.equals(remon.TAG)) return false;
        return recon.equals(remon.recon);
    }

    @Override
    public int hashCode() {
        int result = TAG.hashCode();
        result = 31 * result + recon.hashCode();
        return result;
    }

    /**
     * Ends the channel and audio while keeping pcMgr, which only gets softClose. The executor is
     * shut down before the null checks, so it stops even when the method returns early for a
     * missing context or WebSocket client.
     */
    public void softClose(){
        Logger.d(TAG, "remon soft close is called");
        executor.shutdown();

        if (recon == null) return;
        if (recon.getWebSocketClient() == null) return;

        recon.getWebSocketClient().disconnectionChannel();

        if(pcMgr != null){
            pcMgr.softClose();
        }

        if(mediaManager != null) {
            mediaManager.closeOnlyAudio();
            mediaManager = null;
        }

        // The receiver has to be unregistered on the UI thread, so the work is posted to the
        // Activity; a non-Activity context skips it.
        if (recon.getContext() instanceof Activity) {
            ((Activity) recon.getContext()).runOnUiThread(() -> {
                //work on ui thread
                if (mediaManager != null) { // unregisterReceiver 를 UI 스레드에서 돌려주어야 한다.
                    mediaManager.unregisterReceiver();
                    mediaManager = null;
                }
            } );
        }

        if (recon != null){
            recon.softClose();
            recon = null;
        }

        options = null;
    }

    /**
     * Full teardown in order: the isClosing flag is set before disconnecting so the context can
     * tell a deliberate disconnect from a lost one. Peer connection, media and context are then
     * closed and their references cleared.
     */
    public void close(){
        Logger.d(TAG, "remon close is called");
        executor.shutdown();

        if (recon == null) return;
        if (recon.getWebSocketClient() == null) return;

        recon.isClosing = true;
        recon.getWebSocketClient().disconnectionChannel();

        if(pcMgr != null){
            pcMgr.close();
            pcMgr = null;
        }

        if(mediaManager != null) {
            mediaManager.close();
            mediaManager = null;
        }

        if (recon != null){
            recon.close();
            recon  = null;
        }

        options = null;
        Logger.d(TAG, "remon close is done");
    }

    /**
     * Steps one unit toward the maximum and stops there. The sent level is the ratio scaled back
     * by the maximum: with 5 of 15 the step gives 6, and 6/15*15 rounds to 6.
     */
    public void setAudioVolumeUp() {
        if(mRemonVolume < mMaxVolume) {
            mRemonVolume++;
        }

        // Nothing is sent while the peer connection manager has no client yet, but the stored
        // level still changes.
        if(pcMgr.getPcClient() != null) setAudioVolume(Math.round((float)mRemonVolume / mMaxVolume * mMaxVolume));
    }

    /**
     * Steps one unit toward zero and never goes below it: at 0 the level stays 0 and 0 is sent
     * once a client exists.
     */
    public void setAudioVolumeDown() {
        if(mRemonVolume > 0) {
            mRemonVolume--;
        }

        if(pcMgr.getPcClient() != null) setAudioVolume(Math.round((float)mRemonVolume / mMaxVolume * mMaxVolume));
    }

    /**
     * Forwards the result to the observer and does nothing after close has cleared the context.
     */
    public void onCameraSwitchDone(boolean isFront) {
        if (recon != null) recon.getObserver().onCameraSwitchDone(isFront);
    }

}
