/*
 * Serializable holder of eleven String fields for a banner: its id, linked content id, link type,
 * link flag, memo, content title, content type, title, image, result and error code. Because every
 * field is a String, default Java serialization writes all of them. With no serialVersionUID
 * declared, the JVM derives one from the class shape.
 */
package com.garnodor.zendator.cms.model;

import java.io.Serializable;

public class FullBanner implements Serializable {
    private String mId;
    private String mContentId;
    private String mLinkType;
    private String mLinkYn;
    private String mMemo;
    private String mContentTitle;
    private String mContentType;
    private String mTitle;
    private String mBannerImg;
    private String mResult;
    private String mErrcode;

    public String getBannerImg() {
        return mBannerImg;
    }

    public void setBannerImg(String bannerImg) {
        this.mBannerImg = bannerImg;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        this.mContentId = contentId;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    /**
     * The parameter has the same name as the field, so the this. qualifier is what makes the
     * assignment reach the field; without it, the parameter would be assigned to itself.
     */
    public void setContentTitle(String mContentTitle) {
        this.mContentTitle = mContentTitle;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String mContentType) {
        this.mContentType = mContentType;
    }

    public String getId() {
        return mId;
    }

    /**
     * Same shadowing as setContentTitle: this. is required for the field to change.
     */
    public void setId(String mId) {
        this.mId = mId;
    }

    public String getLinkType() {
        return mLinkType;
    }

    public void setLinkType(String mLinkType) {
        this.mLinkType = mLinkType;
    }

    public String getLinkYn() {
        return mLinkYn;
    }

    public void setLinkYn(String mLinkYn) {
        this.mLinkYn = mLinkYn;
    }

    public String getMemo() {
        return mMemo;
    }

    public void setMemo(String mMemo) {
        this.mMemo = mMemo;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getErrcode() { return mErrcode; }
    public void setErrcode(String mErrcode) { this.mErrcode = mErrcode; }

    public String getResult() { return mResult; }
    public void setResult(String mResult) { this.mResult = mResult; }
}
