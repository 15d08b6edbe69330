package com.draroria.sdk.data;

import com.draroria.sdk.RemonContext;

import java.util.List;

/**
 * The REST init request (service key and device) and its reply (token, room and ICE servers).
 * Values are copied from the context, so Gson never walks into it.
 */
public class InitMessage {
    private String key;
    private String serviceId;
    private String os;
    private String osVersion;
    private String device;
    private String carrier;
    private String location;
    private String token;
    private String roomid;
    private String msurl;
    private String roomurl;
    private List<IceServer> iceServers;

    public InitMessage(RemonContext recon) {
        key = recon.getConfig().getKey();
        serviceId = recon.getConfig().getServiceId();
        os = recon.getOs();
        osVersion = String.valueOf(recon.getOsVersion());
        device = recon.getDevice();
        carrier = recon.getCarrier();
        location = recon.getLocation();
    }

    public String getToken() {
        return token;
    }

    public String getRoomid() {
        return roomid;
    }

    public String getMsurl() {
        return msurl;
    }

    public String getRoomurl() {
        return roomurl;
    }

    public List<IceServer> getIceServers() {
        return iceServers;
    }
}
