package com.draroria.sdk;

/**
 * The kinds of error the SDK reports; RemonCall and RemonCast map each to a numeric code.
 */
public enum RemonErrorCode {
    unknown, invalidParameterError, wsError, iceError, initError, connectError, networkChange, mediaError
}
