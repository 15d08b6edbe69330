/*
 * Holds one subtitle entry, with its English text, its Korean text and its start time in
 * milliseconds. Items order by start time, so sorting a list of them puts the entries in
 * start-time order.
 */
package com.garnodor.zendator.ui.movie;

public class KeyExpressionListItem implements Comparable<KeyExpressionListItem> {
	private int mStartTimeMillis;
	private String mEnglishSubtitle;
	private String mKoreanSubtitle;

	public int getStartTimeMillis() {
		return mStartTimeMillis;
	}
	
	public void setStartTimeMillis(int startTimeMillis) {
		mStartTimeMillis = startTimeMillis;
	}
	
	public String getEnglishSubtitle() {
		return mEnglishSubtitle;
	}
	
	public void setEnglishSubtitle(String englishSubtitle) {
		mEnglishSubtitle = englishSubtitle;
	}
	
	public String getKoreanSubtitle() {
		return mKoreanSubtitle;
	}
	
	public void setKoreanSubtitle(String koreanSubtitle) {
		mKoreanSubtitle = koreanSubtitle;
	}

	/**
	 * Uses explicit branches rather than subtracting the two times, which could overflow int when
	 * the values are far apart; a null argument ranks below any item.
	 */
	@Override
	public int compareTo(KeyExpressionListItem another) {
		if (another == null) return 1;

		int thisTime = mStartTimeMillis;
		int anotherTime = another.mStartTimeMillis;

		if (thisTime > anotherTime) {
			return 1;
		} else if (thisTime < anotherTime) {
			return -1;
		} else {
			return 0;
		}
	}
}
