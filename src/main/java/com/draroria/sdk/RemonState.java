package com.draroria.sdk;

/**
 * Session states, in the order a call goes through them. The text goes into the logs.
 */
public enum RemonState {
    INIT("INIT"), WAIT("WAIT"), CONNECT("CONNECT"), COMPLETE("COMPLETE"), FAIL("FAIL"), CLOSE("CLOSE");

    final String state;

    RemonState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
