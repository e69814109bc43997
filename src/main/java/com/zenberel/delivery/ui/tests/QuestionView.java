/*
 * Builds a question screen in code: a bold title TextView followed by one inflated AnswerView for
 * each answer of the given Question. setQuestion must be called before the other methods, which
 * all work on the answerViews list it fills. That list mirrors the answer child views in display
 * order. A question counts as correct only when every answer view matches its answer's
 * correctness, and that result drives the highlighting of wrong choices.
 */
package com.zenberel.delivery.ui.tests;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.tests.Answer;
import com.zenberel.delivery.model.tests.Question;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.List;

public class QuestionView extends LinearLayout {

    private TextView questionTextView;
    private Question question;
    private List<AnswerView> answerViews = new ArrayList<AnswerView>();

    public QuestionView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        questionTextView = new TextView(context);
        setOrientation(LinearLayout.VERTICAL);
        int paddingTop = (int) context.getResources().getDimension(R.dimen.question_padding_top);
        int paddingSide = (int) context.getResources().getDimension(R.dimen.question_padding_side);

        setPadding(paddingSide, paddingTop, paddingSide, 0);

        // The dimension is read in pixels and converted with DIPConvertor.pxtodp before it is
        // passed to setTextSize, which interprets the number in scaled units.
        questionTextView.setTextSize(DIPConvertor.pxtodp((int) context.getResources().getDimension(R.dimen.question_text_size)));
        questionTextView.setTypeface(null, Typeface.BOLD);
    }

    public void setQuestion(Question question) {
        this.question = question;
        buildView();
    }

    /**
     * Clearing both the children and the list lets setQuestion be called again without leftover
     * answers; the title is re-added first so it stays on top.
     */
    private void buildView() {
        removeAllViews();
        answerViews.clear();
        addView(questionTextView);
        questionTextView.setText(question.getText());
        for (Answer answer : question.getAnswers()) {
            // Inflated with no parent, so the layout's root must be an AnswerView for the cast to
            // succeed and for its onFinishInflate lookup to run.
            AnswerView answerView = (AnswerView) inflate(getContext(), R.layout.answer_view, null);
            answerView.setAnswer(answer);

            answerViews.add(answerView);
            addView(answerView);
        }
    }

    public void setHintsVisibility(boolean visibility) {
        for (AnswerView answerView : answerViews) {
            answerView.setOpened(visibility);
        }
    }

    /**
     * Only wrong selections are marked: a checked answer that is not correct gets the incorrect
     * text color and the red checkbox drawable. Correct answers the user missed keep their normal
     * look.
     */
    public void setAnsweredBackground() {
        if (!isCorrect()) {
            for (AnswerView answerView : answerViews) {
                if (answerView.isChecked() && !answerView.isAnsweredCorrect()) {
                    answerView.setTextColor(R.color.text_answer_incorrect);
                    if (answerView.isChecked()) {
                        answerView.setIncorrectCheckBox();
                    }
                }
            }
        }
    }

    public void whiteout() {
        for (AnswerView view : answerViews) {
            view.setTextColor(R.color.black);
        }
    }

    public void setSelectionEnabled(boolean enabled) {
        for (AnswerView answerView : answerViews) {
            answerView.setSelectable(enabled);
        }
    }

    /**
     * Returns true for a question with no answers, since the loop has nothing to reject.
     */
    public boolean isCorrect() {
        for (AnswerView answerView : answerViews) {
            if (!answerView.isAnsweredCorrect()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the ids of checked answers in display order; with none checked the array is empty,
     * not null.
     */
    public Long[] getCurrentAnswers() {
        List<Long> currentAnswers = new ArrayList<Long>();
        for (AnswerView answerView : answerViews) {
            if (answerView.isChecked()) {
                currentAnswers.add(answerView.getAnswer().getAnswerId());
            }
        }

        Long[] res = new Long[currentAnswers.size()];
        currentAnswers.toArray(res);
        return res;
    }
}
