/*
 * Holds one record read from server JSON, each key in its own try block. A missing or mistyped key
 * only logs its error and keeps that field's default, while the later keys are still read. toJson
 * sends back the id, actualNum, remark, batch data and antiFakeCodes, with the codes wrapped as an
 * object whose "list" holds {"code": ...} entries.
 */
package com.obnovia.stocktake.model;

import android.text.TextUtils;

import app.util.AndroidUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StocktakeRecord2 {
    public String id = "";
    public String goodsId = "";
    public String goodsName = "";
    public String goodsNumber = "";
    public String barcode = "";
    public String specId = "";
    public String specName = "";
    /**
     * Quantity as sent, replaced by units_num when that is non-empty.
     */
    public String goodsNum = "";
    public String processNum = "";
    public String goodsUnitName = "";

    public boolean isChecked = false;

    /**
     * Count that toJson sends as actual_stock's counterpart actual_num, seeded from the quantity
     * through AndroidUtil.formatDecimalString.
     */
    public String actualNum = "";
    public String remark = "";

    public boolean isEmptyBatch = false;
    public String shelfLifeCtrl = "";
    public int shelfLifeDays;
    public String productionDateText = "";
    public String batch = "";
    /** Id of the picked stock batch (dgb_id), set by the batch picker. */
    public String dgbId = "";
    public String depotId = "";

    public boolean isExpired = false;
    public int surplusDays = 0;

    public String goodsUnitId = "";

    /**
     * Each code becomes one {"code": value} entry under anti_fake_code.list in toJson.
     */
    public ArrayList<String> antiFakeCodes = new ArrayList<>();
    public ArrayList<String> pendingCodes = new ArrayList<>();

    public StocktakeRecord2(JSONObject json) {
        try {
            id = json.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            goodsId = json.getString("goods_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            goodsUnitId = json.getString("goods_unit_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            goodsName = json.getString("goods_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            goodsNumber = json.getString("goods_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            barcode = json.getString("goods_barcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            specName = json.getString("spec_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If goods_num is missing, getString throws before units_num is checked, so units_num is
        // also ignored and both fields stay empty.
        try {
            goodsNum = json.getString("goods_num");
            actualNum = AndroidUtil.formatDecimalString(goodsNum);

            if (!json.isNull("units_num")) {//库存转换：辅单位数
                String unitNum = json.getString("units_num");
                if (!TextUtils.isEmpty(unitNum)) {
                    goodsNum = unitNum;
                    actualNum = AndroidUtil.formatDecimalString(goodsNum);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // units_process_num overrides process_num only when non-empty, and it is skipped when
        // process_num itself is missing.
        try {
            processNum = json.getString("process_num");

            if (!json.isNull("units_process_num")) {//库存转换
                String num2 = json.getString("units_process_num");
                if (!TextUtils.isEmpty(num2)) {
                    processNum = num2;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            goodsUnitName = json.getString("goods_unit_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            shelfLifeCtrl = json.getString("shelf_life_ctrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing or non-numeric value leaves the int at 0.
        try {
            shelfLifeDays = json.getInt("shelf_life_days");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            productionDateText = json.getString("production_date_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            batch = json.getString("batch");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            depotId = json.getString("depot_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            specId = json.getString("spec_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            surplusDays = json.getInt("surplus_days");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The code list is sent even when empty, as {"list": []}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("actual_num", actualNum);
            json.put("remark", remark);
            json.put("batch", batch);
            json.put("production_date_text", productionDateText);
            json.put("shelf_life_days", shelfLifeDays);

            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < antiFakeCodes.size(); i++) {
                JSONObject objCode = new JSONObject();
                objCode.put("code", antiFakeCodes.get(i));

                jsonArray.put(objCode);
            }

            JSONObject objCodeList = new JSONObject();
            objCodeList.put("list", jsonArray);

            json.put("anti_fake_code", objCodeList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
