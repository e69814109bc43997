/*
 * Shows the inbox and outbox as two swipeable tabs over the current user's message cache. refresh
 * builds a new pager adapter with a new list view for each box. It runs on every resume, on each
 * change of signed-in user, and after a message is sent successfully from NewMessageActivity. The
 * open tab index lives in displayedPage: page swipes update it, it is saved across recreation, and
 * it is restored after each rebuild.
 */
package com.zenberel.delivery.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;

import java.util.LinkedList;

public class MessagesActivity extends BaseActivity implements AuthorizationManager.OnCurrentUserChangedListener {
    private ActivityBar activityBar;
    private TabLayout pageIndicator;
    private ViewPager contentContainer;

    /**
     * Index of the open tab: 0 is the inbox and 1 the outbox, in the order refresh adds them.
     */
    private int displayedPage;

    private final int REQUEST_CODE_WRITE_MESSAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_activity);

        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        pageIndicator = (TabLayout) findViewById(R.id.pageIndicator);
        contentContainer = (ViewPager) findViewById(R.id.contentContainer);

        pageIndicator.setTabMode(TabLayout.MODE_SCROLLABLE);
        pageIndicator.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        pageIndicator.setTabTextColors(getResources().getColor(R.color.white_50), getResources().getColor(R.color.white));

        activityBar.setOnNewMessageClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessagesActivity.this, NewMessageActivity.class);
                startActivityForResult(intent, REQUEST_CODE_WRITE_MESSAGE);
            }
        });

        contentContainer.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                displayedPage = position;
            }
        });

        // Restores the tab chosen before the activity was recreated. The pager is set to it only
        // in refresh, which first runs in onResume.
        if (savedInstanceState != null) {
            displayedPage = savedInstanceState.getInt("displayedType");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads. Renaming one without the other loses the
        // restored tab.
        outState.putInt("displayedType", displayedPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed. A user change while paused is picked up by the refresh in
        // onResume instead.
        AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
    }

    private void refresh() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // With no signed-in user the default cache manager is used, so the screen still shows both
        // tabs.
        CacheManager cache = currentUser == null ? CacheManager.getDefaultManager() : currentUser.getCache();
        Adapter adapter = new Adapter();

        MessagesListView inbox = new MessagesListView(this, cache.getInboxMessages());
        MessagesListView outbox = new MessagesListView(this, cache.getOutboxMessages());

        // Each rebuilt list view gets the same fixed id, so the inbox and outbox views keep their
        // ids across refreshes.
        inbox.setId(R.id.inboxListView);
        outbox.setId(R.id.outboxListView);

        adapter.addView(inbox, getString(R.string.tab_inbox));
        adapter.addView(outbox, getString(R.string.tab_outbox));

        contentContainer.setAdapter(adapter);
        // setupWithViewPager runs after setAdapter, so the tabs are built from this adapter's two
        // titles. setCurrentItem then reopens the remembered tab.
        pageIndicator.setupWithViewPager(contentContainer);
        contentContainer.setCurrentItem(displayedPage);
    }

    //----------------------------------------------------------------------
    // Обработчики событий

    @Override
    public void onCurrentUserChanged(User newUser) {
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful send opens the outbox tab (index 1). Android calls onResume right after
        // this, and that rebuilds the pages once more.
        if (requestCode == REQUEST_CODE_WRITE_MESSAGE && resultCode == RESULT_OK) {
            displayedPage = 1;
            refresh();
        }
    }

    /**
     * Pager adapter over a fixed set of views. views and titles are parallel lists, so addView
     * must always add to both for positions to line up.
     */
    private class Adapter extends PagerAdapter {
        private LinkedList<View> views = new LinkedList<>();
        private LinkedList<String> titles = new LinkedList<>();

        public Adapter() {
        }

        public void addView(View view, String title) {
            views.add(view);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Attaches a view built in advance instead of creating one. destroyItem detaches it,
            // and it can be attached again later.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
