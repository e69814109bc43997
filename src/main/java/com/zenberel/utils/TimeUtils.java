/*
 * Turns a minute count into localized hour and minute words, with CountableTitle choosing each
 * word form from the count.
 */
package com.zenberel.utils;

import com.zenberel.delivery.R;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    public static String minutesToIntervalFormat(int minutes)
    {
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long remainMinute = minutes - TimeUnit.HOURS.toMinutes(hours);

        StringBuilder builder=new StringBuilder();
        if(hours !=0)
        {
            builder.append(CountableTitle.getTitle((int) hours, R.string.hours_1, R.string.hours_2_4, R.string.hours_5_0));
        }
        // The space is always added: 135 splits into 2 hours and 15 minutes joined by it, 60
        // leaves a trailing space, and 0 returns just the space.
        builder.append(" ");
        if(remainMinute !=0)
        {
            builder.append(CountableTitle.getTitle((int) remainMinute, R.string.minutes_1, R.string.minutes_2_4,
                    R.string.minutes_5_0));
        }

        return builder.toString();
    }
}
