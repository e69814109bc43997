/*
 * Shows a MessagesList in a pull-to-refresh list and keeps it in step with the list's update
 * events and the connection state. Listeners are registered on attach and removed on detach. Every
 * event funnels into refresh, which starts an update when one is due and picks either the list or
 * a status message. A pull sets forcedUpdateInProgress before updating, and onUpdateFailed reads
 * that flag to decide whether to show a dialog.
 */
package com.zenberel.delivery.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Message;
import com.zenberel.delivery.model.MessagesList;
import com.zenberel.delivery.model.PageableAdapter;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.SharedDateFormatter;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

import java.util.Date;

/**
 * One page of MessagesActivity: the inbox or the outbox as a pull-to-refresh list that loads
 * further pages at its end. Unread incoming messages are shown orange. A tap opens the message in
 * MessageDetailsActivity.
 *
 * The view follows its list while it is attached to a window, so the activity needs no lifecycle
 * calls on it.
 */
public class MessagesListView extends RelativeLayout implements Updatable.OnUpdateListener,
        InternetConnection.OnConnectionStatusChanged {

    /**
     * The constructor only keeps the list; this view listens to it from onAttachedToWindow.
     */
    private final MessagesList list;
    private final PullToRefreshListView pullToRefreshView;
    private final ListView listView;
    private final ViewGroup messageContainer;
    private final ProgressBar loadingIndicator;
    private final TextView messageView;
    private final PageableAdapter<Message> adapter;

    /**
     * True while an update started by a pull runs; only such an update reports its failure in a
     * dialog.
     */
    private boolean forcedUpdateInProgress;

    public MessagesListView(Context context, MessagesList list) {
        super(context);
        this.list = list;
        // With attachToRoot set to true the layout's views become children of this view, so the
        // findViewById calls below work on this.
        LayoutInflater.from(context).inflate(R.layout.messages_list_view, this, true);

        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.list);
        // The adapter and the tap listener go on the inner ListView; the wrapper only handles the
        // pull gesture.
        listView = pullToRefreshView.getRefreshableView();
        messageContainer = (ViewGroup) findViewById(R.id.messageContainer);
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        messageView = (TextView) findViewById(R.id.messageView);

        adapter = new MessagesAdapter(context, list);
        listView.setAdapter(adapter);

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, notifyUserIfNoConnection tells the user and returns true, and the
                // pull spinner is closed at once. The cast requires the context to be an Activity.
                if (InternetConnection.notifyUserIfNoConnection((Activity) getContext())) {
                    pullToRefreshView.onRefreshComplete();
                } else {
                    // Set before calling update so that the failure callback sees it.
                    forcedUpdateInProgress = true;
                    MessagesListView.this.list.update();
                }
            }
        });

        // Only message rows open details; the header rows and the load-more row are not cells.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof MessageCell) {
                    // The cell's message is cast back to Message; the details screen gets only its
                    // id.
                    Message message = (Message) ((MessageCell) view).getMessage();
                    Intent intent = new Intent(getContext(), MessageDetailsActivity.class);
                    intent.putExtra(MessageDetailsActivity.INTENT_PARAM_MESSAGE_ID, message.getId());
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public MessagesList getList() {
        return list;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered before refresh, so events from an update that refresh starts reach this view.
        list.addOnUpdateListener(this);
        InternetConnection.addOnConnectionStatusChanged(this);
        refresh();
        updateRefreshDate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow, so a detached view gets no more list or connection
        // callbacks.
        list.removeOnUpdateListener(this);
        InternetConnection.removeOnConnectionStatusChanged(this);
        super.onDetachedFromWindow();
    }

    /**
     * Starts an update when the list is due one and shows the list or a message about its state.
     */
    public void refresh() {
        // The spinner is closed only when no update runs, so a running update keeps its indicator.
        if (!list.isUpdateInProgress()) {
            pullToRefreshView.onRefreshComplete();
        }
        boolean isConnected = InternetConnection.isConnectionActive(getContext());
        boolean hasCache = list.hasCache();

        // An update starts only when online and the list reports it is due.
        if (isConnected && list.needsUpdate()) {
            list.update();
        }

        // The branches are checked in order, so cached items win over every state. With no cache:
        // offline gives no_internet, a running update gives please_wait with a spinner, and an
        // error gives the fetch error. hasCache is read before update() but isUpdateInProgress
        // after it, so an update started just above already shows please_wait.
        if (!isConnected && !hasCache) {
            showMessage(R.string.no_internet, false);
        } else if (!hasCache && list.isUpdateInProgress()) {
            showMessage(R.string.please_wait, true);
        } else if (!hasCache && list.getLastError() != null) {
            showMessage(R.string.fetch_messages_unknown_error, false);
        } else if (list.getItems().isEmpty()) {
            showMessage(R.string.messages_empty, false);
        } else {
            messageContainer.setVisibility(GONE);
        }
        // Runs in every branch, so the rows always match the list's current items.
        adapter.notifyDataSetChanged();
    }

    private void showMessage(int textRes, boolean loading) {
        messageContainer.setVisibility(VISIBLE);
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
        messageView.setText(textRes);
    }

    private void updateRefreshDate() {
        // An empty label when there is no cache clears any earlier subtitle.
        String label = "";
        if (list.hasCache()) {
            label = getContext().getString(R.string.messages_last_update,
                    SharedDateFormatter.FULL.format(new Date(list.getLastUpdateDate())));
        }
        pullToRefreshView.setSubtitleLabel(label, PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {
        // Puts the pull view into its refreshing state for every update, including ones started by
        // refresh rather than by a pull.
        pullToRefreshView.setRefreshing(false);
        refresh();
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // Cleared on success, so a later failure of an automatic update shows no dialog.
        forcedUpdateInProgress = false;
        pullToRefreshView.onRefreshComplete();
        refresh();
        updateRefreshDate();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        pullToRefreshView.onRefreshComplete();
        refresh();
        // Only pull-started updates get a dialog; automatic ones show only the inline message that
        // refresh chooses.
        if (forcedUpdateInProgress) {
            forcedUpdateInProgress = false;
            MessageBox.show(R.string.fetch_messages_unknown_error, Icon.WARNING);
        }
    }

    @Override
    public void onConnectionStatusChanged(boolean internetAvailable) {
        // Coming back online may start a due update, and going offline switches to no_internet
        // when nothing is cached.
        refresh();
    }

    private class MessagesAdapter extends PageableAdapter<Message> {

        MessagesAdapter(Context context, MessagesList list) {
            super(context, list);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            MessageCell cell;
            // A recycled view is reused only when it is a MessageCell; other recycled views lead
            // to a new cell being inflated.
            if (convertView instanceof MessageCell) {
                cell = (MessageCell) convertView;
            } else {
                cell = (MessageCell) LayoutInflater.from(getContext()).inflate(R.layout.message_cell, parent, false);
                // Set only when the cell is inflated; reused cells were all made here, so they
                // keep the button hidden.
                cell.setReplyButtonVisibility(false);
            }

            Message message = getItem(position);
            // The type decides whether the sender or the receiver is shown, so it goes first.
            cell.setCellType(list.isInbox() ? MessageCell.CellType.INBOX : MessageCell.CellType.OUTBOX);
            cell.setMessage(message);
            // Outbox rows always use the normal colors, whatever their read flag.
            cell.setColorScheme(list.isInbox() && !message.isRead()
                    ? MessageCell.CellColor.ORANGE : MessageCell.CellColor.NORMAL);
            return cell;
        }
    }
}
