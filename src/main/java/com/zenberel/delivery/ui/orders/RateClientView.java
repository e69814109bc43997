/*
 * Lets the courier rate a client for one order: a 1 to 5 score, a comment and a send button.
 * setOrder stores the order and fills the header. An order that already has a rating is shown
 * read-only with its saved score and comment. sendReview checks that a score was picked, sends it
 * on an AsyncTask, and on success locks the form and writes the rating back into the order.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.RateSelectView;
import com.zenberel.utils.SharedDateFormatter;

public class RateClientView extends FrameLayout {
	private TextView orderNameView;
	private TextView descriptionView;
	private RateSelectView rateView;
	private EditText commentView;
	private Button sendButton;
	
	private Order order;
	
	public RateClientView(Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.client_rate_view, this);
		
		orderNameView = (TextView)findViewById(R.id.orderNameView);
		descriptionView = (TextView)findViewById(R.id.rateDescriptionView);
		rateView = (RateSelectView)findViewById(R.id.rateSelectView);
		commentView = (EditText)findViewById(R.id.messageField);
		sendButton = (Button)findViewById(R.id.sendButton);
		
		// -1 out of 5 means nothing is selected yet; sendReview uses this value to detect a
		// missing score.
		rateView.setRate(-1, 5);
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReview();
			}
		});
	}
	
	public Order getOrder(){
		return order;
	}
	
	/**
	 * Must be called before the send button is used, because refresh and sendReview both read the
	 * order.
	 */
	public void setOrder(Order order) {
		this.order = order;
		refresh();
	}
	
	private void refresh(){
		String dateString = SharedDateFormatter.DAY_SMART.format(order.getStartDate());
		if("CH".equalsIgnoreCase("RU")){
			dateString = dateString.toLowerCase();
		}
		orderNameView.setText(String.format(getContext().getString(R.string.order_format), order.getName(), dateString));
		
		// если клиент уже оценён, показываем оценку и отзыв без возможности изменить
		if (order.getGivenClientRating() == null) {
			descriptionView.setText(R.string.rate_client_description);
			rateView.setSelectionEnabled(true);
			sendButton.setVisibility(View.VISIBLE);
			commentView.setEnabled(true);
		} else {
			descriptionView.setText(R.string.rate_client_rated);
			sendButton.setVisibility(View.GONE);
			rateView.setSelectionEnabled(false);
			rateView.setRate(order.getGivenClientRating(), 5);
			commentView.setText(order.getGivenClientComment());
			commentView.setEnabled(false);
		}
	}
	
	private void sendReview(){
		// Sending is refused until a star is chosen, so -1 never reaches the server.
		if (rateView.getRateCurrent() == -1) {
			MessageBox.show(R.string.warning, R.string.rate_client_must_rate);
		}
		else {
			// The rating and comment are captured before the task starts, so the values written
			// back to the order are the ones that were sent.
			final int rating = rateView.getRateCurrent();
			final String comment = commentView.getText().toString();
			final Request request = new Request(Consts.Methods.RATE_CLIENT);
			request.setUser(AuthorizationManager.getInstance().getCurrentUser());
			request.addParam("order_id", order.getId());
			request.addParam("rating", Integer.toString(rating));
			request.addParam("comment", comment);
			
			AsyncTask<Void, Void, Response> sendTask = new AsyncTask<Void, Void, Response>() {

				@Override
				protected Response doInBackground(Void... arg) {
					return Server.sendRequest(request);
				}

				@Override
				protected void onPostExecute(Response result) {
					// Runs on the UI thread. A success locks the form like an already-rated order
					// and stores the values in the order, so a later refresh shows it read-only; a
					// failure leaves the form editable for another try.
					if (result.isSuccessful()) {
						MessageBox.show(null, R.string.rate_client_accepted);
						descriptionView.setText(R.string.rate_client_rated);
						sendButton.setVisibility(GONE);
						rateView.setSelectionEnabled(false);
						commentView.setEnabled(false);
						
						order.setGivenClientRating(rating);
						order.setGivenClientComment(comment);
					} else {
						MessageBox.show(R.string.error, R.string.error_unknown);
					}
				}
			};
			sendTask.execute();
		}
	}
}
