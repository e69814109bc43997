package com.zenberel.utils;

import android.content.Intent;

/**
 * Receives an activity result forwarded by an OnIntentReceiver.
 */
public interface ReceivedListener {
    void onDataReceived(Intent data, int requestCode);
}
