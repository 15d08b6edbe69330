/*
 * Splits a subtitle into words after removing a trailing non-letter, using the same rule as
 * SentenceFill. At construction it builds a second array with the same words in random order. Both
 * arrays are fixed once init has run.
 */
package com.garnodor.zendator.ui.mypage;

import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;

import java.util.ArrayList;
import java.util.Random;

public class SentenceMake extends KeyExpressionListItem{
	/**
	 * Pool of word indices that have not yet been placed; mixWords fills it and then empties it.
	 */
	private ArrayList<Integer> temps = new ArrayList<Integer>();
	private int wordsCount; 
	private String[] words;
	private String[] mixWords;

	public SentenceMake(int startTime, String englishSub, String koreanSub) {
		super(startTime, englishSub, koreanSub);
		init(englishSub, koreanSub);

	}
	public SentenceMake(KeyExpressionListItem keyExpressionListItem) {
		super(keyExpressionListItem.getStartTimeMillis(), keyExpressionListItem.getEnglishSubtitle(), keyExpressionListItem.getKoreanSubtitle());
		init(keyExpressionListItem.getEnglishSubtitle(), keyExpressionListItem.getKoreanSubtitle());
	}
	public void init(String englishSub, String koreanSub){
		String checkSpecialWord = englishSub.substring(englishSub.length()-1, englishSub.length());
		if(!checkSpecialWord.matches("[a-zA-Z]")){
			englishSub = englishSub.replace(checkSpecialWord, "");					}
		words = englishSub.split(" ");
		wordsCount = words.length;
		// Sized to the word count so every slot is filled exactly once by the shuffle.
		mixWords = new String[wordsCount];
		setKoreanSubtitle(koreanSub);
		setEnglishSubtitle(englishSub);
		mixWords();
	}
	
	public String[] getWords() {
		return words;
	}
	
	public String[] getMixWords() {
		return mixWords;
	}
	
	private void mixWords() {
		for(int i=0 ; i<wordsCount ; i++){
			temps.add(i);
		}
		int k = 0;
		while(temps.size() > 0){
			Random random = new Random();
			// remove(int) removes by position and returns the stored index, so each word is placed
			// once. For example, with pool [0,1,2] a draw of 1 places words[1] and leaves [0,2].
			mixWords[k] = words[temps.remove(random.nextInt(temps.size()))];
			k++;
		}
	}

}
