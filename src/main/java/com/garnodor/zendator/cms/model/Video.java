/*
 * Base model for video content: many fields, each with a getter and a setter that returns this so
 * calls chain. Poster URLs sit in a SparseArray keyed by the portrait and landscape constants, and
 * two helpers each read one key. The class is Parcelable, but only eleven fields cross a Parcel.
 * writeToParcel and the private Parcel constructor must handle them in the same order and with the
 * same types. Theme and TvSeries override the release-year accessors with fields of their own.
 */
package com.garnodor.zendator.cms.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

/**
 * Base video model class
 */
public class Video implements Parcelable {

    /**
     * Keys into mPosterUrls. The XHDPI names below are aliases, so portrait reads key 0 and
     * landscape reads key 1.
     */
    public static final int H545 = 0;
    public static final int W1080 = 1;
    public static final int XHDPI_PORTRAIT = Video.H545;
    public static final int XHDPI_LANDSCAPE = Video.W1080;
    private String mId;
    private String mTitle;
    private String mEnglishTitle;
    private String mProductId;
    private String mIntro;
    private int mReleaseYear;
    private int mRunningTime;
    private int mAgeRating;
    private float mRating;
    private String mCountry;
    private String mDirector;
    private String mActors;
    private List<String> mGenres;
    private String mSynopsis;
    private String mVideoThumbnailUri;
    /**
     * These three int levels are written to a Parcel; the float mLevel is not.
     */
    private int mListeningLevel;
    private int mVocabularyLevel;
    private int mGrammarLevel;
    private float mLevel;
    private int mPrice;
    private int mDiscountPrice;
    private boolean mHasPreview;
    private String mPreviewVideoUrl;
    private String mPreviewSubtitleUrl;
    /**
     * Maps a poster key to its URL. It may be null, in which case both best-poster helpers return
     * null.
     */
    private SparseArray<String> mPosterUrls;
    private String mServiceInfo;
    private String mGradeNo;
    private String mGradeSubject;
    private String mGradeSuggestive;
    private String mGradeViolence;
    private String mGradeHorror;
    private String mGradeDrug;
    private String mGradeLine;
    private String mGradeCopy;
    private String mRelateContentType;
    private String mRelateContentId;
    private String mCreateYear;
    private String mCreateMonth;

    /**
     * Only this constructor sets the relate defaults. The Parcel constructor skips it, so a Video
     * read back from a Parcel has a null relate type and id.
     */
    public Video() {
        mRelateContentType = "N";
        mRelateContentId = "";
    }

    public String getRelateContentType() {
        return mRelateContentType;
    }

    public Video setRelateContentType(String contentType) {
        mRelateContentType = contentType;
        return this;
    }

    public String getRelateContentId() {
        return mRelateContentId;
    }

    public Video setRelateContentId(String contentId) {
        mRelateContentId = contentId;
        return this;
    }

    public String getGradeNo() {
        return mGradeNo;
    }

    public Video setGradeNo(String gradeNo) {
        mGradeNo = gradeNo;
        return this;
    }

    public String getCreateYear() {
        return mCreateYear;
    }

    public Video setCreateYear(String createYear) {
        mCreateYear = createYear;
        return this;
    }

    public String getCreateMonth() {
        return mCreateMonth;
    }

    public Video setCreateMonth(String createMonth) {
        mCreateMonth = createMonth;
        return this;
    }

    public String getGradeSubject() {
        return mGradeSubject;
    }

    public Video setGradeSubject(String gradeSubject) {
        mGradeSubject = gradeSubject;
        return this;
    }

    public String getGradeSuggestive() {
        return mGradeSuggestive;
    }

    public Video setGradeSuggestive(String gradeSuggestive) {
        mGradeSuggestive = gradeSuggestive;
        return this;
    }

    public String getGradeViolence() {
        return mGradeViolence;
    }

    public Video setGradeViolence(String gradeViolence) {
        mGradeViolence = gradeViolence;
        return this;
    }

    public String getGradeHorror() {
        return mGradeHorror;
    }

    public Video setGradeHorror(String gradeHorror) {
        mGradeHorror = gradeHorror;
        return this;
    }

    public String getGradeDrug() {
        return mGradeDrug;
    }

    public Video setGradeDrug(String gradeDrug) {
        mGradeDrug = gradeDrug;
        return this;
    }

    public String getGradeLine() {
        return mGradeLine;
    }

    public Video setGradeLine(String gradeLine) {
        mGradeLine = gradeLine;
        return this;
    }

    public String getGradeCopy() {
        return mGradeCopy;
    }

    public Video setGradeCopy(String gradeCopy) {
        mGradeCopy = gradeCopy;
        return this;
    }

    /**
     * The id that Theme exposes as content id and TvSeries as season id; it is not written to a
     * Parcel.
     */
    public String getId() {
        return mId;
    }

    public Video setId(String id) {
        mId = id;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public Video setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getEnglishTitle() {
        return mEnglishTitle;
    }

    public Video setEnglishTitle(String englishTitle) {
        mEnglishTitle = englishTitle;
        return this;
    }

    public String getProductId() {
        return mProductId;
    }

    public Video setProductId(String productId) {
        mProductId = productId;
        return this;
    }

    public String getIntro() {
        return mIntro;
    }

    public Video setIntro(String intro) {
        mIntro = intro;
        return this;
    }

    public int getReleaseYear() {
        return mReleaseYear;
    }

    public Video setReleaseYear(int releaseYear) {
        mReleaseYear = releaseYear;
        return this;
    }

    public int getRunningTime() {
        return mRunningTime;
    }

    public Video setRunningTime(int runningTime) {
        mRunningTime = runningTime;
        return this;
    }

    public int getAgeRating() {
        return mAgeRating;
    }

    public Video setAgeRating(int ageRating) {
        mAgeRating = ageRating;
        return this;
    }

    public float getRating() {
        return mRating;
    }

    public Video setRating(float rating) {
        mRating = rating;
        return this;
    }

    public String getCountry() {
        return mCountry;
    }

    public Video setCountry(String country) {
        mCountry = country;
        return this;
    }

    public String getDirector() {
        return mDirector;
    }

    public Video setDirector(String director) {
        mDirector = director;
        return this;
    }

    public String getActors() {
        return mActors;
    }

    public Video setActors(String actors) {
        mActors = actors;
        return this;
    }

    public List<String> getGenres() {
        return mGenres;
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public Video setGenres(List<String> genres) {
        mGenres = genres;
        return this;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public Video setSynopsis(String synopsis) {
        mSynopsis = synopsis;
        return this;
    }

    public String getVideoThumbnailUri() {
        return mVideoThumbnailUri;
    }

    public Video setVideoThumbnailUri(String thumbnailUri) {
        mVideoThumbnailUri = thumbnailUri;
        return this;
    }

    public float getLevel() {
        return mLevel;
    }

    public Video setLevel(float level) {
        mLevel = level;
        return this;
    }

    public int getListeningLevel() {
        return mListeningLevel;
    }

    public Video setListeningLevel(int listeningLevel) {
        mListeningLevel = listeningLevel;
        return this;
    }

    public int getVocabularyLevel() {
        return mVocabularyLevel;
    }

    public Video setVocabularyLevel(int vocabularyLevel) {
        mVocabularyLevel = vocabularyLevel;
        return this;
    }

    public int getGrammarLevel() {
        return mGrammarLevel;
    }

    public Video setGrammarLevel(int grammarLevel) {
        mGrammarLevel = grammarLevel;
        return this;
    }

    public int getPrice() {
        return mPrice;
    }

    public Video setPrice(int price) {
        mPrice = price;
        return this;
    }

    public int getDiscountPrice() {
        return mDiscountPrice;
    }

    public Video setDiscountPrice(int discountPrice) {
        mDiscountPrice = discountPrice;
        return this;
    }

    public SparseArray<String> getPosterUrls() {
        return mPosterUrls;
    }

    /**
     * Keeps the caller's SparseArray, not a copy, so later puts into it change what the poster
     * helpers return.
     */
    public Video setPosterUrls(SparseArray<String> posterUrls) {
        mPosterUrls = posterUrls;
        return this;
    }

    /**
     * Returns the URL under key 0, or null when no map is set or the map has no entry for that
     * key. Example: a map holding only key 1 gives null here, while getBestLandscapePosterUrl
     * returns that key's URL.
     */
    public String getBestPortraitPosterUrl() {
        if (mPosterUrls != null) {
            return mPosterUrls.get(Video.XHDPI_PORTRAIT);
        } else {
            return null;
        }
    }

    /**
     * Same as the portrait helper but reads key 1.
     */
    public String getBestLandscapePosterUrl() {
        if (mPosterUrls != null) {
            return mPosterUrls.get(Video.XHDPI_LANDSCAPE);
        } else {
            return null;
        }
    }

    public String getServiceInfo() {
        return mServiceInfo;
    }

    public Video setServiceInfo(String serviceInfo) {
        mServiceInfo = serviceInfo;
        return this;
    }

    public String getPreviewVideoUrl() {
        return mPreviewVideoUrl;
    }

    public Video setPreviewVideoUrl(String previewVideoUrl) {
        mPreviewVideoUrl = previewVideoUrl;
        return this;
    }

    public String getPreviewSubtitleUrl() {
        return mPreviewSubtitleUrl;
    }

    public Video setPreviewSubtitleUrl(String previewSubtitleUrl) {
        mPreviewSubtitleUrl = previewSubtitleUrl;
        return this;
    }

    public boolean getHasPreview() {
        return mHasPreview;
    }

    public Video setHasPreview(boolean hasPreview) {
        mHasPreview = hasPreview;
        return this;
    }

    /**
     * Returns 0 because none of the written fields holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eleven fields in a fixed order and ignores flags. The private constructor reads them
     * back in exactly this order and type, so a change must be made in both places, or every later
     * value is read from the wrong position. Id, genres, prices, posters, grades, relate fields
     * and the rest are not written and come back as null, 0 or false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTitle);
        out.writeInt(mReleaseYear);
        out.writeInt(mRunningTime);
        out.writeString(mDirector);
        out.writeString(mActors);
        out.writeString(mSynopsis);
        out.writeString(mVideoThumbnailUri);
        out.writeFloat(mRating);
        out.writeInt(mListeningLevel);
        out.writeInt(mVocabularyLevel);
        out.writeInt(mGrammarLevel);
    }

    /**
     * Rebuilds instances through the private Parcel constructor, so what comes back is always a
     * plain Video.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {

        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        // Returns an array of the given size whose slots are all null.
        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /**
     * Reads fields in the order and types writeToParcel wrote them; one mismatch shifts every
     * value after it.
     */
    private Video(Parcel in) {
        mTitle = in.readString();
        mReleaseYear = in.readInt();
        mRunningTime = in.readInt();
        mDirector = in.readString();
        mActors = in.readString();
        mSynopsis = in.readString();
        mVideoThumbnailUri = in.readString();
        mRating = in.readFloat();
        mListeningLevel = in.readInt();
        mVocabularyLevel = in.readInt();
        mGrammarLevel = in.readInt();
    }

}
