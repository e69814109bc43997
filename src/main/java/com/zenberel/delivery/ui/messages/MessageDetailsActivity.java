/*
 * Shows one message, chosen by the id passed in the launching intent. onCreate looks the id up in
 * the current user's cached inbox, then in the outbox; on a miss it registers on the inbox and
 * asks it to update, and the completion callback searches again. refresh switches the screen
 * between a waiting state, an error state and the message itself, driven by the message and
 * errorMessage fields, and it runs on each resume and after each update result. The message is
 * marked read once it is found.
 */
package com.zenberel.delivery.ui.messages;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.InboxMessages;
import com.zenberel.delivery.model.Message;
import com.zenberel.delivery.model.OutboxMessages;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.utils.LinkableTextView;
import com.zenberel.utils.SharedDateFormatter;

public class MessageDetailsActivity extends BaseActivity implements Updatable.OnUpdateListener {
    /**
     * Intent extra key holding the message id; ids are compared without regard to case.
     */
    public static final String INTENT_PARAM_MESSAGE_ID = "message_id";

    private ActivityBar activityBar;

    private ViewGroup contentContainer;
    private TextView senderView;
    private LinkableTextView messageView;
    private TextView timeView;

    private ViewGroup loadingContainer;
    private ProgressBar loadingIndicator;
    private TextView loadingMessageView;

    private Message message;
    private String messageId;
    private String errorMessage;
    /**
     * The inbox this activity is listening on, kept so onDestroy can unregister. It is null when
     * no fetch was started.
     */
    private InboxMessages pendingInbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_details_activity);

        messageId = getIntent().getStringExtra(INTENT_PARAM_MESSAGE_ID);

        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // Without a signed-in user nothing is searched or fetched, and the screen shows the
        // not-authorized text.
        if (currentUser != null) {
            InboxMessages inbox = currentUser.getCache().getInboxMessages();
            for (Message m : inbox.getMessages()) {
                // A missing extra leaves messageId null. equalsIgnoreCase(null) is false, so
                // nothing matches, and the flow falls through to a fetch that ends in the
                // not-found error.
                if (m.getId().equalsIgnoreCase(messageId)) {
                    message = m;
                    break;
                }
            }

            if (message == null) {
                OutboxMessages outbox = currentUser.getCache().getOutboxMessages();
                for (Message m : outbox.getMessages()) {
                    if (m.getId().equalsIgnoreCase(messageId)) {
                        message = m;
                        break;
                    }
                }
            }

            // Only the inbox is fetched and searched again later; the outbox is consulted just
            // once, from the cache above.
            if (message == null) {
                pendingInbox = inbox;
                inbox.addOnUpdateListener(this);
                inbox.update();
            }
        } else {
            errorMessage = getString(R.string.message_not_authorized);
        }

        // Views are bound after the lookup and are first filled by refresh in onResume.
        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        activityBar.setTitle(getString(R.string.message));

        contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        senderView = (TextView) findViewById(R.id.senderView);
        messageView = (LinkableTextView) findViewById(R.id.messageView);
        timeView = (TextView) findViewById(R.id.timeView);

        loadingContainer = (ViewGroup) findViewById(R.id.loadingMessageContainer);
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        loadingMessageView = (TextView) findViewById(R.id.loadingMessageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();

        // Covers a message already found by the time of this resume. One found by a later fetch is
        // marked in onUpdateComplete instead.
        if (message != null && !message.isRead()) {
            message.setRead();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters in case the fetch never reported back. The callbacks also unregister
        // themselves, so this can repeat a removal that was already made.
        if (pendingInbox != null) {
            pendingInbox.removeOnUpdateListener(this);
            pendingInbox = null;
        }
        super.onDestroy();
    }

    private void refresh() {
        // With no message, shows the spinner and the please-wait text while errorMessage is null,
        // and otherwise shows the error text without the spinner.
        if (message == null) {
            contentContainer.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);

            if (errorMessage == null) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingMessageView.setText(R.string.please_wait);
            } else {
                loadingIndicator.setVisibility(View.GONE);
                loadingMessageView.setText(errorMessage);
            }
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);

            // Appends the order name to the title when there is one. For example, an order name
            // A12 gives the message title string followed by ": A12".
            if (TextUtils.isEmpty(message.getOrderName())) {
                activityBar.setTitle(getString(R.string.message));
            } else {
                activityBar.setTitle(getString(R.string.message) + ": " + message.getOrderName());
            }
            senderView.setText(message.getSender());

            // The body goes to setLinkableText as stored, with no Html.fromHtml step here.
            messageView.setLinkableText(message.getMessage());
            SpannableStringBuilder timeText = new SpannableStringBuilder(SharedDateFormatter.FULL.format(message.getDate()));
            // Same five-character bold span as the list cell, so the formatted date must have at
            // least five characters.
            timeText.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeView.setText(timeText);
        }
    }

    //----------------------------------------------------------------------
    // Обработчики событий

    @Override
    public void onUpdateStrated(Updatable updatable) {
    }

    /**
     * Unregisters first so this runs once per fetch, then repeats the id search over the refreshed
     * inbox. A miss sets the not-found text, a hit is marked read, and refresh redraws in either
     * case. The cast expects the source to be the InboxMessages registered in onCreate.
     */
    @Override
    public void onUpdateComplete(Updatable updatable) {
        updatable.removeOnUpdateListener(this);

        InboxMessages inbox = (InboxMessages) updatable;
        for (Message m : inbox.getMessages()) {
            if (m.getId().equalsIgnoreCase(messageId)) {
                message = m;
                break;
            }
        }

        if (message == null) {
            errorMessage = getString(R.string.message_not_found);
        } else {
            if (!message.isRead()) {
                message.setRead();
            }
        }

        refresh();
    }

    /**
     * Every failure kind maps to the same generic fetch error, which refresh then shows without
     * the spinner.
     */
    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        updatable.removeOnUpdateListener(this);
        errorMessage = getString(R.string.fetch_messages_unknown_error);
        refresh();
    }
}
