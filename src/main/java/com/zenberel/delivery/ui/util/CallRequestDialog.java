/*
 * Shows a call request dialog whose body is two tappable rows, edit order and order problem, built
 * in code inside a vertical LinearLayout that is passed to DAlertDialog. A tap dismisses the
 * dialog and starts a CallRequestTask of the matching CallRequestType, passing on the caller's
 * listener, so any result reaches the caller through that listener rather than from this method.
 */
package com.zenberel.delivery.ui.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.CallRequestTask;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;

public class CallRequestDialog
{
	public static void show(final Context context, final CallRequestTask.OnRequestListener listener)
	{
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.call_request);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);

        TextView editOrder = new TextView(context);
		editOrder.setText(R.string.call_request_edit_order);
        // Each row gets a 48dp minimum height and 8dp side padding converted to pixels, and
        // list_selector gives touch feedback; both rows are styled identically.
        editOrder.setMinHeight(DIPConvertor.dptopx(48));
        editOrder.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
        editOrder.setGravity(Gravity.CENTER_VERTICAL);
        editOrder.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
        editOrder.setBackgroundResource(R.drawable.list_selector);
        buttons.addView(editOrder);

		TextView problemOrder = new TextView(context);
		problemOrder.setText(R.string.call_request_problem_order);
        problemOrder.setMinHeight(DIPConvertor.dptopx(48));
        problemOrder.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
        problemOrder.setGravity(Gravity.CENTER_VERTICAL);
        problemOrder.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
        problemOrder.setBackgroundResource(R.drawable.list_selector);
        buttons.addView(problemOrder);

        final DAlertDialog alert = new DAlertDialog(context, builder.create(), buttons);

        alert.show();

		problemOrder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissing first closes the dialog before the task starts, so it is not left
                // open while the request runs.
                alert.dismiss();

                new CallRequestTask(context, CallRequestTask.CallRequestType.ORDER_PROBLEM, listener).execute();
            }
        });

		editOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				alert.dismiss();

				// Same flow as the problem row, but with the EDIT_ORDER type.
				new CallRequestTask(context, CallRequestTask.CallRequestType.EDIT_ORDER, listener).execute();
			}
		});
	}
}
