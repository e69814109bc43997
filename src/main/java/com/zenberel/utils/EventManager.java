/*
 * Decides when to suggest inviting friends and keeps simple event counters, all in DApplication's
 * global preferences. shouldShowInviteFriendsDialog first stores the first listed completed order
 * as a trigger. It then answers true once five or more orders come before that trigger in the
 * list. showInviteFriendsDialog shows the prompt and sets the shown flag, after which
 * shouldShowInviteFriendsDialog always answers false. Counters are keyed by each Event's value.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenberel.delivery.R;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CompletedOrders;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.profile.ProfileActivity;

public class EventManager {

    private static final String INVITE_FRIENDS_DIALOG = "invite_friends_dialog";
    private static final String COMPLETED_ORDER_TRIGGER = "completed_order_trigger";

    /**
     * The flag is set by setInviteFriendsDialogShow and never cleared here.
     */
    private static boolean isInviteFriendsDialogShow() {
        return DApplication.getInstance().getGlobalPreferences().getBoolean(INVITE_FRIENDS_DIALOG, false);
    }

    public static void setInviteFriendsDialogShow() {
        DApplication.getInstance().getGlobalPreferences().edit()
                .putBoolean(INVITE_FRIENDS_DIALOG, true).apply();
    }

    public static void showInviteFriendsDialog() {
        new Messenger.MessageBuilder()
                .setMessage(R.string.invite_friend_suggestion)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int flags;
                        // When there is a current activity, CLEAR_TOP plus SINGLE_TOP reuse an
                        // existing ProfileActivity on its stack. Starting from the application
                        // context needs NEW_TASK instead.
                        Context context = BaseActivity.getCurrentActivity();
                        if (context != null) {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                        } else {
                            context = DApplication.getInstance();
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                        }
                        Intent inviteIntent = new Intent(context, ProfileActivity.class);
                        inviteIntent.putExtra("profile_screen", ProfileActivity.ProfileScreen.INVITE_FRIEND);
                        inviteIntent.addFlags(flags);
                        context.startActivity(inviteIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        // The flag is set as soon as the dialog is shown, so cancelling also suppresses it
        // afterwards.
        setInviteFriendsDialogShow();
    }

    /**
     * The first call that finds orders but no stored trigger saves the first order's id and
     * returns false. Later calls count the orders listed before the trigger; with the trigger at
     * position 5 the count is 5 and the result is true. If the trigger id is absent, every order
     * counts.
     */
    public static boolean shouldShowInviteFriendsDialog() {
        boolean result = false;
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null && !isInviteFriendsDialogShow()) {
            String triggerOrder = DApplication.getInstance().getGlobalPreferences().getString(COMPLETED_ORDER_TRIGGER, null);

            CompletedOrders completedOrders = user.getCache().getCompletedOrders();
            if (completedOrders != null && completedOrders.getOrders() != null && completedOrders.getOrders().size() != 0) {
                if (triggerOrder != null) {
                    int completedAfterCount = 0;
                    for (Order order : user.getCache().getCompletedOrders().getOrders()) {
                        if (!order.getId().equals(triggerOrder)) {
                            completedAfterCount++;
                        } else break;
                    }
                    result = completedAfterCount >= 5;
                } else {
                    DApplication.getInstance().getGlobalPreferences().edit()
                            .putString(COMPLETED_ORDER_TRIGGER, completedOrders.getOrders().get(0).getId())
                            .apply();
                }
            }
        }

        return result;
    }



    /**
     * Each constant's value is the preferences key of its counter.
     */
    enum Event{
        ORDER_COMPLETED("ORDER_COMPLETED");

        Event(String value) {
            this.value = value;
        }

        private String value;
    }

    /**
     * Reads the stored count, which is 0 when absent, and writes it back plus one.
     */
    public static void addEvent(Event event){
        int count = getEventCount(event);
        DApplication.getInstance().getGlobalPreferences().edit().putInt(event.value, ++count).apply();
    }

    public static int getEventCount(Event event) {
        return DApplication.getInstance().getGlobalPreferences().getInt(event.value, 0);
    }
}
