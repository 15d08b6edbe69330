/*
 * Extends Video with a TV episode's season id, episode number, release year, file size, free
 * count, temporary-free flag, and its playback, subtitle and key expression URLs, plus an object
 * link to its TvSeries. The content id is Video's id under another name. Most setters return this
 * and cast setId's result back to Episode, but the file size, free count and series setters return
 * void.
 */
package com.garnodor.zendator.cms.model;

public class Episode extends Video {
    private String mSeasonId;
    private int mEpisodeNumber;
    private int mReleaseYear;
    private long mFileSize;
    private int mFreeCount;
    private String mVideoUrl;
    private String mSubtitleUrl;
    private String mKeyExpressionUrl;
    private boolean mIsTempFree;

    public boolean getIsTempFree() {
        return mIsTempFree;
    }

    public Episode setIsTempFree(boolean isTempFree) {
        mIsTempFree = isTempFree;
        return this;
    }

    /**
     * Object link to the owning series, set independently of the mSeasonId string.
     */
    private TvSeries mTvSeries;

    public TvSeries getTvSeries() {
        return mTvSeries;
    }

    public void setTvSeries(TvSeries tvSeries) {
        mTvSeries = tvSeries;
    }

    public String getContentId() {
        return getId();
    }

    /**
     * Routes through the inherited setId, so getContentId reads back the same value as getId.
     */
    public Episode setContentId(String contentId) {
        return (Episode) setId(contentId);
    }

    /**
     * Purchase.toJSONObject sends this value as serie_id for an episode purchase.
     */
    public String getSeasonId() {
        return mSeasonId;
    }

    public Episode setSeasonId(String seasonId) {
        mSeasonId = seasonId;
        return this;
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /**
     * Purchase.toJSONObject writes this value as episode_no, both for a single episode purchase
     * and in a series' episode list.
     */
    public Episode setEpisodeNumber(int episodeNumber) {
        mEpisodeNumber = episodeNumber;
        return this;
    }

    public int getReleaseYear() {
        return mReleaseYear;
    }

    public Episode setReleaseYear(int releaseYear) {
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

    public Episode setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
        return this;
    }

    public String getSubtitleUrl() {
        return mSubtitleUrl;
    }

    public Episode setSubtitleUrl(String subtitleUrl) {
        mSubtitleUrl = subtitleUrl;
        return this;
    }

    public String getKeyExpressionUrl() {
        return mKeyExpressionUrl;
    }

    public Episode setKeyExpressionUrl(String keyExpressionUrl) {
        mKeyExpressionUrl = keyExpressionUrl;
        return this;
    }
}
