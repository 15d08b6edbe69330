/*
 * Holds one signalling channel as parsed from the server's JSON. The fields are final, and the
 * type falls back to a 1:1 call when the server's text is unknown.
 */
package com.draroria.sdk.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signalling channel as the server describes it: {"id", "type", "msType"}.
 */
public class Channel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final ChannelType type;
    private final String msType;

    public Channel(String id, ChannelType type, String msType) {
        this.id = id;
        this.type = type;
        this.msType = msType;
    }

    /**
     * Only "id" is required and a missing one throws JSONException. A missing "type" reads as "",
     * which maps to P2P, and a missing "msType" gives null; {"id":"c1","type":"VIEWER"} gives a
     * VIEWER channel with no msType.
     */
    public static Channel getChannel(JSONObject channel) throws JSONException {
        return new Channel(channel.getString("id"), ChannelType.fromType(channel.optString("type")),
                channel.has("msType") ? channel.getString("msType") : null);
    }

    public String getId() {
        return id;
    }

    public ChannelType getType() {
        return type;
    }

    public String getMsType() {
        return msType;
    }

    @Override
    public String toString() {
        return "Channel{id='" + id + "', type=" + type + ", msType='" + msType + "'}";
    }
}
