package com.zenberel.delivery.ui.alerts;

/**
 * Kind of an alert message, stored in Messenger.Message.
 */
public enum Icon {
    NONE, INFO, WARNING
}
