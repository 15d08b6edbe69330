package com.draroria.sdk.data;

/**
 * The kind of a signalling channel: a 1:1 call, a cast's broadcaster side, or one viewer of a cast.
 */
public enum ChannelType {
    P2P("P2P"), BROADCAST("BROADCAST"), VIEWER("VIEWER");

    private final String type;

    ChannelType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The type named by the server; anything unknown is a 1:1 call. */
    public static ChannelType fromType(String type) {
        for (ChannelType channelType : values()) {
            if (channelType.type.equals(type)) return channelType;
        }
        return P2P;
    }
}
