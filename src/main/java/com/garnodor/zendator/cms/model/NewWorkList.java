package com.garnodor.zendator.cms.model;

import java.util.List;

/**
 * One page of a new-work list (new, BBC, by level, search) and its total count.
 */
public class NewWorkList {

    private int mTotalCount;
    private int mOffset;
    private int mLimit;
    private List<NewWork> mNewWorkList;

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

    public List<NewWork> getNewWorkList() {
        return mNewWorkList;
    }

    public void setNewWorkList(List<NewWork> newWorkList) {
        mNewWorkList = newWorkList;
    }
}
