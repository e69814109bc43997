/*
 * A details panel for an order that shows cargo description, note, car and lifting requirements,
 * weight and time estimate. onFinishInflate binds the child views. refreshWithOrder then shows
 * each one only when the order has a value for it, and reveals a no-data label when none applies.
 * hasDifferentDetails compares the same fields between two orders. setHasHistory switches the
 * panel between a yellow highlighted style with black text and icons and its default look.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;

/**
 * Основное view с основным состоянием по заказу
 */

public class GeneralDetailsView extends ExpandableContainer {

    private TextView cargoDescriptionView;
    private TextView noteView;
    private TextView requaresCarView;
    private TextView requaresLiftingView;
    private TextView cargoWeightView;
    private TextView timeEstimateView;
    private TextView noDataView;

    public GeneralDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the child lookups and listener are skipped, so the view renders
        // without order data.
        if (isInEditMode()) {
            return;
        }

        cargoDescriptionView = (TextView) findViewById(R.id.cargoDescription);
        noteView = (TextView) findViewById(R.id.note);
        requaresCarView = (TextView) findViewById(R.id.requaresCar);
        requaresLiftingView = (TextView) findViewById(R.id.requaresLifting);
        cargoWeightView = (TextView) findViewById(R.id.cargoWeight);
        timeEstimateView = (TextView) findViewById(R.id.timeEstimate);
        noDataView = (TextView) findViewById(R.id.noInfo);

        // при долгом нажатии показываем курсор в тексте заметки
        noteView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                noteView.setCursorVisible(true);
                // Returning false leaves the long press unconsumed, so the default text handling
                // still runs after the cursor is made visible.
                return false;
            }
        });
    }

    /**
     * отображение деталей по заказу в основную view
     */
    public void refreshWithOrder(Order order) {
        // Set by any field that is shown; it stays false only when every field is hidden, and then
        // the no-data label appears.
        boolean hasDetails = false;

        if (TextUtils.isEmpty(order.getMatter())) {
            cargoDescriptionView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            cargoDescriptionView.setVisibility(View.VISIBLE);
            cargoDescriptionView.setText(order.getMatter());
        }

        if (TextUtils.isEmpty(order.getNote())) {
            noteView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(order.getNote());
        }

        if (!order.isCarRequared()) {
            requaresCarView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            requaresCarView.setVisibility(View.VISIBLE);
        }

        if (!order.isLiftingRequared()) {
            requaresLiftingView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            requaresLiftingView.setVisibility(View.VISIBLE);
        }

        // Zero or negative weight hides the row. A non-empty label from the order takes precedence
        // over the formatted number with the short weight unit.
        if (order.getTotalWeight() <= 0) {
            cargoWeightView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            cargoWeightView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(order.getTotalWeightLabel())) {
                cargoWeightView.setText(order.getTotalWeightLabel());
            } else {
                cargoWeightView.setText(String.format("%d %s", order.getTotalWeight(), getContext().getString(R.string.weight_short)));
            }
        }

        if (order.getDuration() <= 0) {
            timeEstimateView.setVisibility(View.GONE);
        } else {
            hasDetails = true;
            timeEstimateView.setVisibility(View.VISIBLE);

            // The duration is split into whole hours and remaining minutes: 135 gives 2 and 15,
            // printed with the h string after the hours and the m string after the minutes.
            int hours = order.getDuration() / 60;
            int mins = order.getDuration() % 60;
            timeEstimateView.setText(String.format("%d%s %d%s", hours, getContext().getString(R.string.h), mins, getContext().getString(R.string.m)));
        }

        noDataView.setVisibility(hasDetails ? View.GONE : View.VISIBLE);
    }

    /**
     * сравнить на детали заказов
     */
    public static boolean hasDifferentDetails(Order order1, Order order2) {
        // True when any of duration, description, note, the car or lifting flags, or weight
        // differ. The string fields are compared null-safely, so two nulls count as equal, and the
        // weight label is not compared.
        return order1.getDuration() != order2.getDuration() ||
                !(order1.getMatter() == null ? order2.getMatter() == null : order1.getMatter().equals(order2.getMatter())) ||
                !(order1.getNote() == null ? order2.getNote() == null : order1.getNote().equals(order2.getNote())) ||
                order1.isCarRequared() != order2.isCarRequared() ||
                order1.isLiftingRequared() != order2.isLiftingRequared() ||
                order1.getTotalWeight() != order2.getTotalWeight();
    }

    public void setHasHistory(boolean value) {
        if (value) {
            // The highlighted style swaps each row's icon for a black variant through the
            // revertable setter, so the false branch can restore the originals.
            this.setBackgroundColor(getResources().getColor(R.color.yellow));
            ViewManipulator.blackoutText(this, true);
            ViewManipulator.whiteout(this, false);
            ViewManipulator.setRevertableCompoundDrawable(cargoDescriptionView, R.drawable.icon_black_package);
            ViewManipulator.setRevertableCompoundDrawable(noteView, R.drawable.icon_black_page);
            ViewManipulator.setRevertableCompoundDrawable(requaresCarView, R.drawable.icon_black_car);
            ViewManipulator.setRevertableCompoundDrawable(requaresLiftingView, R.drawable.icon_black_weight);
            ViewManipulator.setRevertableCompoundDrawable(cargoWeightView, R.drawable.icon_black_weight);
            ViewManipulator.setRevertableCompoundDrawable(timeEstimateView, R.drawable.icon_clock_black);

        } else {
            // Reverts to a transparent background and default text colour, and restores each row's
            // original icon.
            this.setBackgroundColor(Color.TRANSPARENT);
            ViewManipulator.blackoutText(this, false);
            ViewManipulator.resetRevertableCompoundDrawable(cargoDescriptionView);
            ViewManipulator.resetRevertableCompoundDrawable(cargoDescriptionView);
            ViewManipulator.resetRevertableCompoundDrawable(noteView);
            ViewManipulator.resetRevertableCompoundDrawable(requaresCarView);
            ViewManipulator.resetRevertableCompoundDrawable(requaresLiftingView);
            ViewManipulator.resetRevertableCompoundDrawable(cargoWeightView);
            ViewManipulator.resetRevertableCompoundDrawable(timeEstimateView);
        }
    }

}
