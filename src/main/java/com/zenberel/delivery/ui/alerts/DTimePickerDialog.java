package com.zenberel.delivery.ui.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.orders.TimePickerView;

/**
 * Hour/minute wheel picker, the time sibling of DDatePickerDialog. The wheels are a TimePickerView
 * (layout time_picker) put in place of the message text. Until the dialog is created, the getters
 * return the initial time.
 */
public class DTimePickerDialog extends DAlertDialog {

  private TimePickerView timePickerView;
  private final int initialHour;
  private final int initialMinute;

  /**
   * hour must be 0..23 and minute 0..59, because they are used as wheel indexes.
   */
  public DTimePickerDialog(Context context, Messenger.Message message, int hour, int minute) {
    super(context, message);
    this.initialHour = hour;
    this.initialMinute = minute;
  }

  /**
   * The base builds messageView first. It is then removed and replaced by the wheels.
   */
  @Override protected void setupContent() {
    super.setupContent();

    timePickerView = (TimePickerView) LayoutInflater.from(getContext())
        .inflate(R.layout.time_picker, contentContainer, false);
    timePickerView.setTime(initialHour, initialMinute);

    contentContainer.removeView(messageView);
    contentContainer.addView(timePickerView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  public int getSelectedHour() {
    return timePickerView == null ? initialHour : timePickerView.getHour();
  }

  public int getSelectedMinute() {
    return timePickerView == null ? initialMinute : timePickerView.getMinute();
  }
}
