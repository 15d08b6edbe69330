/*
 * Holds one subtitle sentence with its category, id, meaning text and favorite flag, and orders
 * sentences by their start time in milliseconds.
 */
package com.garnodor.zendator.ui.mypage;

public class Sentence implements Comparable<Sentence> {
	/**
	 * Only the setter assigns this field, so sentences built by the constructors start at 0 and
	 * sort together until a time is set.
	 */
	private int startTimeMillis;
	private int category;
	private int id;
	private String sentence;
	private String meaning;
	private boolean isFavorite;

	
	public Sentence(){
	}
	
	public Sentence(Sentence sentence) {
	}
	
	public Sentence(int category, int id,String sentence, String meaning){
		this.category = category;
		this.id = id;
		this.sentence = sentence;
		this.meaning = meaning;
	}
	
	public Sentence(int category, int id,String sentence, String meaning,boolean isFavorite){
		this.category = category;
		this.id = id;
		this.sentence = sentence;
		this.meaning = meaning;
		this.isFavorite = isFavorite;
	}

	public int getStartTimeMillis() {
		return startTimeMillis;
	}

	public void setStartTimeMillis(int startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public int getCategory() {
		return category;
	}

	public int getId() {
		return id;
	}
	
	public void setSentence(String sentence){
		this.sentence = sentence;
	}
	
	public void setMeaning(String meaning){
		this.meaning = meaning;
	}
	
	public String getSentence(){
		return sentence;
	}
	
	public String getMeaning(){
		return meaning;
	}
	
	public void setFavorite(boolean isFavorite){
		this.isFavorite = isFavorite;
	}
	
	public boolean isFavorite(){
		return isFavorite;
	}
	@Override
	public int compareTo(Sentence another) {
		if (another == null)
			return 1;
		return startTimeMillis > another.startTimeMillis ? 1 : startTimeMillis < another.startTimeMillis ? -1 : 0;
	}
}
