/*
 * Shows one server announcement that the signed-in user has to accept before moving on.
 * showUnconfirmed picks the first unreported announcement from the user's cached list, loading the
 * list first when needed, and starts this screen with that announcement's id. onCreate looks the
 * announcement up again and closes the screen when it is missing or already reported. The confirm
 * button stays disabled until the agreement box is ticked; tapping it reports the announcement
 * through AnnouncementsManager and closes. onResume closes the screen if the user is gone or the
 * announcement was reported meanwhile, and the back key is ignored.
 */
package com.zenberel.delivery.ui.authorization;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Announcement;
import com.zenberel.delivery.model.AnnouncementsList;
import com.zenberel.delivery.model.AnnouncementsManager;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.BaseActivity;

import java.util.List;

public class AnnouncementActivity extends BaseActivity {
    public static final String INTENT_PARAM_ANNOUNCEMENT_ID = "announcement_id";

    private WebView webView;
    private CheckBox agreeCheckbox;
    private TextView agreeText;
    private Button confirmButton;

    private Announcement announcement;

    /**
     * Lists keep their listeners weakly, so the one waiting for the announcements is held here.
     */
    private static Updatable.OnUpdateListener announcementsLoaded;

    /**
     * Opens the first announcement of the signed-in user that they have not confirmed yet. When
     * the list is due an update, it is loaded first and the check runs again over the screen then
     * shown.
     */
    public static void showUnconfirmed(Activity activity) {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // Skipping when already on this screen keeps announcement screens from being stacked over
        // one another.
        if (user == null || activity instanceof AnnouncementActivity) {
            return;
        }
        AnnouncementsList list = user.getCache().getAnnouncementsList();
        if (list.needsUpdate()) {
            // The listener object is created once and reused across calls.
            if (announcementsLoaded == null) {
                announcementsLoaded = new Updatable.OnUpdateListener() {
                    @Override
                    public void onUpdateStrated(Updatable updatable) {
                    }

                    @Override
                    public void onUpdateComplete(Updatable updatable) {
                        // Removing itself first stops later updates of the list from rerunning the
                        // check; after a failure nothing is shown until showUnconfirmed is called
                        // again.
                        updatable.removeOnUpdateListener(this);
                        Activity current = BaseActivity.getCurrentActivity();
                        if (current != null) {
                            showUnconfirmed(current);
                        }
                    }

                    @Override
                    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
                        updatable.removeOnUpdateListener(this);
                    }
                };
            }
            list.addOnUpdateListener(announcementsLoaded);
            list.update();
            // The stale list is not scanned; the check happens only after the update completes.
            return;
        }
        // Only the first unreported announcement is opened per call; the others wait for a later
        // call.
        for (Announcement announcement : list.getAnnouncements()) {
            if (!AnnouncementsManager.getInstance().isAnnouncementReported(user, announcement)) {
                Intent intent = new Intent(activity, AnnouncementActivity.class);
                intent.putExtra(INTENT_PARAM_ANNOUNCEMENT_ID, announcement.getId());
                activity.startActivity(intent);
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.announcement_activity);

        String announcementId = getIntent().getStringExtra(INTENT_PARAM_ANNOUNCEMENT_ID);

        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null) {
            AnnouncementsList announcementsList = user.getCache().getAnnouncementsList();

            List<Announcement> list = announcementsList.getAnnouncements();
            for (Announcement announcement : list) {
                // The id from the intent is matched against the current list, so an announcement
                // removed or reported since launch leaves this.announcement null and the screen
                // closes below.
                if (announcement.getId().equals(announcementId)) {
                    if (!AnnouncementsManager.getInstance().isAnnouncementReported(user, announcement)) {
                        this.announcement = announcement;
                        continue;
                    }
                    break;
                }
            }
        }

        if (this.announcement == null) {
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.webView);
        agreeCheckbox = (CheckBox) findViewById(R.id.agreeCheckbox);
        agreeText = (TextView) findViewById(R.id.agreeText);
        confirmButton = (Button) findViewById(R.id.confirmButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = AuthorizationManager.getInstance().getCurrentUser();
                if (user != null) {
                    // If the user signed out meanwhile, the screen still closes, just without
                    // reporting.
                    AnnouncementsManager.getInstance().reportAnnouncement(user, announcement);
                }

                finish();
            }
        });

        webView.loadDataWithBaseURL("", announcement.getText(), "text/html", "UTF-8", "");

        // Builds first part, a space, then the second part; for example, a 7-character first part
        // gives start 8, and end is 8 plus the second part's length, so only the second part is
        // styled.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getString(R.string.announcement_i_agree_1));
        sb.append(" ");

        int start = sb.length();
        sb.append(getString(R.string.announcement_i_agree_2));
        int end = sb.length();

        // 0xff0000ff is ARGB for opaque pure blue; EXCLUSIVE_EXCLUSIVE keeps text added at either
        // edge outside the span.
        sb.setSpan(new ForegroundColorSpan(0xff0000ff), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeText.setText(sb);
        // The whole text view, not only the styled part, opens the EULA address from the locale
        // settings.
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(LocaleFactory.getInstance().getEula()));
                startActivity(browserIntent);
            }
        });

        // Starts disabled; the checkbox listener turns it on when ticked and off again when
        // unticked.
        confirmButton.setEnabled(false);

        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                confirmButton.setEnabled(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        User user = AuthorizationManager.getInstance().getCurrentUser();

        if (user == null) {
            finish();
            return;
        }

        if (announcement == null) {
            finish();
            return;
        }

        // Closes if the announcement was reported while this screen was not in front.
        if (AnnouncementsManager.getInstance().isAnnouncementReported(user, announcement)) {
            finish();
            return;
        }
    }

    /**
     * The empty override swallows the back key, so the screen closes only through the finish calls
     * in this class.
     */
    @Override
    public void onBackPressed() {
    }
}
