/*
 * Runs one quiz screen: it loads the test for the quiz code passed in the intent, then walks the
 * user through its questions one at a time. Each question is first shown as theory and then as a
 * selectable QuestionView. The State field decides what the done button does, while QuestionState
 * picks whether the theory or the question panel is visible; refreshButtons combines the two
 * whenever either changes. A submitted answer is graded locally and logged to the server in the
 * background. It then unlocks the next question, forces a restart of the same one, or, after the
 * last question, reports completion; leaving midway asks for confirmation and reports the question
 * reached.
 */
package com.zenberel.delivery.ui.tests;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.model.tests.Question;
import com.zenberel.delivery.model.tests.Test;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity implements TestLoadTask.OnTestLoadListener {
    /**
     * Intent keys written by startTestActivity and read back in onCreate.
     */
    private static final String EXTRA_QUIZ_TYPE = "EXTRA_QUIZ_TYPE";
    private static final String EXTRA_QUIZ_CODE = "EXTRA_QUIZ_CODE";
    /**
     * Bound to the main looper so the delayed motivation-dialog dismissal runs on the UI thread.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private User currentUser;

    private FrameLayout testContainer;

    private RelativeLayout progressBarContainer;

    private TestLoadTask testLoadTask;
    private QuestionView questionView;
    private Test test;
    private TextView theoryText;
    private TextView theoryTitle;

    /**
     * Zero-based index into test.getQuestions(), changed only by the next-question action.
     * setQuestion, isLastQuestion, logAnswers, sendLeaveTest and updateTitle all read it.
     */
    private int currentQuestion;

    private View theoryContainer;

    private View testRootView;

    private TextView forwardTextView;
    private TextView backTextView;

    private Button doneButton;
    private TextView customTitle;
    private ActivityBar activityBar;

    private String quizCode;
    /**
     * Limits the motivation dialog to one showing per activity instance, even when a question is
     * restarted.
     */
    private boolean motivationDialogShowed = false;
    /**
     * Starts at THEORY so a question opens on its explanation; setQuestion resets it to THEORY for
     * every question.
     */
    private QuestionState questionState = QuestionState.THEORY;
    /**
     * Set by setQuestion before the refreshButtons calls it makes; the done button's click handler
     * dispatches on it.
     */
    private State state;
    private QuizType quizType;

    /**
     * Chooses the success message after the test is completed; REGULAR keeps the default passed
     * message.
     */
    public enum QuizType {
        REGULAR, TIMED, BUYOUT
    }

    /**
     * NEXT_QUESTION and RESTART are entered after an answer is checked. QUESTION and DONE_TEST are
     * set by setQuestion for a question not yet answered, DONE_TEST marking the last one.
     */
    private enum State {
        NEXT_QUESTION, QUESTION, RESTART, DONE_TEST
    }

    private enum QuestionState {
        QUESTION, THEORY
    }

    /**
     * The type travels as its ordinal, so onCreate maps it back by position in QuizType.values().
     */
    public static void startTestActivity(Activity currentActivity, String quizCode, QuizType quizType) {
        Intent intent = new Intent(currentActivity, TestActivity.class);
        intent.putExtra(EXTRA_QUIZ_CODE, quizCode);
        intent.putExtra(EXTRA_QUIZ_TYPE, quizType.ordinal());
        currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);

        quizCode = getIntent().getStringExtra(EXTRA_QUIZ_CODE);
        // A missing type falls back to REGULAR.
        if (getIntent().hasExtra(EXTRA_QUIZ_TYPE)) {
            quizType = QuizType.values()[getIntent().getIntExtra(EXTRA_QUIZ_TYPE, 0)];
        } else {
            quizType = QuizType.REGULAR;
        }

        // Without a quiz code there is nothing to load, so the activity closes before any view is
        // looked up or the test is requested.
        if (TextUtils.isEmpty(quizCode)) {
            finish();
            return;
        }

        testContainer = (FrameLayout) findViewById(R.id.testContainer);

        doneButton = (Button) findViewById(R.id.doneButton);
        progressBarContainer = (RelativeLayout) findViewById(R.id.progressBarContainer);

        activityBar = (ActivityBar) findViewById(R.id.activityBar);

        theoryContainer = findViewById(R.id.theoryContainer);
        theoryText = (TextView) findViewById(R.id.theoryText);
        theoryTitle = (TextView) findViewById(R.id.theoryTitle);

        forwardTextView = (TextView) findViewById(R.id.forwardButton);
        backTextView = (TextView) findViewById(R.id.backButton);

        testRootView = findViewById(R.id.testRootView);

        customTitle = (TextView) findViewById(R.id.customTitle);

        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuestionState(QuestionState.THEORY);
            }
        });

        forwardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuestionState(QuestionState.QUESTION);
            }
        });

        // One button serves four actions. For example, after a correct answer to index 2 of 5 the
        // state is NEXT_QUESTION, so a tap moves to index 3. After a wrong answer the state is
        // RESTART, so the same index is rebuilt with fresh, unchecked answers.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case NEXT_QUESTION:
                        currentQuestion++;
                        setQuestion(currentQuestion);
                        break;
                    case QUESTION:
                    case DONE_TEST:
                        questionDone();
                        break;
                    case RESTART:
                        // setQuestion leaves the panel on THEORY; switching to QUESTION right
                        // after sends a restarted question straight to its answers instead of the
                        // theory again.
                        setQuestion(currentQuestion);
                        setQuestionState(QuestionState.QUESTION);
                        break;
                }
            }
        });

        currentUser = AuthorizationManager.getInstance().getCurrentUser();

        activityBar.hideBackButton();
        activityBar.hideLogo();
        // A text cancel button replaces the bar's back button and routes through onBackPressed, so
        // leaving always goes through the confirmation dialog.
        TextView cancelTextView = new TextView(this);
        cancelTextView.setText(R.string.cancel);
        cancelTextView.setTextColor(getResources().getColor(R.color.white));
        cancelTextView.setGravity(Gravity.CENTER_VERTICAL);
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        cancelTextView.setPadding(DIPConvertor.dptopx(16), 0, DIPConvertor.dptopx(16), 0);
        activityBar.setCustomBackButtonVisibility(true);
        activityBar.setCustomBackButton(cancelTextView);
        activityBar.setTitle(null);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Loading starts last because loadTest and its callbacks use the views and user bound
        // above.
        loadTest();
    }

    private void setTestActive() {
        setQuestion(currentQuestion);
    }

    /**
     * Replaces the question view with a new QuestionView for the given index and resets the
     * controls: selection enabled, black text, hints hidden, theory panel first. number must equal
     * currentQuestion, because isLastQuestion and updateTitle read the field rather than the
     * parameter.
     */
    private void setQuestion(int number) {
        testContainer.removeAllViews();

        // Index 1 is the second question, so the motivation dialog appears once, when the user
        // first reaches it.
        if (number == 1 && !motivationDialogShowed) {
            showMotivationDialog();
        }
        questionView = new QuestionView(this);
        questionView.setQuestion(test.getQuestions().get(number));
        theoryText.setText(test.getQuestions().get(number).getTheoryText());
        theoryTitle.setText(test.getQuestions().get(number).getTheoryTitle());

        questionView.setHintsVisibility(false);
        testContainer.addView(questionView);

        // For example, with 5 questions only index 4 gets DONE_TEST, so its button reads as
        // finishing the test instead of a plain done.
        if (isLastQuestion()) {
            setState(State.DONE_TEST);
        } else {
            setState(State.QUESTION);
        }
        setQuestionState(QuestionState.THEORY);

        questionView.setSelectionEnabled(true);
        questionView.whiteout();
        updateTitle();
    }

    private void showMotivationDialog() {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setMessage(R.string.motivation_text);
        builder.setTitle(R.string.motivation_title);
        // Without buttons the dialog closes on its own after 5000 ms; the isShowing check skips
        // the dismissal if it has already been closed.
        builder.setHidesStandardButtons(true);
        motivationDialogShowed = true;
        final DAlertDialog dialog = new DAlertDialog(this, builder.create());
        dialog.show();
        mainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 5000);
    }

    private boolean isLastQuestion() {
        return currentQuestion == test.getQuestions().size() - 1;
    }

    private void setState(State state) {
        this.state = state;
        refreshButtons();
    }

    private void setQuestionState(QuestionState state) {
        questionState = state;
        refreshButtons();
    }

    /**
     * Applies the button label, background and minimum width for the current State. For QUESTION
     * and DONE_TEST it also switches between the theory panel (forward arrow shown, done hidden)
     * and the question panel (back arrow and done shown). NEXT_QUESTION and RESTART leave the
     * panels alone, so the just-answered question stays on screen with its hints.
     */
    private void refreshButtons() {
        switch (state) {
            case NEXT_QUESTION:
                doneButton.setText(getString(R.string.next_question));
                doneButton.setBackgroundResource(R.drawable.primary_button);
                forwardTextView.setVisibility(View.GONE);
                backTextView.setVisibility(View.GONE);
                doneButton.setMinWidth(DIPConvertor.dptopx(210));
                break;
            case QUESTION:
                doneButton.setMinWidth(DIPConvertor.dptopx(110));
                if (questionState == QuestionState.QUESTION) {
                    forwardTextView.setVisibility(View.GONE);
                    backTextView.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    if (questionView != null)
                        questionView.setVisibility(View.VISIBLE);
                    theoryContainer.setVisibility(View.GONE);
                } else if (questionState == QuestionState.THEORY) {

                    backTextView.setVisibility(View.GONE);
                    forwardTextView.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);

                    if (questionView != null)
                        questionView.setVisibility(View.GONE);
                    theoryContainer.setVisibility(View.VISIBLE);

                }
                doneButton.setText(getString(R.string.done));
                doneButton.setBackgroundResource(R.drawable.primary_button);
                break;
            case DONE_TEST:
                doneButton.setMinWidth(DIPConvertor.dptopx(150));
                doneButton.setText(getString(R.string.done_test));
                doneButton.setBackgroundResource(R.drawable.primary_button);

                if (questionState == QuestionState.QUESTION) {
                    forwardTextView.setVisibility(View.GONE);
                    backTextView.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    if (questionView != null)
                        questionView.setVisibility(View.VISIBLE);
                    theoryContainer.setVisibility(View.GONE);
                } else if (questionState == QuestionState.THEORY) {
                    backTextView.setVisibility(View.GONE);
                    forwardTextView.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);

                    if (questionView != null)
                        questionView.setVisibility(View.GONE);
                    theoryContainer.setVisibility(View.VISIBLE);
                }
                break;
            case RESTART:
                doneButton.setMinWidth(DIPConvertor.dptopx(210));
                forwardTextView.setVisibility(View.GONE);
                backTextView.setVisibility(View.GONE);
                doneButton.setText(getString(R.string.restart_test));
                // The red background marks the wrong-answer path; every other state uses the
                // primary style.
                doneButton.setBackgroundResource(R.drawable.red_button);
                break;
        }
    }

    /**
     * The next state is chosen from the grading before the selection is locked and the hints and
     * wrong-choice highlighting are shown. The chosen answers are logged whether the answer is
     * right or wrong. A correct answer on the last question starts endTest instead of moving on.
     */
    private void questionDone() {
        if (checkAnswers()) {
            if (!isLastQuestion()) {
                setState(State.NEXT_QUESTION);
            } else {
                endTest(quizCode);
            }
        } else {
            setState(State.RESTART);
        }

        logAnswers();
        questionView.setSelectionEnabled(false);

        questionView.setAnsweredBackground();
        questionView.setHintsVisibility(true);
    }

    private void logAnswers() {
        long questionId = test.getQuestions().get(currentQuestion).getQuestionId();
        final Long[] answerIds = questionView.getCurrentAnswers();
        sendAnswerToServer(questionId, answerIds);
    }

    /**
     * Fire-and-forget: the ids are sent as flat name/value pairs and failures are only logged. For
     * example, question 7 with answers 3 and 9 checked gives question_id, 7, answer_ids[0], 3,
     * answer_ids[1], 9.
     */
    private void sendAnswerToServer(final long questionId, final Long[] answerIds) {
        AsyncTask<Void, Void, Void> sendAnswerTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    List<String> args = new ArrayList<String>();
                    args.add("question_id");
                    args.add(String.valueOf(questionId));
                    for (int i = 0; i < answerIds.length; i++) {
                        args.add(String.format("answer_ids[%s]", String.valueOf(i)));
                        args.add(String.valueOf(answerIds[i]));
                    }
                    String[] array = new String[args.size()];
                    args.toArray(array);
                    Server.postRequest(Consts.Methods.SEND_QUIZ_ANSWER, currentUser, array);
                } catch (Exception e) {
                    Log.e("Failed to send test results", e);
                }
                return null;
            }
        };
        sendAnswerTask.execute();
    }

    private boolean checkAnswers() {
        return questionView.isCorrect();
    }

    /**
     * Reports the completed quiz while the progress overlay is shown; a thrown exception yields a
     * null response, which counts as failure.
     */
    private void endTest(final String quizCode) {
        AsyncTask<Void, Void, Response> endTestTask = new AsyncTask<Void, Void, Response>() {
            @Override
            protected void onPreExecute() {
                progressBarContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected Response doInBackground(Void... params) {
                Response res = null;
                try {
                    Request request = new Request(Consts.Methods.QUIZ_COMPLETED);
                    request.setUser(currentUser);
                    request.addParam("quiz_code", quizCode);
                    res = Server.sendRequest(request);
                } catch (Exception e) {
                    Log.e("Failed to send test results", e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Response response) {
                boolean success = response != null && response.isSuccessful();

                // On success the current user is refreshed along with its cached available orders,
                // and the pass is tracked.
                if (success) {
                    User user = AuthorizationManager.getInstance().getCurrentUser();
                    if (user != null) {
                        Analytics.trackPassTest(TestActivity.this, user);
                        user.update();
                        user.getCache().getAvailableOrders().update();
                    }
                }

                progressBarContainer.setVisibility(View.GONE);
                int messageRes = R.string.you_have_passed_test;
                // For example, a TIMED quiz that succeeds shows the timed-orders message, while a
                // REGULAR one keeps the default. Any failure shows the sending error instead.
                if (success) {
                    switch (quizType) {
                        case TIMED:
                            messageRes = R.string.now_you_can_get_timed_orders;
                            break;
                        case BUYOUT:
                            messageRes = R.string.now_you_can_get_buyout_orders;
                            break;
                    }
                } else {
                    messageRes = R.string.error_sending_test_pass;
                }
                Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
                messageBuilder.setMessage(messageRes);
                final boolean passed = success;
                messageBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The dialog is not cancelable, and only a successful report
                                // closes the activity; after a failure the user stays on the last
                                // question.
                                if (passed) {
                                    finish();
                                }
                            }
                        });
                DAlertDialog dialog = new DAlertDialog(TestActivity.this,
                        messageBuilder.create());
                dialog.setCancelable(false);
                dialog.show();
            }
        };
        endTestTask.execute();
    }

    /**
     * Tells the server which question the user stopped on. The request reads test and
     * currentQuestion on the background thread, and its response is discarded because the activity
     * finishes right after the task starts.
     */
    private void sendLeaveTest(final String quizCode) {
        AsyncTask<Void, Void, Response> sendLeaveTask = new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                Response res = null;
                try {
                    Question question = test.getQuestions().get(currentQuestion);
                    Request request = new Request(Consts.Methods.SET_QUIZ_LAST_QUESTION);
                    request.setUser(currentUser);
                    request.addParam("quiz_code", quizCode);
                    request.addParam("last_question_id", String.valueOf(question.getQuestionId()));
                    res = Server.sendRequest(request);
                } catch (Exception e) {
                    Log.e("Failed to send test results", e);
                }
                return res;
            }
        };
        sendLeaveTask.execute();
    }


    /**
     * Replaces the default back behaviour: the activity finishes only when the user confirms, and
     * it then reports where the test was left.
     */
    @Override
    public void onBackPressed() {
        Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
        messageBuilder.setMessage(getResources().getString(R.string.stop_test));
        messageBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendLeaveTest(quizCode);
                finish();
            }
        });
        messageBuilder.setNegativeButton(R.string.no, null);
        DAlertDialog dialog = new DAlertDialog(this, messageBuilder.create());
        dialog.show();
    }

    /**
     * The progress overlay stays visible until TestLoadTask calls onTestLoaded or onTestLoadFail
     * on this activity.
     */
    private void loadTest() {
        progressBarContainer.setVisibility(View.VISIBLE);
        testLoadTask = new TestLoadTask(currentUser, quizCode, this);
        testLoadTask.execute();
    }

    @Override
    public void onTestLoaded(Test test) {
        this.test = test;
        progressBarContainer.setVisibility(View.GONE);
        // currentQuestion is still 0 here, so the test starts from its first question.
        setTestActive();
    }

    @Override
    public void onTestLoadFail() {
        progressBarContainer.setVisibility(View.GONE);
        // Hides the whole test area and shows a non-cancelable error whose OK button closes the
        // activity, so a failed load can only end the screen.
        testRootView.setVisibility(View.GONE);
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.setMessage(R.string.error_test);
        builder.setTitle(R.string.error);
        builder.create().show();
    }

    private void updateTitle() {
        // Shows a one-based position: index 2 of a 10-question test passes "3" and "10" to the
        // format string.
        customTitle.setText(String.format(getResources().getString(R.string.question_number_format), String.valueOf(currentQuestion + 1), String.valueOf(test.getQuestions().size())));
    }
}
