/*
 * Serializable, mutable holder for one quiz question: its id, trait name, question text, image and
 * icon resource ids, and an integer state. All fields are set together by the single constructor
 * and can be changed one by one through setters.
 */
package com.zenmenia;

import java.io.Serializable;

public class QuizTrait implements Serializable {

    private String questionId;
    private String traitName;
    private String questionText;
    private int questionImageResId;
    private int questionIconResId;

    /**
     * The 0 initializer never remains, because the only constructor always overwrites it with its
     * state argument.
     */
    private int state = 0;

    /**
     * No argument is checked, so null strings and any integers are stored exactly as given.
     */
    public QuizTrait(String questionId, String traitName, String questionText, int questionImageResId, int questionIconResId, int state) {

        this.questionId = questionId;
        this.traitName = traitName;
        this.questionText = questionText;
        this.questionImageResId = questionImageResId;
        this.questionIconResId = questionIconResId;
        this.state = state;
    }

    public int getQuestionIconResId() {
        return questionIconResId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public int getQuestionImageResId() {
        return questionImageResId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public int getState() {
        return state;
    }

    public String getTraitName() {
        return traitName;
    }

    public void setQuestionIconResId(int questionIconResId) {
        this.questionIconResId = questionIconResId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionImageResId(int questionImageResId) {
        this.questionImageResId = questionImageResId;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    /**
     * Accepts any int, since the class defines no range or named values for state.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setTraitName(String traitName) {
        this.traitName = traitName;
    }
}
