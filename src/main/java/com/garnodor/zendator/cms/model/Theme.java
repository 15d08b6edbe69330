/*
 * Content model that adds download and playback details to Video: content type, file size, free
 * count, region, and video, subtitle and key-expression URLs. The content id is Video's id under
 * another name. Release year lives in Theme's own field. Most setters return this, so calls can
 * chain.
 */
package com.garnodor.zendator.cms.model;

public class Theme extends Video {

    private int mFreeCount;
    private int mReleaseYear;
    private String mSubtitleUrl;
    private String mKeyExpressionUrl;
    private String mContentType;
    private long mFileSize;

    /**
     * Starts as "ok" until setRegion replaces it.
     */
    private String mRegion = "ok";

    private String mVideoUrl;

    public Theme setRegion(String region) {
        mRegion = region;
        return this;
    }

    public String getRegion() {
        return mRegion;
    }

    /**
     * Reads the same field as getId, so content id and id always match.
     */
    public String getContentId() {
        return super.getId();
    }

    public Theme setContentId(String contentId) {
        super.setId(contentId);
        return this;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public int getReleaseYear() {
        return mReleaseYear;
    }

    /**
     * Stores into Theme's own field without calling super, so the private year in Video, which
     * writeToParcel writes, is not changed by this setter.
     */
    @Override
    public Theme setReleaseYear(int releaseYear) {
        mReleaseYear = releaseYear;
        return this;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Returns void, so it cannot sit inside a setter chain.
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getFreeCount() {
        return mFreeCount;
    }

    public void setFreeCount(int freeCount) {
        mFreeCount = freeCount;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public Theme setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
        return this;
    }

    public String getSubtitleUrl() {
        return mSubtitleUrl;
    }

    public Theme setSubtitleUrl(String subtitleUrl) {
        mSubtitleUrl = subtitleUrl;
        return this;
    }

    public String getKeyExpressionUrl() {
        return mKeyExpressionUrl;
    }

    public Theme setKeyExpressionUrl(String keyExpressionUrl) {
        mKeyExpressionUrl = keyExpressionUrl;
        return this;
    }
}
