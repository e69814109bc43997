/*
 * Maps a server string to an abandon method, ignoring case, and returns null for null or unknown
 * input.
 */
package com.zenberel.delivery.model;

public enum OrderAbandonMethod {
	DISPATCHER_REQUEST, AUTO, AUTO_FEE_FREE;

	public static OrderAbandonMethod fromString(String value) {
		if (value != null) {
			for (OrderAbandonMethod m : OrderAbandonMethod.values()) {
				// For example, "auto_fee_free" or "AUTO_FEE_FREE" both give AUTO_FEE_FREE.
				if (m.toString().toLowerCase().equalsIgnoreCase(value)) {
					return m;
				}
			}
			return null;
		} else {
			return null;
		}
	}
}
