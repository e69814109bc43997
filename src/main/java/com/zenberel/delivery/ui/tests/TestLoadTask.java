/*
 * Runs GET_QUIZ off the main thread. doInBackground sends the quiz code for the given user and
 * parses a successful answer into a Test. onPostExecute, on the main thread, passes the result to
 * onTestLoaded, or calls onTestLoadFail when the result is null.
 */
package com.zenberel.delivery.ui.tests;

import android.os.AsyncTask;

import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.model.tests.Test;
import com.zenberel.delivery.model.tests.TestUtils;
import com.zenberel.utils.Log;

/**
 * Loads the questions of a quiz (GET_QUIZ with quiz_code) for the signed-in user and reports the
 * quiz, or the failure, on the main thread.
 */
public class TestLoadTask extends AsyncTask<Void, Void, Test> {

    /**
     * Both methods are called on the main thread, and at most one of them per run.
     */
    public interface OnTestLoadListener {
        void onTestLoaded(Test test);

        void onTestLoadFail();
    }

    private final User user;
    private final String quizCode;
    private final OnTestLoadListener listener;

    public TestLoadTask(User user, String quizCode, OnTestLoadListener listener) {
        this.user = user;
        this.quizCode = quizCode;
        this.listener = listener;
    }

    /**
     * Null when the request fails or its answer is not a usable quiz.
     */
    @Override
    protected Test doInBackground(Void... params) {
        try {
            Request request = new Request(Consts.Methods.GET_QUIZ);
            request.setUser(user);
            request.addParam("quiz_code", quizCode);
            Response response = Server.sendRequest(request);
            // A null response or an unsuccessful one is logged with its error, if any, and gives
            // null.
            if (response != null && response.isSuccessful()) {
                return TestUtils.parseTest(response.getJsonObject());
            }
            Log.e("Failed to load quiz " + quizCode + ": "
                    + (response == null ? null : response.getError()));
        } catch (Exception e) {
            // Any exception, including one thrown while parsing the quiz, is logged and ends as a
            // failure.
            Log.e("Failed to load quiz " + quizCode, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Test test) {
        // Without a listener the result is simply dropped.
        if (listener != null) {
            if (test != null) {
                listener.onTestLoaded(test);
            } else {
                listener.onTestLoadFail();
            }
        }
    }
}
