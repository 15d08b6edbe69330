/*
 * Extends Video with a content type string, playback, subtitle and key expression URLs, file size,
 * free count, release year and region, and exposes Video's id as the content id. Most setters
 * return this and cast setId's result back to NewWork for chaining, but the content type, file
 * size and free count setters return void.
 */
package com.garnodor.zendator.cms.model;

public class NewWork extends Video {
    private String mContentType;
    private String mVideoUrl;
    private String mSubtitleUrl;
    private String mKeyExpressionUrl;
    private long mFileSize;
    private int mFreeCount;

    private int mReleaseYear;
    /**
     * Reads as "ok" until setRegion replaces it, the same default that BestVideo and PromoBanner
     * use.
     */
    private String mRegion = "ok";

    public NewWork setRegion(String region) {
        mRegion = region;
        return this;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getContentId() {
        return getId();
    }

    /**
     * Routes through Video's setId, so getContentId and getId read the same stored value.
     */
    public NewWork setContentId(String contentId) {
        return (NewWork) setId(contentId);
    }

    public String getContentType() {
        return mContentType;
    }
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public int getReleaseYear() {
        return mReleaseYear;
    }

    public NewWork setReleaseYear(int releaseYear) {
        mReleaseYear = releaseYear;
        return this;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getFreeCount() {
        return mFreeCount;
    }

    public void setFreeCount(int count) {
        mFreeCount = count;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public NewWork setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
        return this;
    }

    public String getSubtitleUrl() {
        return mSubtitleUrl;
    }

    public NewWork setSubtitleUrl(String subtitleUrl) {
        mSubtitleUrl = subtitleUrl;
        return this;
    }

    public String getKeyExpressionUrl() {
        return mKeyExpressionUrl;
    }

    public NewWork setKeyExpressionUrl(String keyExpressionUrl) {
        mKeyExpressionUrl = keyExpressionUrl;
        return this;
    }
}
