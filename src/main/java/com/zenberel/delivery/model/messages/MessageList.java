/*
 * Declares a second empty interface, with no methods or constants.
 */
package com.zenberel.delivery.model.messages;

public interface MessageList {
}
