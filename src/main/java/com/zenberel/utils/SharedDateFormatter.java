/*
 * Provides shared date formatters. Each enum constant wraps one SimpleDateFormat whose pattern
 * comes from either a string resource or a literal. Each formatter is built once, at class
 * initialisation, with the system locale, the region zone from getTimeZone and month names from
 * app resources. Later region changes therefore do not reach existing constants. Static helpers
 * apply the same region-offset rule with Joda-Time for day differences, region timestamps and ISO
 * 8601 strings.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.zenberel.delivery.R;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.Region;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public enum SharedDateFormatter {
    FULL(R.string.full),
    FULL_REVERSE(R.string.full_reverse),
    TIME(R.string.time),
    TIME_DAY_SHORT(R.string.time_day_short),
    DAY_SHORT(R.string.day_short),
    DAY_SMART(R.string.day_smart),
    DATE(R.string.date),
    DASHED(R.string.dashed),
    DASHED_NORMAL("yyyy-MM-dd"),
    SPECIFY_TIME_FORMAT(R.string.specify_time_format, false),
    TIMESTAMP("yyyy-MM-dd HH:mm:ss"),
    FULL_DOTTED(R.string.full_dotted, false), MONTH_YEAR("yyyy.MM", false);

    private SimpleDateFormat formatter;
    SharedDateFormatter(int formatRes) {
        // Resolves the pattern through DApplication, so the enum must not be first used before the
        // application instance exists.
        this(DApplication.getInstance().getResources().getString(formatRes));
    }

    SharedDateFormatter(int formatRes, final boolean utc) {
        this(DApplication.getInstance().getResources().getString(formatRes), utc);
    }

    SharedDateFormatter(String formatStr) {
        this(formatStr, true);
    }

    SharedDateFormatter(String formatStr, final boolean utc) {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        formatter = new SimpleDateFormat(formatStr, locale);
        TimeZone zone = getTimeZone();
        formatter.setTimeZone(zone);
        DateFormatSymbols symbols = getDateFormatSymbols();
        formatter.setDateFormatSymbols(symbols);
    }

    @NonNull
    public static DateFormatSymbols getDateFormatSymbols() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // Added in January-to-December order so that index 0 matches Calendar.JANUARY, as
        // setMonths expects.
        List<String> months = new ArrayList<>(12);
        Context context = DApplication.getInstance();
        months.add(context.getString(R.string.january));
        months.add(context.getString(R.string.february));
        months.add(context.getString(R.string.march));
        months.add(context.getString(R.string.april));
        months.add(context.getString(R.string.may));
        months.add(context.getString(R.string.june));
        months.add(context.getString(R.string.july));
        months.add(context.getString(R.string.august));
        months.add(context.getString(R.string.september));
        months.add(context.getString(R.string.october));
        months.add(context.getString(R.string.november));
        months.add(context.getString(R.string.december));
        String[] result = new String[months.size()];
        symbols.setMonths(months.toArray(result));
        return symbols;
    }

    public String format(long date) {
        return format(new Date(date));
    }

    public String format(Date date) {
        String result;
        // DAY_SMART compares calendar dates in the region zone. A time on the next calendar day,
        // even one hour ahead, differs by 1 and is after now, so it gives the tomorrow text. The
        // previous day gives the yesterday text, and two or more days apart uses the pattern.
        if (this == DAY_SMART) {
            DateTime dateTimeNow = new DateTime(getDateTimeZone());
            DateTime dateTime = new DateTime(date, getDateTimeZone());
            int daydifference = Math.abs(Days.daysBetween(dateTime.toLocalDate(), dateTimeNow.toLocalDate()).getDays());
            if (daydifference == 0) {
                result = DApplication.getInstance().getString(R.string.today);
            } else if (daydifference == 1) {
                if (dateTime.isAfter(dateTimeNow)) {
                    result = DApplication.getInstance().getString(R.string.tomorrow);
                } else {
                    result = DApplication.getInstance().getString(R.string.yesturday);
                }
            } else {
                result = formatter.format(date);
            }
        } else {
            result = formatter.format(date);
        }
        return result;
    }

    /**
     * Counts calendar-day boundaries in the region zone, not elapsed 24-hour periods: 23:30 one
     * day and 00:10 the next give 1, and the result is never negative.
     */
    public static int daysBetween(final  Date date1, final  Date date2) {
        DateTime d1 = new DateTime(date1, getDateTimeZone());
        DateTime d2 = new DateTime(date2, getDateTimeZone());
        return Math.abs(Days.daysBetween(d1.toLocalDate(), d2.toLocalDate()).getDays());
    }

    public Date parse(String string) throws ParseException {
        return formatter.parse(string);
    }

    public static String toISO8601Format(Date date) {
        // new DateTime(date) uses the default Joda zone, not the region zone, so the printed
        // offset follows the device.
        return toISO8601Format(new DateTime(date));
    }

    public static String toISO8601Format(DateTime date) {
        // Prints yyyy-MM-dd'T'HH:mm:ss.SSS followed by the zone offset, such as +03:00.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        return fmt.print(date);
    }


    public static TimeZone getTimeZone() {
        // The region offset is treated as seconds: 10800 becomes 10,800,000 ms, a fixed +03:00
        // zone with no daylight-saving shifts. With no region, the device default zone is used.
        return Region.getCurrentRegion() != null ? DateTimeZone
                .forOffsetMillis((int) (Region.getCurrentRegion()
                        .getTimezoneOffset() * 1000L)).toTimeZone() : TimeZone
                .getDefault();
    }

    public static DateTimeZone getDateTimeZone() {
        // Same rule as getTimeZone, returned as a Joda zone for the DateTime arithmetic above.
        return Region.getCurrentRegion() != null ? DateTimeZone
                .forOffsetMillis((int) (Region.getCurrentRegion()
                        .getTimezoneOffset() * 1000L)) : DateTimeZone.getDefault();
    }

    /**
     * Copies the device's current wall-clock fields into a calendar in the region zone and returns
     * that instant. A device at 12:00 UTC with a +03:00 region gives 12:00 +03:00, which is 3
     * hours before the real current time.
     */
    public static long getRegionTimestamp() {
        Calendar currentTzCalendar = GregorianCalendar.getInstance();
        Calendar regionTzCalendar = GregorianCalendar.getInstance(getTimeZone());
        regionTzCalendar.set(Calendar.YEAR, currentTzCalendar.get(Calendar.YEAR));
        regionTzCalendar.set(Calendar.MONTH, currentTzCalendar.get(Calendar.MONTH));
        regionTzCalendar.set(Calendar.DAY_OF_MONTH, currentTzCalendar.get(Calendar.DAY_OF_MONTH));
        regionTzCalendar.set(Calendar.HOUR_OF_DAY, currentTzCalendar.get(Calendar.HOUR_OF_DAY));
        regionTzCalendar.set(Calendar.MINUTE, currentTzCalendar.get(Calendar.MINUTE));
        regionTzCalendar.set(Calendar.SECOND, currentTzCalendar.get(Calendar.SECOND));
        regionTzCalendar.set(Calendar.MILLISECOND, currentTzCalendar.get(Calendar.MILLISECOND));
        return regionTzCalendar.getTimeInMillis();
    }

    public static Date getTimeAsUtc(String timestamp) {
        // Parses an ISO 8601 string; withZone changes only the zone, so the returned Date is the
        // instant the string names, whatever offset it carried.
        DateTime dateTime = DateTime.parse(timestamp);
        return dateTime.withZone(DateTimeZone.UTC).toDate();
    }
}
