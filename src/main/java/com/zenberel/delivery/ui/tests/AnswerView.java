/*
 * Shows one answer choice for a quiz question: a checkbox, the answer text, and a hint with a
 * divider that can be hidden, all bound to an Answer model. Child views are looked up in
 * onFinishInflate, so the view only works when it is inflated from a layout that contains those
 * ids. setAnswer and the other setters rely on that lookup having already run. Grading compares
 * the checkbox state with the answer's correctness.
 */
package com.zenberel.delivery.ui.tests;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.tests.Answer;

public class AnswerView extends LinearLayout {

    private TextView hintTextView;
    private TextView answerTextView;
    private CheckBox checkbox;
    private View dividerView;
    private Answer answer;
    /**
     * Gates the text-tap toggle; setSelectable also disables the checkbox itself, so both ways of
     * changing the selection follow this flag.
     */
    private boolean selectable = true;

    public AnswerView(Context context) {
        super(context);
    }

    public AnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        hintTextView = (TextView) findViewById(R.id.hintTextView);
        answerTextView = (TextView) findViewById(R.id.answerTextView);
        checkbox = (CheckBox) findViewById(R.id.checkBox);
        dividerView = findViewById(R.id.divider);

        // Tapping the answer text acts like tapping the checkbox, so a listener set through
        // setListener also fires for text taps.
        answerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectable) {
                    checkbox.setChecked(!checkbox.isChecked());
                }
            }
        });
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
        hintTextView.setText(answer.getHint());
        answerTextView.setText(answer.getAnswer());
    }

    public void setOpened(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
            hintTextView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
            hintTextView.setVisibility(GONE);
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        checkbox.setEnabled(selectable);
    }


    public void setListener(CompoundButton.OnCheckedChangeListener listener) {
        checkbox.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        checkbox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkbox.isChecked();
    }

    public boolean isCorrect() {
        return answer.isCorrect();
    }

    /**
     * True when the checkbox matches the answer's correctness. A wrong answer left unchecked
     * counts as answered correctly, while a correct answer left unchecked does not.
     */
    public boolean isAnsweredCorrect() {
        return isChecked() == answer.isCorrect();
    }

    /**
     * Takes a color resource id, not a color value, and resolves it through the context's
     * resources.
     */
    public void setTextColor(int colorRes) {
        answerTextView.setTextColor(getContext().getResources().getColor(colorRes));
    }

    public void setIncorrectCheckBox() {
        checkbox.setButtonDrawable(R.drawable.btn_check_on_holo_red);
    }

    public Answer getAnswer() {
        return answer;
    }
}
