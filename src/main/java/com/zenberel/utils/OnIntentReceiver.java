package com.zenberel.utils;

/**
 * A host (usually an Activity) that forwards the results it receives to registered listeners.
 */
public interface OnIntentReceiver {
    void addOnDataReceivedListener(ReceivedListener listener);
}
