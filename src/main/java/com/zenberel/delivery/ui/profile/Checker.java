package com.zenberel.delivery.ui.profile;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenberel.utils.Log;
import com.zenberel.utils.Observer;

/**
 * Checks the text of an input field against the server as it is typed. While a check runs the
 * progress bar is shown; a passed check shows the checkmark. isValid is called off the UI thread,
 * so it may block on the network. Only the result for the latest text is applied.
 */
public abstract class Checker {

    public enum State {
        /**
         * The input does not qualify for a check (shouldCheckInput is false) or the check could
         * not be completed.
         */
        IDLE,
        CHECKING,
        VERIFIED,
        INVAID
    }

    public interface OnStateChangeListener {
        void onStateChanged(State newState);
    }

    private final EditText input;
    private final ImageView checkmark;
    private final ProgressBar progress;
    private final Observer<OnStateChangeListener> observer = new Observer<OnStateChangeListener>();
    private State currentState = State.IDLE;
    /**
     * Incremented for every new check, so a result that arrives after the text changed again is
     * dropped.
     */
    private int checkNumber = 0;

    public Checker(EditText input, ImageView checkmark, ProgressBar progress) {
        this.input = input;
        this.checkmark = checkmark;
        this.progress = progress;
        showState(currentState);
        input.addTextChangedListener(new TextWatcher() {
            private String previousText = Checker.this.input.getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!previousText.equals(s.toString())) {
                    previousText = s.toString();
                    notifyRulesChanged();
                }
            }
        });
    }

    /**
     * Whether the input is complete enough to be sent for checking.
     */
    public abstract boolean shouldCheckInput(String input);

    /**
     * Runs on a background thread. An exception leaves the input unchecked (IDLE).
     */
    public abstract boolean isValid(String input) throws Exception;

    public Observer<OnStateChangeListener> getObserver() {
        return observer;
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Checks the current text again, e.g. after something shouldCheckInput depends on changed.
     */
    public void notifyRulesChanged() {
        final int number = ++checkNumber;
        final String text = input.getText().toString();
        if (!shouldCheckInput(text)) {
            setState(State.IDLE);
            return;
        }
        setState(State.CHECKING);
        new AsyncTask<Void, Void, State>() {
            @Override
            protected State doInBackground(Void... params) {
                try {
                    return isValid(text) ? State.VERIFIED : State.INVAID;
                } catch (Exception e) {
                    Log.e("Cannot check input", e);
                    return State.IDLE;
                }
            }

            @Override
            protected void onPostExecute(State state) {
                if (number == checkNumber) {
                    setState(state);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setState(State state) {
        currentState = state;
        showState(state);
        for (OnStateChangeListener listener : observer.getListeners()) {
            listener.onStateChanged(state);
        }
    }

    private void showState(State state) {
        if (progress != null) {
            progress.setVisibility(state == State.CHECKING ? View.VISIBLE : View.GONE);
        }
        if (checkmark != null) {
            checkmark.setVisibility(state == State.VERIFIED ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
