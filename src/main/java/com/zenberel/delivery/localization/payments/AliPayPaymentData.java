/*
 * Holds an AliPay payment's id, amount and prebuilt query string, set once by the constructor and
 * only read back through getters, since the class has no setters.
 */
package com.zenberel.delivery.localization.payments;

import java.io.Serializable;

public class AliPayPaymentData implements Serializable
{
	/**
	 * Fixed so that serialized instances stay readable after compatible edits to the class.
	 */
	private static final long serialVersionUID = -705172046197340418L;

	private String aliPayPaymentId;
	/**
	 * Kept as text rather than a number, so callers do any parsing or formatting.
	 */
	private String aliPayPaymentAmount;
	/**
	 * Concatenated data for alipay scheme request
	 * */
	private String aliPayPaymentQueryString;
	
	public AliPayPaymentData(String aliPayPaymentId, 
			String aliPayPaymentAmount,
			String aliPayPaymentQueryString)
	{
		this.aliPayPaymentId = aliPayPaymentId;
		this.aliPayPaymentAmount = aliPayPaymentAmount;
		this.aliPayPaymentQueryString = aliPayPaymentQueryString;
	}

	/**
	 * @return the aliPayPaymentId
	 */
	public String getAliPayPaymentId() 
	{
		return aliPayPaymentId;
	}

	/**
	 * @return the aliPayPaymentAmount
	 */
	public String getAliPayPaymentAmount() 
	{
		return aliPayPaymentAmount;
	}

	/**
	 * @return the aliPayPaymentQueryString
	 */
	public String getAliPayPaymentQueryString() 
	{
		return aliPayPaymentQueryString;
	}
}
