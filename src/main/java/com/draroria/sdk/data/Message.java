/*
 * Holds one signaling message (command, code, body, token, receiver, channel, service id) as a
 * mutable serializable bean. getMessage parses a JSON string with org.json and fills a Builder,
 * whose build() copies every builder field into a new Message through the private constructor.
 * Setters can change any field afterwards. Absent optional keys become "" for code and body and
 * null for receiver, serviceId and channel.
 */
package com.draroria.sdk.data;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When Jackson root wrapping is enabled, the object is written and read under a "message" key.
 */
@JsonRootName(value = "message")
public class Message implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = -8100913285389377118L;
    private String command;
    private String code;
    private String body;
    private String token;
    private String receiver;
    private Channel channel;
    private String serviceId;

    /**
     * Leaves every field null, which lets Jackson create an instance and then fill it through the
     * setters.
     */
    public Message() {}

    private Message(Builder builder) {
        command = builder.command;
        code = builder.code;
        body = builder.body;
        token = builder.token;
        receiver = builder.receiver;
        channel = builder.channel;
        serviceId = builder.serviceId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Returns null rather than throwing when the text is not a JSON object or a required key is
     * missing: getString throws JSONException for an absent "token" or "command", which is caught
     * and printed. For example, {"command":"x","token":"t"} yields code "" and body "", with
     * receiver, serviceId and channel null.
     */
    public static Message getMessage(String messages) {
        Message msg = null;

        try {
            JSONObject message = new JSONObject(messages);

            // The token passed to the Builder constructor is set again by token(...); when the key
            // is present, both calls store the same value.
            msg = new Message.Builder(message.getString("token"))
                                    .command(message.getString("command") == null ? "" : message.getString("command"))
                                    .code(message.has("code") ? message.getString("code") : "")
                                    .body(message.has("body") ? message.getString("body") : "")
                                    .token(message.has("token") ? message.getString("token") : null)
                                    .receiver(message.has("receiver") ? message.getString("receiver") : null)
                                    .serviceId(message.has("serviceId") ? message.getString("serviceId") : null)
                                    .channel(message.has("channel") ? Channel.getChannel(message.getJSONObject("channel")) : null)
                                    .build();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "Message{" +
                "command='" + command + '\'' +
                ", code='" + code + '\'' +
                ", body='" + body + '\'' +
                ", token='" + token + '\'' +
                ", receiver='" + receiver + '\'' +
                ", channel=" + channel +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Collects fields through chained setters that each return the same builder; only the token is
     * asked for up front, and any field left unset stays null in the built Message.
     */
    public static class Builder {
        private String command;
        private String code;
        private String body;
        private String token;
        private String receiver;
        private Channel channel;
        private String serviceId;

        public Builder(String token) {
            this.token = token;
        }

        public Builder command(final String command) {
            this.command = command;
            return this;
        }

        public Builder code(final String code) {
            this.code = code;
            return this;
        }

        public Builder body(final String body) {
            this.body = body;
            return this;
        }

        public Builder token(final String token) {
            this.token = token;
            return this;
        }

        public Builder receiver(final String receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder channel(final Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder serviceId(final String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Message build() {

            return new Message(this);
        }
    }
}
