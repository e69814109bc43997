package com.zenberel.delivery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenberel.backend.Backend;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;

import java.util.concurrent.Callable;

/**
 * Shared by the tests that talk to the backend stand-in (stubs/backend) over HTTPS.
 */
public abstract class BackendTestSupport {

    /** Seeded in stubs/backend/data.json. */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "sh-courier-1";

    /** Result of a sign-in: done is set on either callback, error stays null on success. */
    public static class LoginResult implements TaskListener {
        public volatile boolean done;
        public volatile Consts.Errors error;

        @Override
        public void onTaskComplete() {
            done = true;
        }

        @Override
        public void onTaskFailed(Consts.Errors error) {
            this.error = error;
            done = true;
        }
    }

    /**
     * Runs the main looper until the condition holds; the HTTP calls run on background threads,
     * so it also sleeps between checks. Fails after about 20 s.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    public static LoginResult login(String phone, String password) throws Exception {
        final LoginResult result = new LoginResult();
        AuthorizationManager.getInstance().loginQuick(phone, password, null, result);
        waitUntil("sign-in", () -> result.done);
        return result;
    }

    /** Signs in and waits for the profile update that sign-in starts. */
    public static User loginAndUpdate(String phone, String password) throws Exception {
        LoginResult result = login(phone, password);
        if (result.error != null) {
            fail("Sign-in failed: " + result.error);
        }
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        waitUntil("profile update", () -> !user.isUpdateInProgress());
        return user;
    }

    /** Signs out whoever a test left signed in, then stops the backend. */
    public static void tearDown(Backend backend) {
        if (AuthorizationManager.getInstance().getCurrentUser() != null) {
            AuthorizationManager.getInstance().logout();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (backend != null) {
            backend.stop();
        }
    }
}
