/*
 * Builds an order row from a JSON object, reading nine string keys into public fields that other
 * code can show. Each key is read in its own try block, so a missing key prints a stack trace and
 * leaves that field at its empty-string default instead of stopping the remaining keys.
 */
package com.obnovia.stocktake.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	public String orderId = "";
	public String stockType = "";
	public String orderSn = "";
	public String orderTimeText = "";
	public String orderTypeText = "";
	public String pickupName = "";
	public String depotName = "";
	public String supplierName = "";
	public String statusText = "";
	/**
	 * Not read from JSON; it starts false.
	 */
	public boolean checked;
	
	public Order(JSONObject json) {
		try { orderId = json.getString("order_id"); }catch (JSONException e) { e.printStackTrace(); }
		try { stockType = json.getString("stock_type"); }catch (JSONException e) { e.printStackTrace(); }
		try { orderSn = json.getString("order_sn"); }catch (JSONException e) { e.printStackTrace(); }
		try { orderTimeText = json.getString("order_time_text"); }catch (JSONException e) { e.printStackTrace(); }
		try { orderTypeText = json.getString("order_type_text"); }catch (JSONException e) { e.printStackTrace(); }
		try { pickupName = json.getString("pickup_name"); }catch (JSONException e) { e.printStackTrace(); }
		try { depotName = json.getString("depot_name"); }catch (JSONException e) { e.printStackTrace(); }
		try { supplierName = json.getString("supplier_name"); }catch (JSONException e) { e.printStackTrace(); }
		try { statusText = json.getString("status_text"); }catch (JSONException e) { e.printStackTrace(); }
	}
}
