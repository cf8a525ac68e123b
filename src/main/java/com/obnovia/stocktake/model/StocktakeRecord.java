/*
 * Copies one stocktake record JSON object into public String fields. Each key is read in its own
 * try, so a missing key prints a stack trace and leaves that field at "" while the other keys are
 * still read.
 */
package com.obnovia.stocktake.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StocktakeRecord {

    public String id = "";
    public String serialNumber = "";
    public String createTime = "";
    public String rangeType = "";
    public String startTime = "";
    public String endTime = "";
    public String remark = "";
    public String processStatus = "";
    public String lockTime = "";

    public StocktakeRecord(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // serialNumber comes from the short key sn, not from a key of the same name.
            serialNumber = jsonObject.getString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String build_status = jsonObject.getString("build_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // create_time, start_time, end_time and lock_time are all stored as the text given,
            // without any parsing or trimming.
            createTime = jsonObject.getString("create_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            rangeType = jsonObject.getString("range_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            startTime = jsonObject.getString("start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            endTime = jsonObject.getString("end_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            remark = jsonObject.getString("remark");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // process_status is kept as text. Nothing here checks it against a set of allowed
            // values.
            processStatus = jsonObject.getString("process_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            lockTime = jsonObject.getString("lock_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
