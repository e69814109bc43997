package com.zenberel.delivery.model.tests;

import java.io.Serializable;

/**
 * One answer option. More than one option of a question may be correct; the hint explains why an
 * option is right or wrong.
 */
public class Answer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long answerId;
    private final String answer;
    private final String hint;
    private final boolean correct;

    Answer(long answerId, String answer, String hint, boolean correct) {
        this.answerId = answerId;
        this.answer = answer;
        this.hint = hint;
        this.correct = correct;
    }

    public long getAnswerId() {
        return answerId;
    }

    public String getAnswer() {
        return answer;
    }

    public String getHint() {
        return hint;
    }

    public boolean isCorrect() {
        return correct;
    }
}
