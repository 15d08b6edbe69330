package com.draroria.sdk.util;

/**
 * Fixed ids of the local media tracks.
 */
public enum Constant {
    AUDIO_TRACK_ID("ARDAMSa0"), VIDEO_TRACK_ID("ARDAMSv0");

    private final String value;

    Constant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
