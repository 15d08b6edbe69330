/*
 * Drives one Remon session for casting, where a caster creates a room and viewers join it, and
 * relays its observer events to the app's callbacks. Builder.build() fills unset settings from the
 * static defaults, then runs init, create, getBuildedConfig and initRemon to construct the Remon.
 * create(key) and join(key) act at once after INIT; otherwise they park the room call in
 * initCallback, which the observer runs on INIT. The observer drops events from any Remon that the
 * remon field no longer holds, which lets create(key, config) and join(key, config) swap
 * instances. For video viewers, stat reports drive a waiting dialog and a simulcast step-down
 * while remote video is frozen.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.RemonProgressDialog;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.webrtc.SurfaceViewRenderer;

/**
 * The remon field holds the current Remon. Most public methods that reach it check isNull first,
 * so calls made before a Remon exists, or after its construction failed, print an error and are
 * otherwise ignored.
 */
public class RemonCast {
    ///////////////////////////////////////////////////////////
    //private value
    //////////////////////////////////////////////////////////

    private Remon remon;

    /**
     * Level names sent to Remon.simulcastRoom and matched by the switch in onStatReport. The
     * step-down order is HIGH, then MEDIUM, then LOW.
     */
    private static final String SIMULCAST_HIGH = "HIGH";
    private static final String SIMULCAST_MEDIUM = "MEDIUM";
    private static final String SIMULCAST_LOW = "LOW";
    /**
     * The last level requested through simulcast(), or "BAD" once LOW has also frozen. It starts
     * at HIGH, and only simulcast() and the LOW case in onStatReport change it, so a later freeze
     * continues from where the last one stopped.
     */
    String currentSimulcastLevel = SIMULCAST_HIGH;

    /**
     * Null is allowed for both views. getBuildedConfig hands them unchanged to Config.setLocalView
     * and setRemoteView.
     */
    @Nullable
    private SurfaceViewRenderer localView;
    @Nullable
    private SurfaceViewRenderer remoteView;
    /**
     * serviceId, meta and key are copied into the Config by getBuildedConfig. Changing these
     * fields afterwards does not touch a Config that has already been built.
     */
    private String serviceId;
    private HashMap<String, Object> meta;
    private String key;
    private String restUrl;
    /**
     * restUrl and wssUrl go to Config.setRestHost and setSocketUrl. When the builder is given
     * neither, it takes them from the remoncast.rest.url and remoncast.wss.url system properties
     * or the built-in defaults.
     */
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
    /**
     * Passed to Config.setStatInterval. onStatReport acts once per report, so the simulcast
     * step-down moves at most one level per report.
     */
    private int statInterval;
    /**
     * The size limit and the path for the AEC dump. getBuildedConfig passes both to Config whether
     * or not saveInputAudioToFile enables the dump.
     */
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    /**
     * Package-private. Besides going to Config.setVideoCall, it gates the frozen-video dialog and
     * the simulcast step-down in onStatReport, which do nothing when it is false.
     */
    boolean isVideoCall;
    /**
     * When true, getBuildedConfig turns OpenSL ES off and the AEC dump on. When false, it only
     * turns the AEC dump off and leaves the OpenSL ES setting alone.
     */
    private boolean saveInputAudioToFile;
    private boolean isChangeAudioMode;
    private boolean debugMode;
    private boolean useHwAcc;
    private String speakerPhone;
    private String logFilePath;
    /**
     * Defaults to true here, so the no-argument constructor also enables the automatic dialog. The
     * builder always passes its own value.
     */
    boolean isUseAutoProgressbar = true;
    /**
     * A value of -2 from the builder means no stream type was chosen. The plain constructors leave
     * it at 0, which getBuildedConfig would treat as a chosen type.
     */
    private int streamType;
    /**
     * Replaced by each getBuildedConfig call and by create(Config). create(key) and join(key)
     * write isCaster into it, so it must be non-null before either of them is called.
     */
    private Config config;
    Context context;
    /**
     * The latest state from the current Remon, null until the first onStateChange. onError copies
     * its state value into the error log.
     */
    RemonState remonState;

    /**
     * Set by the create and join methods before the room call. onCreateChannel uses it to choose
     * between onCreate and onJoin, and onStatReport runs the dialog logic only when it is false.
     */
    boolean isBroadCaster;
    /**
     * Non-null while a frozen-video dialog created by onStatReport exists. It is set back to null
     * when frames return.
     */
    RemonProgressDialog progressbar;
    /**
     * The channel id up to its first colon, taken from onCreateChannel. getId returns it, and the
     * simulcast step-down passes it as the room.
     */
    String chid = "";

    /////////////////////////////////////////////////////
    //callback
    /////////////////////////////////////////////////////
    onInitCallback onInit;
    /**
     * Application callbacks. Each one is null-checked before use, so any of them can be left
     * unset. They are filled by the builder or by the matching onXxx setter.
     */
    onCreateCallback onCreate;
    onJoinCallback onJoin;
    onCompleteCallback onComplete;
    /**
     * Cleared after its first call, so one registration fires only once even when both the
     * observer's onClose and onDisconnectChannel arrive.
     */
    onCloseCallback onClose;
    onStatCallback onStat;
    onMessageCallback onMessage;
    onFetchCallback onFetch;
    onErrorCallback onError;
    /**
     * Has no builder setter; only onSwitchCameraDone(...) fills it.
     */
    onSwitchCameraCallback onSwitchCameraDone;

    //inner callback
    onInitCallback initCallback;

    //stat view
    TextView tvStatView;


    /////////////////////////////////////////////////////////
    //Constructor
    ////////////////////////////////////////////////////////

    public RemonCast() {
    }

    /**
     * Stores every argument as given, with no checks or defaults, and does not start Remon.
     * Builder.build() calls init afterwards, while RemonCastInternalBuilder.build() leaves the
     * start to create(key, config) or join(key, config).
     */
    public RemonCast(@Nullable SurfaceViewRenderer localView,
                     @Nullable SurfaceViewRenderer remoteView,
                     String serviceId,
                     HashMap<String, Object> meta,
                     String key, String restUrl,
                     String wssUrl,
                     int videoWidth,
                     int videoHeight,
                     int videoFps,
                     String iceServers,
                     int logLevel,
                     String videoCodec,
                     AudioType audioType,
                     int firstVideoBitrate,
                     int firstAudioBitrate,
                     int statInterval,
                     int fileSizeLimitBytes,
                     String aecDumpFilePath,
                     boolean isVideoCall,
                     boolean saveInputAudioToFile,
                     boolean isChangeAudioMode,
                     boolean debugMode,
                     boolean useHwAcc,
                     String speakerPhone,
                     String logFilePath,
                     boolean isUseAutoProgressbar,
                     onInitCallback onInit,
                     onCreateCallback onCreate,
                     onJoinCallback onJoin,
                     onCompleteCallback onComplete,
                     onCloseCallback onClose,
                     onStatCallback onStat,
                     onMessageCallback onMessage,
                     onFetchCallback onFetch,
                     onErrorCallback onError,
                     int streamType,
                     Config config,
                     Remon remon,
                     Context context,
                     onInitCallback initCallback,
                     String chid,
                     TextView tvStatView) {
        this.localView = localView;
        this.remoteView = remoteView;
        this.serviceId = serviceId;
        this.meta = meta;
        this.key = key;
        this.restUrl = restUrl;
        this.wssUrl =wssUrl;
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
        this.isUseAutoProgressbar = isUseAutoProgressbar;
        this.onInit = onInit;
        this.onCreate = onCreate;
        this.onJoin = onJoin;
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
        this.chid = chid;
        this.tvStatView = tvStatView;
    }


    /**
     * Leaves config, context and remon null. A session then starts through setContext plus
     * create(key, config) or join(key, config), because create(key) and join(key) require config
     * to be set already.
     */
    public RemonCast(boolean isUseAutoProgressbar) {
        this.isUseAutoProgressbar = isUseAutoProgressbar;
    }

    //////////////////////////////////////////////////////////////////////////
    //public API
    /////////////////////////////////////////////////////////////////////////

    public void setVolumeControlStream(int streamType) {
        // Ignored unless the context is an Activity. Example: with an Application context,
        // setVolumeControlStream(STREAM_MUSIC) leaves streamType unchanged.
        if(context == null || !(context instanceof Activity)) {
            return;
        }

        // Only records the type. It reaches Android when getBuildedConfig calls
        // Config.setVolumeControlStream, so a change made after the Config is built has no effect
        // until a new Config is built.
        this.streamType = streamType;
    }


    /**
     * Builder path. For an Activity context it forces STREAM_MUSIC, replacing any streamType given
     * to the builder, and then builds a Config from the fields. The order matters because
     * getBuildedConfig reads streamType.
     */
    private void create() {

        if(context instanceof Activity) {
           setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        initRemon(getBuildedConfig());
    }

    /**
     * Used by the two-argument create and join. The given Config is used as it is, so the stream
     * type recorded here is not written into it, and any existing Remon is closed first.
     */
    private void create(Config config) {
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        if (remon != null) {
            // The field is nulled before close(). The old instance's observer then no longer
            // matches remon and drops any events that close() triggers, and onError also returns
            // early because remon is null.
            Remon previous = remon;
            remon = null;
            previous.close();
        }
        this.config = config;
        initRemon(this.config);
    }

    /**
     * Constructs a Remon whose observer forwards its events to this object's callbacks. If the
     * constructor throws a RemonException, the exception is only printed and remon keeps its
     * earlier value, which is null when reached through create(Config).
     */
    private void initRemon(Config config) {
        // A one-element array lets the anonymous observer refer to the Remon it belongs to. Java
        // will not let the observer capture a local variable that is assigned from the same
        // expression that creates the observer.
        final Remon[] owner = new Remon[1];
        try {

            // owner[0] and remon are set only after the constructor returns. During construction
            // owner[0] is null and remon still holds its earlier value.
            remon = owner[0] = new Remon(context,
                    config,
                    new RemonObserver() {
                        @Override
                        public void onStateChange(RemonState state) {
                            // Most handlers repeat this guard. Events pass while owner[0] is null,
                            // that is, while the Remon is still being constructed, or while this
                            // observer's Remon is still the current one. Events from a replaced
                            // instance are dropped.
                            if (owner[0] != null && owner[0] != remon) return;
                            remonState = state;
                            if (state == RemonState.INIT) {
                                // Set before the callbacks, so a create(key) or join(key) called
                                // from inside onInit runs directly instead of being parked again.
                                // Nothing in this class resets it to false.
                                isInitComplete = true;
                                if(onInit != null) {
                                    onInit.onInit();
                                }
                                // Runs after the app's onInit; this is where a room call parked by
                                // create or join is performed. initCallback is not cleared, so
                                // another INIT from the same Remon would run it again.
                                if(initCallback != null) {
                                    initCallback.onInit();
                                }
                            } else if (state == RemonState.WAIT) {
                            } else if (state == RemonState.CONNECT) {
                            } else if (state == RemonState.COMPLETE) {
                                if (onComplete != null) {
                                    onComplete.onComplete();
                                }
                            } else if (state == RemonState.FAIL){
                            } else {

                            }
                        }

                        @Override
                        public void onError(RemonException exception) {
                            if (owner[0] != null && owner[0] != remon) return;
                            // Any error kind not matched by the chain below keeps the code 1099.
                            int code = 1099;
                            new RemonException(1099, exception.getDescription())
                                    .setRemonCode(exception.getRemonCode());
                            // Maps the Remon error kind to a numeric code. Example: wsError gives
                            // 1102, initError gives 4204, and unknown gives 4099.
                            if(exception.getRemonCode() == RemonErrorCode.iceError) {
                                code = 1101;
                            } else if(exception.getRemonCode() == RemonErrorCode.wsError) {
                                code = 1102;
                            } else if(exception.getRemonCode() == RemonErrorCode.invalidParameterError) {
                                code = 4103;
                            } else if(exception.getRemonCode() == RemonErrorCode.initError) {
                                code = 4204;
                            } else if(exception.getRemonCode() == RemonErrorCode.connectError) {
                                code = 4205;
                            } else if(exception.getRemonCode() == RemonErrorCode.networkChange) {
                                code = 4006;
                            } else if(exception.getRemonCode() == RemonErrorCode.mediaError) {
                                code = 4307;
                            } else if(exception.getRemonCode() == RemonErrorCode.unknown) {
                                code = 4099;
                            }
                            // The new exception carries the mapped code. Example: an iceError with
                            // description d becomes code 1101, with text made of the error kind's
                            // string form in parentheses followed by d.
                            RemonException newException = new RemonException(code, "(" + exception.getRemonCode() + ")" + exception.getDescription());

                            if(onError != null) {
                                onError.onError(newException);
                            }

                            // Every mapped error is also sent as an "error"-level log through the
                            // REST service, after the user's onError has run; while Remon is still
                            // being constructed there is no context to send it with.
                            if (remon == null || remon.getRemonContext() == null) return;
                            RestServiceHandler restService = new RestServiceHandler(remon.getRemonContext());
                            // remonState is null until the first state change; in that case the
                            // log gets a null status.
                            remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                            remon.getRemonContext().getKafkaLog().setLog(newException.getRemonErrorLog() );
                            remon.getRemonContext().getKafkaLog().setErrorCode(code + "");
                            remon.getRemonContext().getKafkaLog().setLogLevel("error");
                            restService.sendLog("log", remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                        }

                        @Override
                        public void onClose() {
                            if (owner[0] != null && owner[0] != remon) return;
                            if(onClose != null) {
                                onClose.onClose();
                                onClose = null;
                            }
                        }

                        @Override
                        public void onMessage(String userId, String message) {
                            if (owner[0] != null && owner[0] != remon) return;
                            if(onMessage != null) {
                                onMessage.onMessage(userId, message);
                            }
                        }

                        @Override
                        public void onStatReport(RemonStatReport stat) {
                            if (owner[0] != null && owner[0] != remon) return;
                            // Everything below, including the frozen-video dialog, the simulcast
                            // step-down and the stat view, runs only when the app has registered
                            // onStat.
                            if(onStat != null) {
                                onStat.onStat(stat);

                                // Only viewers, that is after a join, get the dialog and the
                                // step-down.
                                if(isBroadCaster != true) {
                                    // Posts the work to the Activity's UI thread, where Android
                                    // dialogs and Toasts have to be created.
                                    if(isUseAutoProgressbar && context instanceof Activity) {
                                        ((Activity) context).runOnUiThread(()-> {
                                            if(isVideoCall) {
                                                // Only a remote frame rate of exactly 0 counts as
                                                // frozen. Any other value, even 1, counts as
                                                // recovered.
                                                if(stat.getRemoteFrameRate() == 0) {
                                                    // Once assigned, the dialog object is reused. This
                                                    // method sets progressbar back to null only when
                                                    // frames return, so later frozen reports of the same
                                                    // freeze do not create a second one.
                                                    if(progressbar == null) {
                                                        if(context instanceof Activity) {
                                                            // No dialog is created while the Activity is
                                                            // finishing. progressbar then stays null, and the
                                                            // next frozen report tries again.
                                                            if(!((Activity)context).isFinishing()) {
                                                                progressbar = new RemonProgressDialog(context);
                                                                progressbar.execute();
                                                            }
                                                        } else {
                                                            progressbar = new RemonProgressDialog(context);
                                                            progressbar.execute();
                                                        }
                                                    }
                                                    // Each frozen report steps down one level. Example
                                                    // from HIGH: the first frozen report requests
                                                    // MEDIUM, the second requests LOW, and the third
                                                    // sets "BAD" and shows the Toast. Later reports
                                                    // match no case and request nothing.
                                                    switch (currentSimulcastLevel) {
                                                        case SIMULCAST_HIGH:
                                                            simulcast(SIMULCAST_MEDIUM, getId());
                                                            break;
                                                        case SIMULCAST_MEDIUM:
                                                            simulcast(SIMULCAST_LOW, getId());
                                                            break;
                                                        case SIMULCAST_LOW:
                                                            currentSimulcastLevel = "BAD";
                                                            Toast.makeText(context, "The network condition is too bad. Please reconnect to another network.", Toast.LENGTH_SHORT ).show();
                                                            break;
                                                    }
                                                } else {
                                                    // Frames are back, so the dialog is dismissed and
                                                    // dropped, and the next freeze creates a new one.
                                                    // The simulcast level stays where the step-down left
                                                    // it.
                                                    if(progressbar != null) {
                                                        progressbar.dismissProgress();
                                                        progressbar = null;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }


                                // Once enableStatView or the builder has set tvStatView, the stat
                                // text is refreshed on every report, for casters and viewers
                                // alike.
                                if(context instanceof Activity) {
                                    if (tvStatView != null) {
                                        // The string is built on the reporting thread, and only
                                        // setText is posted to the UI thread. statStr is
                                        // effectively final, so the lambda can capture it.
                                        String statStr = "Remon State        : " + stat.getCtx().getState() + "\n"
                                                + "Local_FrameHeight  : " + stat.getLocalFrameHeight() + "\n"
                                                + "Local_FrameWidth   : " + stat.getLocalFrameWidth() + "\n"
                                                + "Local_FrameRate    : " + stat.getLocalFrameRate() + "\n"
                                                + "--------------------------------------\n"
                                                + "Remote_FrameHeight : " + stat.getRemoteFrameHeight() + "\n"
                                                + "Remote_FrameWidth  : " + stat.getRemoteFrameWidth() + "\n"
                                                + "Remote_FrameRate   : " + stat.getRemoteFrameRate() + "\n"
                                                + "--------------------------------------\n"
                                                + "AvailableReceiveBandwidth : " + stat.getAvailableReceiveBandwidth() + "\n"
                                                + "AvailableSendBandwidth    : " + stat.getAvailableSendBandwidth() + "\n"
                                                + "LocalVideoFractionLost    : " + stat.getLocalVideoFractionLost().getValue() + "\n"
                                                + "RTT                       : " + stat.getRtt() + "\n"
                                                + "RemoteVideoFractionLost   : " + stat.getRemoteVideoFractionLost().getValue() ;
                                        ((Activity)context).runOnUiThread(
                                                ()->tvStatView.setText(statStr)
                                        );
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSearchRooms(List<Room> list) {
                            if (owner[0] != null && owner[0] != remon) return;
                            if(onFetch != null) {
                                onFetch.onFetch(list);
                            }
                        }

                        @Override
                        public void onCreateChannel(Channel channelName) {
                            if (owner[0] != null && owner[0] != remon) return;
                            // Keeps only the part before the first colon. Example: "abc:1" gives
                            // chid "abc", and "abc" stays "abc". onCreate still receives the full
                            // id.
                            if(channelName.getId().contains(":")) {
                                chid = channelName.getId().substring(0, channelName.getId().indexOf(":"));
                            } else {
                                chid = channelName.getId();
                            }
                            // The same channel event means a created room for a caster and a
                            // joined room for a viewer.
                            if(isBroadCaster) {
                                if(onCreate != null) {
                                    onCreate.onCreate(channelName.getId());
                                }
                            } else {
                                if(onJoin != null) {
                                    onJoin.onJoin();
                                }
                            }
                        }

                        @Override
                        public void onDisconnectChannel(String channelId) {
                            if (owner[0] != null && owner[0] != remon) return;
                            // Shares onClose with the observer's onClose handler; whichever event
                            // comes first calls it and clears it.
                            if(onClose != null) {
                                onClose.onClose();
                                onClose = null;
                            }
                        }

                        @Override
                        public void onCameraSwitchDone(boolean isFrontCamera) {
                            if (onSwitchCameraDone != null) {
                                onSwitchCameraDone.onSwitchCameraDone(isFrontCamera);
                            }
                        }
                    });
        } catch (RemonException e) {
            // The app's onError is not called from this catch.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new Config from the fields and stores it in config, replacing any earlier one. The
     * caller receives the same object that is stored.
     */
    public Config getBuildedConfig() {
        this.config = new Config();

        // -2 means no stream type was set
        if(streamType != -2 && context instanceof Activity) {
            // When a type is set and context is an Activity, it is applied here.
            config.setVolumeControlStream((Activity)context, streamType);
        }

        // Only an Activity context is recorded; any other context leaves the Config's Activity
        // unset.
        if (context != null && context instanceof Activity) {
            config.setActivity((Activity) context);
        }


        config.setLocalView(localView);
        config.setRemoteView(remoteView);
        config.setRestHost(restUrl);
        config.setSocketUrl(wssUrl);

        config.setVideoCodec(videoCodec);
        config.setAudioType(audioType);
        config.setStartVideoBitrate(firstVideoBitrate);
        config.setAudioStartBitrate(firstAudioBitrate);
        config.setLogLevel(logLevel);
        config.setSpeakerPhone(speakerPhone);
        config.setVideoWidth(videoWidth);
        config.setVideoHeight(videoHeight);
        config.setStatInterval(statInterval);
        config.setVideoCall(isVideoCall);
        config.setVideoFps(videoFps);

        config.setKey(key);
        config.setServiceId(serviceId);
        config.setMeta(meta);

        //internal config value
        config.setSaveInputAudioToFile(saveInputAudioToFile);
        config.setChangeAudioMode(isChangeAudioMode);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);
        // Example: saveInputAudioToFile=true gives useOpenSLES=false and aecDump=true, while false
        // gives only aecDump=false.
        if(saveInputAudioToFile == true ) {
            config.setUseOpenSLES(false);
            config.setAecDump(true);
        }else {
            config.setAecDump(false);
        }

        return config;
    }

    /**
     * Create Room
     */

    boolean isInitComplete = false;
    /**
     * Caster entry point. It calls createRoom now if INIT has been seen; otherwise it parks the
     * call in initCallback for the observer's INIT branch. Only the latest parked call survives,
     * because a second create or join before INIT overwrites initCallback.
     */
    public void create(String key) {
        isBroadCaster = true;
        // Requires config, which the builder path sets through getBuildedConfig.
        this.config.isCaster = true;

        if(isInitComplete) {
            remon.createRoom(key);
        } else {
            onInitCallback(()-> {
                remon.createRoom(key);
            });
        }
    }
    /**
     * Join Room
     */
    public void join(String key) {
        // Viewer counterpart of create(key). It handles INIT the same way but calls joinRoom
        // instead of createRoom.
        isBroadCaster = false;
        this.config.isCaster = false;

        if(isInitComplete) {
            remon.joinRoom(key);
        } else {
            onInitCallback(()-> {
                remon.joinRoom(key);
            });
        }
    }


    /**
     * Starts a new session with the given Config, closing any current Remon, and creates the room
     * once the new Remon reports INIT. It always parks the call and ignores isInitComplete,
     * because that flag may have been set by the previous instance.
     */
    public void create(String key, Config config) {
        isBroadCaster = true;
        config.isCaster = true;

        // A Config that carries its own Activity also makes that Activity this object's context.
        // Otherwise the current Activity context, if there is one, is written into the Config.
        if(config.getActivity() != null) {
            setContext(config.getActivity());
        } else {
            if (context != null && context instanceof Activity) {
                config.setActivity((Activity) context);
            }
        }

        create(config);

        // Parked after create(config) has already constructed the new Remon. The call runs when
        // INIT reaches the observer.
        onInitCallback(()-> {
            remon.createRoom(key);
        });
    }

    /**
     * Viewer counterpart of create(key, config), with the same context handling and the same
     * parked call, using joinRoom.
     */
    public void join(String key, Config config) {
        isBroadCaster = false;
        config.isCaster = false;

        if(config.getActivity() != null) {
            setContext(config.getActivity());
        } else {
            if (context != null && context instanceof Activity) {
                config.setActivity((Activity) context);
            }
        }

        create(config);

        onInitCallback(()-> {
            remon.joinRoom(key);
        });

    }


    /**
     * May be null before construction or after a failed construction. It is also the instance that
     * the observer treats as current.
     */
    public Remon getRemon() {
        return this.remon;
    }

    /**
     * Enable or disable audio once connected
     * @param isEnable
     */
    public void setAudioEnabled(boolean isEnable) {
        // Ignored before COMPLETE. Example: setAudioEnabled(false) called while still connecting
        // does nothing and has to be repeated after onComplete.
        if (!isNull(remon)) {
            if(remon.getRemonContext().getState() == RemonState.COMPLETE) {
                remon.setAudioEnabled(isEnable);
            }
        }
    }

    /**
     *   SimulCasting HIGH MEDIUM LOW
     * @param level
     * @param room
     */
    public void simulcast(String level, String room) {
        // Records the level before calling Remon, so the stat handler's step-down continues from a
        // level that the app itself has set.
        currentSimulcastLevel = level;
        remon.simulcastRoom(level, room);
    }

    /**
     * Switch between front and back camera
     */
    public void switchCamera() {
        if (!isNull(remon)) {
            remon.switchCamera();
        }
    }

    public void setAudioVolume(int volume) {
        if (!isNull(remon))  remon.setAudioVolume(volume);
    }

    public void volumeUp() {
        if (!isNull(remon)) {
            remon.setAudioVolumeUp();
        }
    }

    public void volumeDown() {
        if (!isNull(remon)) {
            remon.setAudioVolumeDown();
        }
    }

    /**
     * true pauses local video; false restarts it through startLocalVideo.
     */
    public void pauseLocalVideo(boolean isPause) {
        if (!isNull(remon)) {
            if (isPause) {
                remon.pauseLocalVideo();
            } else {
                remon.startLocalVideo();
            }
        }
    }

    public void setMicMute(boolean mute) {
        if (!isNull(remon))
            remon.setMicMute(mute);
    }


    public void showLocalVideo() {
        if (!isNull(remon)) {
            remon.showLocalvideo();
        }
    }

    /**
     * Returns the level of the latest health rating from the stat observer's report data, or -1
     * when there is no Remon or no Remon context.
     */
    public int getHealth() {
        if (!isNull(remon)) {
            return remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel();
        }
        return -1;
    }

    /**
     * The trimmed id from onCreateChannel, unlike getChannelId, which returns the full id from the
     * Remon context.
     */
    public String getId() {
        return chid;
    }



    public void setSpeakerphoneOn(boolean isEnable) {
        if (!isNull(remon)) {
            remon.setSpeakerphoneOn(isEnable);
        }
    }

    public void sendMessage(String key, String message) {
        if (!isNull(remon))
            remon.sendMessage(key, message);
    }



    /**
     * close asks Remon for softClose, and hardClose asks for close. Neither clears the remon
     * field, so later calls still reach the same instance.
     */
    public void close() {
        if(!isNull(remon)) {
            remon.softClose();
        }
    }

    public void hardClose() {
        if(!isNull(remon)) {
            remon.close();
        }
    }

    /**
     * Returns null when there is no Remon, whereas getChannelId returns an empty string in that
     * case.
     */
    public String getToken() {
        return !isNull(remon) ? remon.getRemonContext().getConfig().getToken() : null;
    }

    public String getChannelId() {
        return !isNull(remon) ? remon.getRemonContext().getChannel().getId() : "";
    }

    /**
     * Only later work sees the new context: getBuildedConfig, the two-argument create and join,
     * the Activity checks in the stat handler, and enableStatView.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The room list arrives later through onSearchRooms, which passes it to onFetch.
     */
    public void fetchCasts() {
        if (!isNull(remon))
            remon.fetchCasts();
    }

    /**
     * Enabling builds a new TextView from context, adds it to rootLayout and points tvStatView at
     * it, so context must be set first. Disabling removes the tracked view from rootLayout.
     */
    public void enableStatView(boolean isEnanle, RelativeLayout rootLayout) {
        if(isEnanle) {
            tvStatView = new TextView(context);
            tvStatView.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // An alpha of 00 makes the background fully transparent. The padding is 20 px on the
            // left and 10 px on each other side.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize((float) 13.0);

            rootLayout.addView(tvStatView);
        } else {
            if(tvStatView != null) {
                rootLayout.removeView(tvStatView);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //Init Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onInitCallback {
        void onInit();
    }

    /**
     * The app-facing INIT callback, separate from initCallback, which onInitCallback uses for
     * parked room calls. Both run on INIT, and this one runs first.
     */
    public void onInit(onInitCallback initCallback) {
        this.onInit = initCallback;
    }

    /**
     * The private slot for the parked create or join action. Replacing it drops any action that is
     * still waiting.
     */
    private void onInitCallback(onInitCallback initCallback) {
        this.initCallback = initCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Create Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onCreateCallback {
        void onCreate(String channelId);
    }

    public void onCreate(onCreateCallback createCallback) {
        this.onCreate = createCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Join Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onJoinCallback {
        void onJoin();
    }

    public void onJoin(onJoinCallback joinCallback) {
        this.onJoin = joinCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Complete Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onCompleteCallback {
        void onComplete();
    }

    /**
     * Runs when the current Remon reports COMPLETE.
     */
    public void onComplete(onCompleteCallback completeCallback) {
        this.onComplete = completeCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    // onStat reportCallback
    ////////////////////////////////////////////////////////////////////////

    public interface onStatCallback {
        void onStat(RemonStatReport context);
    }
    /**
     * Registering this also enables the frozen-video dialog and the stat view updates, since both
     * run inside the onStat branch.
     */
    public void onStat(onStatCallback statCallback) {
        this.onStat = statCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Close Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onCloseCallback {
        void onClose();
    }

    /**
     * Registering again re-arms the one-shot close notification after it has fired.
     */
    public void onClose(onCloseCallback closeCallback) {
        this.onClose = closeCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Message Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onMessageCallback {
        void onMessage(String sender, String message);
    }

    public void onMessage(onMessageCallback messageCallback) {
        this.onMessage = messageCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Fetch Interface
    ////////////////////////////////////////////////////////////////////////

    public interface onFetchCallback {
        void onFetch(List<Room> rooms);
    }

    public void onFetch(onFetchCallback fetchCallback) {
        this.onFetch = fetchCallback;
    }


    ////////////////////////////////////////////////////////////////////////
    //Error Interface
    ////////////////////////////////////////////////////////////////////////
    public interface onErrorCallback {
        void onError(RemonException exception);
    }

    public void onError(onErrorCallback errorCallback) {
        this.onError = errorCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Switch Camera Interface
    ////////////////////////////////////////////////////////////////////////
    public interface onSwitchCameraCallback {
        void onSwitchCameraDone(boolean isFrontCamera);
    }

    public void onSwitchCameraDone(onSwitchCameraCallback swtichCameraCallback) {
        this.onSwitchCameraDone = swtichCameraCallback;
    }

    ////////////////////////////////////////////////////////////////////////
    //Builder Classs
    ////////////////////////////////////////////////////////////////////////

    public static Builder builder() {
        // Returns the Builder whose build() also starts the session; remonBuilder() returns a
        // builder whose build() does not.
        return new Builder();
    }

    public static class Builder  extends RemonCast.RemonCastInternalBuilder{
        Builder() {
        }

        @Override
        public RemonCast build() {
            RemonCast remonCast = super.build();
            // Starts Remon right away through init; INIT then arrives through the observer.
            remonCast.init();
            return remonCast;
        }
    }

    private void init() {
        create();
    }


    //////////////////////////////////////////////////////////////////
    //Utility
    //////////////////////////////////////////////////////////////////

    private boolean isNull(Remon remon) {
        // Returns true when either remon or its context is null, printing a RemonException with
        // code 4100 instead of throwing it, so callers skip their work without failing.
        try {
            if (remon == null) {
                RemonException exception = new RemonException(4100,"Remon is null");
                throw exception;
            }
            if (remon.getRemonContext() == null) {
                RemonException exception = new RemonException(4100,"Remon context is null");
                throw exception;
            }
            return false;
        } catch (RemonException remonException) {
            remonException.printRemonStackTrace();
        }

        return true;
    }




    ///////////////////////////////////////////////////////////////////////
    //Static utility
    ///////////////////////////////////////////////////////////////////////

    private static String defaultRestUrl() {
        // A system property overrides the built-in URL when the builder gets no restUrl; the WSS
        // default below works the same way.
        return System.getProperty("remoncast.rest.url", "https://signal.cast-service.example/rest/");
    }
    private static String defaultWSSUrl() {
        return System.getProperty("remoncast.wss.url", "wss://signal.cast-service.example/ws");
    }
    private static int defaultVideoWidth() {
        // The default frame is 480 wide by 640 high, a portrait shape.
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
    private static int defaultLogLevel() {
        return 4;
    }
    private static String defaultVideoCodec() {
        return "H264";
    }
    private static AudioType defaultAudioType() {
        return AudioType.MUSIC;
    }
    private static int defaultFirstVideoBitrate() {
        return 700;
    }
    private static int defaultFirstAudioBitrate() {
        return 100;
    }
    private static int defaultStatInterval() {
        return 2000;
    }
    private static int defaultFileSizeLimitBytes() {
        // 500,000,000 bytes fits in an int, whose limit is about 2.1 billion.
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
        return true;
    }
    private static boolean defaultDebugMode()
    {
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
    private static boolean defaultIsUseAutoProgressbar() {
        return true;
    }
    private static int defaultStreamType() {
        // The sentinel for no stream type; getBuildedConfig skips Config.setVolumeControlStream
        // when it sees this value.
        return -2;
    }



    //////////////////////////////////////////////////////////////////////
    //Builder Pattern
    //////////////////////////////////////////////////////////////////////

    public static RemonCastInternalBuilder remonBuilder() {
        // Unlike builder(), the build() of this builder only constructs the object, and no Remon
        // exists until create(key, config) or join(key, config) runs.
        return new RemonCastInternalBuilder();
    }

    /**
     * Each configurable value has a matching flag, so build() can tell an explicit 0, false or
     * null from a value that was never set.
     */
    public static class RemonCastInternalBuilder {
        private SurfaceViewRenderer localView;
        private SurfaceViewRenderer remoteView;
        private String serviceId;
        private HashMap<String, Object> meta = null;
        private String key;
        /**
         * Example: videoWidth(0) sets videoWidthset, so build() passes 0 instead of the default
         * 480.
         */
        private boolean restUrlset;
        private String restUrl;
        private boolean wssUrlset;
        private String wssUrl;
        private boolean videoWidthset;
        private int videoWidth;
        private boolean videoHeightset;
        private int videoHeight;
        private boolean videoFpsset;
        private int videoFps;
        private boolean iceServersset;
        private String iceServers;
        private boolean logLevelset;
        private int logLevel;
        private boolean videoCodecset;
        private String videoCodec;
        private boolean audioTypeset;
        private AudioType audioType;
        private boolean firstVideoBitrateset;
        private int firstVideoBitrate;
        private boolean firstAudioBitrateset;
        private int firstAudioBitrate;
        private boolean statIntervalset;
        private int statInterval;
        private boolean fileSizeLimitBytesSet;
        private int fileSizeLimitBytes;
        private boolean aecDumpFilePathSet;
        private String aecDumpFilePath;
        private boolean isVideoCallset;
        private boolean isVideoCall;
        private boolean saveInputAudioToFileset;
        private boolean saveInputAudioToFile;
        private boolean isChangeAudioModeset;
        private boolean isChangeAudioMode;
        private boolean debugModeset;
        private boolean debugMode;
        private boolean useHwAccset;
        private boolean useHwAcc;
        private boolean speakerPhoneset;
        private String speakerPhone;
        private boolean logFilePathset;
        private String logFilePath;
        private boolean isUseAutoProgressbarset;
        private boolean isUseAutoProgressbar;
        private boolean streamTypeset;
        private int streamType;

        /**
         * Callbacks, views, config, remon, context and chid have no flag. They pass to the
         * constructor as they are, and are null when never set.
         */
        private RemonCast.onInitCallback onInit;
        private RemonCast.onCreateCallback onCreate;
        private RemonCast.onJoinCallback onJoin;
        private RemonCast.onCompleteCallback onComplete;
        private RemonCast.onCloseCallback onClose;
        private RemonCast.onStatCallback onStat;
        private RemonCast.onMessageCallback onMessage;
        private RemonCast.onFetchCallback onFetch;
        private RemonCast.onErrorCallback onError;


        private Config config;
        private Remon remon;
        private Context context;
        private RemonCast.onInitCallback initCallback;
        /**
         * build() passes chid unchanged, so a RemonCast built without it starts with chid null
         * rather than the class field's empty default.
         */
        private String chid;
        private TextView tvStatView;

        /**
         * Package-private; apps get builders through builder(), remonBuilder() or toBuilder().
         */
        RemonCastInternalBuilder() {
        }

        public RemonCastInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCastInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCastInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCastInternalBuilder meta(HashMap<String, Object> meta) {
            this.meta = meta;
            return this;
        }

        public RemonCastInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RemonCastInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCastInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCastInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCastInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCastInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCastInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCastInternalBuilder audioType(AudioType audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCastInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCastInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCastInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCastInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCastInternalBuilder isChangeAudioMode(boolean isChangeAudioMode) {
            this.isChangeAudioMode = isChangeAudioMode;
            this.isChangeAudioModeset = true;
            return this;
        }

        public RemonCastInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCastInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCastInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCastInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        public RemonCastInternalBuilder isUseAutoProgressbar(boolean isUseAutoProgressbar) {
            this.isUseAutoProgressbar = isUseAutoProgressbar;
            this.isUseAutoProgressbarset = true;
            return this;
        }
        public RemonCastInternalBuilder onInit(RemonCast.onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCastInternalBuilder onCreate(RemonCast.onCreateCallback onCreate) {
            this.onCreate = onCreate;
            return this;
        }

        public RemonCastInternalBuilder onJoin(RemonCast.onJoinCallback onJoin) {
            this.onJoin = onJoin;
            return this;
        }

        public RemonCastInternalBuilder onComplete(RemonCast.onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCastInternalBuilder onClose(RemonCast.onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCastInternalBuilder onStat(RemonCast.onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCastInternalBuilder onMessage(RemonCast.onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCastInternalBuilder onFetch(RemonCast.onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCastInternalBuilder onError(RemonCast.onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        /**
         * streamType(-2) counts as set, but because it equals the sentinel it still means no
         * stream type.
         */
        public RemonCastInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCastInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCastInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCastInternalBuilder initCallback(RemonCast.onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCastInternalBuilder chid(String chid) {
            this.chid = chid;
            return this;
        }

        public RemonCastInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        /**
         * Uses the default for every flagged value that was never set. onSwitchCameraDone has no
         * builder slot, so a built object starts without it.
         */
        public RemonCast build() {
            return new RemonCast(this.localView, this.remoteView, this.serviceId, this.meta, this.key, this.restUrlset ? this.restUrl : RemonCast.defaultRestUrl(), this.wssUrlset ? this.wssUrl : RemonCast.defaultWSSUrl(), this.videoWidthset ? this.videoWidth : RemonCast.defaultVideoWidth(), this.videoHeightset ? this.videoHeight : RemonCast.defaultVideoHeight(), this.videoFpsset ? this.videoFps : RemonCast.defaultVideoFps(), this.iceServersset ? this.iceServers : RemonCast.defaultICEServers(), this.logLevelset ? this.logLevel : RemonCast.defaultLogLevel(), this.videoCodecset ? this.videoCodec : RemonCast.defaultVideoCodec(), this.audioTypeset ? this.audioType : RemonCast.defaultAudioType(), this.firstVideoBitrateset ? this.firstVideoBitrate : RemonCast.defaultFirstVideoBitrate(), this.firstAudioBitrateset ? this.firstAudioBitrate : RemonCast.defaultFirstAudioBitrate(), this.statIntervalset ? this.statInterval : RemonCast.defaultStatInterval(), this.fileSizeLimitBytesSet ? this.fileSizeLimitBytes : RemonCast.defaultFileSizeLimitBytes(), this.aecDumpFilePathSet ? this.aecDumpFilePath : RemonCast.defaultAecDumpFilePath(), this.isVideoCallset ? this.isVideoCall : RemonCast.defaultIsVideoCall(), this.saveInputAudioToFileset ? this.saveInputAudioToFile : RemonCast.defaultSaveInputAudioToFile(), this.isChangeAudioModeset ? this.isChangeAudioMode : RemonCast.defaultIsChangeAudioMode(), this.debugModeset ? this.debugMode : RemonCast.defaultDebugMode(), this.useHwAccset ? this.useHwAcc : RemonCast.defaultUseHwAcc(), this.speakerPhoneset ? this.speakerPhone : RemonCast.defaultSpeakerPhone(), this.logFilePathset ? this.logFilePath : RemonCast.defaultLogFilePath(), this.isUseAutoProgressbarset ? this.isUseAutoProgressbar : RemonCast.defaultIsUseAutoProgressbar(), this.onInit, this.onCreate, this.onJoin, this.onComplete, this.onClose, this.onStat, this.onMessage, this.onFetch, this.onError, this.streamTypeset ? this.streamType : RemonCast.defaultStreamType(), this.config, this.remon, this.context, this.initCallback, this.chid, this.tvStatView);
        }

        @Override
        public String toString() {
            // Prints the raw builder fields, so an unset value shows as 0, false or null rather
            // than the default that build() would use.
            return "RemonCast.RemonCastInternalBuilder(localView=" + this.localView + ", remoteView=" + this.remoteView + ", serviceId=" + this.serviceId + ", " +
                    "meta=" + this.meta + ", key=" + this.key + ", restUrl=" + this.restUrl + this.wssUrl +
                    ", " + "videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", iceServers=" + this.iceServers + "," +
                    "" + " logLevel=" + this.logLevel + ", videoCodec=" + this.videoCodec + ", audioType=" + this.audioType + ", firstVideoBitrate=" + this.firstVideoBitrate + ", " +
                    "firstAudioBitrate=" + this.firstAudioBitrate + ", statInterval=" + this.statInterval + ", aecDumpFilePath=" + this.aecDumpFilePath + ", " +
                    "fileSizeLimitBytes=" + this.fileSizeLimitBytes + ", isVideoCall=" + this.isVideoCall + ", saveInputAudioToFile=" + this.saveInputAudioToFile + ", isChangeAudioMode=" + this.isChangeAudioMode + ", debugMode=" + this.debugMode + ", " +
                    "useHwAcc=" + this.useHwAcc + ", speakerPhone=" + this.speakerPhone + ", logFilePath=" + this.logFilePath + ", isUseAutoProgressbar=" + this.isUseAutoProgressbar + ", " +
                    "onInit=" + this.onInit + ", onCreate=" + this.onCreate + ", onJoin=" + this.onJoin + ", onComplete=" + this.onComplete + ", onClose=" +
                    "" + this.onClose + ", onStat=" + this.onStat + ", onMessage=" + this.onMessage + ", onFetch=" + this.onFetch + ", onError=" + this.onError + ", " +
                    "streamType=" + this.streamType + ", config=" + this.config + ", remon=" + this.remon + ", context=" + this.context + ", initCallback=" + this.initCallback +
                    ", chid=" + this.chid + ", tvStatView=" +this.tvStatView + ")";
        }
    }

    public RemonCastInternalBuilder toBuilder()
    {
        // Copies the current fields into a new builder. The flagged setters mark each value as
        // set, so a build() from it keeps these values, including streamType, instead of taking
        // defaults. The config, remon and context references are shared with this object.
        return (new RemonCast.RemonCastInternalBuilder()).localView(this.localView).remoteView(this.remoteView).serviceId(this.serviceId).meta(this.meta).
                key(this.key).restUrl(restUrl).wssUrl(wssUrl).videoWidth(this.videoWidth).videoHeight(this.videoHeight).videoFps(this.videoFps).
                iceServers(this.iceServers).logLevel(this.logLevel).videoCodec(this.videoCodec).
                audioType(this.audioType).firstVideoBitrate(this.firstVideoBitrate).firstAudioBitrate(this.firstAudioBitrate)
                .
                        statInterval(this.statInterval).fileSizeLimitBytes(this.fileSizeLimitBytes).aecDumpFilePath(this.aecDumpFilePath).
                fileSizeLimitBytes(this.fileSizeLimitBytes).isVideoCall(this.isVideoCall).saveInputAudioToFile(this.saveInputAudioToFile).isChangeAudioMode(this.isChangeAudioMode).debugMode(this.debugMode).
                useHwAcc(this.useHwAcc).speakerPhone(this.speakerPhone).logFilePath(this.logFilePath).
                isUseAutoProgressbar(this.isUseAutoProgressbar).
                onInit(this.onInit).onCreate(this.onCreate).onJoin(this.onJoin).
                onComplete(this.onComplete).onClose(this.onClose).onStat(this.onStat).onMessage(this.onMessage).onFetch(this.onFetch).onError(this.onError).
                streamType(this.streamType).config(this.config).remon(this.remon).context(this.context)
                .initCallback(this.initCallback).chid(this.chid).tvStatView(this.tvStatView);
    }
}
