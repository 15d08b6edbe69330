/*
 * Links the SDK's signaling layer to PeerConnectionClient in both directions. SDK calls for the
 * factory, the connection, offers, remote SDP, remote candidates and media toggles are forwarded
 * to pcClient, some after their input is converted or rewritten. PeerConnectionEvents callbacks
 * arriving here become WebSocket messages, REST logs and state changes on the shared RemonContext.
 * That context supplies config, media manager, channel type, WebSocket client and observer.
 * pcClient is cleared by close or softClose, after which only the null-checking methods stay
 * usable.
 */
package com.draroria.sdk.core;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemondroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

public class PeerConnectionManager implements PeerConnectionClient.PeerConnectionEvents {

  private final String TAG = "PeerConMgr";
  /**
   * Set to null by close and softClose; createMediaStream, getStats and the close methods check
   * for null, while the other delegating methods call it directly.
   */
  private PeerConnectionClient pcClient = null;
  /**
   * Shared session context that supplies the config, media manager, channel info, WebSocket
   * client, log record and observer used throughout.
   */
  private RemonContext recon;

  public PeerConnectionManager(RemonContext recon, PeerConnectionClient client) {
    Logger.v(TAG, "PeerConnectionManager constructor is called");
    this.recon = recon;
    this.pcClient = client;
  }


  public void switchCamera() {
    pcClient.switchCamera();
  }

  public void pauseLocalVideo() {
    pcClient.stopVideoSource();
  }

  public void startLocalVideo() {
    pcClient.startVideoSource();
  }

  /**
   * The servers reach pcClient only through the config object passed here, so they are stored in
   * it before creation, alongside the EGL context from the media manager.
   */
  public void createPeerConnection2(List<PeerConnection.IceServer> iceServers, VideoCapturer videoCapturer) {
    Logger.v(TAG, "createPeerConnection2 is called");
    MediaManager mediaMgr = recon.getMediaManager();
    recon.getConfig().setIceServers(iceServers);

    pcClient.createPeerConnection(mediaMgr.getEglBase().getEglBaseContext(), videoCapturer, recon.getConfig());
  }

  /**
   * Converts each SDK IceServer into the WebRTC type by copying urls, username and credential,
   * then continues in createPeerConnection2; an empty list simply yields no servers.
   */
  public void createPeerConnection(List<IceServer> iceServers, VideoCapturer videoCapturer) {
    Logger.v(TAG, "createPeerConnection is called");
    List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    for (IceServer iceServer : iceServers) {
      PeerConnection.IceServer peerIceServer = new PeerConnection.IceServer(
          iceServer.getUrls(), iceServer.getUsername(), iceServer.getCredential());
      peerIceServers.add(peerIceServer);
    }

    createPeerConnection2(peerIceServers, videoCapturer);

  }

  public MediaStream createMediaStream() throws RemonException {
    Logger.v(TAG, "createMediaStream is called");
    if (pcClient == null) {
      throw new RemonException(RemonErrorCode.mediaError, "peer connection client is null");
    }
    return pcClient.createMediaStream(recon.getMediaManager().getEglBase().getEglBaseContext());
  }

  /**
   * Hands pcClient the Android context, the session context and this object, the
   * PeerConnectionEvents implementation.
   */
  public void createPeerConnectionFactory() {
    Logger.d(TAG, "createPeerConnectionFactory is called");
    pcClient.createPeerConnectionFactory(recon.getContext(), recon, this);
  }


  public void createOffer() {
    Logger.d(TAG, "createOffer is called");
    pcClient.createOffer();
  }



  public void createBroadcastOffer() {
    Logger.d(TAG, "createOffer for broadcast is called");
    pcClient.createBroadcastOffer();
  }



  /**
   * Expects sdpStr to be JSON with type and sdp fields. The audio b=AS line is stripped and
   * pcClient adjusts bandwidth on the JSON text before parsing, and a JSONException is reported
   * through RemondroidUtils.error as an iceError instead of being thrown.
   */
  public void setRemoteDescription(String sdpStr) {
    Logger.d(TAG, "SDP is come in: " + sdpStr);
    try {
      //remove the audio b=AS line of the remote sdp
      String remoteSdpStr = removeAudioBandwidthLine(sdpStr);
      
      remoteSdpStr = pcClient.adjustLocalSdpBandwidth(remoteSdpStr);
      JSONObject jsonSDP = new JSONObject(remoteSdpStr);
      String type = jsonSDP.optString("type");
      String description = jsonSDP.getString("sdp");

      SessionDescription remoteSDP = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), description);

      //music mode(stereo)
      if (pcClient.getConfig().getAudioType() == AudioType.MUSIC) {
        //FEC off
        remoteSdpStr = pcClient.removeUseInbandFEC(remoteSdpStr);
        
        //PT(e.g. 100) + max-average-bitrate(e.g. 510000)
        String audioParameter = 
            pcClient.getCodecRtpMap(remoteSDP.description)
          + " maxaveragebitrate=" + pcClient.getConfig().getAudioStartBitrate() * 1000
          + ";stereo=1";
        // Every occurrence of opus/48000/2 gets an fmtp line after it; if getCodecRtpMap gives 111
        // and the start bitrate is 510, the added line is 'a=fmtp:111
        // maxaveragebitrate=510000;stereo=1;cbr=1;minptime=20'.
        remoteSdpStr = remoteSdpStr.replace("opus/48000/2", "opus/48000/2" + "\r\n" + "a=fmtp:"+ audioParameter+";cbr=1;minptime=20" );
        
        // The edited text is parsed again and replaces remoteSDP, so in music mode only this
        // version is applied.
        jsonSDP = new JSONObject(remoteSdpStr);
        String offerType = jsonSDP.optString("type");
        String offerDescription = jsonSDP.getString("sdp");
        SessionDescription offerSDP = new SessionDescription(SessionDescription.Type.fromCanonicalForm(offerType), offerDescription);
        remoteSDP = offerSDP;

      }

      pcClient.setRemoteDescription(remoteSDP);
    } catch (JSONException e) {
      e.printStackTrace();
      RemondroidUtils.error(recon, e, RemonErrorCode.iceError, "error during parse sdp");
    }

  }


  /**
   * Drops a b=AS line that directly follows a=mid:audio but keeps the line break after it, so
   * 'a=mid:audio\r\nb=AS:64\r\nx' becomes 'a=mid:audio\r\nx'; text without that pair is returned
   * as is.
   */
  private String removeAudioBandwidthLine(String remoteSdpStr) {
    String newRemoteSdpStr = remoteSdpStr;
    Pattern pattern = Pattern.compile("a=mid:audio\r\nb=AS:(\\d+)");
    Matcher matcher = pattern.matcher(remoteSdpStr);
    if (matcher.find()) {
      newRemoteSdpStr = matcher.replaceAll("a=mid:audio");  
    }

    return newRemoteSdpStr;
  }
  

  /**
   * Parses the candidate JSON, hands it to pcClient, then reports it as a REST log with status ICE
   * at info level; a parse failure skips the log and is reported as an iceError.
   */
  public void addIceCandidate(String cand) {
    Logger.v(TAG, "Candidate is come in: " + cand);
    try {
      JSONObject json = new JSONObject(cand);
      pcClient.addRemoteIceCandidate(toJavaCandidate(json));
      
      RestServiceHandler rest = new RestServiceHandler(recon);
      recon.getKafkaLog().setStatus("ICE");
      recon.getKafkaLog().setLog("iceType:remote " + cand);
      recon.getKafkaLog().setLogLevel("info");
      rest.sendLog("log", recon.getKafkaLog().getJsonKafkaLog());

    } catch (JSONException e) {
      e.printStackTrace();
      RemondroidUtils.error(recon, e, RemonErrorCode.iceError, "error during parse candidate");
    }
  }


  @Override
  public void onLocalDescription(SessionDescription sessionDescription) {
    Logger.d(TAG, "Sending SDP " + sessionDescription.type);
    // Chooses the flag passed to sendSdp. Broadcast or viewer channels on an Ms server send false,
    // a Janus broadcaster sends true, a Janus viewer false, and any other channel sends true when
    // this side is not master and false when it is.
    if ((recon.getChannel().getType() == ChannelType.BROADCAST || recon.getChannel().getType() == ChannelType.VIEWER) &&
        recon.getChannel().getMsType().equals("Ms")) {
      recon.getWebSocketClient().sendSdp(sessionDescription, false);
    } else if (recon.getChannel().getType() == ChannelType.BROADCAST && recon.getChannel().getMsType().equals("Janus")){
      recon.getWebSocketClient().sendSdp(sessionDescription, true);
    } else if (recon.getChannel().getType() == ChannelType.VIEWER && recon.getChannel().getMsType().equals("Janus")){
      recon.getWebSocketClient().sendSdp(sessionDescription, false);
    } else {

      if (!recon.isMaster()) {
        recon.getWebSocketClient().sendSdp(sessionDescription, true);
      } else {
        recon.getWebSocketClient().sendSdp(sessionDescription, false);
      }
    }
    Logger.d(TAG, "Sending SDP" + sessionDescription.type + " is completed");
  }

  @Override
  public void onIceCandidate(IceCandidate iceCandidate) {
    Logger.d(TAG, "Sending candidate: " + iceCandidate.sdp);
    recon.getWebSocketClient().sendCandidate(iceCandidate);
  }

  @Override
  public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

  }

  @Override
  public void onIceConnected() {
    Logger.d(TAG, "onIceConnected is called");
  }

  /**
   * Moves to CLOSE and informs the server; unlike onPeerConnectionError, it does not call the
   * observer.
   */
  @Override
  public void onIceDisconnected() {
    Logger.v(TAG, "onIceDisconnected is called");
    recon.setState(RemonState.CLOSE);
    recon.getWebSocketClient().sendStateChange(RemonState.CLOSE);
  }

  @Override
  public void onPeerConnectionClosed() {
    // Once the peer connection is gone, the signaling socket is closed too.
    Logger.v(TAG, "onPeerConnectionClosed is called");
    recon.setState(RemonState.CLOSE);
    recon.getWebSocketClient().close();
  }

  @Override
  public void onPeerConnectionStatsReady(StatsReport[] reports) {
    Logger.d(TAG, "onPeerConnectionStatsReady is called");
  }

  @Override
  public void onPeerConnectionError(String description) {
    Logger.e(TAG, "onPeerConnectionError is called:" + description);
    // An error while the context is already closing counts as a normal close rather than a
    // failure; the state is stored, passed to the observer and sent to the server, in that order.
    RemonState state = (recon.isClosing()) ? RemonState.CLOSE : RemonState.FAIL;
    recon.setState(state);
    recon.getObserver().onStateChange(state);
    recon.getWebSocketClient().sendStateChange(state);
  }

  /**
   * Returns false when there is no client, otherwise the WebRTC call's result; a null track asks
   * for stats on the whole connection.
   */
  public boolean getStats(StatsObserver statsObserver) {
    if (pcClient != null) {
      return pcClient.getPeerConnection().getStats(statsObserver, null);
    }

    return false;
  }

  /**
   * getString and getInt throw JSONException when a field is missing or mistyped, which
   * addIceCandidate catches.
   */
  private IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
    return new IceCandidate(
        json.getString("sdpMid"),
        json.getInt("sdpMLineIndex"),
        json.getString("candidate")
    );
  }

  /**
   * Both close methods clear pcClient after delegating, so a repeated call does nothing; they
   * differ only in which client method runs.
   */
  public void softClose() {
    if(pcClient != null) {
      pcClient.softClose();
      pcClient = null;
    }

  }

  public void close() {
    if (pcClient != null) {
      pcClient.close();
      pcClient = null;
    }

  }

  public void setAudioEnabled(boolean enabled) {
    pcClient.setAudioEnabled(enabled);
  }

  public void setAudioVolume(int volume) { pcClient.setVolume(volume); }

  public void setVideoEnabled(boolean enabled) {
    pcClient.setVideoEnabled(enabled);
  }

  public void setLocalVideoEnabled(boolean enabled) {  pcClient.setLocalVideoEnabled(enabled); }

  public void setRemoteVideoEnabled(boolean enabled) {  pcClient.setRemoteVideoEnabled(enabled); }

  public String getTAG() {
    return TAG;
  }

  public PeerConnectionClient getPcClient() {
    return pcClient;
  }

  /**
   * Replaces the client used by every delegating method, including after close has cleared it.
   */
  public void setPcClient(PeerConnectionClient pcClient) {
    this.pcClient = pcClient;
  }

  public RemonContext getRecon() {
    return recon;
  }

  public void setRecon(RemonContext recon) {
    this.recon = recon;
  }


}
