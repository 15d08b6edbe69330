package com.garnodor.zendator.ui.mypage;

/**
 * A content the user studies: its order number, content id, title and key-expression subtitle url.
 */
public class StudyCategory {
	private int no;
	private String id;
	private String title;
	private String keyExpressionUrl;

	public StudyCategory(int no, String id, String title, String keyExpressionUrl) {
		this.no = no;
		this.id = id;
		this.title = title;
		this.keyExpressionUrl = keyExpressionUrl;
	}

	public int getNo() {
		return no;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
