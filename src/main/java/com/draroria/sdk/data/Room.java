package com.draroria.sdk.data;

/**
 * One open call or cast of a service, as listed by the REST server.
 */
public class Room {
    private final String id;
    private final String name;
    private final String serviceId;
    private final String status;

    public Room(String id, String name, String serviceId, String status) {
        this.id = id;
        this.name = name;
        this.serviceId = serviceId;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
