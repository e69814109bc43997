/*
 * Per-region settings shared by the app: month and weekday names loaded from string resources,
 * abstract hooks for phone, distance, currency and map helpers, and overridable defaults for
 * feature flags and URLs. The static is, isAny and not helpers compare against the current locale
 * of the instance from LocaleFactory, so they depend on that factory having built an instance.
 */
package com.zenberel.delivery.localization;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.documents.Document;
import com.zenberel.delivery.localization.money.CurrencyFormat;
import com.zenberel.delivery.maps.external.ExternalMapsManager;
import com.zenberel.delivery.maps.internal.InternalMapsManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.delivery.notification.gcm.GCMUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;

public abstract class BaseLocale {
    /**
     * Not assigned in this class; getDecimalFormat returns whatever a subclass stores here, or
     * null.
     */
    protected DecimalFormat decimalFormat;
    protected List<String> months;
    protected List<String> monthsNominative;
    protected Map<Integer, String> daysOfWeek;
    protected NotificationUtils notificationUtils;

    /**
     * Reads resource strings through the application instance, so the application must exist
     * before any locale is built.
     */
    public BaseLocale() {
        months = new ArrayList<>(12);
        monthsNominative = new ArrayList<>(12);
        daysOfWeek = new TreeMap<>();

        Context context = DApplication.getInstance();
        // List order is the index: January at 0 through December at 11, which timeToString relies
        // on.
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

        monthsNominative.add(context.getString(R.string.january_nominative));
        monthsNominative.add(context.getString(R.string.february_nominative));
        monthsNominative.add(context.getString(R.string.march_nominative));
        monthsNominative.add(context.getString(R.string.april_nominative));
        monthsNominative.add(context.getString(R.string.may_nominative));
        monthsNominative.add(context.getString(R.string.june_nominative));
        monthsNominative.add(context.getString(R.string.july_nominative));
        monthsNominative.add(context.getString(R.string.august_nominative));
        monthsNominative.add(context.getString(R.string.september_nominative));
        monthsNominative.add(context.getString(R.string.october_nominative));
        monthsNominative.add(context.getString(R.string.november_nominative));
        monthsNominative.add(context.getString(R.string.december_nominative));

        // Keys 1 to 7 run Monday to Sunday, matching the ISO numbering returned by Joda
        // getDayOfWeek.
        daysOfWeek.put(1, context.getString(R.string.monday));
        daysOfWeek.put(2, context.getString(R.string.tuesday));
        daysOfWeek.put(3, context.getString(R.string.wednesday));
        daysOfWeek.put(4, context.getString(R.string.thursday));
        daysOfWeek.put(5, context.getString(R.string.friday));
        daysOfWeek.put(6, context.getString(R.string.saturday));
        daysOfWeek.put(7, context.getString(R.string.sunday));
    }

    public abstract BaseMaskFormat getPhoneFormat();

    public abstract DistanceFormat getDistanceFormat();

    public abstract PhoneNumberUtils getPhoneUtils();

    public abstract CurrencyFormatterUtils getCurrencyFormatterUtils();

    public abstract String getCityWaitingListEmail();

    public abstract String getPhonePrefix();

    @Nullable
    public abstract List<ExternalMapsManager> getExternalMapsManagers();

    @Nullable
    public abstract List<InternalMapsManager> getInternalMapsManagers();

    /**
     * Builds "weekday, day month" from the resource names; for a Wednesday, 5 March, it reads
     * daysOfWeek key 3 and months index 3 minus 1, giving "Wednesday, 5 March" in the resource
     * language.
     */
    public Spannable timeToString(LocalDate time) {
        SpannableStringBuilder dateString = new SpannableStringBuilder();
        dateString.append(daysOfWeek.get(time.getDayOfWeek()));
        dateString.append(", ");
        dateString.append(Integer.toString(time.get(DateTimeFieldType.dayOfMonth())));
        dateString.append(" ");
        dateString.append(months.get(time.get(DateTimeFieldType.monthOfYear()) - 1));

        return dateString;
    }

    public static boolean is(Locale locale) {
        // Compared by identity, which works because Locale is an enum.
        return LocaleFactory.getInstance().getCurrentLocale() == locale;
    }

    /**
     * True if the current locale matches any argument; with no arguments the result is false.
     */
    public static boolean isAny(Locale... locales) {
        boolean is = false;
        for (Locale iLocale : locales) {
            if (is(iLocale)) {
                is = true;
                break;
            }
        }
        return is;
    }

    public static boolean not(Locale locale) {
        return !is(locale);
    }

    /**
     * The defaults below are meant for subclasses to override per region.
     */
    public boolean isArchiveEnabled() {
        return false;
    }

    public String getEula() {
        return "https://eula.example/uk";
    }

    /**
     * Empty by default.
     */
    public String getSupportPhoneNumber() { return "";}

    public DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }
    public boolean isCustomRegionEnabled() {
        return true;
    }
    /**
     * The default format that getAmountLocal applies.
     */
    public CurrencyFormat getCurrencyFormat(){
        return CurrencyFormat.SHORT_REVERSED;
    }
    public String getAmountLocal(int amount, String currency){
        // Turns the number into its decimal string and formats it like a string amount.
        return getAmountLocal(String.valueOf(amount),currency);
    }

    public String getAmountLocal(String amount, String currency){
        return getCurrencyFormat().format(amount, currency);
    }
    public Alias getAlias(){
        return Alias.fromString("china");
    }
    /**
     * Resolves the CH constant by its identifier; the static is() checks compare against this
     * value.
     */
    public Locale getCurrentLocale(){
        return Locale.fromString("CH");
    }

    /**
     * Copies the twelve nominative names into a new array, so changing the array does not touch
     * the list.
     */
    public String [] getMonthsNominativeNames(){
        String[] arr = new String[monthsNominative.size()];
        return monthsNominative.toArray(arr);
    }

    public boolean shouldShowTermsAgreementInOrderFooter() {
        return false;
    }

    public String getAgreementUrl() {
        return "";
    }


    /**
     * Created on first call and reused afterwards.
     */
    public NotificationUtils getNotificationUtils(){
        if (notificationUtils == null) {
            notificationUtils = new GCMUtils();
        }
        return notificationUtils;
    }
    public int getAddressThresholdValue(){
        return 3;
    }

    /**
     * A new empty list on each call.
     */
    public List<Document> getAboutDocuments() {
        return new ArrayList<>();
    }

    public boolean isOrderAbandonEnabled() {
        return false;
    }

    public boolean isDepartButtonEnabled() {
        return false;
    }

    public boolean isOrderAddressLockEnabled() {
        return false;
    }

    /**
     * A new list on each call; the order sets the indices used by getTransportTypeIndex.
     */
    public List<User.TransportType> getAvailableTransportTypes() {
        ArrayList<User.TransportType> transportTypes = new ArrayList<>();
        transportTypes.add(User.TransportType.PEDESTRIAN);
        transportTypes.add(User.TransportType.PEDESTRIAN_AND_AUTO);
        transportTypes.add(User.TransportType.AUTO_ONLY);
        transportTypes.add(User.TransportType.GAZEL);
        return transportTypes;
    }

    /**
     * Position of the type in getAvailableTransportTypes, for example 3 for GAZEL; a type not in
     * the list, or null, yields 0, the same as the first entry.
     */
    public int getTransportTypeIndex(User.TransportType transportType) {
        int transportTypeIndex = 0;
        // The list is fetched again on each step, so an override that returns a fresh list is
        // rebuilt every time.
        for (int i = 0; i < getAvailableTransportTypes().size(); i++) {
            User.TransportType tr = getAvailableTransportTypes().get(i);
            if (tr.equals(transportType)) {
                transportTypeIndex = i;
                break;
            }
        }
        return transportTypeIndex;
    }

    public int getMinAppReportLength() {
        return 10;
    }

    public boolean isMetroStationColorHighlightEnabled() {
        return true;
    }

    public boolean userMustPassTestAfterRegistration() {
        return false;
    }

    public boolean shouldShowDistanceFromCourierOrPreviousPoint() {
        return false;
    }

    public boolean shouldShowDialogOnFirstAccept() {
        return false;
    }

    public boolean shouldShowAvailableUpdatesDialog() {
        return false;
    }

    public boolean shouldShowBidCountForOrder() {
        return true;
    }
}
