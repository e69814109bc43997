/*
 * Turns the profile's "statistics" JSON into plain order counts, one EarnedStatistics holding
 * three amount strings, and a list with one MonthStatistics per "months" item. All parsing happens
 * in the constructors. A malformed nested value throws JSONException out of the outer constructor,
 * so no partial Statistics is produced. Afterwards the objects offer only getters.
 */
package com.zenberel.delivery.model;

import android.text.TextUtils;

import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile's "statistics" object: order counts, earnings for recent periods and a per-month
 * breakdown.
 */
public class Statistics implements Serializable {
    private static final long serialVersionUID = 1L;

    private int ordersTotal;
    private int ordersCashedCount;
    private int ordersCashlessCount;
    private EarnedStatistics earnedStatistics;
    /**
     * The list is created here, not in the constructor, so a missing "months" key still gives an
     * empty list rather than null.
     */
    private ArrayList<MonthStatistics> monthStatisticsData = new ArrayList<MonthStatistics>();

    /**
     * Counts default to 0 when absent. A missing or null "earned" object leaves getEarnedStatistics
     * null, and a missing "months" array gives an empty list.
     */
    public Statistics(JSONObject obj) throws JSONException {
        if (!obj.isNull("orders_total")) {
            ordersTotal = ParseUtils.objToInt(obj.get("orders_total"));
        }
        if (!obj.isNull("orders_cashed")) {
            ordersCashedCount = ParseUtils.objToInt(obj.get("orders_cashed"));
        }
        if (!obj.isNull("orders_cashless")) {
            ordersCashlessCount = ParseUtils.objToInt(obj.get("orders_cashless"));
        }
        if (!obj.isNull("earned")) {
            // getJSONObject throws if "earned" is present but is not an object, which fails the
            // whole Statistics.
            earnedStatistics = new EarnedStatistics(obj.getJSONObject("earned"));
        }
        if (!obj.isNull("months")) {
            JSONArray months = ParseUtils.objToJSONArray(obj.get("months"));
            for (int i = 0; i < months.length(); i++) {
                // Each array item must be an object. One bad item, or one without "month", throws
                // and drops every month parsed so far.
                monthStatisticsData.add(new MonthStatistics(months.getJSONObject(i)));
            }
        }
    }

    public int getOrdersTotal() {
        return ordersTotal;
    }

    public int getOrdersCashedCount() {
        return ordersCashedCount;
    }

    public int getOrdersCashlessCount() {
        return ordersCashlessCount;
    }

    public EarnedStatistics getEarnedStatistics() {
        return earnedStatistics;
    }

    /**
     * In server order, which is expected to be chronological.
     */
    public List<MonthStatistics> getMonthStatisticsData() {
        // The caller gets a read-only view of the internal list, so it cannot add or remove
        // months.
        return Collections.unmodifiableList(monthStatisticsData);
    }

    /**
     * Earnings as decimal amount strings, e.g. "1250.5", ready for the locale's currency format.
     */
    public static class EarnedStatistics implements Serializable {
        private static final long serialVersionUID = 1L;

        private String total;
        private String forWeek;
        private String forMonth;

        EarnedStatistics(JSONObject obj) throws JSONException {
            // Missing amounts become "0" instead of null, so isZero and any display code always
            // receive a number string.
            total = obj.isNull("total") ? "0" : ParseUtils.objToStr(obj.get("total"));
            forWeek = obj.isNull("week") ? "0" : ParseUtils.objToStr(obj.get("week"));
            forMonth = obj.isNull("month") ? "0" : ParseUtils.objToStr(obj.get("month"));
        }

        /**
         * True when nothing was earned in any period.
         */
        public boolean isEmpty() {
            return isZero(total) && isZero(forWeek) && isZero(forMonth);
        }

        private static boolean isZero(String amount) {
            // An empty string counts as zero, like an absent key.
            if (TextUtils.isEmpty(amount)) {
                return true;
            }
            try {
                // compareTo is used instead of equals because BigDecimal.equals also compares
                // scale. For example, "0.00" has scale 2 and is not equal to ZERO, but compareTo
                // returns 0.
                return new BigDecimal(amount).compareTo(BigDecimal.ZERO) == 0;
            } catch (NumberFormatException e) {
                // Text that is not a number counts as non-zero, so isEmpty returns false and the
                // value is not hidden as empty.
                return false;
            }
        }

        public String getTotal() {
            return total;
        }

        public String getForWeek() {
            return forWeek;
        }

        public String getForMonth() {
            return forMonth;
        }
    }

    /**
     * One calendar month: "month" is an ISO-8601 date inside it (e.g. "2026-11-01"), "earnings"
     * a decimal amount and "orders_count" the completed orders.
     */
    public static class MonthStatistics implements Serializable {
        private static final long serialVersionUID = 1L;

        private long date;
        private Money earnings;
        private int ordersCount;

        MonthStatistics(JSONObject obj) throws JSONException {
            // "month" is required: obj.get throws JSONException when the key is absent.
            date = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("month"))).getTime();
            // null is passed on when "earnings" is absent or null, and MoneyFactory decides how
            // that is represented.
            earnings = MoneyFactory.createMoney(obj.isNull("earnings") ? null : ParseUtils.objToStr(obj.get("earnings")));
            ordersCount = obj.isNull("orders_count") ? 0 : ParseUtils.objToInt(obj.get("orders_count"));
        }

        /**
         * Epoch milliseconds.
         */
        public long getDate() {
            return date;
        }

        public Money getEarnings() {
            return earnings;
        }

        public int getOrdersCount() {
            return ordersCount;
        }
    }
}
