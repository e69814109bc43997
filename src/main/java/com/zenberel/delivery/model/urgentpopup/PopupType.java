/*
 * Kinds of urgent order popup.
 */
package com.zenberel.delivery.model.urgentpopup;

public enum PopupType {

	TAKE_ORDER,
	ACCEPT_ORDER;
	
	/**
	 * Matches the constant name ignoring case, so "take_order" gives TAKE_ORDER. Unknown text or
	 * null gives null.
	 */
	public static PopupType fromString(String popupType) {
		for (PopupType type : PopupType.values()) {
			if (type.toString().equalsIgnoreCase(popupType)) {
				return type;
			}
		}
		return null;
	}
}
