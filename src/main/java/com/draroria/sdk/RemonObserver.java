/*
 * Base callback class for session events; each handler is empty or only logs, so callers subclass
 * it and override the events they need. The Remon instance, the RemonContext and a
 * PeerConnectionManager are attached through setters.
 */
package com.draroria.sdk;

import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;

import java.util.List;

import org.webrtc.MediaStream;

public class RemonObserver {
    static final String TAG = "RemonObserver";
    Remon remon = null;
    RemonContext recon = null;
    PeerConnectionManager pcMgr = null;
    public void setRemon(Remon remon) {
        this.remon = remon;
    }
    public Remon getRemon() {
        return this.remon;
    }
    public void setRecon(RemonContext recon) {
        this.recon = recon;
    }
    public RemonContext getRecon() {
        return recon;
    }

    public void onInit(String id) {
    }
    public void onMessage(String message) {}
    public void onMessage(String message, String from) {}

    public void onError(RemonException exception) {}
    public void onClose() {}
    public void onConnectChannel(Channel channel) {}
    public void onDisconnectChannel(String id){}
    public void onSearchChannels(List<Channel> channels) {}
    public void onSearchRooms(List<Room> rooms) {}
    public void onCreateChannel(Channel channel) {}
    public void onStateChange(RemonState state) {}
    public void onAddLocalStream(MediaStream stream) {}
    /**
     * Needs recon set through setRecon and its MediaManager non-null; otherwise this default
     * throws NullPointerException when a remote stream arrives. Subclasses that override it
     * without calling super skip the audio status print.
     */
    public void onAddRemoteStream(MediaStream stream) {
        recon.getMediaManager().printAudioManagerStatus();
    }
    public void onCameraSwitchDone(boolean front){}
    /**
     * The default logs the report's string form under the RemonObserver tag.
     */
    public void onStatReport(RemonStatReport report) {
        Logger.i(TAG,"Stat:"+report);
    }

    public void setPeerConnectionManager(PeerConnectionManager pcMgr) {
        this.pcMgr = pcMgr;
    }
}
