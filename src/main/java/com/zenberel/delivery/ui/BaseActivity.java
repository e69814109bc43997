package com.zenberel.delivery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AppConfig;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.notification.NotificationUtils;
import com.zenberel.delivery.ui.authorization.AnnouncementActivity;
import com.zenberel.delivery.ui.orders.OrdersActivity;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    private static Activity currentActivity;
    private static List<OnCurrentActivityChangedListener> listeners =
            new CopyOnWriteArrayList<OnCurrentActivityChangedListener>();
    protected Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private boolean resumed;

    public interface OnCurrentActivityChangedListener {
        void onActivityDidAppear(Activity activity);
        void onActivityDidDisappear();
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        if (currentActivity != null) {
            for (OnCurrentActivityChangedListener listener : new ArrayList<OnCurrentActivityChangedListener>(listeners)) {
                listener.onActivityDidAppear(activity);
            }
        } else {
            for (OnCurrentActivityChangedListener listener : new ArrayList<OnCurrentActivityChangedListener>(listeners)) {
                listener.onActivityDidDisappear();
            }
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
        listeners.remove(listener);
    }

    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!isTablet(this) && !isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }



    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        Region.updateListIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Log.d("Resuming activity: " + getClass().getSimpleName());
        Adjust.onResume();
        setCurrentActivity(this);

        Locator.getInstance().requestLocationUpdates();

        View activityBar = findViewById(R.id.activityBar);
        if (activityBar != null && activityBar instanceof ActivityBar) {
            ((ActivityBar) activityBar).refresh();
        }
        
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.needsUpdate()) {
            currentUser.update();
        }
        // The app config (latest build, instructions, links) is refreshed the same way; nothing
        // else loads it.
        if (AppConfig.getInstance().needsUpdate()) {
            AppConfig.getInstance().update();
        }
        // An announcement the courier has not confirmed yet comes up over whatever screen is shown.
        AnnouncementActivity.showUnconfirmed(this);

        NotificationUtils.getInstance().onActivityResumed(this);

        if(!getString(R.string.facebook_app_id).isEmpty()) {
            AppEventsLogger.activateApp(this);
        }
    }

    protected boolean isResumedLegacy(){
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Pausing activity: " + getClass().getSimpleName());
        resumed = false;
        Adjust.onPause();
        if (currentActivity == this) {
            setCurrentActivity(null);
        }
        if(!getString(R.string.facebook_app_id).isEmpty()) {
            AppEventsLogger.deactivateApp(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        if(!(this instanceof OrdersActivity)) {
            if( isTaskRoot() ) {
                Intent i = new Intent(this, OrdersActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        super.onBackPressed();
    }

    protected boolean isLandscape(){
        return false;
    }
}
