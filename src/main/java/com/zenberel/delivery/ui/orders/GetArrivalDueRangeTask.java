/*
 * Fetches the expected arrival time and its range for one delivery point on a background thread,
 * then passes the result to a listener on the UI thread. onPreExecute shows a progress dialog.
 * doInBackground builds a flat name/value parameter list and sends it. onPostExecute closes the
 * dialog, parses the server time as UTC, moves it into the formatter's time zone and reports
 * either the time and range or an error. When the listener is null, the result is dropped without
 * notice.
 */
package com.zenberel.delivery.ui.orders;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class GetArrivalDueRangeTask extends AsyncTask<Void, Void, Response>
{
	private Context context;
	private String pointId;
	private Dialog progressDialog;
	
	private ArrivalRangeListener listener;
	
	public GetArrivalDueRangeTask(Context context, String pointId, 
			ArrivalRangeListener listener)
	{
		this.context  = context;
		this.listener = listener;
		this.pointId  = pointId;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		progressDialog = DProgressDialog.show(context, null, 
				context.getString(R.string.please_wait));
	}

	@Override
	protected Response doInBackground(Void... params)
	{
		// Parameters alternate name and value, e.g. ["point_id", id, "lat", "55.7", "lon",
		// "37.6"], and are flattened into one array for the request.
		ArrayList<String> param = new ArrayList<String>();
		Location currentLocation = Locator.getInstance().getCurrentLocation();

		param.add("point_id");
		param.add(pointId);
		
		// Without a location fix, only point_id is sent.
		if (currentLocation != null)
		{
			param.add("lat");
			param.add(Double.toString(currentLocation.getLatitude()));
			param.add("lon");
			param.add(Double.toString(currentLocation.getLongitude()));
		}
		
		return Server.sendRequest(Consts.Methods.GET_ARRIVAL_DUE_RANGE, 
				true, param.toArray(new String[param.size()]));
	}

	@Override
	protected void onPostExecute(Response response)
	{
		super.onPostExecute(response);
		
		// The dialog is dismissed before branching, so it closes on both success and failure.
		progressDialog.dismiss();
		
		if (response.isSuccessful())
		{
			JSONObject jsonObject = response.getJsonObject();

			try
			{
				// The server string is read as a UTC instant; the withZone call below keeps that
				// instant and only changes the wall-clock fields used for display.
				DateTime arrivalDueTime = new DateTime(
						SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(
								jsonObject.get("arrival_due_time"))), 
						DateTimeZone.UTC);
				
				arrivalDueTime = arrivalDueTime.withZone(DateTimeZone.forTimeZone(
						SharedDateFormatter.getTimeZone()));
				
				int arrivalRange = ParseUtils.objToInt(
						jsonObject.get("range_minutes"));
				
				if (listener != null)
					listener.onArrivalRangeReceived(arrivalDueTime, arrivalRange);
			} 
			catch (JSONException e)
			{
				// A missing or wrong-typed JSON key is reported through the same error callback as
				// a failed request.
				e.printStackTrace();
				Log.e(e.getMessage());
				
				if (listener != null)
					listener.onArrivalRangeError();
			}
		}
		else
		{
			if (listener != null)
				listener.onArrivalRangeError();
		}
	}
	
	/**
	 * Receives either the parsed due time with the range in minutes, or a bare error signal, from
	 * onPostExecute on the UI thread.
	 */
	public interface ArrivalRangeListener
	{
		public void onArrivalRangeReceived(DateTime arrivalDueTime, 
				int arrivalRange);
		public void onArrivalRangeError();
	}

}
