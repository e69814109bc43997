// Stand-in for the AliPay SDK (com.alipay.sdk.app.PayTask, not on Maven Central). No payment can
// be made through it: payV2 always answers "not paid" (resultStatus 6001, cancelled) after
// checking the order string it was given.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String STATUS_CANCELLED = "6001";
    private static final String STATUS_PARAMS_ERROR = "4001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", STATUS_PARAMS_ERROR);
            result.put("memo", "Order parameters are missing");
        } else {
            result.put("resultStatus", STATUS_CANCELLED);
            result.put("memo", "AliPay is not available in this build");
        }
        result.put("result", "");
        return result;
    }
}
