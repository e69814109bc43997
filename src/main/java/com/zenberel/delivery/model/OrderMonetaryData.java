/*
 * Holds the order total parsed from the "list_currency" field of the server JSON.
 */
package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Информация о стоимости заказа
 */
public class OrderMonetaryData implements Serializable {
	private static final long serialVersionUID = -5249531155269258198L;
	
	// стоимость заказа	
	private BigDecimal totalCost;
		
	public OrderMonetaryData(JSONObject obj) throws JSONException {
		if (!obj.isNull("list_currency")) {
			// The value is read through a double before it becomes a BigDecimal; totalCost stays
			// null when the field is missing or JSON null.
			totalCost = BigDecimal.valueOf(ParseUtils.objToDouble(obj.get("list_currency")));
		}
	}
	
	public BigDecimal getTotalCost() {
		return totalCost;
	}	 
}
