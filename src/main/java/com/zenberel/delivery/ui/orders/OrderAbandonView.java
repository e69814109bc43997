/*
 * Builds and runs a form for abandoning an order: a spinner of abandon reasons and a comment
 * field, shown inside a DAlertDialog. showSelectAbandonReasonDialog refreshes the reasons list
 * behind a progress dialog, and only after a successful update does
 * showSelectAbandonReasonDialogInternal build the view and its hosting dialog. Pressing send
 * requires a chosen reason, then sendAbandonOrder posts to the server on an AsyncTask and reports
 * the outcome in an alert. Both cancel and a confirmed success close the form through
 * OnViewCloseListener, which the internal method wires to dismiss the hosting dialog.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AbandonReason;
import com.zenberel.delivery.model.AbandonReasonsList;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class OrderAbandonView extends LinearLayout
{
	private Button sendButton;
	private Button cancelButton;
	private Spinner orderReasonSpinner;
	private EditText commentEditText;
	/**
	 * Set by showSelectAbandonReasonDialogInternal to dismiss the hosting dialog; while it is
	 * null, closeDialog does nothing.
	 */
	private OnViewCloseListener onViewCloseListener;
	
	private Order order;
	private AbandonReasonsList abandonReasonsList;
	/**
	 * Holds the spinner's current choice; the send handler treats null as no reason chosen and
	 * refuses to send.
	 */
	private AbandonReason selectedReason = null;
	
	/**
	 * Kept as a field so the selection listener can map a spinner position back to its
	 * AbandonReason.
	 */
	private AbandonReasonsAdapter adapter;
	
	public OrderAbandonView(Context context, Order order, AbandonReasonsList abandonReasonsList)
	{
		super(context);
		
		this.order = order;
		this.abandonReasonsList = abandonReasonsList;
		
		// init builds the adapter from abandonReasonsList, so both fields must be assigned before
		// this call.
		init(context);
	}
	
	private void init(Context context)
	{
		setOrientation(LinearLayout.VERTICAL);
		
		// Eight density-independent pixels converted to device pixels, applied on all four sides.
		int padding = DIPConvertor.dptopx(8);
		setPadding(padding, padding, padding, padding);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is true, so the inflated widgets become children of this layout and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.abandon_order_view, this, true);
		setBackgroundColor(getContext().getResources().getColor(R.color.white));
		
		sendButton = (Button)findViewById(R.id.sendButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		orderReasonSpinner = (Spinner)findViewById(R.id.abandonReasonView);	
		commentEditText = (EditText)findViewById(R.id.commentEditText);

		adapter = new AbandonReasonsAdapter(getContext(), abandonReasonsList.getAbandonReasons());
		
		orderReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	        		int position, long id)
	        {
	            selectedReason = adapter.getItem(position);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	      
	        }
	    });
		
		// With a non-empty list the spinner selects position 0 by default and reports it to the
		// listener, so selectedReason is normally set without user action; an empty list leaves it
		// null.
		orderReasonSpinner.setAdapter(adapter);

		sendButton.setOnClickListener(sendClickListener);

		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				closeDialog();
			}
		});	
	}
	
	/**
	 * As an instance field initializer this runs before the constructor body, so it is already
	 * non-null when init attaches it to sendButton.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			String comment = commentEditText.getText().toString();
			User user = AuthorizationManager.getInstance().getCurrentUser();
			if (selectedReason == null)
			{
				// The form stays open so the user can pick a reason and press send again.
				MessageBox.show(R.string.error, R.string.please_select_abandon_reason);
			}
			else
			{
				sendAbandonOrder(getContext(), order, selectedReason.getId(), comment, user);
			}
		}
	};
	
	private void closeDialog()
	{
		if (onViewCloseListener != null)
			onViewCloseListener.onViewClosed();
	}
	
	public static void showSelectAbandonReasonDialog(final Context context, final Order order, final AbandonReasonsList abandonReasonsList)
	{
		// Progress handling relies on onUpdateStrated running before either completion callback,
		// because progressDialog is only assigned there. The form opens only after a successful
		// update, so it always shows fresh reasons. Held strongly: nothing else keeps this
		// listener, and a weakly held one could be collected while the spinner is up.
		abandonReasonsList.getUpdateObserver().addStrongListener(new Updatable.OnUpdateListener()
		{
			// Assigned only in onUpdateStrated and dismissed by whichever completion callback
			// fires.
			DProgressDialog progressDialog;
			
			@Override
			public void onUpdateStrated(Updatable updatable)
			{
				progressDialog = DProgressDialog.show(context,
						R.string.loading,
						R.string.updating_abandon_reasons_list);
				progressDialog.show();
			}
			
			@Override
			public void onUpdateComplete(Updatable updatable)
			{
				progressDialog.dismiss();
				showSelectAbandonReasonDialogInternal(context, order, abandonReasonsList);				
			}
			
			@Override
			public void onUpdateFailed(Updatable updatable,
					Consts.Errors errorCode)
			{
				progressDialog.dismiss();
				
				Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
				messageBuilder.setTitle(R.string.error);
				messageBuilder.setMessage(R.string.abandon_reasons_list_update_fail);
				DAlertDialog alertDialog = new DAlertDialog(context, messageBuilder.create());
				alertDialog.show();
			}
		});
		// The listener is registered first so it cannot miss the start callback that this update
		// triggers.
		abandonReasonsList.update();
	}
	
	private static void showSelectAbandonReasonDialogInternal(Context context, Order order, AbandonReasonsList abandonReasonsList)
	{
		final OrderAbandonView orderAbandonView = new OrderAbandonView(context, order, abandonReasonsList);		
		
		Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
		// The view supplies its own send and cancel buttons, so the dialog's standard buttons are
		// hidden.
		messageBuilder.setHidesStandardButtons(true);
		
		final DAlertDialog alertDialog = new DAlertDialog(context, messageBuilder.create(), orderAbandonView);
		// Both cancel and a confirmed successful send end up here and dismiss the hosting dialog.
		orderAbandonView.setOnViewCloseListener(new OnViewCloseListener()
		{	
			@Override
			public void onViewClosed()
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
		alertDialog.setCancelable(true);
		// The back key can still cancel, but a touch outside the dialog cannot discard a
		// half-typed comment.
		alertDialog.setCanceledOnTouchOutside(false);
		// Let the comment field take focus and show the soft keyboard
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	public void setOnViewCloseListener(OnViewCloseListener listener)
	{
		onViewCloseListener = listener;
	}
	
	private class AbandonReasonsAdapter extends ArrayAdapter<AbandonReason>
	{
		public AbandonReasonsAdapter(Context context, List<AbandonReason> items)
		{
			// The same row layout is used for the closed spinner and its dropdown; the cast in
			// getView requires that layout's root to be a TextView.
			super(context, R.layout.simple_list_item, items);
			setDropDownViewResource(R.layout.simple_list_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The superclass fills the row with toString; the text is replaced below with the
			// reason's own label.
			TextView view = (TextView)super.getView(position, convertView, parent);
			// Only the left padding changes, to 9dp; the other sides keep the layout's values.
			view.setPadding(DIPConvertor.dptopx(9),
					view.getPaddingTop(),
					view.getPaddingRight(),
					view.getPaddingBottom());
			view.setTextColor(getResources().getColor(R.color.gray));
			AbandonReason reason = getItem(position);
			// A null item gets an empty row rather than a crash on getReason.
			if (reason == null)
				view.setText("");
			else
				view.setText(reason.getReason());
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			return view;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Dropdown rows reuse getView, so they match the closed spinner's styling.
			return getView(position, convertView, parent);
		}
	}

	private void sendAbandonOrder(final Context context, final Order order, final int reasonId, final String comment, @NonNull final User user)
	{
		AsyncTask<Void, Void, Response> sendAbandonTask = new AsyncTask<Void, Void, Response>()
		{
			DProgressDialog progressDialog;
			@Override
			protected void onPreExecute()
			{
				// Runs on the calling thread before the background work starts, so the progress
				// dialog is up while the request is in flight.
				progressDialog = DProgressDialog.show(context,
						R.string.please_wait,
						R.string.order_reject_title);
			}

			@Override
			protected Response doInBackground(Void... arg0)
			{
				Response response = null;
				try {
					ArrayList<String> params = new ArrayList<String>();
					params.add("order_id");
					params.add(order.getId());
					params.add("message");
					params.add(comment);
					params.add("reason_id");
					params.add(String.valueOf(reasonId));
					// Parameters go as alternating key and value strings; a reasonId of 7 is sent
					// as "7".
					response = Server.postRequest(
							Consts.Methods.ORDER_ABANDON,
							user,
							"order_id", order.getId(),
							"message", comment,
							"reason_id", String.valueOf(reasonId));
				} catch (Exception e) {
					// Any failure leaves response null, which onPostExecute reports as a failed
					// abandon.
					Log.e("Failed to send order abandon", e);
				}
				
				return response;
			}

			protected void onPostExecute(Response response)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// A null response or one whose isSuccessful returns false selects the failure
				// message below.
				boolean result = (response != null) && response.isSuccessful();
				
				Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
				messageBuilder.setTitle(R.string.cancel_order);
				// A final copy lets the anonymous click listener capture the outcome.
				final boolean r = result;
				messageBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only a successful abandon refreshes the user's active orders, closes the
						// form and sends a back press; after a failure, OK just dismisses the
						// alert and the form stays open for another try.
						if(r){
							user.getCache().getActiveOrders().update();
							closeDialog();
							// Sends a back press to whatever activity BaseActivity reports as
							// current.
							BaseActivity.getCurrentActivity().onBackPressed();
						}
					}
				});
				messageBuilder.setMessage(result ? R.string.abandon_order_success : R.string.abandon_order_fail);
				
				DAlertDialog alertDialog = new DAlertDialog(context, messageBuilder.create());
				alertDialog.show();
			}	
		};
		// AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
		// worker thread.
		sendAbandonTask.execute();
	}
	
	/**
	 * Implemented by whoever hosts the view, so the view can ask to be closed without knowing
	 * about the dialog around it.
	 */
	public static interface OnViewCloseListener
	{
		public abstract void onViewClosed();
	}
}
