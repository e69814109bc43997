/*
 * Loads the recipients of one order through the Updatable base class. Each instance is tied to the
 * order id given to its constructor, which is sent with every GET_RECIPIENTS request. A successful
 * response's "recipients" array becomes a new list of Pack objects, which replaces the old one
 * only if every entry parses.
 */
package com.zenberel.delivery.model.findelivery;

import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Список получателей заказа
 */
public class PackList extends Updatable {
    /**
     * Stays null until the first successful update, so getItems returns null before then.
     */
    private List<Pack> items;
    private String orderId;

    public PackList(String orderId) {
        super();

        this.orderId = orderId;
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return 0;
    }

    @Override
    protected Consts.Errors performUpdate() {
        Response response = Server.sendRequest(Consts.Methods.GET_RECIPIENTS, true, new String[] {"order_id", orderId});

        if (response.isSuccessful()) {
            List<Pack> newPacks = new ArrayList<Pack>();

            try {
                JSONArray itemsArray = response.getJsonObject().getJSONArray("recipients");
                for (int i = 0; i < itemsArray.length(); i++) {
                    Pack pack = Pack.fromJson(itemsArray.getJSONObject(i));
                    newPacks.add(pack);
                }

                items = newPacks;
            } catch (JSONException e) {
                Log.e("Cannot update packs list", e);
                Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
                // On a parse error the previous list is kept and UNKNOWN_ERROR is returned.
                return Consts.Errors.UNKNOWN_ERROR;
            }

        }

        return response.getError();
    }

    public List<Pack> getItems() {
        return items;
    }
}
