package com.garnodor.zendator.cms.model;

import java.util.List;

/**
 * One page of the TV series list and the total count of series.
 */
public class TvSeriesList {

    private int mTotalCount;
    private int mOffset;
    private int mLimit;
    private List<TvSeries> mTvSeriesList;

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

    public List<TvSeries> getTvSeriesList() {
        return mTvSeriesList;
    }

    public void setTvSeriesList(List<TvSeries> tvSeriesList) {
        mTvSeriesList = tvSeriesList;
    }
}
