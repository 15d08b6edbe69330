/*
 * Turns a subtitle into a sentence with one word chosen as the blank. init strips a trailing
 * non-letter, splits the text into words and then calls setEmptyWord. The blank is either a random
 * word of the sentence or one of two given candidate words, matched back to its word index.
 * indexOfEmptyWord then finds the blank's character offset in the stored English subtitle.
 */
package com.garnodor.zendator.ui.mypage;

import android.util.Log;

import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;

import java.util.HashMap;
import java.util.Map;

public class SentenceFill extends KeyExpressionListItem{
	private String[] excludeString={"i","you","she","he","they","am","are","was","were","an","a","the"};
	
	/**
	 * Number of candidate blank words passed to the five-argument constructor.
	 */
	private final int EMPTY_WORD=2;
	
	private String[] empty=new String[EMPTY_WORD];

	private int emptyIndex;
	
	private String emptyWord;
	
	private String[] words;
	
	/**
	 * Word indices that are keys in this map are never returned by randomEmptyIndex.
	 */
	private Map<Integer, Boolean> excludes=new HashMap<Integer, Boolean>();
	
	public SentenceFill(int startTime, String englishSub, String koreanSub) {
		super(startTime, englishSub, koreanSub);
		init(englishSub, koreanSub, false);
	}
	
	public SentenceFill(int startTime, String englishSub, String koreanSub,String emptyOne,String emptyTwo) {
		super(startTime, englishSub, koreanSub);
		// Candidates are trimmed and lowercased, because setEmptyWord compares them with
		// lowercased words.
		empty[0]=emptyOne.trim().toLowerCase();
		empty[1]=emptyTwo.trim().toLowerCase();
		init(englishSub, koreanSub,true);
	}
	public SentenceFill(KeyExpressionListItem keyExpressionListItem) {
		super(keyExpressionListItem.getStartTimeMillis(), keyExpressionListItem.getEnglishSubtitle(), keyExpressionListItem.getKoreanSubtitle());
		init(keyExpressionListItem.getEnglishSubtitle(), keyExpressionListItem.getKoreanSubtitle(), false);
	}

	public void init(String englishSub, String koreanSub,boolean isRandomIndex){
		// englishSub must be non-empty or substring throws. replace removes every occurrence of
		// the last character, not only the final one: "How are you?" becomes "How are you", and
		// "Yes. No." becomes "Yes No".
		String checkSpecialWord = englishSub.substring(englishSub.length()-1, englishSub.length());
		if(!checkSpecialWord.matches("[a-zA-Z]")){
			englishSub = englishSub.replace(checkSpecialWord, "");					}
		
		// Splitting on single spaces means two spaces in a row produce an empty word.
		words = englishSub.split(" ");
		setKoreanSubtitle(koreanSub);
		setEnglishSubtitle(englishSub);
		setEmptyWord(isRandomIndex);
	}

	/**
	 * Draws uniformly from 0 to wordsCnt - 1 and retries until the index is not a key of excludes.
	 */
	public int randomEmptyIndex(int wordsCnt){
		synchronized (this) {
			int index;
			for(;;){
				index=(int)(Math.random()*wordsCnt);
				if(!excludes.containsKey(index)){
				Log.v("devlog", "exit num = "+index);
				break;
				}
			}
			return index;
			}
	}
	
	public void setEmptyWord(boolean isRandomIndex){
		synchronized (this) {
			if(isRandomIndex){
				// First chooses which of the two candidates becomes the blank; the loop below then
				// replaces this 0 or 1 with that candidate's word index.
				emptyIndex=randomEmptyIndex(EMPTY_WORD);
				// The match ignores case and punctuation around the word. If no word
				// matches, emptyIndex keeps the 0 or 1 drawn above.
				emptyWord=empty[emptyIndex];
				for(int i=0; i<words.length;i++){
					String word=words[i].toLowerCase();
					if(word.equals(emptyWord) || word.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "").equals(emptyWord)){
						emptyIndex = i;
						break;
					}
				}
			}else{
				emptyIndex=randomEmptyIndex(words.length);
				// Any word can become the blank, and punctuation inside it stays, so "don't" stays
				// "don't".
				emptyWord=words[emptyIndex].toLowerCase().trim();
				}
			}
		}

	public String getEmptyWord(){
		return emptyWord;
	}

	public String[] getWords(){
		return words;
	}
	
	public int getEmptyIndex(){
		return emptyIndex;
	}
	
	/**
	 * Adds each earlier word's length plus one for its space. For example, with words "I", "like",
	 * "tea" and the blank at index 2, start is 2 + 5 = 7, so the offset is 7. If the index is out
	 * of range or the word does not contain the blank, it falls back to the first match in the
	 * whole lowercased subtitle, which gives -1 when there is none.
	 */
	public int indexOfEmptyWord(){
		if(emptyIndex<words.length){
			int start=0;
			for(int i=0;i<emptyIndex;i++){
				start+=words[i].length()+1;
			}
			int inWord=words[emptyIndex].toLowerCase().indexOf(emptyWord);
			if(inWord>=0){
				return start+inWord;
			}
		}
		return getEnglishSubtitle().toLowerCase().indexOf(emptyWord);
	}
}
