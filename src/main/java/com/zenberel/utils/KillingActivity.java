package com.zenberel.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the app. It is started as the only activity of a cleared task and finishes at once, so
 * no screen of the app is left behind it.
 */
public class KillingActivity extends Activity {

    public static void startKillingActivity(Activity activity) {
        Intent intent = new Intent(activity, KillingActivity.class);
        // CLEAR_TASK removes every activity of the task before this one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
