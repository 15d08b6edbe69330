package com.draroria.sdk.data;

import com.google.gson.JsonObject;

/**
 * The body of a log upload: its type ("log" or "health") and the record.
 */
public class LogMessage {
    private final String type;
    private final JsonObject log;

    public LogMessage(String type, JsonObject log) {
        this.type = type;
        this.log = log;
    }

    @Override
    public String toString() {
        return "LogMessage{type='" + type + "', log=" + log + '}';
    }
}
