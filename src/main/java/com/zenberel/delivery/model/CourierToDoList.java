package com.zenberel.delivery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The order's "courier_todo_list": things the courier has to do, for the whole order or for one
 * point.
 */
public class CourierToDoList implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<CourierToDo> items = new ArrayList<CourierToDo>();

    public CourierToDoList(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            items.add(new CourierToDo(array.getJSONObject(i)));
        }
    }

    /**
     * In server order.
     */
    public List<CourierToDo> getCourierToDoItems() {
        return Collections.unmodifiableList(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
