/*
 * Starts AliPay payments and remembers the last one the SDK reported as successful, so the UI can
 * tell a debt still to pay from one already paid. pay runs the SDK off the caller's thread. On
 * success it stores the payment ID and time in private shared preferences, then asks the current
 * user to update. getAlipayDisplayMessage compares the stored ID with the user's current payment
 * ID through getStatus and builds the matching text.
 */
package com.zenberel.delivery.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.SharedDateFormatter;

import java.util.Map;

public class AliPayManager {

    private static final String ALIPAY_PREFERENCES = "ALIPAY_PREFERENCES";
    private static final String ALIPAY_PAYMENT_ID_PREF = "ALIPAY_PAYMENT_ID_PREF";
    private static final String ALIPAY_LAST_SUCCESS_PAYMENT_MILLIS = "ALIPAY_LAST_SUCCESS_PAYMENT_MILLIS";

    /**
     * payV2 waits for the payment to finish before returning its result map, so it runs on a new
     * thread, and nothing is posted back to the UI thread from here.
     */
    public static void pay(final Activity activity, final String queryString, final String paymentId) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(queryString, true);

                // "9000" is the AliPay status code for a successful payment
                if (result.get("resultStatus") != null && result.get("resultStatus").equalsIgnoreCase("9000")) {
                    setLastSuccessPayment(activity, paymentId);
                    // The ID and time are written first, so anything reacting to this update
                    // already sees the new stored payment ID.
                    AuthorizationManager.getInstance().getCurrentUser().update();
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static void setLastSuccessPayment(Context context, String paymentId)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences(ALIPAY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(ALIPAY_PAYMENT_ID_PREF, paymentId);
        long paymentTime = System.currentTimeMillis();
        editor.putLong(ALIPAY_LAST_SUCCESS_PAYMENT_MILLIS, paymentTime);
        // commit writes synchronously, so the ID and time are saved before pay goes on to update
        // the user.
        editor.commit();
    }

    public static String getLastSuccessPaymentId(Context context)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences(ALIPAY_PREFERENCES, Context.MODE_PRIVATE);
        String lastPaymentId = sharedpreferences.getString(ALIPAY_PAYMENT_ID_PREF, null);
        return lastPaymentId;
    }

    /**
     * Returns 0 when no successful payment has been stored yet.
     */
    public static long getLastSuccessPaymentTime(Context context)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences(ALIPAY_PREFERENCES, Context.MODE_PRIVATE);
        long lastPaymentTime = sharedpreferences.getLong(ALIPAY_LAST_SUCCESS_PAYMENT_MILLIS, 0);
        return lastPaymentTime;
    }

    /**
     * An ID matching the stored one, ignoring case, gives PENDING, any other non-null current ID
     * gives PAYABLE, and a null current ID gives EMPTY. For example, stored "A1" with current "a1"
     * gives PENDING, and stored null with current "B2" gives PAYABLE.
     */
    public static AliPayPaymentStatus getStatus(String pendingPaymentId, String currentPaymentId) {
        if (currentPaymentId == null) {
            return AliPayPaymentStatus.EMPTY;
        } else if (pendingPaymentId != null && pendingPaymentId.equalsIgnoreCase(currentPaymentId)) {
            return AliPayPaymentStatus.PENDING;
        } else if (currentPaymentId != null && !TextUtils.equals(pendingPaymentId, currentPaymentId)){
            return AliPayPaymentStatus.PAYABLE;
        }
        return AliPayPaymentStatus.EMPTY;
    }

    @Nullable
    public static String getAlipayDisplayMessage(Context context, User user) {
        // Stays null for a null user and for an EMPTY status, so callers must handle having no
        // message.
        String text = null;
        if (user != null) {
            String pendingPaymentId = AliPayManager.getLastSuccessPaymentId(context);
            String currentPaymentId = user.getAliPayPaymentData().getAliPayPaymentId();
            String paymentAmount = user.getAliPayPaymentData().getAliPayPaymentAmount();
            AliPayPaymentStatus alipayPaymentStatus = getStatus(pendingPaymentId, currentPaymentId);
            switch (alipayPaymentStatus) {
                case PAYABLE:
                    text = context.getString(R.string.alipay_debt_format, paymentAmount);
                    break;
                case PENDING:
                    text = context.getString(
                            R.string.alipay_pending_payment_format,
                            SharedDateFormatter.FULL_DOTTED.format(AliPayManager.getLastSuccessPaymentTime(context)),
                            paymentAmount
                    );
                    break;
            }
        }
        return text;
    }
}
