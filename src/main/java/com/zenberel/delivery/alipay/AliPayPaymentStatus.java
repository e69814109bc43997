/*
 * The three outcomes AliPayManager.getStatus can return for a payment.
 */
package com.zenberel.delivery.alipay;

public enum AliPayPaymentStatus {
    EMPTY, PENDING, PAYABLE
}
