/*
 * A row that lets the courier report departure to one address of an order, or shows a label saying
 * departure has started. onFinishInflate binds both child views and the click handler. setAddress
 * stores the order, address and queue flag, then calls refresh. refresh hides both views and shows
 * at most one of them, based on order type, a locale switch and the address state. setAddress
 * therefore has to run after inflation.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.BaseActivity;

/**
 * Кнопка выезда к адресу заказа
 */
public class DepartButton extends LinearLayout {
    private Button departButton;
    private TextView departedTextView;

    private Address address;
    private Order order;
    private boolean startAddressInQueue;

    public DepartButton(Context context) {
        super(context);
    }

    public DepartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        departButton = (Button) findViewById(R.id.departButtonActive);
        departedTextView = (TextView) findViewById(R.id.departedTextView);

        departButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the departure report to TimePromiseActivity. For timed orders shown on the
                // order details screen, it also puts open_timer on that screen's intent.
                TimePromiseActivity.sendDepart(getContext(), address, order);

                if (order.isTimed() && BaseActivity.getCurrentActivity() instanceof OrderDetailsActivity) {
                    BaseActivity.getCurrentActivity().getIntent().putExtra("open_timer", true);
                }
            }
        });
    }

    /**
     * отображение кнопки для того адреса на который мы хотим взять или доставить груз
     */
    public void setAddress(Order order, Address address, boolean startAddressInQueue) {
        this.order = order;
        this.address = address;
        this.startAddressInQueue = startAddressInQueue;

        refresh();
    }

    /**
     * обновление состояния
     */
    private void refresh() {
        // Both views are hidden first so that each early return leaves nothing visible.
        departButton.setVisibility(View.GONE);
        departedTextView.setVisibility(View.GONE);

        if (order.getType() != Order.Type.ACTIVE) {
            return;
        }

        if (!LocaleFactory.getInstance().isDepartButtonEnabled()){
            return;
        }

        // A finished address shows nothing; one whose execution has started shows the departed
        // label instead of the button.
        if (address.isFinished()) {
            departedTextView.setVisibility(View.GONE);
        } else if (address.isExecutionStarted()) {
            departedTextView.setVisibility(View.VISIBLE);
        } else {
            // Timed orders: only the start address gets the button.
            if (order.isTimed()) {
                if (order.getStartAdress().getId().equalsIgnoreCase(address.getId())) {
                    departButton.setVisibility(View.VISIBLE);
                } else {
                    departButton.setVisibility(View.GONE);
                }
            } else {
                // Untimed orders: the start address gets the button unless startAddressInQueue is
                // set. Any other address gets it only once the start address is finished or the
                // flag is set. With the flag false and the start unfinished, only the start
                // address shows it.
                departButton.setVisibility(View.GONE);

                if (order.getStartAdress().getId().equalsIgnoreCase(address.getId())) {
                    departButton.setVisibility(address.isExecutionStarted() || address.isFinished() || startAddressInQueue ? View.GONE : View.VISIBLE);
                } else {
                    if (order.getStartAdress().isFinished() || startAddressInQueue)
                        departButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
