/*
 * Plain data holder for one cache-deletion list entry: content id, title, size and count, with
 * getters and setters that store values without any checks.
 */
package com.garnodor.zendator.setup;

public class CacheDeleteItem {
	private String mContentId;
	private String mTitle;
	private long mSize;
	private int mCount;

	public String getContentId() {
		return mContentId;
	}

	public void setContentId(String contentId) {
		this.mContentId = contentId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

}
