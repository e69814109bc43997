/*
 * Builds the help menu from every Topic value followed by two fixed rows, and turns a tapped
 * position into the matching screen. Positions below the topic count index straight into the
 * topics array. The positions of the two fixed rows are taken from the adapter count while it is
 * filled, so adding a topic shifts them with no other change.
 */
package com.zenberel.delivery.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.messages.NewMessageActivity;

/**
 * Help menu, opened by the help button of the main screens. It lists the help topics, each opening
 * its slideshow in HelpActivity, then "Report a problem" (NewMessageActivity in report mode) and
 * "About" (AboutActivity).
 */
public class TopicsActivity extends BaseActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topics_activity);

        ((ActivityBar) findViewById(R.id.activityBar)).setTitle(R.string.help_title);

        // Read once and shared with the click listener, so the rows and the array indices stay in
        // step.
        final Topic[] topics = Topic.values();

        // Rows: one per topic in enum order, then report, then about.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item);
        for (Topic topic : topics) {
            adapter.add(getString(topic.titleRes));
        }
        // With three topics this makes reportPosition 3 and aboutPosition 4.
        final int reportPosition = adapter.getCount();
        adapter.add(getString(R.string.help_report_problem));
        final int aboutPosition = adapter.getCount();
        adapter.add(getString(R.string.about_title));

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // The topic itself travels as the Serializable extra; the titles are only display
                // strings.
                if (position < topics.length) {
                    intent = new Intent(TopicsActivity.this, HelpActivity.class);
                    intent.putExtra(HelpActivity.INTENT_PARAM_HELP_TYPE, topics[position]);
                } else if (position == reportPosition) {
                    intent = new Intent(TopicsActivity.this, NewMessageActivity.class);
                    // This flag makes the new-message screen open in report mode.
                    intent.putExtra(NewMessageActivity.INTENT_PARAM_THEME_IS_REPORT, true);
                } else if (position == aboutPosition) {
                    intent = new Intent(TopicsActivity.this, AboutActivity.class);
                } else {
                    // A position past the last row starts nothing.
                    return;
                }
                startActivity(intent);
            }
        });
    }
}
