package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Balance;
import com.zenberel.delivery.model.BalanceTransaction;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;

/**
 * Page of the order details with the order's transactions. setBalance loads the given order
 * balance and shows its transactions when they arrive.
 */
public class TransactionsView extends FrameLayout implements Updatable.OnUpdateListener {
    private LinearLayout transactionsContainer;
    private TextView messageView;
    private ProgressBar progressBar;
    private Balance balance;

    public TransactionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.transactions_view, this);
        transactionsContainer = (LinearLayout) findViewById(R.id.transactionsContainer);
        messageView = (TextView) findViewById(R.id.transactionsMessage);
        progressBar = (ProgressBar) findViewById(R.id.transactionsProgress);
    }

    /**
     * Clears the rows and shows the "no transactions" text.
     */
    public void showEmptyListMessage() {
        transactionsContainer.removeAllViews();
        progressBar.setVisibility(GONE);
        showMessage(R.string.order_transactions_empty);
    }

    private void showMessage(int messageRes) {
        messageView.setText(messageRes);
        messageView.setVisibility(VISIBLE);
    }

    /**
     * Replaces the shown balance. The old one is no longer listened to, so its late answer is
     * ignored.
     */
    public void setBalance(Balance newBalance) {
        if (balance != null) {
            balance.removeOnUpdateListener(this);
        }
        balance = newBalance;
        if (balance == null) {
            showEmptyListMessage();
            return;
        }
        // The observer holds listeners weakly; this view is kept by its activity.
        balance.addOnUpdateListener(this);
        showTransactions();
        if (balance.needsUpdate()) {
            balance.update();
        }
    }

    private void showTransactions() {
        transactionsContainer.removeAllViews();
        for (BalanceTransaction transaction : balance.getItems()) {
            BalanceCell cell = new BalanceCell(getContext(), null, true);
            cell.setTransaction(transaction, false);
            transactionsContainer.addView(cell);
        }
        if (!balance.getItems().isEmpty()) {
            messageView.setVisibility(GONE);
        } else if (!balance.isUpdateInProgress()) {
            showMessage(balance.getLastError() != null ? R.string.balance_load_failed : R.string.order_transactions_empty);
        }
        progressBar.setVisibility(balance.isUpdateInProgress() && balance.getItems().isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {
        // Rows already shown stay while they are reloaded; an empty page shows the progress.
        if (updatable == balance && balance.getItems().isEmpty()) {
            messageView.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        if (updatable == balance) {
            showTransactions();
        }
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        if (updatable == balance) {
            showTransactions();
        }
    }
}
