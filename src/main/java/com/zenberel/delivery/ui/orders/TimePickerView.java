/*
 * Hour and minute picker built from two endlessly scrolling CenteredListView wheels, with optional
 * plus and minus buttons. onFinishInflate wires the inflated children, fills the wheels with 0–23
 * and 0–59, and selects the current time in SharedDateFormatter's time zone. setTime and the
 * buttons then move the selected indices, and any wheel selection reports the combined time to the
 * OnTimeSelectedListener. The pickers exist only after inflation, so setTime, getHour and
 * getMinute need onFinishInflate to have run first.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedDateFormatter;

import java.util.Calendar;

public class TimePickerView extends LinearLayout implements CenteredListView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Captured once at inflation, only to seed the wheels, and never updated afterwards.
     */
    private Calendar now;
    private CenteredListView minutesPicker;
    private CenteredListView hoursPicker;

    private OnTimeSelectedListener listener;

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The four button ids and both picker ids must exist in the inflated layout; otherwise
        // findViewById returns null and these calls throw.
        findViewById(R.id.minutesPlusImage).setOnClickListener(this);
        findViewById(R.id.minutesMinusImage).setOnClickListener(this);
        findViewById(R.id.hoursPlusImage).setOnClickListener(this);
        findViewById(R.id.hoursMinusImage).setOnClickListener(this);


        hoursPicker = (CenteredListView) findViewById(R.id.hoursPicker);
        minutesPicker = (CenteredListView) findViewById(R.id.minutesPicker);

        hoursPicker.setInfinite(true);
        hoursPicker.setCellHeight(DIPConvertor.dptopx(48));

        minutesPicker.setInfinite(true);
        minutesPicker.setCellHeight(DIPConvertor.dptopx(48));

        // A wheel index equals its shown value because both ranges start at 0, so indices are used
        // directly as hours and minutes throughout this class.
        hoursPicker.setAdapter(new NumbersAdapter(0, 23));
        minutesPicker.setAdapter(new NumbersAdapter(0, 59));

        now = Calendar.getInstance(SharedDateFormatter.getTimeZone());

        hoursPicker.setSelectedIndex(now.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setSelectedIndex(now.get(Calendar.MINUTE));


        // Registered only after the wheels are seeded with the current time.
        hoursPicker.setOnItemSelectedListener(this);
        minutesPicker.setOnItemSelectedListener(this);
    }

    /**
     * Only the buttons change visibility; the wheels remain scrollable either way.
     */
    public void setButtonsVisible(boolean visible) {
        findViewById(R.id.minutesPlusImage).setVisibility(visible ? VISIBLE : GONE);
        findViewById(R.id.minutesMinusImage).setVisibility(visible ? VISIBLE : GONE);
        findViewById(R.id.hoursPlusImage).setVisibility(visible ? VISIBLE : GONE);
        findViewById(R.id.hoursMinusImage).setVisibility(visible ? VISIBLE : GONE);
    }


    private class NumbersAdapter extends ArrayAdapter<String> {

        /**
         * Resource id 0 is passed because getView builds its own TextView rather than inflating
         * one. Items are plain decimal strings, e.g. 5 shows as "5" with no leading zero.
         */
        public NumbersAdapter(int min, int max) {
            super(TimePickerView.this.getContext(), 0);

            for (int i = min; i <= max; i += 1) {
                add(Integer.toString(i));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;

            // Recycled views already carry this styling, so for them only the text is reset.
            if (convertView == null) {
                view = new TextView(getContext());
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                view.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark_gray));
                view.setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.list_selector);
            }

            view.setText(getItem(position));

            return view;
        }
    }


    /**
     * Values go to the wheels unchecked, with no clamping to 0–23 or 0–59 here.
     */
    public void setTime(int hourOfDay, int minute) {
        Log.i("Set time " + hourOfDay + ":" + minute);
        hoursPicker.setSelectedIndex(hourOfDay);
        minutesPicker.setSelectedIndex(minute);
    }

    public interface OnTimeSelectedListener {
        void timeSelected(TimePickerView picker, int hours, int minutes);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(CenteredListView picker, int index, int value) {
        // Ignores which wheel fired and its index and value, and reads both wheels, so the
        // listener always gets a complete wrapped time.
        if (listener != null) {
            listener.timeSelected(this, getHour(), getMinute());
        }
    }

    @Override
    public void onClick(View view) {
        // Each button moves its wheel by one raw index; e.g. minus at hour 0 sets index -1, which
        // getHour reads as 23.
        switch (view.getId()) {
            case R.id.hoursPlusImage:
                hoursPicker.setSelectedIndex(hoursPicker.getSelectedIndex() + 1);
                break;
            case R.id.hoursMinusImage:
                hoursPicker.setSelectedIndex(hoursPicker.getSelectedIndex() - 1);
                break;
            case R.id.minutesPlusImage:
                minutesPicker.setSelectedIndex(minutesPicker.getSelectedIndex() + 1);
                break;
            case R.id.minutesMinusImage:
                minutesPicker.setSelectedIndex(minutesPicker.getSelectedIndex() - 1);
                break;
        }
    }

    /**
     * The plus and minus buttons move the unwrapped wheel index past 23 or below 0 (setSelectedIndex
     * does not wrap it), so it is wrapped here into 0..23, as the infinite wheel shows it.
     */
    public int getHour() {
        return (hoursPicker.getSelectedIndex() % 24 + 24) % 24;
    }

    /**
     * The same wrapping with 60: index -1 gives (-1 + 60) % 60 = 59, and index 61 gives (1 + 60) %
     * 60 = 1.
     */
    public int getMinute() {
        return (minutesPicker.getSelectedIndex() % 60 + 60) % 60;
    }
}
