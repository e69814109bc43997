// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.SignUpEvent, Fabric SDK, not
// on Maven Central): one sign-up event, stamped with the time it was made.
package com.crashlytics.android.answers;

public class SignUpEvent {
    private final long timestamp = System.currentTimeMillis();

    @Override
    public String toString() {
        return "SignUpEvent{timestamp=" + timestamp + "}";
    }
}
