package com.draroria.sdk.data;

/**
 * Why a call ended: closed here, by the other side, or by a transport error.
 */
public enum CloseType {
    MINE, OTHER, UNKNOWN
}
