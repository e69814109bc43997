/*
 * Supplies one locale's settings to the app by overriding BaseLocale. Phone handling and currency
 * formatting go to PhoneNumberUtilsImpl and CurrencyFormatterUtilsImpl instances created once per
 * object, distances use kilometres, and feature switches are fixed constants. The decimal format
 * and the notification helper are created on first request and then reused, so repeated calls
 * return the same instances. The list getters build a fresh list on every call. timeToString
 * renders a Joda LocalDate through the inherited daysOfWeek and months lists.
 */
package com.zenberel.delivery.localization;

import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.zenberel.delivery.maps.external.BaiduMapsExternalManager;
import com.zenberel.delivery.maps.external.ExternalMapsManager;
import com.zenberel.delivery.maps.internal.BaiduMapsInternalManager;
import com.zenberel.delivery.maps.internal.InternalMapsManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.delivery.notification.pushy.PushyUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;

public class LocaleImpl extends BaseLocale {

    /**
     * Created on the first call to getNotificationUtils and kept for the object's lifetime.
     */
    private NotificationUtils notificationUtils;

    private PhoneNumberUtils phoneNumberUtils = new PhoneNumberUtilsImpl();

    private CurrencyFormatterUtils currencyFormatterUtils = new CurrencyFormatterUtilsImpl();

    @Override
    public String getCityWaitingListEmail() {
        return "support@courier.example";
    }

    @Override
    public BaseMaskFormat getPhoneFormat() {
       return phoneNumberUtils.getPhoneFormat();
    }

    @Override
    public DistanceFormat getDistanceFormat() {
        return new KilometersDistanceFormat();
    }

    @Override
    public String getPhonePrefix() {
        return phoneNumberUtils.getPhonePrefix();
    }

    @Override
    public PhoneNumberUtils getPhoneUtils() {
        return phoneNumberUtils;
    }

    @Override
    public CurrencyFormatterUtils getCurrencyFormatterUtils() {
        return currencyFormatterUtils;
    }

    @Override
    public String getEula() {
        return "https://www.courier.example/useragreement";
    }

    @Override
    public DecimalFormat getDecimalFormat() {
        // The inherited decimalFormat field is created once and shared. The properties set below
        // are reapplied on every call, so any change a holder of the returned instance made to
        // them is reset.
        if(decimalFormat == null) {
            decimalFormat = new DecimalFormat();
        }

        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);
        // With 0 to 2 fraction digits and no grouping, 1234.5 formats as "1234.5", 3.14159 as
        // "3.14" and 2.0 as "2".
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat;
    }

    @Override
    public NotificationUtils getNotificationUtils() {
        if (notificationUtils == null) {
            notificationUtils = new PushyUtils();
        }
        return notificationUtils;
    }

    @Override
    public int getAddressThresholdValue() {
        return 100;
    }

    @Override
    public boolean isDepartButtonEnabled() {
        return false;
    }

    @Override
    public List<ExternalMapsManager> getExternalMapsManagers() {
        // A new list per call, so a caller can modify it without affecting later calls.
        ArrayList<ExternalMapsManager> managers = new ArrayList<>();
        managers.add(new BaiduMapsExternalManager());
        return managers;
    }

    @Nullable
    @Override
    public List<InternalMapsManager> getInternalMapsManagers() {
        // The signature allows null, but this implementation always returns a one-element list.
        ArrayList<InternalMapsManager> managers = new ArrayList<>();
        managers.add(new BaiduMapsInternalManager());

        return managers;
    }

    @Override
    public List<User.TransportType> getAvailableTransportTypes() {
        ArrayList<User.TransportType> transportTypes = new ArrayList<>();
        transportTypes.add(User.TransportType.PEDESTRIAN_MOTO_AUTO);
        transportTypes.add(User.TransportType.AUTO_ONLY);
        transportTypes.add(User.TransportType.MOTO);
        return transportTypes;
    }

    @Override
    public int getMinAppReportLength() {
        return 3;
    }

    @Override
    public boolean shouldShowDistanceFromCourierOrPreviousPoint() {
        return true;
    }

    @Override
    public boolean isOrderAddressLockEnabled() {
        return true;
    }

    @Override
    public Spannable timeToString(LocalDate time) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Joda's getDayOfWeek returns 1 for Monday to 7 for Sunday and is used as the index
        // unchanged, while monthOfYear (1 to 12) is shifted down by one. So daysOfWeek needs
        // entries at indices 1 to 7 and months at 0 to 11.
        builder.append(daysOfWeek.get(time.getDayOfWeek()));
        builder.append(", ");
        // For Wednesday 5 March this appends daysOfWeek.get(3), ", ", "5", the 日 suffix, a space
        // and months.get(2).
        builder.append(Integer.toString(time.get(DateTimeFieldType.dayOfMonth())));
        builder.append("日");
        builder.append(" ");
        builder.append(months.get(time.get(DateTimeFieldType.monthOfYear()) - 1));
        return builder;
    }

    @Override
    public boolean shouldShowAvailableUpdatesDialog() {
        return true;
    }

    @Override
    public boolean shouldShowBidCountForOrder() {
        return false;
    }
}
