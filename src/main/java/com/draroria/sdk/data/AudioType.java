package com.draroria.sdk.data;

/**
 * VOICE for calls; MUSIC asks for stereo opus at the configured bitrate.
 */
public enum AudioType {
    VOICE, MUSIC
}
