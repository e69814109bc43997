/*
 * Routes alert messages to the screen as dialogs, whether or not an activity is in front. Callers
 * build a Message with MessageBuilder, or use the two-string shortcut, and post it through the
 * single enum instance. If BaseActivity reports no current activity, the message is queued. When
 * the instance hears that an activity appeared, it shows every queued message over that activity
 * in posting order. Showing always ends on the main thread, where a DAlertDialog is built from the
 * message, and the queue itself is the lock that keeps posting and flushing from interleaving.
 */
package com.zenberel.delivery.ui.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.ui.BaseActivity;

import java.util.LinkedList;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
    INSTANCE;

    public static Messenger getInstance() {
        return INSTANCE;
    }

    /**
     * Runs during static initialization of the enum, which happens on first use of Messenger, so
     * the listener is registered before the first message can be posted.
     */
    private Messenger() {
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

    /**
     * Messages posted while no activity was current, kept in arrival order; this object is also
     * the monitor shared by postMessage and onActivityDidAppear.
     */
    private Queue<Message> delayedMessages = new LinkedList<Message>();

    /**
     * Shortcut for a plain text alert: no buttons, Icon.NONE, cancellable, no cancel listener,
     * standard buttons shown and a horizontal button layout.
     */
    public void postMessage(final String title, final String message) {
        postMessage(new Message(title, message, null, null, null, Icon.NONE, true, null, false, false));
    }

    public void postMessage(final Message message) {
        // The check for an activity and the enqueue share one lock with the flush in
        // onActivityDidAppear, so no message is added while the queue is being drained.
        synchronized (delayedMessages) {
            final Context context = BaseActivity.getCurrentActivity();

            if (context == null) {
                // this message will be shown when we get the first activity
                delayedMessages.offer(message);
            } else {
                presentMessageAsAlert(context, message);
            }
        }
    }

    private void presentMessageAsAlert(final Context context, final Message message) {
        // Dialogs have to be built on the UI thread; from any other thread the same call is
        // re-posted to the main looper, so the dialog appears later and the caller returns at
        // once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    presentMessageAsAlert(context, message);
                }
            });
        } else {
            DAlertDialog dialog = new DAlertDialog(context, message);
            dialog.show();
        }
    }

    @Override
    public void onActivityDidAppear(Activity currentActivity) {
        synchronized (delayedMessages) {
            // Messages are shown in FIFO order, and on the main thread each is shown immediately,
            // so several dialogs can be open at once.
            for (Message message : delayedMessages) {
                presentMessageAsAlert(currentActivity, message);
            }
            // The queue is cleared after the loop instead of polled inside it, because removing
            // from a LinkedList during a for-each would throw ConcurrentModificationException.
            delayedMessages.clear();
        }
    }

    @Override
    public void onActivityDidDisappear() {
    }

    /**
     * Button text paired with its click listener; the constructor is private, so options are made
     * only by the MessageBuilder button setters.
     */
    public static class Option {
        public final CharSequence title;
        public final DialogInterface.OnClickListener listener;

        private Option(CharSequence title, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }
    }

    /**
     * Fixed set of values for one alert; the fields are package-private, readable within this
     * package, and the private constructor limits creation to MessageBuilder and the two-string
     * postMessage.
     */
    public static class Message {
        final CharSequence title;
        final CharSequence message;
        final Icon icon;
        final Option positiveOption;
        final Option negativeOption;
        final Option neutralOption;
        final boolean buttonsVertical;

        final boolean cancellable;
        final DialogInterface.OnCancelListener onCancelListener;

        final boolean hidesStandardButtons;

        private Message(CharSequence title, CharSequence message, Option positiveOption, Option negativeOption,
                        Option neutralOption, Icon icon, boolean cancellable,
                        DialogInterface.OnCancelListener onCancelListener, boolean hidesStandardButtons, boolean buttonsVertical) {
            super();
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.positiveOption = positiveOption;
            this.negativeOption = negativeOption;
            this.neutralOption = neutralOption;
            this.cancellable = cancellable;
            this.onCancelListener = onCancelListener;
            this.hidesStandardButtons = hidesStandardButtons;
            this.buttonsVertical = buttonsVertical;
        }

        /**
         * Goes through postMessage, so the message is queued when no activity is current.
         */
        public void show() {
            getInstance().postMessage(this);
        }
    }

    public static class MessageBuilder {
        /**
         * Application context used only to resolve string resource ids in the int setters, so a
         * builder needs no activity.
         */
        private Context context = DApplication.getInstance();

        private CharSequence title;
        private CharSequence message;
        private Option positiveOption;
        private Option negativeOption;
        private Option neutralOption;
        private Icon icon;
        /**
         * Unless set, a message is cancellable, shows standard buttons, has a null icon and lays
         * its buttons out horizontally.
         */
        private boolean cancellable = true;
        private DialogInterface.OnCancelListener listener;
        private boolean buttonsVertical;

        private boolean hidesStandardButtons = false;

        public MessageBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MessageBuilder setTitle(int titleRes) {
            this.title = context.getString(titleRes);
            return this;
        }

        public MessageBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public MessageBuilder setMessage(int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        public MessageBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveOption = new Option(context.getString(textId), listener);
            return this;
        }

        public MessageBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveOption = new Option(text, listener);
            return this;
        }

        public MessageBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeOption = new Option(context.getString(textId), listener);
            return this;
        }

        public MessageBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeOption = new Option(text, listener);
            return this;
        }

        public MessageBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            this.neutralOption = new Option(context.getString(textId), listener);
            return this;
        }

        public MessageBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralOption = new Option(text, listener);
            return this;
        }

        public MessageBuilder setCancelable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public MessageBuilder setIcon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public MessageBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.listener = onCancelListener;
            return this;
        }

        public MessageBuilder setHidesStandardButtons(boolean hidesStandardButtons) {
            this.hidesStandardButtons = hidesStandardButtons;
            return this;
        }

        /**
         * Copies the current values; the builder can keep being changed and reused without
         * affecting messages it already created.
         */
        public Message create() {
            return new Message(title, message, positiveOption, negativeOption, neutralOption, icon, cancellable, listener, hidesStandardButtons, buttonsVertical);
        }

        public MessageBuilder setButtonsVertical(boolean buttonsVertical) {
            this.buttonsVertical = buttonsVertical;
            return this;
        }
    }
}
