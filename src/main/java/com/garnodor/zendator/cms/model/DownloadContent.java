/*
 * Collects the download details for one content item: its id, title and metadata, plus at most one
 * URL for each of the five URLType values. The URLs are kept in a SparseArray keyed by the enum
 * constant's ordinal.
 */
package com.garnodor.zendator.cms.model;

import android.util.SparseArray;

public class DownloadContent {
    public enum URLType {
        VIDEO_URL,
        SUBTITLE_URL,
        KEY_SCRIPT_URL,
        PREVIEW_VIDEO_URL,
        PREVIEW_SUBTITLE_URL
    }

    private String mContentId;
    private String mTitle;
    /**
     * Keyed by URLType.ordinal(), so reordering the enum constants changes which integer key each
     * URL type uses.
     */
    private SparseArray<String> mUrls = new SparseArray<String>();
    private ContentMetadata mContentMetadata;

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

    public void setUrl(URLType urlType, String url) {
        // Setting the same type again replaces its earlier URL, so getUrlCount counts distinct
        // types, never calls.
        mUrls.put(urlType.ordinal(), url);
    }

    public String getUrl(URLType urlType) {
        // Returns null when no URL of that type has been set.
        return mUrls.get(urlType.ordinal());
    }

    public boolean hasUrl(URLType urlType) {
        // Tests for the key itself, so a type that was set to null still counts as present,
        // whereas a null check on getUrl would not.
        return mUrls.indexOfKey(urlType.ordinal()) >= 0;
    }

    public int getUrlCount() {
        return mUrls.size();
    }

    public ContentMetadata getContentMetadata() {
        return mContentMetadata;
    }

    public void setContentMetadata(ContentMetadata contentMetadata) {
        mContentMetadata = contentMetadata;
    }
}
