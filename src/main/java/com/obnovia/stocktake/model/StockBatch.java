/*
 * Turns one batch JSON object into a StockBatch. Each key is read in its own try, so a missing or
 * unreadable key only prints a stack trace and leaves that field at its initial value while the
 * later keys are still read.
 */
package com.obnovia.stocktake.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One batch line of a stocktake. systemStock0 to systemStock3 (the book stock split into the base
 * unit and the three larger units) and checked are never set from JSON and keep their defaults.
 */
public class StockBatch {

    public String batch = "";
    /**
     * Read with getInt, so it stays 0 when is_empty_batch is missing or cannot be read as an
     * integer.
     */
    public int emptyBatch = 0;
    public double storage = 0;
    /**
     * Has no initializer, so it is 0 when surplus_days is missing.
     */
    public int surplusDays;
    /** Days past the expiry date, 0 for a batch that has not expired. */
    public int overdueDays;
    public String productionDate = "";
    public String dgbId = "";
    public String systemStock = "";
    public String actualStock = "";
    public String actualStock0 = "";
    public String actualStock1 = "";
    public String actualStock2 = "";
    public String actualStock3 = "";

    public String systemStock0 = "";
    public String systemStock1 = "";
    public String systemStock2 = "";
    public String systemStock3 = "";

    public boolean checked;

    /**
     * Creates a batch with every field at its initial value, ready to be filled through the public
     * fields.
     */
    public StockBatch() {
    }

    public StockBatch(JSONObject json) {
        try {
            batch = json.getString("batch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            emptyBatch = json.getInt("is_empty_batch");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            storage = json.getDouble("storage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            surplusDays = json.getInt("surplus_days");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or JSON-null overdue_days keeps the 0 default. optInt also yields 0 for a
        // value it cannot read as a number.
        if (!json.isNull("overdue_days")) {
            overdueDays = json.optInt("overdue_days");
        }
        try {
            productionDate = json.getString("production_date_text");
            // keep only the date part
            if (!TextUtils.isEmpty(productionDate) && productionDate.length() > 10) {
                productionDate = productionDate.substring(0, 10);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            dgbId = json.getString("dgb_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            systemStock = json.getString("system_stock");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String goods_id = json.getString("goods_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String spec_id = json.getString("spec_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            actualStock = json.getString("actual_stock");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String batch_id = json.getString("batch_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            actualStock0 = json.getString("actual_stock_0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            actualStock1 = json.getString("actual_stock_1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            actualStock2 = json.getString("actual_stock_2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            actualStock3 = json.getString("actual_stock_3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
