/*
 * Series model that extends Video with an episode list, store and temporary-free flags and a
 * key-expression URL. The season id is Video's id under another name. Release year is kept apart
 * from Video's own field.
 */
package com.garnodor.zendator.cms.model;

import java.util.List;

public class TvSeries extends Video {

    private int mReleaseYear;
    private String mKeyExpressionUrl;
    private List<Episode> mEpisodes;
    private boolean mInStore = false;
    private boolean mIsTempFree = false;

    public String getSeasonId() {
        return super.getId();
    }

    public TvSeries setSeasonId(String seasonId) {
        super.setId(seasonId);
        return this;
    }

    public boolean getIsTempFree() {
        return mIsTempFree;
    }

    /**
     * Declared to return Video, so a chain that continues after this call only sees Video's
     * setters.
     */
    public Video setIsTempFree(boolean isTempFree) {
        mIsTempFree = isTempFree;
        return this;
    }

    public boolean getInStore() {
        return mInStore;
    }

    public Video setInStore(boolean inStore) {
        mInStore = inStore;
        return this;
    }

    @Override
    public int getReleaseYear() {
        return mReleaseYear;
    }

    /**
     * Keeps the year in this class's own field, not in Video's private one that writeToParcel
     * writes.
     */
    @Override
    public TvSeries setReleaseYear(int releaseYear) {
        mReleaseYear = releaseYear;
        return this;
    }

    public String getKeyExpressionUrl() {
        return mKeyExpressionUrl;
    }

    public TvSeries setKeyExpressionUrl(String keyExpressionUrl) {
        mKeyExpressionUrl = keyExpressionUrl;
        return this;
    }

    public List<Episode> getEpisodes() {
        return mEpisodes;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show here.
     */
    public TvSeries setEpisodes(List<Episode> episodes) {
        mEpisodes = episodes;
        return this;
    }
}
