package com.zenberel.delivery.model.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A quiz from GET_QUIZ: questions in the order they are asked. Built by TestUtils.parseTest.
 */
public class Test implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Question> questions;

    Test(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public List<Question> getQuestions() {
        return Collections.unmodifiableList(questions);
    }
}
