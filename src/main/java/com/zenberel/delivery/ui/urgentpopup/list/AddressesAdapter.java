/*
 * Turns an Order's addresses into the rows of the urgent popup's list. The constructor builds one
 * ItemHolder per Address, with its number, station name and colour, walking distance, address
 * name, time window and note already formatted as strings, using the context's resources, the
 * locale's distance format and SharedDateFormatter. onCreateViewHolder inflates
 * address_view_holder rows, and onBindViewHolder hands the prepared item at that position to
 * AddressViewHolder.bind, so nothing is reformatted while scrolling. The list is built only in the
 * constructor.
 */
package com.zenberel.delivery.ui.urgentpopup.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.List;

public class AddressesAdapter extends RecyclerView.Adapter<AddressViewHolder> {

	private Context context;
	private Order order;
	private List<ItemHolder> items;

	//подготовить список итемов
	public AddressesAdapter(Context context, Order order) {
		this.context = context;
		this.order = order;
		// context is assigned first because buildItems uses it to load strings.
		items = buildItems(order);
	}

	@Override
	public AddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Inflating with a null parent drops the root's layout params, so full-width,
		// content-height params are set by hand on the next lines.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.address_view_holder, null);
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		return new AddressViewHolder(v);
	}

	@Override
	public void onBindViewHolder(AddressViewHolder viewHolder, int i) {
		viewHolder.bind(items.get(i));
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	private List<ItemHolder> buildItems(Order order) {
		List<ItemHolder> items = new ArrayList<>();
		// Rows are numbered from 1 in the order getAddresses returns them, so three addresses give
		// 1, 2 and 3.
		int pointIndex = 1;
		for (Address a: order.getAddresses()) {
			ItemHolder itemHolder = new ItemHolder();
			itemHolder.setNumber(pointIndex);
			addLocationData(itemHolder, a);
			addTimeIntervalData(itemHolder, a);
			itemHolder.setComment(a.getNote());
			pointIndex++;
			items.add(itemHolder);
		}
		return items;
	}

	private void addLocationData(ItemHolder itemHolder, Address address) {
		// Station name, colour and distance are filled only for addresses with subway information;
		// otherwise they stay null and the colour stays -1.
		if (address.hasSubwayInformation()) {
			itemHolder.setMetroName(address.getSubwayStationName());
			itemHolder.setSubwayStationColor(address.getSubwayStationColor());
			String str = "";
			// Station types not listed leave str empty, so the formatted distance becomes an empty
			// string.
			switch (address.getTrainStationType()) {
				case SUBWAY:
					str = context.getString(R.string.distance_from_subway);
					break;
				case RAILWAY:
					str = context.getString(R.string.distance_from_railway);
					break;
				case OVERGROUND:
					str = context.getString(R.string.distance_from_overground);
					break;

				default:
					break;
			}
			// A walk distance of 0 or less leaves distanceFrom null.
			if (address.getSubwayWalkDistance() > 0) {
				itemHolder.setDistanceFrom(String.format(str, LocaleFactory.getInstance().getDistanceFormat().metersToString(context, address.getSubwayWalkDistance())));
			}
		}

		// Null or empty names show the unknown_address string instead.
		if (TextUtils.isEmpty(address.getName())) {
			itemHolder.setAddress(context.getString(R.string.unknown_address));
		} else {
			itemHolder.setAddress(address.getName());
		}
	}

	private void addTimeIntervalData(ItemHolder itemHolder, Address address) {
		// With neither date set, the time interval stays null.
		if (address.getDateStart() != null || address.getDateEnd() != null) {
			String timeInterval;
			// The two-day form needs both dates at least one day apart and shows the time and day
			// of each end.
			boolean isDiffDays = address.getDateStart() != null && address.getDateEnd() != null &&
					SharedDateFormatter.daysBetween(address.getDateStart(), address.getDateEnd()) > 0;
			if (isDiffDays) {    // дата начала и конца из разных дней
				timeInterval = String.format(context.getString(R.string.time_interval_complex),
						SharedDateFormatter.TIME.format(address.getDateStart()),
						SharedDateFormatter.DAY_SMART.format(address.getDateStart()),
						SharedDateFormatter.TIME.format(address.getDateEnd()),
						SharedDateFormatter.DAY_SMART.format(address.getDateEnd()));
			} else {
				StringBuilder builder = new StringBuilder();
				boolean emptyTimeStart = address.isEmptyTimeStart();
				// The day comes from the start date unless it is missing, or has no time while an end
				// date is present. Otherwise the end date is used.
				builder.append(
						address.getDateStart() != null && (!emptyTimeStart || address.getDateEnd() == null) ?
								SharedDateFormatter.DAY_SMART.format(address.getDateStart()) :
								SharedDateFormatter.DAY_SMART.format(address.getDateEnd()));
				// The space between day and time is left out for Locale.CH.
				if (BaseLocale.not(Locale.CH)) {
					builder.append(" ");
				}
				if (address.getDateStart() != null && address.getDateEnd() == null) {  // точное время, только дата старта
					// A start date without a time adds nothing here, so only the day is shown.
					if (!emptyTimeStart) {
						builder.append(String.format(context.getString(R.string.time_exact),
								SharedDateFormatter.TIME.format(address.getDateStart())));
					}
				} else if (address.getDateStart() == null || emptyTimeStart && address.getDateEnd() != null) {    // только дата завершения (дату выводить всегда, даже если она совпадает с результатом выше)
					// Reached when the start is null, in which case the outer check guarantees an
					// end, or when a start without a time comes with an end; && binds tighter than
					// ||.
					builder.append(String.format(context.getString(R.string.time_until),
							SharedDateFormatter.TIME.format(address.getDateEnd())));
				} else {                            // все, что не "дата старта" или "дата завершения" и не одинаковые даты = интервал
					builder.append(String.format(context.getString(R.string.time_interval),
							SharedDateFormatter.TIME.format(address.getDateStart()),
							SharedDateFormatter.TIME.format(address.getDateEnd())));
				}
				timeInterval = builder.toString();
			}
			itemHolder.setTimeInterval(timeInterval);

		}
	}
}
