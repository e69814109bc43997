/*
 * Checks recommender entries and turns one into indexed form fields for a user update. Phone
 * numbers go through the locale's phone utilities and dates through SharedDateFormatter.
 */
package com.zenberel.utils;

import android.text.TextUtils;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Recommender;
import com.zenberel.delivery.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class DUtils {

    /**
     * Valid means a non-empty name, a phone number the current locale's phone utilities accept,
     * and a type.
     */
    public static boolean isValidRecommender(Recommender recommender) {
        return !TextUtils.isEmpty(recommender.getName())
                && !TextUtils.isEmpty(recommender.getPhone())
                && LocaleFactory.getInstance().getPhoneUtils().isValidNumber(recommender.getPhone())
                && (recommender.getType() != null);
    }

    /**
     * A recommender counts as empty if it is null or has no name, phone or type. A partly filled
     * one is neither empty nor necessarily valid.
     */
    public static boolean isEmptyRecommender(Recommender recommender) {
        return recommender == null
                || (TextUtils.isEmpty(recommender.getName())
                && TextUtils.isEmpty(recommender.getPhone())
                && (recommender.getType() == null));
    }

    /**
     * Keys nest the index: index 2 yields recomm[2][author_name], recomm[2][author_phone],
     * recomm[2][author_type] and recomm[2][author_date]. The type must be non-null because its id
     * is read.
     */
    public static List<User.ChangedFieldInfo> recommenderToChangedFields(int index, Recommender recommender) {
        List<User.ChangedFieldInfo> params = new ArrayList<>();
        params.add(new User.ChangedFieldInfo(
                "recomm[" + index + "][author_name]",
                recommender.getName()));
        params.add(new User.ChangedFieldInfo(
                "recomm[" + index + "][author_phone]",
                LocaleFactory.getInstance().getPhoneUtils().toServerForm(recommender.getPhone())));
        params.add(new User.ChangedFieldInfo(
                "recomm[" + index + "][author_type]",
                Integer.toString(recommender.getType().getId())));
        Date callDate = recommender.getCallDateTime();
        // The call date is placed in SharedDateFormatter's time zone before being formatted as ISO
        // 8601.
        DateTime callDateTime = new DateTime(callDate, SharedDateFormatter.getDateTimeZone());
        params.add(new User.ChangedFieldInfo(
                "recomm[" + index + "][author_date]",
                SharedDateFormatter.toISO8601Format(callDateTime)));
        return params;
    }
}
