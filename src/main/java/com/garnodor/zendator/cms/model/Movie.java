/*
 * Extends Video with a movie's playback, subtitle and key expression URLs, file size, free count
 * and release year, and exposes Video's id as the content id. Purchase.toJSONObject reads the
 * three URLs when its category is "movie", casting its stored Video to Movie.
 */
package com.garnodor.zendator.cms.model;

public class Movie extends Video {
    private String mVideoUrl;
    private String mSubtitleUrl;
    private String mKeyExpressionUrl;
    private long mFileSize;
    private int mFreeCount;

    private int mReleaseYear;

    public String getContentId() {
        return getId();
    }

    /**
     * Returns whatever setId returns, cast to Movie, so a chain keeps Movie's own setters in
     * reach.
     */
    public Movie setContentId(String contentId) {
        return (Movie) setId(contentId);
    }

    public int getReleaseYear() {
        return mReleaseYear;
    }

    public Movie setReleaseYear(int releaseYear) {
        mReleaseYear = releaseYear;
        return this;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Returns void, unlike the URL and year setters, so it ends a chain.
     */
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

    public Movie setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
        return this;
    }

    public String getSubtitleUrl() {
        return mSubtitleUrl;
    }

    public Movie setSubtitleUrl(String subtitleUrl) {
        mSubtitleUrl = subtitleUrl;
        return this;
    }

    public String getKeyExpressionUrl() {
        return mKeyExpressionUrl;
    }

    public Movie setKeyExpressionUrl(String keyExpressionUrl) {
        mKeyExpressionUrl = keyExpressionUrl;
        return this;
    }

}
