/*
 * Copies one order JSON object into the public String fields of a StockOrder. Each key is read in
 * its own try, so a missing key only prints a stack trace and leaves its field at "". The
 * remaining keys are still read, and no JSONException leaves the constructor. The keys are read in
 * a fixed order, but no field depends on another, so the order has no effect on the result.
 */
package com.obnovia.stocktake.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StockOrder {

    public String orderId = "";
    public String depotName = "";
    public String pickupName = "";
    public String objectDepotName = "";
    public String objectPickupName = "";
    public String orderSn = "";
    public String totalName = "";
    public String totalPrice = "";
    public String status = "";
    public String objectStatus = "";
    public String orderTimeText = "";
    public String supplierType = "";
    public String supplierName = "";
    public String unitsNum = "";
    /**
     * Not read from JSON. It starts false and is set only through the public field.
     */
    public boolean selected;

    /**
     * Example: an object holding only order_id and status gives an order whose other String fields
     * are all "". It also prints one stack trace for each missing key that is read, including the
     * keys read into locals.
     */
    public StockOrder(JSONObject jsonObject) {
        try {
            orderId = jsonObject.getString("order_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String store_id = jsonObject.getString("store_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String depot_id = jsonObject.getString("depot_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The depot and pickup names come from different keys than the object depot and pickup
            // names, so each pair is filled independently.
            depotName = jsonObject.getString("depot_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String pickup_id = jsonObject.getString("pickup_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            pickupName = jsonObject.getString("pickup_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String object_depot_id = jsonObject.getString("object_depot_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectDepotName = jsonObject.getString("object_depot_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String object_pickup_id = jsonObject.getString("object_pickup_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectPickupName = jsonObject.getString("object_pickup_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            orderSn = jsonObject.getString("order_sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            totalName = jsonObject.getString("total_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String total_num = jsonObject.getString("total_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            totalPrice = jsonObject.getString("total_price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String remark = jsonObject.getString("remark");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectStatus = jsonObject.getString("object_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // order_time_text is stored exactly as given, with none of the date trimming that
            // StockBatch applies to production dates.
            orderTimeText = jsonObject.getString("order_time_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            supplierType = jsonObject.getString("supplier_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            supplierName = jsonObject.getString("supplier_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String is_process = jsonObject.getString("is_process");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String status_text = jsonObject.getString("status_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // units_num is kept as text, and nothing here converts it to a number.
            unitsNum = jsonObject.getString("units_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
