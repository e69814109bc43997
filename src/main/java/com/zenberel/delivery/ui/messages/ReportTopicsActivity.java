/*
 * Shows the report topics in a pull-to-refresh list and returns the tapped topic's id and name to
 * the caller. The ReportTopicList is built in the constructor. onCreate sets up the adapter, shows
 * the refresh indicator and calls update, and each pull calls update again. Update callbacks reach
 * this activity only between onResume and onPause: on completion they fill the adapter with topic
 * names, and on failure they show an error message.
 */
package com.zenberel.delivery.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.messages.ReportTopic;
import com.zenberel.delivery.model.messages.ReportTopicList;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ReportTopicsActivity extends BaseActivity implements Updatable.OnUpdateListener {

    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private ReportTopicList reportTopicList;

    public ReportTopicsActivity() {
        reportTopicList = new ReportTopicList();
    }

    /**
     * Registration follows the lifecycle, so callbacks stop while the screen is paused; the first
     * update call in onCreate is made before this registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (reportTopicList != null) {
            reportTopicList.addOnUpdateListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (reportTopicList != null) {
            reportTopicList.removeOnUpdateListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.themes_activity);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        listView = pullToRefreshListView.getRefreshableView();

        adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // Positions are offset by one, so position 1 picks the first topic. updateData
                // adds the names to the adapter in the same order as getItems.
                returnIntent.putExtra(NewMessageActivity.INTENT_PARAM_THEME_ID, reportTopicList.getItems().get(position - 1).getId());
                returnIntent.putExtra(NewMessageActivity.INTENT_PARAM_THEME_NAME, reportTopicList.getItems().get(position - 1).getName());
                // NewMessageActivity reads these two extras when the request code is
                // REQUEST_CODE_PICK_THEME.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        });
        // Shows the refresh indicator before the first load starts.
        pullToRefreshListView.setRefreshing();

        update();
    }

    /**
     * Replaces all rows with the names from list, in list order; an empty list leaves the screen
     * blank.
     */
    private void updateData(List<ReportTopic> list) {
        adapter.clear();
        for (ReportTopic theme : list) {
            adapter.add(theme.getName());
        }
        adapter.notifyDataSetChanged();
    }

    private void update() {
        reportTopicList.update();
    }

    private void showUpdateError() {
        // Posted through mainThreadHandler with zero delay instead of being shown directly.
        mainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                MessageBox.show(R.string.message_update_fail, Icon.INFO);
            }
        }, 0);
    }

    public void onUpdateStrated(Updatable updatable) {
        pullToRefreshListView.setRefreshing();
    }

    public void onUpdateComplete(Updatable updatable) {
        pullToRefreshListView.onRefreshComplete();
        // The cast relies on this listener being registered only on reportTopicList.
        updateData(((ReportTopicList) updatable).getItems());
    }

    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        pullToRefreshListView.onRefreshComplete();
        showUpdateError();
    }
}
