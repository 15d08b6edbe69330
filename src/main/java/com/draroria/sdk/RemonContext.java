/*
 * Holds the per-session state of a call: the Android context and config, device and carrier
 * details, room and channel identifiers, and references to the signalling socket, EGL base, media
 * and peer-connection managers, observer and stats observer. The constructor fills a KafkaLog with
 * device, network, service and carrier data and builds the default audio and video loss tables.
 * Only then does it create the RemonStatObserver, which is handed this object. Other components
 * read and replace the shared members through the getters and setters. close() tears down every
 * held resource, while softClose() stops only reporting, the socket and the EGL surface.
 */
package com.draroria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.KafkaLog;
import com.draroria.sdk.network.WebSocketClient;
import com.draroria.sdk.stat.FractionLost;
import com.draroria.sdk.stat.RemonStatObserver;
import com.draroria.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.SessionDescription;

public class RemonContext {
    /**
     * Static, so one value is shared by every RemonContext; it is read and written through the
     * static accessors below.
     */
    public static int SHADERTYPE;
    /**
     * Static flag shared across all instances; within this class only setIsFactoryInit changes it.
     */
    public static boolean isFactoryInit = false;
    Context context = null;
    Config config = null;
    /**
     * Stays null until setNetworkType is called; the constructor records the network type only in
     * kafkaLog, not in this field.
     */
    String networkType = null;
    final String os = "android";
    final int osVersion = Build.VERSION.SDK_INT;
    final String device = Build.MODEL;
    /**
     * Final, as is location, so the constructor must assign both on every path; both are null when
     * no TelephonyManager is available.
     */
    final String carrier;
    final String location;
    /**
     * Ordered tables built by setDefaultFractionLost; either one can be replaced as a whole
     * through its setter.
     */
    List<FractionLost> audioFractionLost;
    List<FractionLost> videoFractionLost;
    boolean isMaster = false;
    boolean isClosing = false;
    String roomurl;
    String roomid;
    String msurl;
    SessionDescription presdp = null;
    Channel channel = null;
    WebSocketClient webSocketClient = null;
    EglBase eglBase = null;
    MediaManager mediaManager = null;
    PeerConnectionManager peerConnectionManager = null;
    RemonObserver observer = null;
    RemonState state = null;
    RemonStatObserver statObserver = null;
    Bitmap localCapture = null;
    public KafkaLog kafkaLog;
    CloseType closeType;

    /**
     * config must be non-null because its service id is read at once, and context must supply a
     * ConnectivityManager for isWifi.
     */
    public RemonContext(Context context, Config config) {
        this.config = config;
        this.context = context;
        kafkaLog = new KafkaLog();
        kafkaLog.setOs(os);
        kafkaLog.setOsVersion(osVersion + "");
        kafkaLog.setDevice(device);
        // Any network that is not Wi-Fi, including having no active network at all, is logged as
        // LTE.
        kafkaLog.setNetworkType(isWifi()?"Wifi":"LTE");
        kafkaLog.setSvcId(config.getServiceId());

        // Only the carrier name goes into kafkaLog; the country code is kept in location but never
        // logged here.
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if(tm != null) {
            carrier = tm.getNetworkOperatorName();
            location = tm.getNetworkCountryIso();
            kafkaLog.setCarrier(carrier);
        } else {
            carrier = null;
            location = null;
        }

        // Argument 0 passes both tests in setDefaultFractionLost, so both the audio and the video
        // tables are built.
        setDefaultFractionLost(0);
        // Created last, so the stats observer receives a context whose log and loss tables are
        // already set up.
        statObserver = new RemonStatObserver(this);
    }

    private boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case is treated as
        // not Wi-Fi.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        else
            return false;
    }

    /**
     * True only when an active network exists and reports itself connected; a network that is
     * still connecting gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Stops reporting, closes the socket and releases the EGL surface, but leaves the
     * peer-connection and media managers untouched. The webSocketClient reference is kept after
     * closing.
     */
    public void softClose() {
        statObserver.stopReport();
        if(webSocketClient != null) {
            webSocketClient.close();
        }

        if(eglBase != null) {
            eglBase.releaseSurface();
            eglBase = null;
        }
    }

    /**
     * Stats reporting is stopped before any resource is closed. mediaManager and eglBase are
     * nulled after closing, so a later close or softClose skips them. peerConnectionManager and
     * webSocketClient keep their references.
     */
    public void close() {
        statObserver.stopReport();
        if(peerConnectionManager != null) {
            peerConnectionManager.close();
        }

        if(mediaManager != null) {
            mediaManager.close();
            mediaManager = null;
        }

        if(webSocketClient != null) {
            webSocketClient.close();
        }


        if(eglBase != null) {
            eglBase.releaseSurface();
            eglBase = null;
        }
        Logger.d("RemonContext", "remonContext close is done");
    }

    /**
     * Values below 2 build the audio table and any value other than 1 builds the video table. So 0
     * or a negative value builds both, 1 builds only audio, and 2 or more builds only video. A
     * table that is not rebuilt keeps its previous list.
     */
    private void setDefaultFractionLost(int needBlurOption) {
        if (needBlurOption < 2) {
            audioFractionLost = new ArrayList<>(5);
            // Five entries numbered 1 to 5 with rising float ranges; the last range runs up to
            // Float.MAX_VALUE, so every value from 251 upward lands in entry 5.
            audioFractionLost.add(new FractionLost(1, 0.0f, 50.0f));
            audioFractionLost.add(new FractionLost(2, 51.0f, 150.0f));
            audioFractionLost.add(new FractionLost(3, 151.0f, 200.0f));
            audioFractionLost.add(new FractionLost(4, 201.0f, 250.0f));
            audioFractionLost.add(new FractionLost(5, 251.0f, Float.MAX_VALUE));
        }
        if (needBlurOption != 1) {
            videoFractionLost = new ArrayList<>(5);
            // Video uses tighter ranges than audio: 60.0 lies in the range of entry 3 (56 to 70)
            // here, but in entry 2 (51 to 150) of the audio table.
            videoFractionLost.add(new FractionLost(1, 0.0f, 40.0f));
            videoFractionLost.add(new FractionLost(2, 41.0f, 55.0f));
            videoFractionLost.add(new FractionLost(3, 56.0f, 70.0f));
            videoFractionLost.add(new FractionLost(4, 71.0f, 90.0f));
            videoFractionLost.add(new FractionLost(5, 91.0f, Float.MAX_VALUE));
        }
    }

    /**
     * Combines the two hashes as context hash times 31 plus config hash; both must be non-null or
     * this throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return context.hashCode()*31+config.hashCode();
    }

    public static int getSHADERTYPE() {
        return SHADERTYPE;
    }

    public static void setSHADERTYPE(int SHADERTYPE) {
        RemonContext.SHADERTYPE = SHADERTYPE;
    }

    public static boolean isIsFactoryInit() {
        return isFactoryInit;
    }

    public static void setIsFactoryInit(boolean isFactoryInit) {
        RemonContext.isFactoryInit = isFactoryInit;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getOs() {
        return os;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getDevice() {
        return device;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getLocation() {
        return location;
    }

    public List<FractionLost> getAudioFractionLost() {
        return audioFractionLost;
    }

    public void setAudioFractionLost(List<FractionLost> audioFractionLost) {
        this.audioFractionLost = audioFractionLost;
    }

    public List<FractionLost> getVideoFractionLost() {
        return videoFractionLost;
    }

    public void setVideoFractionLost(List<FractionLost> videoFractionLost) {
        this.videoFractionLost = videoFractionLost;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void setClosing(boolean closing) {
        isClosing = closing;
    }

    public String getRoomurl() {
        return roomurl;
    }

    public void setRoomurl(String roomurl) {
        this.roomurl = roomurl;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public void setMsurl(String msurl) {
        this.msurl = msurl;
    }

    public SessionDescription getPresdp() {
        return presdp;
    }

    public void setPresdp(SessionDescription presdp) {
        this.presdp = presdp;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * channel must be non-null with a non-null type, because its id and type string are copied
     * into kafkaLog at once; setting a new channel overwrites those log values.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        this.kafkaLog.setChId(channel.getId());
        this.kafkaLog.setChType(channel.getType().toString());
    }

    public WebSocketClient getWebSocketClient() {
        return webSocketClient;
    }

    public void setWebSocketClient(WebSocketClient webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public PeerConnectionManager getPeerConnectionManager() {
        return peerConnectionManager;
    }

    public void setPeerConnectionManager(PeerConnectionManager peerConnectionManager) {
        this.peerConnectionManager = peerConnectionManager;
    }

    public RemonObserver getObserver() {
        return observer;
    }

    public void setObserver(RemonObserver observer) {
        this.observer = observer;
    }

    public RemonState getState() {
        return state;
    }

    public void setState(RemonState state) {
        this.state = state;
    }

    public RemonStatObserver getStatObserver() {
        return statObserver;
    }

    public void setStatObserver(RemonStatObserver statObserver) {
        this.statObserver = statObserver;
    }

    public Bitmap getLocalCapture() {
        return localCapture;
    }

    public void setLocalCapture(Bitmap localCapture) {
        this.localCapture = localCapture;
    }

    public KafkaLog getKafkaLog() {
        return kafkaLog;
    }

    public void setKafkaLog(KafkaLog kafkaLog) {
        this.kafkaLog = kafkaLog;
    }

    public CloseType getCloseType() {
        return closeType;
    }

    public void setCloseType(CloseType closeType) {
        this.closeType = closeType;
    }

    /**
     * Lists most fields; msurl, kafkaLog and closeType are left out.
     */
    @Override
    public String toString() {
        return "RemonContext{" +
                "context=" + context +
                ", config=" + config +
                ", networkType='" + networkType + '\'' +
                ", os='" + os + '\'' +
                ", osVersion=" + osVersion +
                ", device='" + device + '\'' +
                ", carrier='" + carrier + '\'' +
                ", location='" + location + '\'' +
                ", audioFractionLost=" + audioFractionLost +
                ", videoFractionLost=" + videoFractionLost +
                ", isMaster=" + isMaster +
                ", isClosing=" + isClosing +
                ", roomurl='" + roomurl + '\'' +
                ", roomid='" + roomid + '\'' +
                ", presdp=" + presdp +
                ", channel=" + channel +
                ", webSocketClient=" + webSocketClient +
                ", eglBase=" + eglBase +
                ", mediaManager=" + mediaManager +
                ", peerConnectionManager=" + peerConnectionManager +
                ", observer=" + observer +
                ", state=" + state +
                ", statObserver=" + statObserver +
                ", localCapture=" + localCapture +
                '}';
    }
}
