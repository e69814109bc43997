/*
 * Lets a courier confirm the time window promised to a client before departing to a delivery
 * address. On creation the screen asks GetArrivalDueRangeTask for a due time and an interval
 * length. onArrivalRangeReceived derives the window from them, keeps it as the calculated
 * reference and as the editable start and end, and refresh prints it. The edit label opens either
 * the date picker, which then chains to the time picker, or the time picker alone; each confirmed
 * pick moves the end and recomputes the start as the end minus the interval. The done button sends
 * the end through DepartPointTask, whose listener marks the address started in the cached order
 * and reports the result in a dialog.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.ActiveOrders;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DDatePickerDialog;
import com.zenberel.delivery.ui.alerts.DTimePickerDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedDateFormatter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimePromiseActivity extends BaseActivity implements GetArrivalDueRangeTask.ArrivalRangeListener {

    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private TextView fromTextView;
    private TextView untilTextView;
    private TextView editTextView;
    private ButtonPlus doneButton;
    private ButtonPlus cancelButton;
    /**
     * startTime and endTime are the window the courier edits; the calculated pair keeps the
     * received window so the done button can tell whether the courier moved outside it.
     */
    private DateTime startTime;
    private DateTime endTime;
    private DateTime calculatedStartTime;
    private DateTime calculatedEndTime;
    /**
     * Set once the received end lies more than a day ahead, and no shown code sets it back to
     * false; it switches the edit action to the date picker and the labels to the day pattern.
     */
    private boolean endDateNotToday = false;
    private DTimePickerDialog timePickerDialog;
    private DDatePickerDialog datePickerDialog;
    /**
     * Window length in minutes: 30 until the arrival range arrives, then the received value, used
     * every time the start is recomputed from the end.
     */
    private int intervalMinutes = 30;
    /**
     * Intent extra keys written by sendDepart and read back by the depart listener and by both
     * task requests.
     */
    private static String ADDRESS_ID = "ADDRESS_ID";
    private static String ORDER_ID = "ORDER_ID";

    /**
     * Receives the outcome of DepartPointTask; both paths end in a non-cancelable dialog whose
     * buttons decide whether the screen closes.
     */
    TaskListener departTaskListener = new TaskListener() {

        @Override
        public void onTaskComplete() {
            String orderId = getIntent().getStringExtra(ORDER_ID);
            String addressId = getIntent().getStringExtra(ADDRESS_ID);

            Address currentAddress = null;
            User user = AuthorizationManager.getInstance().getCurrentUser();
            // With no signed-in user the cache update is skipped and currentAddress stays null, so
            // the message below carries only the client-notified text.
            if (user != null) {
                ActiveOrders activeOrders = user.getCache().getActiveOrders();
                Order order = activeOrders.getOrder(orderId);
                currentAddress = order.getAddress(addressId);
                // The address is flagged as started and the whole order resaved, so the cached
                // active orders reflect the departure.
                currentAddress.setExecutionStarted(true);
                activeOrders.resaveOrder(order);
            }

            StringBuilder addition = new StringBuilder();
            addition.append(getResources().getString(R.string.order_depart_dispatcher_client_notified));
            if (currentAddress != null) {
                // Addresses that check in by code get an extra line explaining the code dialog.
                if (currentAddress.getCheckinMethods().contains(Address.CheckinMethod.CODE)) {
                    addition.append("\n");
                    addition.append(getResources().getString(R.string.address_with_code_dialog_description));
                }
            }

            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setMessage(addition.toString());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TimePromiseActivity.this.finish();
                }
            });
            builder.create().show();
        }

        @Override
        public void onTaskFailed(Consts.Errors reason) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setMessage(R.string.start_depart_failed);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TimePromiseActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.request_interval_repeat, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestDepart(endTime);
                }
            });
            builder.create().show();
        }
    };

    /**
     * Starts the screen for one address of an order. An address that is null or has an empty id is
     * only logged, and no screen opens.
     */
    public static void sendDepart(Context context, Address address, Order order) {
        if (address == null || TextUtils.isEmpty(address.getId())) {
            Log.e("send depart, empty address ");
            return;
        }
        Intent intent = new Intent(context, TimePromiseActivity.class);
        intent.putExtra(ADDRESS_ID, address.getId());
        intent.putExtra(ORDER_ID, order.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_promise_activity);

        fromTextView = (TextView) findViewById(R.id.intervalFromTextView);
        untilTextView = (TextView) findViewById(R.id.intervalUntilTextView);
        editTextView = (TextView) findViewById(R.id.editIntervalTextView);
        doneButton = (ButtonPlus) findViewById(R.id.doneButton);
        cancelButton = (ButtonPlus) findViewById(R.id.cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Bounds are inclusive. With a window of 14:00 to 14:30, an end of 14:45 is after
                // the calculated end and asks for confirmation, while an end of exactly 14:30
                // departs at once.
                if (endTime.isAfter(calculatedEndTime) || endTime.isBefore(calculatedStartTime)) {
                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setMessage(R.string.have_you_discussed_with_client);
                    builder.setCancelable(false);
                    // The yes answer and the not-able answer both send the chosen end unchanged;
                    // the change-interval button has no listener attached, so it sends nothing.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestDepart(endTime);
                        }
                    });
                    builder.setNeutralButton(R.string.change_interval, null);
                    builder.setNegativeButton(R.string.not_able_other_time, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestDepart(endTime);
                        }
                    });
                    builder.setButtonsVertical(true);
                    builder.create().show();
                }
                else {
                    requestDepart(endTime);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        editTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The date picker is used for ends more than a day away; its OK button then opens
                // the time picker.
                if (endDateNotToday) showDatePickerDialog(); else showTimePickerDialog();
            }
        });
        // The window labels stay empty until this request answers through onArrivalRangeReceived
        // or onArrivalRangeError.
        requestArrivalDue();
    }

    /**
     * The parameter shadows the field; the end is sent as a java.util.Date together with the
     * address id from the intent.
     */
    private void requestDepart(DateTime endTime) {
        DepartPointTask task = new DepartPointTask(this, getIntent().getStringExtra(ADDRESS_ID), endTime.toDate(), departTaskListener);
        task.execute();
    }

    private void requestArrivalDue() {
        String addressId = getIntent().getStringExtra(ADDRESS_ID);
        GetArrivalDueRangeTask task = new GetArrivalDueRangeTask(this, addressId, this);
        task.execute();
    }

    /**
     * Refreshes activity layout
     */
    private void refresh() {

        if (endDateNotToday) {
            // Both labels go through formatDate, which picks its pattern from endDateNotToday.
            fromTextView.setText(formatDate(startTime));
            untilTextView.setText(formatDate(endTime));
        }
        else {
            fromTextView.setText(formatDate(startTime));
            untilTextView.setText(formatDate(endTime));
        }
        Log.d("Start time set: " + startTime.toString());
        Log.d("End time set: " + endTime.toString());
    }

    @Override
    public void onArrivalRangeReceived(final DateTime end, final int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
        calculatedEndTime = end;
        calculatedStartTime = calculatedEndTime.minusMinutes(intervalMinutes);
        startTime = calculatedStartTime;
        endTime = calculatedEndTime;
        // The flag depends on the exact 24-hour distance from now, not on the calendar day: seen
        // today at 12:00, an end tomorrow at 10:00 keeps the time-only display.
        if (DateTime.now().plusDays(1).isBefore(endTime)) {
            endDateNotToday = true;
        }
        refresh();
    }

    @Override
    public void onArrivalRangeError() {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setMessage(getResources().getString(R.string.request_interval_error));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.request_interval_repeat, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestArrivalDue();
            }
        });
        builder.create().show();
    }

    private void showTimePickerDialog() {

        //Build time setup dialog
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.time_interval_until);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                // Only hour and minute are replaced, so the end keeps its date; withZone then
                // moves it into the shared formatter's zone without changing the instant. Example:
                // picking 18:20 with a 30-minute interval gives a start of 17:50.
                endTime = endTime.withHourOfDay(timePickerDialog.getSelectedHour());
                endTime = endTime.withMinuteOfHour(timePickerDialog.getSelectedMinute());
                endTime = endTime.withZone(DateTimeZone.forTimeZone(SharedDateFormatter.getTimeZone()));
                startTime = endTime.minusMinutes(intervalMinutes);
                refresh();
            }
        });

        //Show time setup dialog
        timePickerDialog = new DTimePickerDialog(this, builder.create(), endTime.getHourOfDay(), endTime.getMinuteOfHour());
        timePickerDialog.setCancelable(false);
        timePickerDialog.show();
    }

    private void showDatePickerDialog() {
        //Build date setup dialog
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.time_interval_until);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                // One is added to the picker's month because Joda's withDate takes months 1 to 12;
                // hour and minute of the end stay as they were.
                endTime = endTime.withDate(datePickerDialog.getSelectedYear(),
                        datePickerDialog.getSelectedMonth() + 1, datePickerDialog.getSelectedDay());

                startTime = endTime.minusMinutes(intervalMinutes);
                // No refresh happens here. The labels update only after the chained time picker's
                // OK, which also recomputes the start again.
                showTimePickerDialog();
            }
        });

        //Show date setup dialog
        // The picker counts days in UTC, so today and the end are passed with their region wall-clock
        // fields as UTC: an end early in the region's morning then shows on its own day.
        datePickerDialog = new DDatePickerDialog(this, builder.create(), DateTime.now(endTime.getZone()).withZoneRetainFields(DateTimeZone.UTC).getMillis(),
                endTime.withZoneRetainFields(DateTimeZone.UTC).getMillis(), false, true);
        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
    }

    /**
     * The pattern is chosen from the activity-wide flag, not from the given date's own day, so
     * start and end always share one format; both patterns come from string resources.
     */
    private String formatDate(DateTime date) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern(getString(R.string.time_day_full));
        DateTimeFormatter dtf1 = DateTimeFormat.forPattern(getString(R.string.time));
        return endDateNotToday ? dtf.print(date) : dtf1.print(date);
    }
}
