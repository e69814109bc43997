/*
 * Expandable section showing an order's backpayment amount and details and the state of its photo
 * confirmation. onFinishInflate looks up the child views and wires the photo button and copying of
 * the details; refreshWithOrder fills them from an order, and highlightHistory and resetHighlight
 * mark and unmark fields that differ between two versions of an order.
 */
package com.zenberel.delivery.ui.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;
import com.zenberel.utils.ContextClickHelper;

import java.util.Locale;

public class BackpaymentView extends ExpandableContainer {

	private TextView amount;
	private TextView details;
	private TextView photoNote;
	private Button photoButton;

	public BackpaymentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In the layout editor the child lookup and listeners are skipped.
		if (isInEditMode())
			return;

		amount = (TextView) findViewById(R.id.amount);
		details = (TextView) findViewById(R.id.details);
		photoNote = (TextView) findViewById(R.id.photoNote);
		photoButton = (Button) findViewById(R.id.takePhotoButton);
		photoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The runnable casts the context to OrderDetailsActivity and hands the tapped view
				// to sendBackpaymentConfirmation.
				ContextClickHelper.click(getContext(), OrderDetailsActivity.class, new Runnable() {
					@Override
					public void run() {
						((OrderDetailsActivity) getContext()).sendBackpaymentConfirmation(v);
					}
				});
			}
		});

		// From Honeycomb on, except on API level M, the details text is made selectable; on older
		// versions and on M a long press instead copies the whole text to the clipboard and shows
		// a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
			details.setTextIsSelectable(true);
		} else {
			details.setOnLongClickListener(new OnLongClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(details.getText());

					Toast.makeText(getContext(), getContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();

					return true;
				}
			});
		}
	}

	public void refreshWithOrder(Order order) {
		// The amount must be non-null here, since its short format is read directly; Locale.US
		// fixes the formatting of both format calls.
		amount.setText(String.format(Locale.US, getContext().getString(R.string.backpayment_amount), order.getBackpaymentAmount().getShortFormatString()));
		details.setText(String.format(Locale.US, getContext().getString(R.string.backpayment_details), order.getBackpaymentDetails()));
		// Both are hidden first so at most one state is shown below, and neither when no user is
		// signed in.
		photoNote.setVisibility(GONE);
		photoButton.setVisibility(GONE);

		User user = AuthorizationManager.getInstance().getCurrentUser();

		if (user != null) {
			// A pending upload takes precedence over a completed backpayment; only when neither
			// holds can the courier take a photo.
			if (user.getActionsManager().hasPendingBackpaymentAction(order)) {
				photoNote.setVisibility(VISIBLE);
				photoNote.setText(R.string.backpayment_photo_waiting_for_upload);
			} else if (order.isBackpaymentCompelete()) {
				photoNote.setVisibility(VISIBLE);
				photoNote.setText(R.string.backpayment_photo_sent);
			} else {
				photoButton.setVisibility(VISIBLE);
			}
		}
	}

	public void resetHighlight() {
		// Only background colours are reset here.
		getHeader().setBackgroundColor(Color.TRANSPARENT);
		amount.setBackgroundColor(Color.TRANSPARENT);
		details.setBackgroundColor(Color.TRANSPARENT);
	}

	public void highlightHistory(Order current, Order previous) {
		boolean hasDifference = false;

		int yellow = getResources().getColor(R.color.yellow);

		// Сумма зачисления (null when the order has no backpayment)
		if (current.getBackpaymentAmount() == null ? previous.getBackpaymentAmount() != null
				: !current.getBackpaymentAmount().equals(previous.getBackpaymentAmount())) {
			hasDifference = true;
			ViewManipulator.blackoutText(amount, true);
			amount.setBackgroundColor(yellow);
		}

		// Детали зачисления
		if (!TextUtils.equals(current.getBackpaymentDetails(), previous.getBackpaymentDetails())) {
			hasDifference = true;
			ViewManipulator.blackoutText(details, true);
			details.setBackgroundColor(yellow);
		}

		// The header is marked whenever either field differs.
		if (hasDifference) {
			ViewManipulator.blackoutText(getHeader(), true);
			getHeader().setBackgroundColor(yellow);
		}
	}
}
