/*
 * Holds a device's id, model and registration time in milliseconds. The time reads as -1 until
 * setRegistrationTimeMillis stores one, so an unset time is distinguishable from any real one.
 */
package com.garnodor.zendator.cms.model;

public class Device {
    private String mId;
    private String mModel;

    // Registration time in millis.
    private long mRegistrationTimeMillis = -1;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public long getRegistrationTimeMillis() {
        return mRegistrationTimeMillis;
    }

    public void setRegistrationTimeMillis(long regTimeMillis) {
        mRegistrationTimeMillis = regTimeMillis;
    }
}
