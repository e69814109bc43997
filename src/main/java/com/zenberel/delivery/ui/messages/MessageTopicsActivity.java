/*
 * Lets the user pick a message topic and returns it to the caller. onCreate starts a fetch of the
 * topic list and pull-to-refresh starts another. The update callbacks either refill the adapter
 * with the topics whose order-related flag matches the launching extra, or schedule an error box.
 * Tapping a row finishes with RESULT_OK and the topic's id and name in the extras "theme_id" and
 * "theme_name".
 */
package com.zenberel.delivery.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.messages.MessageTopic;
import com.zenberel.delivery.model.messages.MessageTopicList;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.pulltorefresh.PullToRefreshBase;
import com.zenberel.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class MessageTopicsActivity extends BaseActivity implements Updatable.OnUpdateListener {
    private ListView listView;
    private TopicsAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;

    /**
     * Each activity gets its own list, so each screen starts with no topics until its own fetch
     * completes.
     */
    private MessageTopicList messageTopicList = new MessageTopicList();
    /**
     * Filter read from IS_ORDER_RELATED_EXTRA; only topics whose flag equals it are shown. Without
     * the extra it is false.
     */
    private boolean isOrderRelated = false;

    public static final int REQUEST_CODE_PICK_THEME = 1001;
    public static final String IS_ORDER_RELATED_EXTRA = "IS_ORDER_RELATED_EXTRA";

    /**
     * Listening is limited to the resumed period. The first update is already requested in
     * onCreate, before this registration runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (messageTopicList != null) {
            messageTopicList.addOnUpdateListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (messageTopicList != null) {
            messageTopicList.removeOnUpdateListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.themes_activity);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        listView = pullToRefreshListView.getRefreshableView();
        adapter = new TopicsAdapter(this);
        isOrderRelated = getIntent().getBooleanExtra(IS_ORDER_RELATED_EXTRA, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // In this list, clicked positions are one ahead of adapter indexes, hence
                // position-1 for both extras.
                returnIntent.putExtra("theme_id", adapter.getItem(position-1).getId());
                returnIntent.putExtra("theme_name", adapter.getItem(position-1).getName());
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
        // Shows the refresh indicator right away for the initial load rather than waiting for
        // onUpdateStrated.
        pullToRefreshListView.setRefreshing();
        update();
    }

    private void updateData(List<MessageTopic> newThemes) {
        // Clears first so repeated refreshes replace the rows rather than append to them. With no
        // signed-in user the list ends up empty.
        adapter.clear();
        if (AuthorizationManager.getInstance().getCurrentUser() != null) {
            for (MessageTopic theme : newThemes) {
                // For example, with the extra true, a topic whose isOrderRelated is false is
                // skipped.
                if (isOrderRelated == theme.isOrderRelated()) {
                    adapter.add(theme);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void update() {
        messageTopicList.update();
    }

    private void showUpdateError() {
        // Posting with zero delay shows the box on a later pass of the handler's queue, after the
        // failure callback has returned.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MessageBox.show(R.string.message_update_fail, Icon.INFO);
            }
        }, 0);
    }

    // ---------------------------------------------------------------------
    // ИНТЕРФЕЙС OnUpdateListener

    @Override
    public void onUpdateStrated(Updatable updatable) {
        // Keeps the indicator in step with updates started from anywhere, not only with the pull
        // gesture.
        pullToRefreshListView.setRefreshing();
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // Stops the indicator, then fills the adapter with the list's current items.
        pullToRefreshListView.onRefreshComplete();
        updateData(((MessageTopicList) updatable).getItems());
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        pullToRefreshListView.onRefreshComplete();
        showUpdateError();
    }

    private class TopicsAdapter extends ArrayAdapter<MessageTopic> {

        public TopicsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        //----------------------------------------------------------------------
        // Отображение элементов

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and inflates the platform one-line layout only
            // otherwise. Each row shows just the topic name in text1.
            MessageTopic topic = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(topic.getName());

            return convertView;
        }
    }

}
