package com.zenberel.delivery.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheduled (full-time) work page. It shows whether the courier works to the timetable and lets
 * them switch it on or off. The switch is sent as the profile field "is_timetable_enabled"; the
 * server answers with the whole profile, which carries the new state. No Consts.Methods entry is
 * for the timetable, so it goes the way User.setWatchedSlideshow sends the server-kept
 * last_notable_event: the profile key with a decimal value through changeProfile, whose answer
 * also reaches the user's update listeners (ScheduledWorkManager). The server may answer
 * TIMETABLE_NOT_ALLOWED.
 */
public class ScheduledWorkView extends ScrollView {
    private static final String TIMETABLE_FIELD = "is_timetable_enabled";

    private CompoundButton scheduledWorkSwitch;
    private TextView scheduledWorkStatus;
    private ProfileActivity profileActivity;
    /**
     * True while refresh sets the switch, so that change is not sent back to the server.
     */
    private boolean refreshing;

    public ScheduledWorkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        scheduledWorkSwitch = (CompoundButton) findViewById(R.id.scheduledWorkSwitch);
        scheduledWorkStatus = (TextView) findViewById(R.id.scheduledWorkStatus);
        scheduledWorkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!refreshing) {
                    changeTimetable(isChecked);
                }
            }
        });
    }

    public void setProfileActivity(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    /**
     * Shows the current user's timetable state. Does nothing without a user.
     */
    public void refresh() {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        refreshing = true;
        scheduledWorkSwitch.setChecked(user.isTimetableEnabled());
        scheduledWorkSwitch.setEnabled(user.isTimetableAvailable());
        refreshing = false;
        scheduledWorkStatus.setText(user.isTimetableEnabled() ? R.string.scheduledwork_enabled : R.string.scheduledwork_disabled);
    }

    private void changeTimetable(boolean enabled) {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        List<User.ChangedFieldInfo> fields = new ArrayList<User.ChangedFieldInfo>();
        fields.add(new User.ChangedFieldInfo(TIMETABLE_FIELD, enabled ? "1" : "0"));

        final Dialog progressDialog = DProgressDialog.show(getContext(), null, getContext().getString(R.string.please_wait));
        if (profileActivity != null) {
            profileActivity.getActivityBar().setRefreshInProgress(true);
        }
        user.changeProfile(fields, new User.OnChangeProfileListener() {
            @Override
            public void onProfileChangeFailed(Consts.Errors error) {
                progressDialog.dismiss();
                if (profileActivity != null) {
                    profileActivity.getActivityBar().setRefreshInProgress(false);
                }
                if (error == Consts.Errors.TIMETABLE_NOT_ALLOWED) {
                    MessageBox.show(R.string.error, R.string.scheduledwork_not_allowed, Icon.WARNING);
                } else {
                    MessageBox.show(R.string.error, R.string.profile_cannot_change, Icon.WARNING);
                }
                // The switch goes back to the state the user still has.
                refresh();
            }

            @Override
            public void onProfileChanged() {
                progressDialog.dismiss();
                if (profileActivity != null) {
                    profileActivity.getActivityBar().setRefreshInProgress(false);
                }
                refresh();
            }
        });
    }
}
