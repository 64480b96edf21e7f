package com.welbenia.goodfeet.models;

/**
 * One question and its answer, as shown in the profile and questionnaire lists.
 */
public class QA {

    private String question;
    private String answer;

    public QA() {

    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
