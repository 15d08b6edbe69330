/*
 * Chainable holder for a promotional banner's id, English title, image URL, preview flag,
 * description, rating, level, viewing rating, type and region. Every setter returns this, so a
 * banner can be built in one expression. isMovie and isTvSereis answer by comparing the stored
 * type with the TYPE_MOVIE and TYPE_TVSERIES constants.
 */
package com.garnodor.zendator.cms.model;

public class PromoBanner {
    public static final int TYPE_MOVIE = 0;
    public static final int TYPE_TVSERIES = 1;

    private String mId;
    private String mEnglishTitle;
    private String mBannerImageUrl;
    private boolean mHasPreview;
    private String mDescription;
    private float mRating;
    private float mLevel;
    private String mViewingRating;
    /**
     * Defaults to 0, so a banner whose type was never set reports isMovie true. setType accepts
     * any int: a value such as 2 makes both isMovie and isTvSereis return false.
     */
    private int mType;
    /**
     * Reads as "ok" until setRegion replaces it, as in BestVideo and NewWork.
     */
    private String mRegion = "ok";

    public PromoBanner setRegion(String region) {
        mRegion = region;
        return this;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getId() {
        return mId;
    }

    public PromoBanner setId(String id) {
        mId = id;
        return this;
    }

    public String getEnglishTitle() {
        return mEnglishTitle;
    }

    public PromoBanner setEnglishTitle(String englishTitle) {
        mEnglishTitle = englishTitle;
        return this;
    }

    public String getBannerImageUrl() {
        return mBannerImageUrl;
    }

    public PromoBanner setBannerImageUrl(String bannerImageUrl) {
        mBannerImageUrl = bannerImageUrl;
        return this;
    }

    public boolean getHasPreview() {
        return mHasPreview;
    }

    public PromoBanner setHasPreview(boolean hasPreview) {
        mHasPreview = hasPreview;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public PromoBanner setDescription(String description) {
        mDescription = description;
        return this;
    }

    public float getRating() {
        return mRating;
    }

    public PromoBanner setRating(float rating) {
        mRating = rating;
        return this;
    }

    public float getLevel() {
        return mLevel;
    }

    public PromoBanner setLevel(float level) {
        mLevel = level;
        return this;
    }

    public String getViewingRating() {
        return mViewingRating;
    }

    public PromoBanner setViewingRating(String viewingRating) {
        mViewingRating = viewingRating;
        return this;
    }

    public PromoBanner setType(int type) {
        mType = type;
        return this;
    }

    public int getType() {
        return mType;
    }

    /**
     * Compares against TYPE_MOVIE (0), so exactly one of the two checks is true only while the
     * type is 0 or 1.
     */
    public boolean isMovie() {
        return mType == TYPE_MOVIE;
    }

    public boolean isTvSereis() {
        return mType == TYPE_TVSERIES;
    }
}
