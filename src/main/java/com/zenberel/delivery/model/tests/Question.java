/*
 * Value object for one question of a parsed quiz: its id and text, the theory page shown before
 * it, and its answer options in order. Only code in this package can create one. Callers read it
 * through getters.
 */
package com.zenberel.delivery.model.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One quiz question with the theory page shown before it.
 */
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long questionId;
    private final String text;
    private final String theoryTitle;
    private final String theoryText;
    /**
     * The constructor keeps the list it is given rather than a copy of it.
     */
    private final ArrayList<Answer> answers;

    Question(long questionId, String text, String theoryTitle, String theoryText, ArrayList<Answer> answers) {
        this.questionId = questionId;
        this.text = text;
        this.theoryTitle = theoryTitle;
        this.theoryText = theoryText;
        this.answers = answers;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getText() {
        return text;
    }

    public String getTheoryTitle() {
        return theoryTitle;
    }

    public String getTheoryText() {
        return theoryText;
    }

    public List<Answer> getAnswers() {
        // Returns a read-only view rather than a copy. Callers cannot change the answers, but
        // later changes to the stored list would still show through it.
        return Collections.unmodifiableList(answers);
    }
}
