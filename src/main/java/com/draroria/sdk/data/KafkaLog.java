package com.draroria.sdk.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * The "log" record uploaded to the log server: device, service, channel, state and the text.
 */
public class KafkaLog {
    private String os;
    private String osVersion;
    private String device;
    private String networkType;
    private String svcId;
    private String carrier;
    private String chId;
    private String chType;
    private String status;
    private String log;
    private String errorCode;
    private String logLevel;
    private HashMap<String, Object> meta;
    private String pId;
    private String localCandidate;
    private String remoteCandidate;

    public void setOs(String os) { this.os = os; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setDevice(String device) { this.device = device; }
    public void setNetworkType(String networkType) { this.networkType = networkType; }
    public void setSvcId(String svcId) { this.svcId = svcId; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    public void setChId(String chId) { this.chId = chId; }
    public void setChType(String chType) { this.chType = chType; }
    public void setStatus(String status) { this.status = status; }
    public void setLog(String log) { this.log = log; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }
    public void setMeta(HashMap<String, Object> meta) { this.meta = meta; }
    public void setpId(String pId) { this.pId = pId; }
    public void setLocalCandidate(String localCandidate) { this.localCandidate = localCandidate; }
    public void setRemoteCandidate(String remoteCandidate) { this.remoteCandidate = remoteCandidate; }

    public JsonObject getJsonKafkaLog() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
