package com.garnodor.zendator.cms.model;

import java.util.List;

/**
 * One page of the movie list and the total count of movies.
 */
public class MovieList {

    private int mTotalCount;
    private int mOffset;
    private int mLimit;
    private List<Movie> mMovieList;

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

    public List<Movie> getMovieList() {
        return mMovieList;
    }

    public void setMovieList(List<Movie> movieList) {
        mMovieList = movieList;
    }
}
