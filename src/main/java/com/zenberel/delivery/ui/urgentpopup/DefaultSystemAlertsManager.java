/*
 * Displays an urgent-order view as a floating system-alert window and tracks each one by process
 * id. requestAlert gets the WindowManager on first use, builds an UrgentOrderView with the seconds
 * left until the order's finish time, and records it in the views map. It then calls showView,
 * which adds the window on the main thread. closeView detaches the window if it is attached, drops
 * the map entry, and logs and reports any exception instead of throwing it.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;
import com.zenberel.utils.Log;

import java.util.HashMap;

import org.joda.time.DateTime;

public class DefaultSystemAlertsManager implements SystemAlertsManager {
    /**
     * Set by init; requestAlert calls init while it is still null.
     */
    private WindowManager windowManager;
    /**
     * Views keyed by process id; the map is created lazily by addViewToTrack, so getView depends
     * on an earlier requestAlert.
     */
    private HashMap<Long,View> views;

    @Override
    public void init(Context context) {
        windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void requestAlert(Context context, UrgentOrderData urgentOrderData, long processId, Order order) {
        if (windowManager == null) {
            init(context);
        }
        View view = buildView(context, processId, order, urgentOrderData);
        addViewToTrack(view, processId);

        showView(context, processId);
    }

    private View buildView(Context context, long processId, Order order, UrgentOrderData urgentOrderData) {
        DateTime endTime = DateTime.now();
        // Whole seconds left, truncated toward zero: a finish 12.9 s ahead gives 12, and a finish
        // that has already passed gives a negative count.
        int finishCountdown = (int)((urgentOrderData.getFinishDateTime().getMillis() - endTime.getMillis()) / 1000);
        return new UrgentOrderView(context, processId, this, order, urgentOrderData, finishCountdown);
    }

    @Override
    public void showView(final Context context, final long processId){
        final View view = getView(processId);
        // addView is posted to the context's main looper so the window is added on the UI thread
        // even when requestAlert runs on a background thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.CENTER;
                // TYPE_SYSTEM_ALERT draws over other apps and needs the system-alert-window
                // permission, which UrgentOrderHandler checks before it calls requestAlert.
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.alpha = 1.0f;
                params.packageName = context.getPackageName();
                params.buttonBrightness = 1.0f;
                params.windowAnimations = android.R.style.Animation_Dialog;

                windowManager.addView(view, params);

            }
        });
    }

    @Override
    public void closeView(long processId) {
        try {
            // A null window token means the view is not attached, so removeView is skipped and
            // only the map entry is dropped.
            if (getView(processId).getWindowToken() != null) {
                windowManager.removeView(getView(processId));
            }
            if (views.containsKey(processId)){
                views.remove(processId);
            }

        } catch (IllegalArgumentException ex) {
            Log.e("View is already detached: " + ex.getLocalizedMessage());
            Log.sendException("Urgent order view is already detached:", ex);
        }catch (Exception ex){
            Log.e("Unknown exception during remove view: "+ex.getLocalizedMessage());
            Log.sendException("Unknown exception: ", ex);
        }
    }


    private void addViewToTrack(View v, long processId){
        if (views == null){
            views = new HashMap<>();
        }
        views.put(processId, v);
    }
    private View getView(long processId){
        return views.get(processId);
    }
}
