/*
 * Holds one ranked video entry's id, title, poster URL, preview flag, type and region. Most
 * setters return this so calls can chain. Subclasses reuse the id field under their own names and
 * cast setId's result back to their own type.
 */
package com.garnodor.zendator.cms.model;

public class BestVideo {
    public static final int TYPE_MOVIE = 0;
    public static final int TYPE_TVSERIES = 1;

    private String mId;
    private String mTitle;
    private String mPosterUrl;
    private boolean mHasPreview;
    /**
     * Defaults to 0, which equals TYPE_MOVIE; setType stores any int unchecked.
     */
    private int mType;
    /**
     * Reads as "ok" until setRegion replaces it.
     */
    private String mRegion = "ok";

    public String getId() {
        return mId;
    }

    public BestVideo setRegion(String region) {
        mRegion = region;
        return this;
    }
    public String getRegion() {
        return mRegion;
    }

    public BestVideo setId(String id) {
        mId = id;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public BestVideo setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public BestVideo setPosterUrl(String posterUrl) {
        mPosterUrl = posterUrl;
        return this;
    }

    public boolean getHasPreview() {
        return mHasPreview;
    }

    public BestVideo setHasPreview(boolean hasPreview) {
        mHasPreview = hasPreview;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain.
     */
    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
