package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Transaction history of one balance (GET_BALANCE, paged) or of one order (GET_ORDER_TRANSACTIONS,
 * loaded whole). Requests go with the current user's session.
 */
public class Balance extends Pageable<BalanceTransaction> {
    private static final long serialVersionUID = 1L;

    private static final int PAGE_SIZE = 20;

    /**
     * 5 * 60 * 1000 = 300,000 ms between refreshes.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000L;

    /**
     * Which balance the user looks at. The values match the profile's balance (SERVICE),
     * balance_lic (PORTAL) and balance_pt (POINTS); serverName is what GET_BALANCE takes as
     * "type".
     */
    public enum BalanceType implements java.io.Serializable {
        SERVICE("service"),
        PORTAL("portal"),
        POINTS("points");

        private final String serverName;

        BalanceType(String serverName) {
            this.serverName = serverName;
        }
    }

    /**
     * Null for an order's transactions.
     */
    private final BalanceType type;
    /**
     * Null for a balance history.
     */
    private final String orderId;

    private ArrayList<BalanceTransaction> transactions = new ArrayList<BalanceTransaction>();
    private boolean canLoadMore;
    private int nextPage;

    public Balance(BalanceType type) {
        this.type = type;
        this.orderId = null;
    }

    public Balance(Order order) {
        this.type = null;
        this.orderId = order.getId();
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return FIVE_MINUTES;
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public boolean canLoadMore() {
        return canLoadMore;
    }

    /**
     * Read-only view over the current list. performUpdate swaps in a new list.
     */
    @Override
    public List<BalanceTransaction> getItems() {
        return Collections.unmodifiableList(transactions);
    }

    /**
     * Reloads from the first page and replaces the list, but only when every item parses.
     */
    @Override
    protected Consts.Errors performUpdate() {
        Response response = request(0);
        if (!response.isSuccessful()) {
            return response.getError();
        }
        try {
            ArrayList<BalanceTransaction> loaded = parse(response);
            transactions = loaded;
            nextPage = 1;
            // An order's list comes whole. A balance page shorter than PAGE_SIZE is the last one.
            canLoadMore = orderId == null && loaded.size() >= PAGE_SIZE;
        } catch (JSONException e) {
            Log.e("Cannot update balance", e);
            Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            return Consts.Errors.UNKNOWN_ERROR;
        }
        return null;
    }

    /**
     * Appends the next page. nextPage advances only on success, so a failed page is asked for
     * again next time.
     */
    @Override
    protected Consts.Errors performPaging() {
        if (!canLoadMore) {
            return null;
        }
        Response response = request(nextPage);
        if (!response.isSuccessful()) {
            return response.getError();
        }
        try {
            ArrayList<BalanceTransaction> loaded = parse(response);
            transactions.addAll(loaded);
            nextPage++;
            canLoadMore = loaded.size() >= PAGE_SIZE;
        } catch (JSONException e) {
            Log.e("Cannot load balance page", e);
            Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            return Consts.Errors.UNKNOWN_ERROR;
        }
        return null;
    }

    private Response request(int page) {
        if (orderId != null) {
            return Server.sendRequest(Consts.Methods.GET_ORDER_TRANSACTIONS, true, "order_id", orderId);
        }
        return Server.sendRequest(Consts.Methods.GET_BALANCE, true,
                "type", type.serverName,
                "page", Integer.toString(page),
                "page-size", Integer.toString(PAGE_SIZE));
    }

    private ArrayList<BalanceTransaction> parse(Response response) throws JSONException {
        JSONArray items = response.getJsonObject().getJSONArray("transactions");
        ArrayList<BalanceTransaction> result = new ArrayList<BalanceTransaction>(items.length());
        for (int i = 0; i < items.length(); i++) {
            result.add(new BalanceTransaction(items.getJSONObject(i), type == BalanceType.POINTS));
        }
        return result;
    }
}
