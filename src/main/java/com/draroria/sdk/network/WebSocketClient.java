package com.draroria.sdk.network;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.Message;
import com.draroria.sdk.util.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The signalling socket of a session (Config.getSocketUrl()). Each message is a JSON envelope
 * (data.Message): the client sends commands for channels, SDP, candidates, state and messages; the
 * server answers with events that drive the peer connection and the observer.
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

    public interface disconnectChannelListener {
        void onDisconnectChannel();
    }

    private final RemonContext recon;
    private final disconnectChannelListener listener;
    private WebSocket socket;
    private volatile boolean enabled;
    private volatile boolean closed;

    public WebSocketClient(RemonContext recon, String mode, disconnectChannelListener listener) {
        this.recon = recon;
        this.listener = listener;
        Logger.d(TAG, "created for " + mode);
    }

    /** Opens the socket and registers this peer ("FIRST") or takes its channel back ("RECONNECT"). */
    public boolean doConnect(String mode) {
        CountDownLatch opened = new CountDownLatch(1);
        socket = client.newWebSocket(new Request.Builder().url(recon.getConfig().getSocketUrl()).build(), new Listener(opened));
        try {
            opened.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!enabled) {
            socket.cancel();
            enabled = false;
            Logger.e(TAG, "doConnect " + mode + " failed");
            return false;
        }
        send("connect", mode, null, null, recon.getChannel() == null ? null : recon.getChannel().getId(), null);
        return true;
    }

    public void searchChannels(String digest) {
        send("searchChannels", null, digest, null, null, null);
    }

    /** A null id asks the server to create the channel. */
    public void connectChannel(String channelId) {
        send("connectChannel", null, null, null, channelId, ChannelType.P2P.getType());
    }

    public void createBroadcastChannel(String channelId, String type) {
        send("createBroadcastChannel", null, null, null, channelId, type);
    }

    public void createBroadcastChannelView(String channelId, String type) {
        send("createBroadcastChannelView", null, null, null, channelId, type);
    }

    public void simulcastChannelView(String level, String channelId, String type) {
        send("simulcastChannelView", level, null, null, channelId, type);
    }

    public void sendMessage(String message) {
        send("message", null, message, null, null, null);
    }

    public void sendMessage(String receiver, String message) {
        send("message", null, message, receiver, null, null);
    }

    public void sendSdp(SessionDescription sdp, boolean isOffer) {
        JsonObject body = new JsonObject();
        body.addProperty("type", sdp.type.canonicalForm());
        body.addProperty("sdp", sdp.description);
        send("sdp", String.valueOf(isOffer), new GsonBuilder().disableHtmlEscaping().create().toJson(body), null, null, null);
    }

    public void sendCandidate(IceCandidate candidate) {
        JsonObject body = new JsonObject();
        body.addProperty("sdpMid", candidate.sdpMid);
        body.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
        body.addProperty("candidate", candidate.sdp);
        send("candidate", null, body.toString(), null, null, null);
    }

    public void sendStateChange(RemonState state) {
        send("state", state.getState(), null, null, null, null);
    }

    /** Leaves the channel; the server tells the other side. */
    public void disconnectionChannel() {
        send("disconnectChannel", null, null, null, null, null);
    }

    /** Closes the socket for good (once) and tells the observer. */
    public void close() {
        if (closed) return;
        closed = true;
        enabled = false;
        if (socket != null) socket.close(1000, "close");
        if (recon.getObserver() != null) recon.getObserver().onClose();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void send(String command, String code, String body, String receiver, String channelId, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("command", command);
        message.addProperty("token", recon.getConfig().getToken());
        message.addProperty("serviceId", recon.getConfig().getServiceId());
        if (code != null) message.addProperty("code", code);
        if (body != null) message.addProperty("body", body);
        if (receiver != null) message.addProperty("receiver", receiver);
        if (channelId != null || type != null) {
            JsonObject channel = new JsonObject();
            if (channelId != null) channel.addProperty("id", channelId);
            if (type != null) channel.addProperty("type", type);
            message.add("channel", channel);
        }
        Logger.d(TAG, "send " + command);
        if (socket == null || !enabled || !socket.send(message.toString())) {
            Logger.e(TAG, "not sent: " + command);
        }
    }

    private void onMessage(Message message) {
        RemonObserver observer = recon.getObserver();
        PeerConnectionManager pcMgr = recon.getPeerConnectionManager();
        Logger.d(TAG, "received " + message.getCommand());
        switch (message.getCommand()) {
            case "onCreateChannel":
                recon.setChannel(message.getChannel());
                if ("created".equals(message.getCode()) && message.getChannel().getType() == ChannelType.P2P) recon.setMaster(true);
                observer.onCreateChannel(message.getChannel());
                recon.setState(RemonState.WAIT);
                observer.onStateChange(RemonState.WAIT);
                break;
            case "start":
                pcMgr.createPeerConnection2(recon.getConfig().getIceServers(),
                        recon.getConfig().isVideoCall() && recon.getMediaManager() != null ? recon.getMediaManager().createVideoCapturer() : null);
                recon.setState(RemonState.CONNECT);
                observer.onStateChange(RemonState.CONNECT);
                if (recon.getChannel().getType() == ChannelType.BROADCAST) pcMgr.createBroadcastOffer();
                else if (recon.getChannel().getType() == ChannelType.P2P && !recon.isMaster()) pcMgr.createOffer();
                break;
            case "sdp":
                pcMgr.setRemoteDescription(message.getBody());
                break;
            case "candidate":
                pcMgr.addIceCandidate(message.getBody());
                break;
            case "onMessage":
                observer.onMessage(message.getBody());
                observer.onMessage(message.getToken(), message.getBody());
                break;
            case "onSearchChannels":
                List<Channel> channels = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(message.getBody());
                    for (int i = 0; i < array.length(); i++) channels.add(Channel.getChannel(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.e(TAG, "bad search result: " + e);
                }
                observer.onSearchChannels(channels);
                break;
            case "onDisconnectChannel":
                observer.onDisconnectChannel(message.getChannel() == null ? message.getBody() : message.getChannel().getId());
                break;
            case "error":
                RemonErrorCode code = RemonErrorCode.wsError;
                for (RemonErrorCode value : RemonErrorCode.values()) if (value.name().equals(message.getCode())) code = value;
                observer.onError(new RemonException(code, message.getBody()));
                break;
            default:
                Logger.w(TAG, "unknown command " + message.getCommand());
        }
    }

    private class Listener extends WebSocketListener {
        private final CountDownLatch opened;

        Listener(CountDownLatch opened) {
            this.opened = opened;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            enabled = true;
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Message message = Message.getMessage(text);
            if (message != null && webSocket == socket && !closed) WebSocketClient.this.onMessage(message);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            lost(webSocket, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            opened.countDown();
            lost(webSocket, t);
        }

        /** A socket lost while the call is up is opened again; lost earlier, it is an error. */
        private void lost(WebSocket webSocket, Throwable t) {
            if (webSocket != socket || closed || !enabled) return;
            enabled = false;
            Logger.w(TAG, "socket lost: " + t);
            if (recon.getState() == RemonState.COMPLETE) listener.onDisconnectChannel();
            else recon.getObserver().onError(new RemonException(t, RemonErrorCode.wsError, "signalling socket is lost"));
        }
    }
}
