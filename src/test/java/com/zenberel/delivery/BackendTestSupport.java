package com.zenberel.delivery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.backend.Backend;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Shared by the tests that talk to the backend stand-in (stubs/backend) over HTTPS: starts a fresh
 * backend for each test, and drives screens the way the app joins them.
 */
public abstract class BackendTestSupport {

    protected Backend backend;
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.startDefault();
    }

    @After
    public void stopBackend() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        tearDown(backend);
    }

    /** Starts an activity through its whole start-up, as Android does for the intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the activity that the given one asked Android to start. */
    protected <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** The texts shown under a view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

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
        // A process has one Application, but the test JVM makes one per test while the
        // AuthorizationManager lives on: the finished test's one stops listening to it.
        if (org.robolectric.RuntimeEnvironment.getApplication() instanceof DApplication) {
            AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(
                    (DApplication) org.robolectric.RuntimeEnvironment.getApplication());
        }
        dropPicasso();
        if (backend != null) {
            backend.stop();
        }
    }

    /** Leaves an activity started by start() as Android does when the courier goes away: pause, stop, destroy. */
    protected void leave(Activity activity) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get() == activity) {
                controllers.remove(i).pause().stop().destroy();
            }
        }
    }

    /** Comes back to an activity started by start() after another one covered it, as Android does: pause, then resume. */
    protected void returnTo(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of a list whose texts include the given one, as the list's click handler sees it. */
    public static void clickRow(android.widget.ListView list, String text) {
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, position, adapter.getItemId(position));
                return;
            }
        }
        fail("No row shows " + text);
    }

    /** Taps the button (or other view) with this text in the dialog shown last. */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || !clickText(dialog.getWindow().getDecorView(), text)) {
            fail("No dialog shows " + text);
        }
    }

    private static boolean clickText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands the result a finished activity set to the one that started it for a result (its onActivityResult). */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a pull-to-refresh view down from its top and lets go, as a finger would. */
    public static void pullToRefresh(View pullable) {
        long now = android.os.SystemClock.uptimeMillis();
        float[] ys = {0, 50, 1000, 1000};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now + i, actions[i], 10, ys[i], 0);
            pullable.onTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Likewise PicassoExtened keeps one Picasso, bound to the finished test's Application: it is
     * shut down while that Application still stands, so the next test builds its own.
     */
    public static void dropPicasso() {
        try {
            java.lang.reflect.Field field = com.zenberel.utils.PicassoExtened.class.getDeclaredField("instance");
            field.setAccessible(true);
            com.squareup.picasso.Picasso picasso = (com.squareup.picasso.Picasso) field.get(null);
            if (picasso != null) {
                picasso.shutdown();
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lays a view out tall enough that a list in it binds every row at once. */
    public static void layOutTall(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** The first view under the root, depth first, that matches, or null. */
    public static View findView(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
