/*
 * Value object for one content item's id, title and last playing time. Its equals, hashCode and
 * toString are all built from the same three fields, so two instances holding equal values compare
 * equal and produce the same hash.
 */
package com.garnodor.zendator.cms.model;

public class ContentMetadata {
    private String mContentId;
    private String mTitle;

    /**
     * Stays -1 until a playing time is set, and that -1 takes part in equals and hashCode like any
     * other value.
     */
    private int mLastPlayingTime = -1;

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getLastPlayingTime() {
        return mLastPlayingTime;
    }

    public void setLastPlayingTime(int lastPlayingTime) {
        mLastPlayingTime = lastPlayingTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so a null argument returns false here, while subclass
        // instances pass this check.
        if (!(obj instanceof ContentMetadata)) {
            return false;
        }

        ContentMetadata o = (ContentMetadata) obj;
        // Each string is compared null-safely, so two null titles count as equal but a null and a
        // non-null title do not.
        return ((mContentId == null ? o.mContentId == null : mContentId.equals(o.mContentId)) &&
                (mTitle == null ? o.mTitle == null : mTitle.equals(o.mTitle)) &&
                mLastPlayingTime == o.mLastPlayingTime);
    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 31, counting null strings as 0; for example, with
        // both strings null and time -1 the result is 17*31*31*31 - 1 = 506447 - 1 = 506446.
        int hashCode = 17;
        hashCode = 31 * hashCode + (mContentId == null ? 0 : mContentId.hashCode());
        hashCode = 31 * hashCode + (mTitle == null ? 0 : mTitle.hashCode());
        hashCode = 31 * hashCode + mLastPlayingTime;

        return hashCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[ContentId=" + mContentId + ", Title=" + mTitle +
                ", LastPlayingTime=" + mLastPlayingTime + "]";
    }
}
