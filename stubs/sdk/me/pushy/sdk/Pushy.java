// Stand-in for the Pushy SDK (me.pushy.sdk.Pushy, not on Maven Central). There is no Pushy
// service behind it: register makes a device token on the device (random, kept in private
// preferences so it stays the same across launches), and listen only records that the app asked
// to receive pushes. Pushes can still be fed to the app by broadcasting the "pushy.me" action.
package me.pushy.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

import me.pushy.sdk.util.exceptions.PushyException;

public class Pushy {
    private static final String TAG = "Pushy";
    private static final String PREFERENCES = "pushy_sdk";
    private static final String PREF_TOKEN = "device_token";
    private static final String PREF_LISTENING = "listening";
    private static final int TOKEN_BYTES = 16;

    public static void listen(Activity activity) {
        activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_LISTENING, true).apply();
        Log.d(TAG, "listening for pushes");
    }

    public static synchronized String register(Context context) throws PushyException {
        if (context == null) {
            throw new PushyException("Context is required to register");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[TOKEN_BYTES];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            token = hex.toString();
            if (!prefs.edit().putString(PREF_TOKEN, token).commit()) {
                throw new PushyException("Cannot store the device token");
            }
        }
        return token;
    }
}
