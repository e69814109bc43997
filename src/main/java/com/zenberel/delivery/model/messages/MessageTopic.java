/*
 * Represents a message topic with an id, a name and an order-related flag, built either from a
 * topic JSON object or directly from values.
 */
package com.zenberel.delivery.model.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTopic {
    private String name;
    private long id;
    private boolean orderRelated;

    public MessageTopic(JSONObject json) {
        // Fields are read in this order, so a missing is_order_related leaves id set and name
        // null.
        try {
            id = Long.valueOf(json.getString("topic_id"));
            // Only the exact string "1" gives true; "0", "true" or "yes" all give false.
            orderRelated = json.getString("is_order_related").equals("1");
            name = json.getString("name");            
        } catch (JSONException e) {
            // Fields not parsed keep their defaults
        }
    }
    
    public MessageTopic(long id, String name, boolean isOrderRelated) {
        this.id = id;
        this.name = name;
        this.orderRelated = isOrderRelated;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
    
    public boolean isOrderRelated() {
        return orderRelated;
    }
}
