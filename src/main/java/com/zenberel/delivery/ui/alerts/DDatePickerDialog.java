/*
 * Date dialog with three wheel pickers, for day, month and year, built on DAlertDialog's
 * setupContent hook. The constructors cut the initial and minimum timestamps to midnight UTC.
 * setupContent builds the lists, creates the shared calendar field and wires the pickers so that
 * any change writes year, month and day into that calendar and then runs onDateSelected.
 * onDateSelected enforces the minimum date when past dates are off. The getters read the same
 * calendar, which exists only after the dialog has been created.
 */
package com.zenberel.delivery.ui.alerts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenberel.delivery.R;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DDatePickerDialog extends DAlertDialog {

  /**
   * Marks an unknown initial date; setupContent then starts twenty years before today.
   */
  public static final long DATE_UNKNOWN = Long.MIN_VALUE;
  private CenteredListView dayPicker;
  private CenteredListView monthPicker;
  private CenteredListView yearPicker;
  private boolean allowPast, allowFuture;
  private GregorianCalendar calendar;
  private long minTime;
  private long initialTime;

  public DDatePickerDialog(Context context, Messenger.Message message) {
    this(context, message, DATE_UNKNOWN);
  }

  public DDatePickerDialog(Context context, Messenger.Message message, Calendar initialDate) {
    this(context, message, initialDate.getTimeInMillis());
  }

  public DDatePickerDialog(Context context, Messenger.Message message, long initialDateTimestamp) {
    // By default past dates are allowed, future ones are not, and the minimum equals the initial
    // date.
    this(context, message, initialDateTimestamp, true, false);
  }

  public DDatePickerDialog(Context context, Messenger.Message message, long initialDateTimestamp,
      boolean allowPast, boolean allowFuture) {
    this(context, message, initialDateTimestamp, initialDateTimestamp, allowPast, allowFuture);
  }

  public DDatePickerDialog(Context context, Messenger.Message message, long minimalDateTimestamp,
      long initialDateTimestamp, boolean allowPast, boolean allowFuture) {
    super(context, message);

    this.allowPast = allowPast;
    this.allowFuture = allowFuture;

    Calendar calendar = GregorianCalendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

    // Both timestamps are cut to midnight UTC. DATE_UNKNOWN is kept unchanged so that setupContent
    // can still recognise it.
    calendar.setTimeInMillis(initialDateTimestamp);
    setCalendarTimeToZero(calendar);
    this.initialTime =
        initialDateTimestamp == DATE_UNKNOWN ? DATE_UNKNOWN : calendar.getTimeInMillis();

    calendar.setTimeInMillis(minimalDateTimestamp);
    setCalendarTimeToZero(calendar);

    this.minTime = calendar.getTimeInMillis();
  }

  private void setCalendarTimeToZero(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Returns the first newLength entries. A newLength above the original length makes arraycopy
   * throw; the callers stay within 31 because no month is longer.
   */
  private String[] copyOf(String[] original, int newLength) {
    String[] copy = new String[newLength];
    System.arraycopy(original, 0, copy, 0, newLength);
    return copy;
  }

  @Override protected void setupContent() {
    super.setupContent();

    ViewGroup container = (ViewGroup) LayoutInflater.from(getContext())
        .inflate(R.layout.date_picker, contentContainer, false);

    dayPicker = (CenteredListView) container.findViewById(R.id.dayPicker)
        .findViewById(R.id.picker);
    monthPicker = (CenteredListView) container.findViewById(R.id.monthPicker)
        .findViewById(R.id.picker);
    yearPicker = (CenteredListView) container.findViewById(R.id.yearPicker)
        .findViewById(R.id.picker);

    final String[] days = new String[31];

    for (int i = 0, day = 1; i < days.length; i++, day++) {
      days[i] = Integer.toString(day);
    }

    final String[] months = new String[12];

    for (int i = 0, month = 1; i < months.length; i++, month++) {
      months[i] = Integer.toString(month);
    }

    String[] years;

    calendar = new GregorianCalendar();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

    // The year list always holds 100 years placed around the current year. Past only gives the 99
    // years before it plus the current year, both gives 49 before and 50 after, and future only
    // gives the current year and the 99 after it.
    int yearsCount = 100;
    years = new String[yearsCount];

    final int firstYear;
    if (allowPast && !allowFuture) {
      firstYear = calendar.get(Calendar.YEAR) - (yearsCount - 1);
    } else if (allowPast && allowFuture) {
      firstYear = calendar.get(Calendar.YEAR) - (yearsCount - 1) / 2;
    } else if (!allowPast && allowFuture) {
      firstYear = calendar.get(Calendar.YEAR);
    } else {
      // Disallowing both past and future dates is rejected here, when the content is built as the
      // dialog is created.
      throw new RuntimeException("At least one of allowPast and allowFuture must be set to true");
    }

    for (int i = 0, year = firstYear; i < years.length; i++, year++) {
      years[i] = Integer.toString(year);
    }

    if (initialTime == DATE_UNKNOWN) {
      calendar.add(Calendar.YEAR, -20);
    } else {
      calendar.setTimeInMillis(initialTime);
    }

    calendar.set(Calendar.SECOND, 1);

    // The index is clamped to the list. For example, an unknown date with past only gives the
    // current year minus 20, which is index 79; a year outside the 100 shown snaps to the nearest
    // end.
    final int initialYearIndex =
        Math.max(0, Math.min(years.length - 1, calendar.get(Calendar.YEAR) - firstYear));
    final int initialMonth = calendar.get(Calendar.MONTH);
    final int initialDayIndex = calendar.get(Calendar.DAY_OF_MONTH) - 1;

    dayPicker.setInfinite(true);
    // The day list is cut to the initial month's length, for example 28 entries for February in a
    // non-leap year.
    dayPicker.setAdapter(new ArrayAdapter<>(getContext(), R.layout.orange_cell,
        copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
    dayPicker.setCellHeight(DIPConvertor.dptopx(48));
    dayPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
      // Rebuilds the date from all three pickers, taking the year and month from their current
      // selections.
      @Override public void onItemSelected(CenteredListView source, int index, int animated) {
        calendar.set(Calendar.YEAR, firstYear + yearPicker.getSelectedIndex());
        calendar.set(Calendar.MONTH, monthPicker.getSelectedIndex());
        calendar.set(Calendar.DAY_OF_MONTH, index + 1);
        onDateSelected();
      }
    });
    dayPicker.setSelectedIndex(initialDayIndex);

    monthPicker.setInfinite(true);
    monthPicker.setAdapter(new ArrayAdapter<>(getContext(), R.layout.orange_cell, months));
    monthPicker.setCellHeight(DIPConvertor.dptopx(48));
    monthPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
      @Override public void onItemSelected(CenteredListView source, int index, int animated) {

        int previousDay = dayPicker.getSelectedIndex();

        // Day 1 is set before the year and month so the lenient calendar cannot roll over. For
        // example, 31 January changed to February would otherwise become 3 March and give the
        // wrong month length.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, firstYear + yearPicker.getSelectedIndex());
        calendar.set(Calendar.MONTH, index);

        final String[] adapterDays =
            copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The day list is rebuilt for the new month's length and the previous day is clamped into
        // it, so day 31 moved to April becomes day 30.
        dayPicker.setAdapter(new ArrayAdapter<>(getContext(), R.layout.orange_cell, adapterDays));

        if (previousDay >= adapterDays.length) {
          previousDay = adapterDays.length - 1;
        }

        dayPicker.setSelectedIndex(previousDay);
        calendar.set(Calendar.DAY_OF_MONTH, previousDay + 1);
        onDateSelected();
      }
    });
    monthPicker.setSelectedIndex(initialMonth);

    // Years are a finite list, while days and months wrap around.
    yearPicker.setInfinite(false);
    yearPicker.setAdapter(new ArrayAdapter<>(getContext(), R.layout.orange_cell, years));
    yearPicker.setCellHeight(DIPConvertor.dptopx(48));
    yearPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
      @Override public void onItemSelected(CenteredListView source, int index, int animated) {

        int previousDay = dayPicker.getSelectedIndex();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, monthPicker.getSelectedIndex());
        calendar.set(Calendar.YEAR, firstYear + index);

        final String[] adapterDays =
            copyOf(days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        dayPicker.setAdapter(new ArrayAdapter<>(getContext(), R.layout.orange_cell, adapterDays));

        if (previousDay >= adapterDays.length) {
          previousDay = adapterDays.length - 1;
        }

        dayPicker.setSelectedIndex(previousDay);
        calendar.set(Calendar.DAY_OF_MONTH, previousDay + 1);
        onDateSelected();
      }
    });
    yearPicker.setSelectedIndex(initialYearIndex);

    // The base setup added the message text; the pickers replace it.
    contentContainer.removeView(messageView);
    contentContainer.addView(container, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }

  private void onDateSelected() {

    // The minimum is enforced only when past dates are disallowed. An earlier choice disables the
    // positive button and moves the calendar to the minimum, so the getters then report the
    // minimum date.
    if (!allowPast && calendar.getTimeInMillis() < minTime) {
      positiveButton.setEnabled(false);
      calendar.setTimeInMillis(minTime);
    } else {
      positiveButton.setEnabled(true);
    }

    // The disabled state is also shown by a gray background in place of the list selector.
    positiveButton.setBackgroundDrawable(positiveButton.isEnabled() ?
        getContext().getResources().getDrawable(R.drawable.list_selector)
        : new ColorDrawable(getContext().getResources().getColor(R.color.gray)));
  }

  public Calendar getSelectedDate() {

    // Returns midnight UTC of the selected date, copied field by field into a new calendar.
    Calendar result = new GregorianCalendar();
    result.setTimeZone(TimeZone.getTimeZone("UTC"));
    setCalendarTimeToZero(result);
    result.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    result.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    result.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    return result;
  }

  public int getSelectedYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Zero-based like Calendar.MONTH, so January is 0.
   */
  public int getSelectedMonth() {
    return calendar.get(Calendar.MONTH);
  }

  public int getSelectedDay() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }
}
