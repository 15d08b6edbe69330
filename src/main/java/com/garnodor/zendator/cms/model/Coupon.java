/*
 * Holds one coupon record's fields, almost all of them strings, with plain getters and setters.
 * The block and suspend flags are stored as text but read back as booleans by comparing the text
 * with a single fixed letter.
 */
package com.garnodor.zendator.cms.model;

public class Coupon {
    private int mId;
    private String mContentId;
    private String mContent;
    private String mContentName;
    private String mCouponNum;
    private String mDate;
    private String mStatus;
    private String mDeviceId;
    /**
     * Starts as "NA" rather than null, so getError returns text even before setError runs.
     */
    private String mError = "NA";
    private String mBlock;
    private String mRegDate;
    private String mSuspend;

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return this.mId;
    }

    public void setContentId(String contentId) {
        this.mContentId = contentId;
    }

    public String getContentId() {
        return this.mContentId;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return this.mContent;
    }

    public void setContentName(String contentName) {
        this.mContentName = contentName;
    }

    public String getContentName() {
        return this.mContentName;
    }

    public void setCouponNum(String couponNum) {
        this.mCouponNum = couponNum;
    }

    public String getCouponNum() {
        return this.mCouponNum;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getDate() {
        return this.mDate;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    public void setError(String error) {
        this.mError = error;
    }

    public String getError() {
        return this.mError;
    }
    public void setBlock(String block) {
        this.mBlock = block;
    }

    /**
     * True only when the stored text is exactly "Y" (case-sensitive), and any other text gives
     * false. setBlock must run first, because calling equals on the still-null field throws
     * NullPointerException.
     */
    public boolean getBlock() {
        return this.mBlock.equals("Y");
    }

    public void setRegDate(String regDate) {
        this.mRegDate = regDate;
    }

    public String getRegDate() {
        return this.mRegDate;
    }

    public void setSuspend(String suspend) {
        this.mSuspend = suspend;
    }

    /**
     * True only for exactly "S". Like getBlock, it needs setSuspend called first, or the null
     * field makes this throw NullPointerException.
     */
    public boolean getSuspend() {
        return this.mSuspend.equals("S");
    }

}
