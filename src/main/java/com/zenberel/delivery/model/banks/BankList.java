/*
 * Keeps the app-wide bank list as a lazily created singleton that refreshes through the Updatable
 * base class. performUpdate requests the banks from the server and builds a Bank for each entry of
 * the "banks" array. It swaps the new list in only when every entry parses, so a bad response
 * leaves the previous list in place.
 */
package com.zenberel.delivery.model.banks;

import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BankList extends Updatable {
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private volatile static BankList instance = null;

    private List<Bank> items = new ArrayList<Bank>();

    public static BankList getInstance() {
        BankList result = instance;
        if (result == null) {
            synchronized (BankList.class) {
                result = instance;
                if (result == null) {
                    instance = result = new BankList();
                }
            }
        }
        return result;
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return 0;
    }

    @Override
    protected Consts.Errors performUpdate() {
        Response response = Server.sendRequest(Consts.Methods.GET_BANKS, null, new String[] {});

        if (response.isSuccessful()) {
            List<Bank> newBanks = new ArrayList<Bank>();

            try {
                JSONArray itemsArray = response.getJsonObject().getJSONArray("banks");
                for (int i = 0; i < itemsArray.length(); i++) {
                    Bank bank = new Bank(itemsArray.getJSONObject(i));
                    newBanks.add(bank);
                }

                // The field is replaced only after the loop finishes, so readers never see a
                // half-filled list.
                items = newBanks;
            } catch (JSONException e) {
                Log.e("Cannot update bank list", e);
                Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
                // A parse failure is logged and reported, then returned as UNKNOWN_ERROR instead
                // of the response's own error.
                return Consts.Errors.UNKNOWN_ERROR;
            }

        }

        // A failed request skips parsing and leaves items unchanged; in both the failed and the
        // parsed cases the response's own error value is returned.
        return response.getError();
    }

    public List<Bank> getItems() {
        return items;
    }

    /**
     * Treats a null list the same as an empty one.
     */
    public boolean isEmpty() {
        return items == null || items.size() == 0;
    }

}
