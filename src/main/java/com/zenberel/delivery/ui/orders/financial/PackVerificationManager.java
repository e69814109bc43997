/*
 * Callbacks the host context implements so pack views can confirm, decline, scan or open actions.
 */
package com.zenberel.delivery.ui.orders.financial;

public interface PackVerificationManager
{
	void confirmPackId(String pointId, String packId);
	void declinePack(String pointId);
	void showActions(String pointId, String packId, boolean packIdVerified, String code);
	void scanCode(String pointId, String packId);
}
