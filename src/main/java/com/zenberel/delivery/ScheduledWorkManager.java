/*
 * Keeps an ongoing notification in the status bar while the tracked user has the timetable
 * enabled, and removes it otherwise. The tracked user arrives through onCurrentUserChanged or
 * setUser. Both store the user, subscribe this object to its updates and refresh the notification
 * at once. After that, each finished update of that same user refreshes it again. Tapping the
 * notification opens ProfileActivity on its full-time work screen.
 */
package com.zenberel.delivery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.profile.ProfileActivity;

public class ScheduledWorkManager implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener {

    /**
     * Both notify and cancel use this one ID, so a repeated notify replaces the shown notification
     * instead of adding a second one, and cancel removes exactly that one.
     */
    private static final int SCHEDULED_WORK_NOTIF_ID = 132;

    private User user;

    /**
     * A null user counts as disabled, so clearing the user also clears the notification.
     */
    private void uptadeScheduledWorkNotification(@Nullable User user)
    {
        NotificationManager notificationManager = (NotificationManager) DApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        if (user != null && user.isTimetableEnabled()) {
            notificationManager.notify(SCHEDULED_WORK_NOTIF_ID, getNotification());
        } else {
            notificationManager.cancel(SCHEDULED_WORK_NOTIF_ID);
        }
    }

    private Notification getNotification()
    {
        Intent notificationIntent = new Intent(DApplication.getInstance(), ProfileActivity.class);
        notificationIntent.putExtra("profile_screen", ProfileActivity.ProfileScreen.FULL_TIME_WORK);
        // With CLEAR_TOP and SINGLE_TOP, an existing ProfileActivity in the task is brought
        // forward and the activities above it are closed, instead of a new copy being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT makes a matching pending intent that already exists take this
        // intent's extras, so the screen extra stays current.
        PendingIntent contentIntent = PendingIntent.getActivity(DApplication.getInstance(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(DApplication.getInstance())
                .setSmallIcon(getNotificationIcon())
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setContentTitle(DApplication.getInstance().getString(R.string.app_name))
                .setContentText(DApplication.getInstance().getString(R.string.scheduledwork_enabled))
                .setColor(DApplication.getInstance().getResources().getColor(R.color.text_dark_orange))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(DApplication.getInstance().getString(R.string.scheduledwork_enabled)))
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    private int getNotificationIcon()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.icon_notification : R.drawable.ic_launcher;
    }

    @Override
    public void onCurrentUserChanged(User newUser) {
        user = newUser;
        if (newUser != null) {
            newUser.addOnUpdateListener(this);
        }
        uptadeScheduledWorkNotification(newUser);
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {

    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // Updates from other Updatable types, or from a user that is no longer current, leave
        // the notification alone.
        if (updatable == user) {
            uptadeScheduledWorkNotification(user);
        }
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors errorType) {

    }

    public void setUser(@Nullable User user){
        this.user = user;
        if (user != null) {
            user.addOnUpdateListener(this);
        }
        uptadeScheduledWorkNotification(user);
    }
}
