package com.garnodor.zendator.cms.model;

import java.util.List;

/**
 * The contents of a theme, one page, and their total count.
 */
public class ThemeList {

    private int mTotalCount;
    private int mOffset;
    private int mLimit;
    private List<Theme> mNewWorkList;

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public List<Theme> getNewWorkList() {
        return mNewWorkList;
    }

    public void setNewWorkList(List<Theme> newWorkList) {
        mNewWorkList = newWorkList;
    }
}
