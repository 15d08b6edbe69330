/*
 * Wraps one Remon media session behind a single call object for an Android app. A builder resolves
 * settings against built-in defaults, build() turns them into a Config and constructs a Remon, and
 * an anonymous observer relays state, error, message, stat and room events to the callbacks the
 * app registered. The remon field is shared state: every observer handler except onInit(String)
 * first checks that the event came from the current Remon, so a replaced one cannot drive
 * callbacks. connect() runs at once when INIT has been seen, or is parked in initCallback until
 * INIT arrives, and most other operations silently do nothing while no Remon or RemonContext
 * exists.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;

import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class RemonCall {
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private String serviceId;
    private String key;
    private String restUrl;
    private String wssUrl;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private String iceServers;
    private int logLevel;
    private String videoCodec;
    private AudioType audioType;
    private int firstVideoBitrate;
    private int firstAudioBitrate;
    private int statInterval;
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    private boolean isVideoCall;
    private boolean saveInputAudioToFile;
    private boolean isChangeAudioMode;
    private boolean debugMode;
    private boolean useHwAcc;
    /**
     * Passed as a string to the Config; the builder default is "AUTO".
     */
    private String speakerPhone;
    private String logFilePath;
    /**
     * Callback the app registers for INIT; kept apart from initCallback, which connect uses
     * internally, so both can fire on the same INIT.
     */
    onInitCallback onInit = null;
    onConnectCallback onConnect;
    onCompleteCallback onComplete;
    onCloseCallback onClose;
    onStatCallback onStat;
    onMessageCallback onMessage;
    onFetchCallback onFetch;
    onErrorCallback onError;

    /**
     * Read by getBuildedConfig, where the value -2 means the volume stream is left untouched; the
     * builder default is AudioManager.STREAM_MUSIC.
     */
    private int streamType;
    /**
     * Overwritten with a fresh object by every getBuildedConfig call, or replaced by the Config
     * that create(Config) receives.
     */
    private Config config;
    /**
     * The current session; the observer compares each event's source against this field, so
     * replacing or nulling it mutes the old instance.
     */
    private Remon remon;
    /**
     * Only an Activity context enables volume-stream setup, UI-thread posting and the stat
     * overlay; a plain Context skips those branches.
     */
    Context context;
    /**
     * Single pending action run on INIT; connect stores its deferred connectChannel here, and a
     * later store overwrites an earlier one.
     */
    onInitCallback initCallback = null;
    /**
     * Overlay created by enableStatView and filled from onStatReport; it stays null unless enabled
     * or passed through the builder.
     */
    TextView tvStatView = null;

    /**
     * Last state reported by the observer; it stays null until the first state change, and the
     * error log sends its state string.
     */
    RemonState remonState;
    /**
     * Mirrored into the RemonContext by the close paths and handed to onClose; it stays null if no
     * close path has set it.
     */
    CloseType closeType;

    /**
     * Set to true on the first INIT and not reset by any code here, so it stays true after
     * connect(id, config) builds a new Remon.
     */
    boolean isInitComplete = false;

    /**
     * Leaves every setting at its Java default, including streamType 0, and creates no Remon, so
     * the null-checked operations do nothing.
     */
    public RemonCall() {
    }

    /**
     * Only copies values; it creates no Remon. Builder.build() calls init afterwards, while
     * RemonCallInternalBuilder.build() does not.
     */
    public RemonCall(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, String serviceId, String key, String restUrl, String wssUrl, int videoWidth, int videoHeight, int videoFps, String iceServers, int logLevel, String videoCodec, AudioType audioType, int firstVideoBitrate, int firstAudioBitrate, int statInterval, int fileSizeLimitBytes, String aecDumpFilePath, boolean isVideoCall, boolean saveInputAudioToFile, boolean isChangeAudioMode, boolean debugMode, boolean useHwAcc, String speakerPhone, String logFilePath, onInitCallback onInit, onConnectCallback onConnect, onCompleteCallback onComplete, onCloseCallback onClose, onStatCallback onStat, onMessageCallback onMessage, onFetchCallback onFetch, onErrorCallback onError, int streamType, Config config, Remon remon, Context context, onInitCallback initCallback, TextView tvStatView) {
        this.localView = localView;
        this.remoteView = remoteView;
        this.serviceId = serviceId;
        this.key = key;
        this.restUrl = restUrl;
        this.wssUrl = wssUrl;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.iceServers = iceServers;
        this.logLevel = logLevel;
        this.videoCodec = videoCodec;
        this.audioType = audioType;
        this.firstVideoBitrate = firstVideoBitrate;
        this.firstAudioBitrate = firstAudioBitrate;
        this.statInterval = statInterval;
        this.fileSizeLimitBytes = fileSizeLimitBytes;
        this.aecDumpFilePath = aecDumpFilePath;
        this.isVideoCall = isVideoCall;
        this.saveInputAudioToFile = saveInputAudioToFile;
        this.isChangeAudioMode = isChangeAudioMode;
        this.debugMode = debugMode;
        this.useHwAcc = useHwAcc;
        this.speakerPhone = speakerPhone;
        this.logFilePath = logFilePath;
        this.onInit = onInit;
        this.onConnect = onConnect;
        this.onComplete = onComplete;
        this.onClose = onClose;
        this.onStat = onStat;
        this.onMessage = onMessage;
        this.onFetch = onFetch;
        this.onError = onError;
        this.streamType = streamType;
        this.config = config;
        this.remon = remon;
        this.context = context;
        this.initCallback = initCallback;
        this.tvStatView = tvStatView;
    }

    /**
     * Returns the Builder subclass, whose build() also starts the Remon, unlike remonBuilder().
     */
    public static Builder builder() {
        return new Builder();
    }

    private void init() {
        create();
    }

    /**
     * Stores the stream type only when the context is an Activity; the value takes effect when
     * getBuildedConfig later copies it into the Config.
     */
    public void setVolumeControlStream(int streamType) {
        if (context != null && context instanceof Activity) {
            this.streamType = streamType;
        }
    }

    /**
     * With an Activity context this forces STREAM_MUSIC before the config is built, so a builder
     * streamType such as STREAM_VOICE_CALL is replaced at this step.
     */
    private void create() {
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // The config has to be built after the stream type is settled, because getBuildedConfig
        // reads streamType.
        initRemon(getBuildedConfig());
    }

    /**
     * Reconciles the Activity both ways: a Config that carries one becomes this call's context,
     * otherwise an Activity context is copied into the Config.
     */
    private void create(Config config) {
        if (config.getActivity() != null) {
            setContext(config.getActivity());
        } else {
            if (context != null && context instanceof Activity) {
                config.setActivity((Activity) context);
            }
        }
        this.config = config;
        initRemon(this.config);
    }

    private void initRemon(Config config) {
        // The one-slot array lets the observer know which Remon it belongs to; it is filled only
        // after the constructor returns, so events raised during construction see null and pass
        // the check.
        final Remon[] owner = new Remon[1];
        try {
            // Assignment runs right to left: owner[0] gets the new instance first, then remon; if
            // the constructor throws, neither changes and remon keeps its previous value.
            remon = owner[0] = new Remon(context, config, new RemonObserver() {
                @Override
                public void onStateChange(RemonState state) {
                    // Events from a Remon that has since been replaced are ignored.
                    if (owner[0] != null && owner[0] != remon) return;
                    // The state is recorded before branching, so the error handler can report the
                    // latest state even for states with no branch below.
                    remonState = state;
                    // On INIT the app's onInit runs first, then initCallback, which holds the
                    // connectChannel call that connect() deferred.
                    if (state == RemonState.INIT) {
                        isInitComplete = true;
                        if (onInit != null)
                            onInit.onInit();
                        if (initCallback != null)
                            initCallback.onInit();
                    } else if (state == RemonState.WAIT || state == RemonState.CONNECT) {
                    } else if (state == RemonState.COMPLETE) {
                        // COMPLETE is the only state besides INIT that reaches an app callback;
                        // WAIT, CONNECT and FAIL only update remonState.
                        if (onComplete != null)
                            onComplete.onComplete();
                    } else if (state == RemonState.FAIL) {
                    } else if (state == RemonState.CLOSE) {
                        // The close type is copied from the context before softClose so that the
                        // onClose callback can still report it.
                        closeType = remon.getRemonContext().getCloseType();
                        remon.softClose();
                    }
                }

                @Override
                public void onError(RemonException e) {
                    if (owner[0] != null && owner[0] != remon) return;
                    // Fallback code kept when the Remon error code matches none of the branches
                    // below.
                    int catchErrcode = 1099;
                    // The context is taken before softClose clears it; there is none while Remon is
                    // still being constructed, and then no log is sent.
                    RemonContext errorContext = remon == null ? null : remon.getRemonContext();
                    new RemonException(catchErrcode, e.getDescription()).setRemonCode(e.getRemonCode());
                    // Example: an iceError maps to 1101, marks the close as UNKNOWN and
                    // soft-closes the session; wsError does the same with 1102, while the other
                    // codes only change the number.
                    if (e.getRemonCode() == RemonErrorCode.iceError) {
                        catchErrcode = 1101;
                        remon.getRemonContext().setCloseType(CloseType.UNKNOWN);
                        closeType = CloseType.UNKNOWN;
                        remon.softClose();
                    } else if (e.getRemonCode() == RemonErrorCode.wsError) {
                        catchErrcode = 1102;
                        remon.getRemonContext().setCloseType(CloseType.UNKNOWN);
                        closeType = CloseType.UNKNOWN;
                        remon.softClose();
                    } else if (e.getRemonCode() == RemonErrorCode.invalidParameterError) {
                        catchErrcode = 4103;
                    } else if (e.getRemonCode() == RemonErrorCode.initError) {
                        catchErrcode = 4204;
                    } else if (e.getRemonCode() == RemonErrorCode.connectError) {
                        catchErrcode = 4205;
                    } else if (e.getRemonCode() == RemonErrorCode.networkChange) {
                        catchErrcode = 4006;
                    } else if (e.getRemonCode() == RemonErrorCode.mediaError) {
                        catchErrcode = 4307;
                    } else if (e.getRemonCode() == RemonErrorCode.unknown) {
                        catchErrcode = 4099;
                    }

                    // The wrapped message puts the original code's string form in parentheses
                    // before the description, so for a description "x" it reads "(" + code + ")x".
                    RemonException catchException = new RemonException(catchErrcode, "(" + e.getRemonCode() + ")" + e.getDescription());

                    // The app hears about the error before logging, and it still does when no
                    // context exists and the log step is skipped.
                    if (onError != null) {
                        onError.onError(catchException);
                    }
                    if (errorContext == null) return;
                    // The error is sent through the REST handler as a log entry carrying the last
                    // state (null before any state change), the error log text, the numeric code
                    // as a string and the level "error".
                    RestServiceHandler restService = new RestServiceHandler(errorContext);
                    errorContext.getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    errorContext.getKafkaLog().setLog(catchException.getRemonErrorLog());
                    errorContext.getKafkaLog().setErrorCode(catchErrcode+"");
                    errorContext.getKafkaLog().setLogLevel("error");
                    restService.sendLog("log", errorContext.getKafkaLog().getJsonKafkaLog());

                }

                @Override
                public void onClose() {
                    if (owner[0] != null && owner[0] != remon) return;
                    // Delivers whichever close type was last set by close, hardClose, a remote
                    // disconnect, an ICE or socket error, or the CLOSE state.
                    if (onClose != null) {
                        onClose.onClose(closeType);
                    }
                }

                @Override
                public void onMessage(String message) {
                    if (owner[0] != null && owner[0] != remon) return;
                    if (onMessage != null) {
                        onMessage.onMessage(message);
                    }
                }


                @Override
                public void onCreateChannel(Channel channel) {
                    // super runs before the staleness check, so the base handling also happens for
                    // a Remon that has been replaced.
                    super.onCreateChannel(channel);
                    if (owner[0] != null && owner[0] != remon) return;

                    if (onConnect != null) {
                        onConnect.onConnect(channel.getId());
                    }

                }

                @Override
                public void onStatReport(RemonStatReport statReport) {
                    if (owner[0] != null && owner[0] != remon) return;
                    // Stats are dropped while there is no Remon or context, or while the context
                    // reports no network.
                    if (isNull(remon)) return;
                    if (remon.getRemonContext() == null || !remon.getRemonContext().isNetworkAvailable()) return;

                    // Both the app callback and the overlay update depend on onStat being
                    // registered; without it the overlay is never written.
                    if (onStat != null) {
                        onStat.onStat(statReport);
                        statReport.getHealthRating();

                        // The overlay is posted with runOnUiThread because Android views may be
                        // changed only on the UI thread.
                        if (RemonCall.this.context instanceof Activity && tvStatView != null) {
                            String monitorString = "Remon State        : " + statReport.getCtx().getState() +
                                    "\nLocal_FrameHeight  : " + statReport.getLocalFrameHeight() +
                                    "\nLocal_FrameWidth   : " + statReport.getLocalFrameWidth() +
                                    "\nLocal_FrameRate    : " + statReport.getLocalFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nRemote_FrameHeight : " + statReport.getRemoteFrameHeight() +
                                    "\nRemote_FrameWidth  : " + statReport.getRemoteFrameWidth() +
                                    "\nRemote_FrameRate   : " + statReport.getRemoteFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nAvailableReceiveBandwidth : " + statReport.getAvailableReceiveBandwidth() +
                                    "\nAvailableSendBandwidth    : " + statReport.getAvailableSendBandwidth() +
                                    "\nLocalVideoFractionLost    : " + statReport.getLocalVideoFractionLost().getValue() +
                                    "\nRTT                       : " + statReport.getRtt() +
                                    "\nRemoteVideoFractionLost   : " + statReport.getRemoteVideoFractionLost().getValue();
                            ((Activity) RemonCall.this.context).runOnUiThread(() -> tvStatView.setText(monitorString));
                        }
                    }
                }

                @Override
                public void onSearchRooms(List<Room> roomList) {
                    if (owner[0] != null && owner[0] != remon) return;
                    if (onFetch != null) {
                        onFetch.onFetch(roomList);
                    }
                }

                @Override
                public void onInit(String s) {
                    // Only delegates to the base observer; INIT handling for this class happens in
                    // onStateChange.
                    super.onInit(s);
                }

                @Override
                public void onDisconnectChannel(String s) {
                    if (owner[0] != null && owner[0] != remon) return;
                    // A remote disconnect is marked OTHER before the soft close, so onClose later
                    // reports OTHER.
                    remon.getRemonContext().setCloseType(CloseType.OTHER);
                    closeType = CloseType.OTHER;
                    // With an Activity the soft close is posted to the UI thread, and the lambda
                    // reads the remon field only when it runs.
                    if (RemonCall.this.context instanceof Activity) {
                        ((Activity) RemonCall.this.context).runOnUiThread(() -> remon.softClose());
                    } else {
                        remon.softClose();
                    }
                }
            });
        } catch (RemonException e) {
            // A failed construction is only printed; the app gets no onError, and remon keeps
            // whatever it held before, which is null after connect(id, config).
            e.printStackTrace();
        }
    }

    /**
     * Builds a new Config from the stored settings on every call and stores it in the config
     * field, replacing any earlier one.
     */
    public Config getBuildedConfig() {
        config = new Config();
        // -2 acts as "leave the volume stream alone"; any other value is applied only with an
        // Activity context.
        if (streamType != -2 && context instanceof Activity) {
            config.setVolumeControlStream((Activity) context, streamType);
        }
        config.setLocalView(this.localView);
        config.setRemoteView(this.remoteView);
        config.setRestHost(restUrl);
        config.setSocketUrl(wssUrl);
        config.setVideoCall(isVideoCall);
        config.setVideoCodec(videoCodec);
        config.setAudioType(audioType);
        config.setStartVideoBitrate(firstVideoBitrate);
        config.setAudioStartBitrate(firstAudioBitrate);
        config.setLogLevel(logLevel);
        config.setSpeakerPhone(speakerPhone);
        config.setVideoWidth(videoWidth);
        config.setVideoHeight(videoHeight);
        config.setStatInterval(statInterval);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);
        config.setVideoFps(videoFps);
        config.setKey(key);
        config.setServiceId(serviceId);
        config.setSaveInputAudioToFile(saveInputAudioToFile);
        config.setChangeAudioMode(isChangeAudioMode);
        // Saving input audio also turns OpenSL ES off and the AEC dump on; otherwise the AEC dump
        // is turned off and OpenSL ES is not set here.
        if (saveInputAudioToFile) {
            config.setUseOpenSLES(false);
            config.setAecDump(true);
        } else {
            config.setAecDump(false);
        }
        return config;

    }

    /**
     * Connects now if INIT has been seen; otherwise it queues the call to run on INIT.
     */
    public void connect(String id) {
        if (isInitComplete) {
            remon.connectChannel(id);
        } else {

            // The lambda reads remon when it runs, so it uses whichever Remon is current at INIT;
            // a second connect before INIT replaces the first, so connect("a") then connect("b")
            // joins only "b".
            onInitCallback(() -> remon.connectChannel(id));
        }
    }

    /**
     * Rebuilds Remon from the given config and always defers the connect to that new Remon's INIT,
     * whatever isInitComplete says. The old Remon is closed before it is replaced.
     */
    public void connect(String id, Config config) {

        // As in create(), an Activity context gets STREAM_MUSIC before anything else is set up.
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // remon is nulled before the old session is closed, so events raised while it closes fail
        // the owner check (its owner is not null and differs from null) and reach no callback.
        if (remon != null) {
            Remon previous = remon;
            remon = null;
            previous.close();
        }
        // The caller's Config object itself is used and may have its activity set by
        // create(Config).
        create(config);
        onInitCallback(() -> remon.connectChannel(id));

    }

    /**
     * Marks the close as MINE, both in the context and locally, then soft-closes; without a Remon
     * or context it does nothing.
     */
    public void close() {
        if (!isNull(remon)) {
            remon.getRemonContext().setCloseType(CloseType.MINE);
            closeType = CloseType.MINE;
            remon.softClose();
        }
    }

    /**
     * Same MINE marking as close(), but calls Remon.close() instead of softClose().
     */
    public void hardClose() {
        if (!isNull(remon)) {
            remon.getRemonContext().setCloseType(CloseType.MINE);
            closeType = CloseType.MINE;
            remon.close();
        }
    }

    public Remon getRemon() {
        return remon;
    }

    public void setAudioEnabled(boolean enable) {
        // Audio is toggled only while the context state is COMPLETE; in any other state the
        // request is dropped silently.
        if (!isNull(remon) && remon.getRemonContext().getState() == RemonState.COMPLETE) {
            remon.setAudioEnabled(enable);
        }
    }

    public void switchCamera() {
        if (!isNull(remon)) {
            remon.switchCamera();
        }
    }

    public void sendMessage(String message) {
        if (!isNull(remon))
            remon.sendMessage(message);
    }

    public void setAudioVolume(int volume) {
        if (!isNull(remon))
            remon.setAudioVolume(volume);
    }

    public void volumeUp() {
        if (!isNull(remon))
            remon.setAudioVolumeUp();
    }

    public void volumeDown() {
        if (!isNull(remon))
            remon.setAudioVolumeDown();
    }

    /**
     * true pauses local video and false restarts it; there is no separate resume method here.
     */
    public void pauseLocalVideo(boolean freeze) {
        if (!isNull(remon)) {
            if (freeze)
                remon.pauseLocalVideo();
            else
                remon.startLocalVideo();
        }
    }

    public void setMicMute(boolean mute) {
        if (!isNull(remon))
            remon.setMicMute(mute);
    }

    public void showLocalVideo() {
        if (!isNull(remon))
            remon.showLocalvideo();
    }

    /**
     * Walks the context's stat observer to the latest report's health level; -1 means there is no
     * Remon or context.
     */
    public int getHealth() {
        if (!isNull(remon)) {
            return remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel();
        }

        return -1;
    }

    /**
     * Returns null without a session, while getChannelId returns an empty string in the same case.
     */
    public String getId() {
        if (!isNull(remon)) {
            return remon.getRemonContext().getChannel().getId();
        }

        return null;
    }

    public void setSpeakerphoneOn(boolean enable) {
        if (!isNull(remon))
            remon.setSpeakerphoneOn(enable);
    }

    public String getToken() {
        if (!isNull(remon)) {
            return remon.getRemonContext().getConfig().getToken();
        }

        return null;
    }

    /**
     * Starts from "" so callers get an empty string, not null, when there is no session.
     */
    public String getChannelId() {
        String channelId = "";

        if (!isNull(remon)) {
            channelId = remon.getRemonContext().getChannel().getId();
        }

        return channelId;
    }

    /**
     * Changing the context after build affects later UI posting, volume-stream setup, the overlay
     * and connect(id, config); it does not touch a Remon already built.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Creates a fresh TextView on each enable call, so the context must already be set; the view's
     * text stays empty until a stat report arrives with onStat registered.
     */
    public void enableStatView(boolean enable, RelativeLayout view) {
        if (enable) {
            tvStatView = new TextView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            tvStatView.setLayoutParams(params);
            // Alpha 00 makes the background transparent over the video, and the text sits at 13
            // with a 20 px left padding.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            // The overlay is added to the caller's layout; the caller owns that layout and must
            // pass the same one when disabling.
            view.addView(tvStatView);
        } else {
            // Disabling removes the view from the layout but keeps the reference, so later stat
            // reports still set text on the detached view.
            if (tvStatView != null) {
                view.removeView(tvStatView);
            }
        }
    }

    public void fetchCalls() {
        if (!isNull(remon))
            remon.fetchCalls();
    }

    /**
     * Each registration method keeps one callback and replaces any earlier one; passing null turns
     * that event off.
     */
    public void onInit(onInitCallback callback) {
        onInit = callback;
    }

    /**
     * Private so that only connect can queue work for INIT; storing a new callback drops the one
     * that was pending.
     */
    private void onInitCallback(onInitCallback callback) {
        initCallback = callback;
    }

    public void onConnect(onConnectCallback callback) {
        onConnect = callback;
    }

    public void onComplete(onCompleteCallback callback) {
        onComplete = callback;
    }

    public void onStat(onStatCallback callback) {
        onStat = callback;
    }

    public void onClose(onCloseCallback callback) {
        onClose = callback;
    }

    public void onMessage(onMessageCallback callback) {
        onMessage = callback;
    }

    public void onFetch(onFetchCallback callback) {
        onFetch = callback;
    }

    public void onError(onErrorCallback callback) {
        onError = callback;
    }

    /**
     * Returns true, after printing a 4100 exception, when either the Remon or its context is
     * missing; callers use it as a guard and treat true as "skip".
     */
    final boolean isNull(Remon remon) {
        try {
            if (remon == null) throw new RemonException(4100, "Remon is null");
            if (remon.getRemonContext() == null)
                throw new RemonException(4100, "Remon context is null");
        } catch (RemonException e) {
            e.printRemonStackTrace();
            return true;
        }
        return false;
    }

    public interface onInitCallback {
        void onInit();
    }

    public interface onConnectCallback {
        void onConnect(String channelId);
    }

    public interface onCompleteCallback {
        void onComplete();
    }

    public interface onCloseCallback {
        void onClose(CloseType closeType);
    }

    public interface onStatCallback {
        void onStat(RemonStatReport statReport);
    }

    public interface onMessageCallback {
        void onMessage(String message);
    }

    public interface onFetchCallback {
        void onFetch(List<Room> roomList);
    }

    public interface onErrorCallback {
        void onError(RemonException e);
    }

    /**
     * Builder returned by builder(); its build() both creates the call object and starts the
     * Remon.
     */
    public static class Builder extends RemonCallInternalBuilder {
        Builder() {
        }

        @Override
        public RemonCall build() {
            RemonCall remonCall = super.build();
            // init builds a Config and constructs the Remon right away, so callbacks set on the
            // builder receive the INIT event.
            remonCall.init();
            return remonCall;
        }
    }

    /**
     * The system property remon.rest.url overrides the built-in REST endpoint; defaultWSSUrl does
     * the same with remon.wss.url.
     */
    private static String defaultRestUrl() {
        return System.getProperty("remon.rest.url", "https://signal.draroria.com/rest/");
    }

    private static String defaultWSSUrl() {
        return System.getProperty("remon.wss.url", "wss://signal.draroria.com/ws");
    }

    private static int defaultVideoWidth() {
        return 480;
    }

    private static int defaultVideoHeight() {
        return 640;
    }

    private static int defaultVideoFps() {
        return 30;
    }

    private static String defaultICEServers() {
        return "{ urls: \"stun:stun.l.google.com:19302\" }";
    }

    /**
     * Uses Android's Log.INFO constant as the default level.
     */
    private static int defaultLogLevel() {
        return Log.INFO;
    }

    private static String defaultVideoCodec() {
        return "H264";
    }

    private static AudioType defaultAudioType() {
        return AudioType.VOICE;
    }

    private static int defaultFirstVideoBitrate() {
        return 700;
    }

    private static int defaultFirstAudioBitrate() {
        return 48;
    }

    private static int defaultStatInterval() {
        return 2000;
    }

    /**
     * 500_000_000 is about a quarter of Integer.MAX_VALUE, so the default fits in an int.
     */
    private static int defaultFileSizeLimitBytes() {
        return 500_000_000;
    }

    private static String defaultAecDumpFilePath() {
        return "";
    }

    private static boolean defaultIsVideoCall() {
        return true;
    }

    private static boolean defaultSaveInputAudioToFile() {
        return false;
    }

    private static boolean defaultIsChangeAudioMode() {
        return false;
    }

    private static boolean defaultDebugMode() {
        return false;
    }

    private static boolean defaultUseHwAcc() {
        return true;
    }

    private static String defaultSpeakerPhone() {
        return "AUTO";
    }

    private static String defaultLogFilePath() {
        return "remon.trace.log";
    }

    /**
     * Same stream that create() forces whenever the context is an Activity.
     */
    private static int defaultStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Its build() only copies settings; the returned call object has no Remon until connect(id,
     * config) is used, and connect(id) alone would wait for an INIT that never comes.
     */
    public static RemonCallInternalBuilder remonBuilder() {
        return new RemonCallInternalBuilder();
    }

    /**
     * Copies the live remon, config, context and callbacks along with the settings, so a call
     * object built from it shares the same Remon instance.
     */
    public RemonCallInternalBuilder toBuilder() {
        return new RemonCallInternalBuilder()
                .localView(localView)
                .remoteView(remoteView)
                .serviceId(serviceId)
                .key(key)
                .restUrl(restUrl)
                .wssUrl(wssUrl)
                .videoWidth(videoWidth)
                .videoHeight(videoHeight)
                .videoFps(videoFps)
                .iceServers(iceServers)
                .logLevel(logLevel)
                .videoCodec(videoCodec)
                .audioType(audioType)
                .firstVideoBitrate(firstVideoBitrate)
                .firstAudioBitrate(firstAudioBitrate)
                .statInterval(statInterval)
                .fileSizeLimitBytes(fileSizeLimitBytes)
                .aecDumpFilePath(aecDumpFilePath)
                .fileSizeLimitBytes(fileSizeLimitBytes)
                .isVideoCall(isVideoCall)
                .saveInputAudioToFile(saveInputAudioToFile)
                .isChangeAudioMode(isChangeAudioMode)
                .debugMode(debugMode)
                .useHwAcc(useHwAcc)
                .speakerPhone(speakerPhone)
                .logFilePath(logFilePath)
                .onInit(onInit)
                .onConnect(onConnect)
                .onComplete(onComplete)
                .onClose(onClose)
                .onStat(onStat)
                .onMessage(onMessage)
                .onFetch(onFetch)
                .onError(onError)
                .streamType(streamType)
                .config(config)
                .remon(remon)
                .context(context)
                .initCallback(initCallback)
                .tvStatView(tvStatView);
    }

    /**
     * Each defaulted setting has a companion flag recording whether it was set explicitly, so an
     * explicit 0, false or null wins over the default.
     */
    public static class RemonCallInternalBuilder {
        private SurfaceViewRenderer localView;
        private SurfaceViewRenderer remoteView;
        private String serviceId;
        private String key;
        private String restUrl;
        /**
         * Set only by restUrl(); build() reads it to choose between the given value and
         * defaultRestUrl().
         */
        private boolean restUrlset;
        private String wssUrl;
        private boolean wssUrlset;
        private int videoWidth;
        private boolean videoWidthset;
        private int videoHeight;
        private boolean videoHeightset;
        private int videoFps;
        private boolean videoFpsset;
        private String iceServers;
        private boolean iceServersset;
        private int logLevel;
        private boolean logLevelset;
        private String videoCodec;
        private boolean videoCodecset;
        private AudioType audioType;
        private boolean audioTypeset;
        private int firstVideoBitrate;
        private boolean firstVideoBitrateset;
        private int firstAudioBitrate;
        private boolean firstAudioBitrateset;
        private int statInterval;
        private boolean statIntervalset;
        private int fileSizeLimitBytes;
        private boolean fileSizeLimitBytesSet;
        private String aecDumpFilePath;
        private boolean aecDumpFilePathSet;
        private boolean isVideoCall;
        private boolean isVideoCallset;
        private boolean saveInputAudioToFile;
        private boolean saveInputAudioToFileset;
        private boolean isChangeAudioMode;
        private boolean isChangeAudioModeset;
        private boolean debugMode;
        private boolean debugModeset;
        private boolean useHwAcc;
        private boolean useHwAccset;
        private String speakerPhone;
        private boolean speakerPhoneset;
        private String logFilePath;
        private boolean logFilePathset;
        /**
         * Callbacks, config, remon, context and views have no flags; when unset they stay null and
         * are passed through as null.
         */
        private onInitCallback onInit;
        private onConnectCallback onConnect;
        private onCompleteCallback onComplete;
        private onCloseCallback onClose;
        private onStatCallback onStat;
        private onMessageCallback onMessage;
        private onFetchCallback onFetch;
        private onErrorCallback onError;
        private int streamType;
        private boolean streamTypeset;
        private Config config;
        private Remon remon;
        private Context context;
        private onInitCallback initCallback;
        private TextView tvStatView;

        RemonCallInternalBuilder() {
        }

        public RemonCallInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCallInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCallInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCallInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RemonCallInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCallInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCallInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCallInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCallInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCallInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCallInternalBuilder audioType(AudioType audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCallInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCallInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCallInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCallInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCallInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCallInternalBuilder isChangeAudioMode(boolean isChangeAudioMode) {
            this.isChangeAudioMode = isChangeAudioMode;
            this.isChangeAudioModeset = true;
            return this;
        }

        public RemonCallInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCallInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCallInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCallInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        public RemonCallInternalBuilder onInit(onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCallInternalBuilder onConnect(onConnectCallback onConnect) {
            this.onConnect = onConnect;
            return this;
        }

        public RemonCallInternalBuilder onComplete(onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCallInternalBuilder onClose(onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCallInternalBuilder onStat(onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCallInternalBuilder onMessage(onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCallInternalBuilder onFetch(onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCallInternalBuilder onError(onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        public RemonCallInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCallInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCallInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCallInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCallInternalBuilder initCallback(onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCallInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        /**
         * Resolves each flagged setting: for example, with no videoWidth call the width is 480,
         * while videoWidth(0) keeps 0 because its flag is true.
         */
        public RemonCall build() {
            String restUrl = this.restUrlset ? this.restUrl : RemonCall.defaultRestUrl();
            String wssUrl = this.wssUrlset ? this.wssUrl : RemonCall.defaultWSSUrl();
            int videoWidth = this.videoWidthset ? this.videoWidth : RemonCall.defaultVideoWidth();
            int videoHeight = this.videoHeightset ? this.videoHeight : defaultVideoHeight();
            int videoFps = this.videoFpsset ? this.videoFps : defaultVideoFps();
            String iceServers = this.iceServersset ? this.iceServers : defaultICEServers();
            int logLevel = this.logLevelset ? this.logLevel : defaultLogLevel();
            String videoCodec = this.videoCodecset ? this.videoCodec : defaultVideoCodec();
            AudioType audioType = this.audioTypeset ? this.audioType : defaultAudioType();
            int firstVideoBitrate = this.firstVideoBitrateset ? this.firstVideoBitrate : defaultFirstVideoBitrate();
            int firstAudioBitrate = this.firstAudioBitrateset ? this.firstAudioBitrate : defaultFirstAudioBitrate();
            int statInterval = this.statIntervalset ? this.statInterval : defaultStatInterval();
            int fileSizeLimitBytes = this.fileSizeLimitBytesSet ? this.fileSizeLimitBytes : defaultFileSizeLimitBytes();
            String aecDumpFilePath = this.aecDumpFilePathSet ? this.aecDumpFilePath : defaultAecDumpFilePath();
            boolean isVideoCall = this.isVideoCallset ? this.isVideoCall : defaultIsVideoCall();
            boolean saveInputAudioToFile = this.saveInputAudioToFileset ? this.saveInputAudioToFile : defaultSaveInputAudioToFile();
            boolean isChangeAudioMode = this.isChangeAudioModeset ? this.isChangeAudioMode : defaultIsChangeAudioMode();
            boolean debugMode = this.debugModeset ? this.debugMode : defaultDebugMode();
            boolean useHwAcc = this.useHwAccset ? this.useHwAcc : defaultUseHwAcc();
            String speakerPhone = this.speakerPhoneset ? this.speakerPhone : defaultSpeakerPhone();
            String logFilePath = this.logFilePathset ? this.logFilePath : defaultLogFilePath();
            // With no streamType call this yields STREAM_MUSIC, never the -2 value that
            // getBuildedConfig treats specially.
            int streamType = this.streamTypeset ? this.streamType : defaultStreamType();

            // Arguments are positional and must follow the constructor's order exactly; swapping
            // two ints or strings would still compile.
            return new RemonCall(this.localView, this.remoteView, this.serviceId, this.key, restUrl, wssUrl, videoWidth, videoHeight, videoFps, iceServers, logLevel, videoCodec, audioType, firstVideoBitrate, firstAudioBitrate, statInterval, fileSizeLimitBytes, aecDumpFilePath, isVideoCall, saveInputAudioToFile, isChangeAudioMode, debugMode, useHwAcc, speakerPhone, logFilePath, this.onInit, this.onConnect, this.onComplete, this.onClose, this.onStat, this.onMessage, this.onFetch, this.onError, streamType, this.config, this.remon, this.context, this.initCallback, this.tvStatView);
        }

        @Override
        public String toString() {
            // Prints the raw fields, not the resolved defaults, so unset settings show as 0, false
            // or null.
            return "RemonCall.RemonCallInternalBuilder(localView=" + this.localView + ", remoteView=" + this.remoteView + ", serviceId=" + this.serviceId + ", key=" + this.key + ", restUrl=" + this.restUrl + ", wssUrl=" + this.wssUrl + ", videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", iceServers=" + this.iceServers + ", logLevel=" + this.logLevel + ", videoCodec=" + this.videoCodec + ", audioType=" + this.audioType + ", firstVideoBitrate=" + this.firstVideoBitrate + ", firstAudioBitrate=" + this.firstAudioBitrate + ", statInterval=" + this.statInterval + ", aecDumpFilePath=" + this.aecDumpFilePath + ", fileSizeLimitBytes=" + this.fileSizeLimitBytes + ", isVideoCall=" + this.isVideoCall + ", saveInputAudioToFile=" + this.saveInputAudioToFile + ", isChangeAudioMode=" + this.isChangeAudioMode + ", debugMode=" + this.debugMode + ", useHwAcc=" + this.useHwAcc + ", speakerPhone=" + this.speakerPhone + ", logFilePath=" + this.logFilePath + ", onInit=" + this.onInit + ", onCreate=" + this.onConnect + ", onComplete=" + this.onComplete + ", onClose=" + this.onClose + ", onStat=" + this.onStat + ", onMessage=" + this.onMessage + ", onFetch=" + this.onFetch + ", onError=" + this.onError + ", streamType=" + this.streamType + ", config=" + this.config + ", remon=" + this.remon + ", context=" + this.context + ", initCallback=" + this.initCallback + ", tvStatView=" + this.tvStatView + ")";
        }
    }
}
