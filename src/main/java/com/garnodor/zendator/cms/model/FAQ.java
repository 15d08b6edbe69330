package com.garnodor.zendator.cms.model;

/**
 * One question of the help screen; category 1 sign-up, 2 playing, 3 payment.
 */
public class FAQ {

    private String mId;
    private int mCategory;
    private String mQuestion;
    private String mAnswer;

    public void setId(String id) {
        mId = id;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }
}
