/*
 * Holds one subtitle line: its start time in milliseconds plus English and Korean text. The
 * constructor and the setConvert setters pass text through convert, while the plain setters store
 * it as given. compareTo sorts items by start time, ascending.
 */
package com.garnodor.zendator.ui.tvseries;

public class KeyExpressionListItem implements Comparable<KeyExpressionListItem> {

	private int mStartTimeMillis;
	private String mEnglishSubtitle;
	private String mKoreanSubtitle;

	public KeyExpressionListItem() {
	}

	public KeyExpressionListItem(int startTimeMillis, String englishSubtitle,
			String koreanSubtitle) {
		mStartTimeMillis = startTimeMillis;
		mEnglishSubtitle = convert(englishSubtitle);
		mKoreanSubtitle = convert(koreanSubtitle);
	}

	public int getStartTimeMillis() {
		return mStartTimeMillis;
	}

	public void setStartTimeMillis(int startTimeMillis) {
		mStartTimeMillis = startTimeMillis;
	}

	public String getEnglishSubtitle() {
		return mEnglishSubtitle;
	}

	public String convert(String text) {
		return text.replaceAll(",", "")
				.replaceAll("<i>", "").replaceAll("</i>", "")
				.replaceAll("<SYNC Start=000000>", "")
				.replaceAll("</SYNC>", "").replaceAll("&nbsp;", "")
				.replaceAll("<song>", "").replaceAll("</song>", "")
				.replaceAll("<P Class=en-us>", "")
				.replaceAll("<P Class=ko>", "").replaceAll("</P>", "")
				.replaceAll("-", " ")
				.replaceAll("<br>", " ").replaceAll("\\s+", " ").trim();
	}

	public void setEnglishSubtitle(String englishSubtitle) {
		mEnglishSubtitle = englishSubtitle;
	}

	public void setConvertEnglishSubtitle(String englishSubtitle) {
		mEnglishSubtitle = convert(englishSubtitle);
	}

	public String getKoreanSubtitle() {
		return mKoreanSubtitle;
	}

	public void setKoreanSubtitle(String koreanSubtitle) {
		mKoreanSubtitle = koreanSubtitle;
	}

	public void setConvertKoreanSubtitle(String koreanSubtitle) {
		mKoreanSubtitle = convert(koreanSubtitle);
	}

	@Override
	public int compareTo(KeyExpressionListItem rhs) {
		// A null argument makes this item sort after it.
		if (rhs == null) {
			return 1;
		} else {
			if (mStartTimeMillis > rhs.mStartTimeMillis) {
				return 1;
			} else if (mStartTimeMillis < rhs.mStartTimeMillis) {
				return -1;
			}
			return 0;
		}
	}
}
