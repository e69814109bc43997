// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers, Fabric SDK, not on
// Maven Central): events are written to logcat instead of being uploaded.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "sign up: " + event);
    }
}
