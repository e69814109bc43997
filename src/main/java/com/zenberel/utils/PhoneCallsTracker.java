/*
 * Measures a phone call announced through trackCallParams and reports it to the server once the
 * phone goes back to idle. trackCallParams records the number, point and start time, and on first
 * use it registers EndCallListener for call-state changes. When the listener sees IDLE after
 * OFFHOOK, it calls onCallEnded. onCallEnded stamps the end time and passes the call to
 * sendTrackedCall for a background request. Only one call is held at a time, in currentCall, which
 * these steps share.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;

public class PhoneCallsTracker {
    private static PhoneCallsTracker instance = null;

    private TrackedCall currentCall;

    private TelephonyManager telephonyManager = null;
    private EndCallListener callListener = new EndCallListener();

    private PhoneCallsTracker() {
    }

    /**
     * Created on the first call; later calls return the same instance, so the listener and the
     * pending call outlive any one screen.
     */
    public static PhoneCallsTracker getInstance() {
        if (instance == null) instance = new PhoneCallsTracker();
        return instance;
    }

    public void trackCallParams(Context context, String number, String pointId) {
        // The listener is registered only once, with the TelephonyManager of the first context
        // passed in.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        long time = System.currentTimeMillis();
        // A new call replaces any earlier one that has not ended yet. Its duration is counted from
        // this moment, not from when the call is answered.
        currentCall = new TrackedCall(number, time, pointId);
    }

    public void onCallEnded(String number) {
        // Reports the call stored by trackCallParams; clearing it afterwards means a repeated end
        // event sends nothing.
        if (currentCall != null) {
            currentCall.setEndTime(System.currentTimeMillis());

            sendTrackedCall(currentCall);

            currentCall = null;
        }
    }


    private void sendTrackedCall(final TrackedCall call) {
        Log.d("Sending tracked call: " + call.getNumber());

        // Read on the calling thread before the task starts, so the request carries the user
        // logged in when the call ended.
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();

        AsyncTask<Void, Void, Response> sendCallTask = new AsyncTask<Void, Void, Response>() {

            @Override
            protected Response doInBackground(Void... params) {
                try {

                    // Whole seconds, truncated: 65,400 ms between start and end gives 65.
                    long durationSec = (call.getEndTime() - call.getStartTime()) / 1000;

                    Request request = new Request(Consts.Methods.ADD_COURIER_CALL);
                    request.setUser(currentUser);
                    request.addParam("phone", LocaleFactory.getInstance().getPhoneUtils().toServerForm(call.getNumber()));
                    request.addParam("point_id", call.getPointId());
                    // TIMESTAMP formats in the time zone it was built with, the region zone from
                    // SharedDateFormatter.getTimeZone at that moment.
                    request.addParam("call_start_time", SharedDateFormatter.TIMESTAMP.format(call.getStartTime()));
                    request.addParam("duration_seconds", String.valueOf(durationSec));

                    return Server.sendRequest(request);

                } catch (Exception e) {
                    Log.e("failed to send call:", e);
                    return null;
                }
            }
        };

        sendCallTask.execute();
    }

    private static class TrackedCall {
        private String number;
        private long startTime;
        /**
         * Stays -1 until setEndTime is called; onCallEnded sets it before sending.
         */
        private long endTime = -1;
        private String pointId;

        public TrackedCall(String number, long startTime, String pointId) {
            this.number = number;
            this.startTime = startTime;
            this.pointId = pointId;
        }

        public String getPointId() {
            return pointId;
        }

        public String getNumber() {
            return number;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Only an IDLE state that follows OFFHOOK triggers reporting. RINGING and OFFHOOK are just logged.
     */
    private class EndCallListener extends PhoneStateListener {

        private String TAG = this.getClass().getSimpleName();
        /**
         * Remembers that a call went off-hook, so an IDLE delivered at registration or after
         * unanswered ringing does not report anything.
         */
        private boolean offhookSeen = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("", "call state changed!");
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Log.i(TAG, "RINGING, number: " + incomingNumber);
            }
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Log.i(TAG, "OFFHOOK " + incomingNumber);
                offhookSeen = true;
            }
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                Log.i(TAG, "IDLE " + incomingNumber);
                if (offhookSeen) {
                    // Reset first so each off-hook period produces at most one report.
                    offhookSeen = false;
                    onCallEnded(incomingNumber);
                }
            }
        }
    }

}
