/*
 * Names the kinds of push notification the app recognizes and parses an incoming type string into
 * one of them, falling back to GENERAL. NotificationsManager stores the ordinal, so reordering
 * constants changes the meaning of saved rows.
 */
package com.zenberel.delivery.model.server;

import android.text.TextUtils;

// any unknow type of notification should be declared as a 'General' (should be displayed as is)

public enum GCMNotificationType {
    URGENT,
    DEMAND,
    CHANGE,
    NEW_MESSAGES,
    REFERRAL_REGISTERED,
    REFERRAL_COMPLETE,
    PERSONAL_MESSAGE,
    PROFILE_CHANGE,
    GENERAL,
    ORDER_CHANGE,
    REMINDER,
    SEND_APP_REPORT,
    SUITABLE_ORDER_POPUP,
    ;

    /**
     * Compares names without regard to case, so "urgent" gives URGENT; a null, empty or unmatched
     * string gives GENERAL.
     */
    public static GCMNotificationType fromString(String type) {
        GCMNotificationType result = GENERAL;
        if (!TextUtils.isEmpty(type)) {
            GCMNotificationType[] array = values();
            for (int i = 0; i < array.length; i++) {
                if (array[i].toString().equalsIgnoreCase(type)) {
                    result = array[i];
                    break;
                }
            }
        }
        return result;
    }
}
