/*
 * Builds three LabeledTextView rows in code, in the order total, week, month, and setStatistics
 * writes its three strings into them in that same order. The values are shown exactly as passed,
 * with no formatting; each row fills the width and wraps its height.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenberel.delivery.R;

/**
 * Earnings for three periods (all time, this week, this month), one labeled row each.
 */
public class PeriodStatisticsView extends LinearLayout {
    private LabeledTextView totalView;
    private LabeledTextView weekView;
    private LabeledTextView monthView;

    public PeriodStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        totalView = addRow(context, R.string.earned_total);
        weekView = addRow(context, R.string.earned_week);
        monthView = addRow(context, R.string.earned_month);
    }

    /**
     * Each row is made without attributes, labeled from the string resource and appended at the
     * bottom, so the order of calls sets the order of rows.
     */
    private LabeledTextView addRow(Context context, int labelRes) {
        LabeledTextView row = new LabeledTextView(context, null);
        row.setLabel(context.getString(labelRes));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setStatistics(String total, String week, String month) {
        totalView.setValue(total);
        weekView.setValue(week);
        monthView.setValue(month);
    }
}
