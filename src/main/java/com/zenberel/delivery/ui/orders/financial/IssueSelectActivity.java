/*
 * Lets the user pick a recipient issue for one delivery address, report it, and return the updated
 * address to the caller. A caller launches the screen through the static startActivityForResult,
 * which packs the issue list, order and address as extras; onCreate checks these extras and fills
 * a RecyclerView. Tapping an issue either asks for a new date first or goes straight to sendIssue,
 * which reports through the current user's ActionManager behind a progress dialog. When the report
 * is sent or queued and the user confirms the message, checkIn returns RESULT_OK with the address;
 * in every other case the result stays RESULT_CANCELED.
 */
package com.zenberel.delivery.ui.orders.financial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.RecipientIssue;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DDatePickerDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.Messenger;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

public class IssueSelectActivity extends BaseActivity {

	/**
	 * Result extra that carries the Address back to the caller; only checkIn sets it.
	 */
	public static final String RESULT_DATA_ADDRESS = "RESULT_DATA_ADDRESS";
	private static final String INTENT_PARAM_ISSUE_LIST = "INTENT_PARAM_ISSUE_LIST";
	private static final String INTENT_PARAM_ADDRESS = "INTENT_PARAM_ADDRESS";
	private static final String INTENT_PARAM_ORDER = "INTENT_PARAM_ORDER";
	/**
	 * Request code passed by startActivityForResult; callers compare it in onActivityResult to
	 * recognise this screen's result.
	 */
	public static final int REQUEST_CODE_CHECKIN = 100;
	/**
	 * Read from the intent in onCreate; sendIssue changes this object in place before checkIn puts
	 * it into the result.
	 */
	private Address address;
	private Order order;
	/**
	 * Non-null only while the progress dialog is showing; the show and hide methods use null to
	 * mean "not showing".
	 */
	private Dialog progressDialog;
	/**
	 * Kept as a field because the OK handler built in selectDate reads the chosen date from it
	 * once the dialog exists.
	 */
	DDatePickerDialog datePickerDialog;

	private interface OnDateSelectedListener {
		void onDateSelected(DateTime newCallDateTime);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.financial_issue_select_acitivy);
		// Runs before the extras are read, so a missing list, address or order fails here with the
		// parameter's name instead of later as a null.
		intentAssert();
		ArrayList<RecipientIssue> issues = (ArrayList<RecipientIssue>) getIntent().getSerializableExtra(INTENT_PARAM_ISSUE_LIST);
		address = (Address) getIntent().getSerializableExtra(INTENT_PARAM_ADDRESS);
		order = (Order) getIntent().getSerializableExtra(INTENT_PARAM_ORDER);
			
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		Adapter adapter = new Adapter(issues);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		
		// Default result, so leaving with Back reports RESULT_CANCELED; only checkIn replaces it.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Throws a RuntimeException at the first failed check, testing the intent itself, then the
	 * issue list, the address and the order.
	 */
	private void intentAssert() {
		Intent intent = getIntent();
		
		if (intent == null) {
			throw new RuntimeException("Activity must have parameters");
		}
		
		if (!intent.hasExtra(INTENT_PARAM_ISSUE_LIST)) {
			throw new RuntimeException("Activity must have parameter \"" + INTENT_PARAM_ISSUE_LIST + "\"");
		}
		
		if (!intent.hasExtra(INTENT_PARAM_ADDRESS)) {
			throw new RuntimeException("Activity must have parameter \"" + INTENT_PARAM_ADDRESS + "\"");
		}
		
		if (!intent.hasExtra(INTENT_PARAM_ORDER)) {
			throw new RuntimeException("Activity must have parameter \"" + INTENT_PARAM_ORDER + "\"");
		}
	}

	/**
	 * Sets every extra that intentAssert requires, so a launch through this method always passes
	 * those checks.
	 */
	public static void startActivityForResult(Activity context, ArrayList<RecipientIssue> issues, Order order, Address address) {
		Intent i = new Intent(context, IssueSelectActivity.class);
		i.putExtra(INTENT_PARAM_ISSUE_LIST, issues);
		i.putExtra(INTENT_PARAM_ORDER, order);
		i.putExtra(INTENT_PARAM_ADDRESS, address);
		context.startActivityForResult(i, REQUEST_CODE_CHECKIN);
	}
	
	/**
	 * Does nothing if a dialog is already up, so repeated calls never stack two dialogs.
	 */
	protected void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
		}
	}

	/**
	 * Clears the field after dismissing, so the next showProgressDialog creates a fresh dialog.
	 */
	protected void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows a non-cancelable date picker; only its OK button calls the listener, passing the
	 * picked Calendar converted to a Joda DateTime.
	 */
	private void selectDate(final OnDateSelectedListener listener) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(R.string.select_another_findelivery_date);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override public void onClick(DialogInterface dialog, int which) {
				Calendar selectedDate = datePickerDialog.getSelectedDate();
				DateTime result = new DateTime(selectedDate);
				listener.onDateSelected(result);
			}
		});
		// The dialog is created after the button handler but before show, so datePickerDialog is
		// set by the time OK can be pressed. The millis argument is the current time plus one day.
		datePickerDialog = new DDatePickerDialog(this, builder.create(), DateTime.now().plusDays(1).getMillis(), false, true);
		datePickerDialog.show();
	}
	
	/**
	 * newCallDateTime is null when the issue needs no date. Each of the three listener outcomes
	 * hides the progress dialog before showing its message.
	 */
	private void sendIssue(final String issueId, final String orderId, final String addressId, @Nullable DateTime newCallDateTime, final Runnable onSuccess) {
		showProgressDialog();
		
		ActionManager am = AuthorizationManager.getInstance().getCurrentUser().getActionsManager();
		
		am.setRecipientProblem(issueId, orderId, addressId, newCallDateTime, new ActionManager.OnActionSentListener() {
			
			// Sent: the address is tagged with the issue and marked finished before the
			// confirmation appears, so checkIn returns it in that state.
			@Override public void onActionSent() {
				hideProgressDialog();
				address.setRecipientIssueId(issueId);
				address.setFinished(true);
				Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
				mb.setMessage(R.string.recipient_issue_success);
				mb.setCancelable(false);
				mb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override public void onClick(DialogInterface dialog, int which) {
						onSuccess.run();
					}
				});
				mb.create().show();
			}
			
			// Queued: the issue id is recorded but the address is not marked finished; the
			// warning's OK button still runs onSuccess and leaves the screen.
			@Override public void onActionQueued() {
				hideProgressDialog();
				address.setRecipientIssueId(issueId);
				Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
				mb.setTitle(R.string.error);
				mb.setMessage(R.string.recipient_issue_queue);
				mb.setIcon(Icon.WARNING);
				mb.setCancelable(false);
				mb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override public void onClick(DialogInterface dialog, int which) {
						onSuccess.run();
					}
				});
				mb.create().show();
			}
			
			// Denied: the address is left unchanged and the OK button has no handler, so the user
			// stays on the list and can pick again.
			@Override public void onActionDenied() {
				hideProgressDialog();
				Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
				mb.setTitle(R.string.error);
				mb.setMessage(R.string.recipient_issue_failed);
				mb.setIcon(Icon.WARNING);
				mb.setCancelable(false);
				mb.setPositiveButton(R.string.ok, null);
				mb.create().show();
			}

		});
	}
	
	/**
	 * Binds each RecipientIssue title to a row and turns a tap into either the date step followed
	 * by the report, or the report alone.
	 */
	private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
		ArrayList<RecipientIssue> items;

		public Adapter(ArrayList<RecipientIssue> issues) {
			this.items = issues;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(IssueSelectActivity.this).inflate(R.layout.recipient_issue_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Captured as final so the click handler sends the issue bound in this call.
			final RecipientIssue recipientIssue = items.get(position);
			holder.text.setText(recipientIssue.getTitle());
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Issues that need a delivery date go through selectDate first and send the
					// picked date; all others send null.
					if (recipientIssue.isDeliveryDateTimeRequired()) {
						selectDate(new OnDateSelectedListener() {

							@Override
							public void onDateSelected(DateTime newCallDateTime) {
								sendIssue(recipientIssue.getId(), order.getId(), address.getId(), newCallDateTime, new Runnable() {

									@Override
									public void run() {
										checkIn();
									}
								});
							}
						});
					} else {
						sendIssue(recipientIssue.getId(), order.getId(), address.getId(), null, new Runnable() {

							@Override
							public void run() {
								checkIn();
							}
						});
					}
				}
			});
		}

		/**
		 * Puts the address, as sendIssue left it, into the result with RESULT_OK and closes the
		 * activity.
		 */
		private void checkIn() {
			Intent data = new Intent();
			data.putExtra(RESULT_DATA_ADDRESS, address);
			setResult(RESULT_OK, data);
			finish();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			TextView text;

			ViewHolder(View itemView) {
				super(itemView);
				text = (TextView) itemView.findViewById(R.id.text);
			}
		}
	}
	
}
