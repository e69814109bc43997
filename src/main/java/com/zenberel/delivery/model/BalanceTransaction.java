package com.zenberel.delivery.model;

import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.localization.money.Points;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One movement of a balance: when, for which order, by how much, and the balance after it. The
 * amounts are kept already formatted for the current locale.
 */
public class BalanceTransaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;
    private String orderId;
    private String balanceStr;
    private String amountStr;
    private String description;

    /**
     * "amount" is required. "date" (ISO-8601), "order_id", "balance" and "description" may be
     * absent or null. Points balances are formatted as points, everything else as money.
     */
    BalanceTransaction(JSONObject obj, boolean points) throws JSONException {
        timestamp = obj.isNull("date") ? 0 : SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("date"))).getTime();
        orderId = obj.isNull("order_id") ? null : ParseUtils.objToStr(obj.get("order_id"));
        description = obj.isNull("description") ? null : ParseUtils.objToStr(obj.get("description"));

        String amount = ParseUtils.objToStr(obj.get("amount"));
        String balance = obj.isNull("balance") ? null : ParseUtils.objToStr(obj.get("balance"));
        if (points) {
            amountStr = MoneyFactory.createPoints(amount).getShortFormatString();
            balanceStr = balance == null ? null : MoneyFactory.createPoints(balance).getShortFormatString();
        } else {
            amountStr = formatSigned(MoneyFactory.createMoney(amount));
            balanceStr = balance == null ? null : formatSigned(MoneyFactory.createMoney(balance));
        }
    }

    /**
     * The sign is put in front of the currency, and the rest is formatted from the absolute value,
     * so -1.50 gives "-¥1.5" and 2 gives "+¥2". Zero has no sign.
     */
    private static String formatSigned(Money money) {
        String formatted = Money.getAbsoluteValue(money).getShortFormatString();
        if (money.isZero()) {
            return formatted;
        }
        return (money.isNegative() ? "-" : "+") + formatted;
    }

    /**
     * Epoch milliseconds, or 0 when the server gave no date.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getBalanceStr() {
        return balanceStr;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public String getDescription() {
        return description;
    }
}
