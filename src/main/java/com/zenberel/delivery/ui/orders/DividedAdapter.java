/*
 * An orders list adapter that interleaves date title rows between orders. refresh rebuilds
 * combinedObjects on the main thread by walking the pageable's orders in their existing order. It
 * filters them by the archived and actual flags and inserts a title whenever an order's date
 * differs from the previous one. The position-based overrides then read that mixed list: an Order
 * entry is an order row, anything else is a title row, and title rows are disabled. getItemView
 * inflates or reuses order_cell or time_cell to match.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.PageableAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * адаптер, который разбивает заказы на группы по дате
 */

public class DividedAdapter extends PageableAdapter<Order> {
    private static List<String> months = new ArrayList<>(12);
    private static Map<Integer, String> daysOfWeek = new TreeMap<>();



    /**
     * Mixed list of title objects and Order instances in display order; every position the adapter
     * uses indexes into it.
     */
    protected ArrayList<Object> combinedObjects = new ArrayList<>();

    /**
     * View type ids; getViewTypeCount returns 2 to match these two values.
     */
    protected final int ITEM_TYPE_ORDER = 0;
    protected final int ITEM_TYPE_TITLE = 1;

    private OrdersList list;

    /**
     * Visibility filters: archived orders appear only with displayArchieved, and non-archived ones
     * only with displayActual. With both false the list is empty.
     */
    private boolean displayArchieved;
    private boolean displayActual;

    public enum DivideBy {
        BY_START_DATE, BY_NEXT_DATE
    }

    /**
     * Chooses which date of each order decides its group.
     */
    private DivideBy divisionType;

    public DividedAdapter(Context context, OrdersList ordersList, DivideBy divideBy, boolean showArchieved, boolean showActual) {
        super(context, ordersList);
        displayArchieved = showArchieved;
        displayActual = showActual;
        list = ordersList;
        divisionType = divideBy;
        // The list is built during construction, so getCount is valid straight away.
        refresh();
    }

    /**
     * Получить View для адаптера
     * @param position - позиция в адаптере
     * @param convertView - view который иногда можно повторно использовать
     * @param parent  - родительский view
     * @return - plain view для отображения
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View v;
        if (getItemViewType(position) == ITEM_TYPE_TITLE) {
            TextView timeTitle;

            if (convertView == null) {
                // A recycled convertView is reused as-is; the view type check keeps title cells
                // and order cells from being swapped.
                timeTitle = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.time_cell, parent, false);
                v = timeTitle;
            } else {
                timeTitle = (TextView) convertView;
                v = timeTitle;
            }

            timeTitle.setText(getTitle(position));
        } else {
            OrderCell cell;
            if (convertView == null) {
                cell = (OrderCell) LayoutInflater.from(getContext()).inflate(R.layout.order_cell, parent, false);
            } else {
                cell = (OrderCell) convertView;
            }

            // установть данные в ячейку
            Order order = getItem(position);
            cell.setOrder(order);
            // && binds tighter than ||, so history is looked up for every active order but for
            // available orders only when they carry a bid. More than one history entry marks the
            // cell.
            if (list.getOrderType() == Order.Type.ACTIVE || list.getOrderType() == Order.Type.AVAILABLE && order.getBid() != null) {
                cell.setHasHistory(list.getOrderHistory(order.getId()).size() > 1);
            } else {
                cell.setHasHistory(false);
            }

            // Selection state is reapplied on every bind because a recycled cell may still carry
            // the previous row's state.
            if (isInSelectionMode()) {
                cell.startSelectionMode();
                cell.setOrderSelected(isItemSelected(order));
            } else {
                cell.endSelectionMode();
            }

            v = cell;
        }

        return v;
    }

    @Override
    protected void refresh() {
        // Off the main thread, the rebuild is reposted to the main looper so that the backing list
        // and notifyDataSetChanged are touched only on the UI thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else {
            combinedObjects.clear();

            fillWithoutSorting();

            notifyDataSetChanged();
        }
    }

    static {
        // Loaded once per process from application resources: month names go in
        // January-to-December order at indexes 0 to 11, and weekday names are keyed by the Joda
        // day constants.
        Context context = DApplication.getInstance();

        months.add(context.getString(R.string.january));
        months.add(context.getString(R.string.february));
        months.add(context.getString(R.string.march));
        months.add(context.getString(R.string.april));
        months.add(context.getString(R.string.may));
        months.add(context.getString(R.string.june));
        months.add(context.getString(R.string.july));
        months.add(context.getString(R.string.august));
        months.add(context.getString(R.string.september));
        months.add(context.getString(R.string.october));
        months.add(context.getString(R.string.november));
        months.add(context.getString(R.string.december));

        daysOfWeek.put(DateTimeConstants.MONDAY, context.getString(R.string.monday));
        daysOfWeek.put(DateTimeConstants.TUESDAY, context.getString(R.string.tuesday));
        daysOfWeek.put(DateTimeConstants.WEDNESDAY, context.getString(R.string.wednesday));
        daysOfWeek.put(DateTimeConstants.THURSDAY, context.getString(R.string.thursday));
        daysOfWeek.put(DateTimeConstants.FRIDAY, context.getString(R.string.friday));
        daysOfWeek.put(DateTimeConstants.SATURDAY, context.getString(R.string.saturday));
        daysOfWeek.put(DateTimeConstants.SUNDAY, context.getString(R.string.sunday));
    }

    private void fillWithoutSorting() {
        // Starts at the epoch day, so the first kept order gets a title unless its date is that
        // same day.
        LocalDate currentDate = new LocalDate(0);
        for (Order o : getPageable().getItems()) {
            if (!displayArchieved && o.isArchived()) continue;
            if (!displayActual && !o.isArchived()) continue;

            LocalDate sortDate;

            // When grouping by next date, an order without one falls back to its start date,
            // wrapped as a Date.
            if(divisionType == DivideBy.BY_START_DATE){
                sortDate = new LocalDate(o.getStartDate(), DateTimeZone.getDefault());
            } else if(divisionType == DivideBy.BY_NEXT_DATE){
                Date next = o.getNextDate();
                if(next == null){
                    next = new Date(o.getStartDate());
                };

                sortDate = new LocalDate(next, DateTimeZone.getDefault());
            } else
                throw new RuntimeException(divisionType.toString());

            // A title is added only when the date changes from the previous kept order. Because
            // the orders are not sorted here, a date that appears in two separate runs gets two
            // titles.
            if (!sortDate.equals(currentDate)) {
                combinedObjects.add(LocaleFactory.getInstance().timeToString(sortDate));
            }
            combinedObjects.add(o);

            currentDate = sortDate;
        }
    }

    @Override
    public int getCount() {
        return combinedObjects.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows are recognised by getItem returning null for entries that are not Orders.
        return getItem(position) == null ? ITEM_TYPE_TITLE : ITEM_TYPE_ORDER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Title rows cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) != null;
    }

    @Override
    public Order getItem(int position) {
        Object result = combinedObjects.get(position);
        if (result instanceof Order) {
            result = (Order) result;
        } else {
            result = null;
        }
        return (Order) result;
    }

    /**
     * Returns the entry at a position when it is a Spannable, otherwise null, which is the case
     * for every order row.
     */
    public Spannable getTitle(int position) {
        Object result = combinedObjects.get(position);
        if (result instanceof Spannable)
            result = (Spannable) result;
        else {
            result = null;
        }

        return (Spannable) result;
    }
}
