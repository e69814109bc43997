/*
 * Shows a paged list of the transactions of one balance and keeps a status message and the bar's
 * refresh indicator in line with the loading state. onCreate builds a Balance for the type from
 * the intent and binds it to a PageableAdapter that draws each transaction as a BalanceCell.
 * Between onResume and onPause the activity listens to the balance's update and paging events.
 * Each event ends in showState, which works out what to show from the balance's items, progress
 * flag, last error and cache. onResume also starts an update when the balance reports that it
 * needs one.
 */
package com.zenberel.delivery.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Balance;
import com.zenberel.delivery.model.BalanceTransaction;
import com.zenberel.delivery.model.Pageable;
import com.zenberel.delivery.model.PageableAdapter;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

/**
 * History of one balance of the current user, newest first as the server sends it. The balance
 * type comes in the Serializable extra INTENT_PARAM_BALANCE_TYPE; without it the activity closes.
 * Pulling the list or the refresh button reloads it, scrolling to the end loads the next page.
 */
public class BalanceActivity extends BaseActivity implements Updatable.OnUpdateListener, Pageable.OnPagingListener {
    public static final String INTENT_PARAM_BALANCE_TYPE = "INTENT_PARAM_BALANCE_TYPE";

    private ActivityBar activityBar;
    private PullToRefreshListView pullToRefreshView;
    private TextView messageView;
    private Balance balance;
    private PageableAdapter<BalanceTransaction> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is cast directly, so it must hold a Balance.BalanceType. A missing extra
        // finishes the activity before setContentView, leaving every field unassigned.
        Balance.BalanceType type = (Balance.BalanceType) getIntent().getSerializableExtra(INTENT_PARAM_BALANCE_TYPE);
        if (type == null) {
            finish();
            return;
        }
        setContentView(R.layout.balance_activity);

        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.balanceList);
        messageView = (TextView) findViewById(R.id.balanceMessage);

        activityBar.setTitle(getTitleRes(type));
        activityBar.showRefreshButton();
        activityBar.setOnRefreshClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the button is clicked, which comes after onCreate has
                // assigned it further down.
                balance.update();
            }
        });

        balance = new Balance(type);
        // The adapter takes the balance as its Pageable source, so the rows follow the balance's
        // items.
        adapter = new PageableAdapter<BalanceTransaction>(this, balance) {
            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it is already a BalanceCell; null or any
                // other view gets a new cell.
                BalanceCell cell = convertView instanceof BalanceCell ? (BalanceCell) convertView
                        : new BalanceCell(BalanceActivity.this, null, false);
                cell.setTransaction(getItem(position), true);
                return cell;
            }
        };
        ListView listView = pullToRefreshView.getRefreshableView();
        listView.setAdapter(adapter);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                balance.update();
            }
        });
    }

    /**
     * Any type other than PORTAL and POINTS falls back to the service title.
     */
    private static int getTitleRes(Balance.BalanceType type) {
        switch (type) {
            case PORTAL:
                return R.string.balance_title_portal;
            case POINTS:
                return R.string.balance_title_points;
            default:
                return R.string.balance_title_service;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate found no balance type and is finishing.
        if (balance == null) {
            return;
        }
        // Listeners are added here and removed in onPause, so no view changes happen while the
        // activity is paused. An update that ends in that time is picked up by the showState call
        // below on the next resume.
        balance.addOnUpdateListener(this);
        balance.getPagingObserver().addListener(this);
        if (balance.needsUpdate()) {
            balance.update();
        }
        // Runs even when no update starts, so the message matches data that loaded before this
        // resume.
        showState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (balance == null) {
            return;
        }
        balance.removeOnUpdateListener(this);
        balance.getPagingObserver().removeListener(this);
    }

    /**
     * The message replaces the list only when there is nothing to show: loading, empty, or a
     * failed first load.
     */
    private void showState() {
        // The checks go in order: items beat loading, loading beats an error, and an error beats
        // the empty text. For example, an empty list being reloaded after a failure shows
        // "loading", not the failure.
        activityBar.setRefreshInProgress(balance.isUpdateInProgress());
        if (!balance.getItems().isEmpty()) {
            messageView.setVisibility(View.GONE);
        } else if (balance.isUpdateInProgress()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.loading);
        } else if (balance.getLastError() != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.balance_load_failed);
        } else if (balance.hasCache()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.balance_empty);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {
        showState();
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // Both a finished and a failed update end the pull indicator, whether the gesture or the
        // bar button started the update.
        pullToRefreshView.onRefreshComplete();
        showState();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        pullToRefreshView.onRefreshComplete();
        showState();
    }

    @Override
    public void onPagingStrated(Pageable<?> pageable) {

    }

    @Override
    public void onPagingComplete(Pageable<?> pageable) {
        // A finished or failed page changes the items or the error, so the state is worked out
        // again.
        showState();
    }

    @Override
    public void onPagingFailed(Pageable<?> pageable, Consts.Errors error) {
        showState();
    }
}
