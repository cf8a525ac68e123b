/*
 * Holds one goods-and-spec line for stocktake, order and price requests, filled from a server JSON
 * object. The constructor copies each present, non-null key over a field default and fills gaps
 * between paired fields such as cost price and goods cost. getUnitList builds and caches a unit
 * list: the base unit first, then the entries from auxiliaryUnits. The constructor and
 * splitStockByUnit copy units 1 to 3 from that list into the numbered unit fields.
 * splitStockByUnit breaks the stock into counts per unit for the item and its batches, and the
 * to*Json methods send different subsets of the fields back.
 */
package com.obnovia.stocktake.model;

import android.text.TextUtils;

import app.model2.Language;
import app.util.AndroidUtil;
import app.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields start as empty strings or "0" rather than null, so a key missing from the JSON leaves
 * a usable value that the to*Json methods can still put.
 */
public class StocktakeItem {
    public String goodsId = "";
    public String goodsName = "";
    public String baseUnitName = "";
    public String primaryId = "";
    public String specName = "";
    public String barcode = "";
    public String specGoodsNumber = "";
    /**
     * Stock as sent in spec_stock; toStocktakeJson sends it unchanged as system_stock next to the
     * counted actualStock.
     */
    public String specStock = "0";
    public String costPrice = "";
    public String goodsCost = "";
    public String specPrice = "";
    public String specPromotePrice = "";
    /**
     * Raw copy of spec_stock that splitStockByUnit reads back, because that method overwrites
     * actualStock; it must be numeric before splitStockByUnit runs on a multi-unit item.
     */
    public String baseStock = "";

    /**
     * Counted quantity, sent as actual_stock in stocktake JSON and as goods_num in order and price
     * JSON.
     */
    public String actualStock = "";

    public String specId = "";
    public String goodsUnitName = "";
    public String remark = "";
    public String shelfLifeCtrl = "";

    public String goodsPrice = "";

    public String mainImg = "";
    public String goodsBarcode = "";
    public String goodsNumber = "";
    /**
     * Part of getKey; a value other than "0" also makes getUnitList parse auxiliaryUnits even when
     * isMoreUnit is not "1".
     */
    public String goodsUnitId = "0";
    /**
     * Raw JSON array text of auxiliary units, parsed only inside getUnitList.
     */
    public String auxiliaryUnits = "";
    /**
     * Only the value "0" marks the base unit as the default in getUnitList.
     */
    public String defaultUnitId = "0";
    /**
     * The value "1" turns on multi-unit handling in getUnitList, in the constructor's slot filling
     * and in splitStockByUnit.
     */
    public String isMoreUnit = "0";
    /**
     * Filled from batch_list, split per unit in splitStockByUnit and written out by
     * toStocktakeJson.
     */
    public List<StockBatch> batchList = new ArrayList<>();
    public int supplierMatch = 1;
    public boolean isChecked;

    public String goodsCost1 = "0";
    public String goodsCost2 = "0";
    public String goodsCost3 = "0";

    public String unitsNum = "0";
    public String depotId = "";
    public String depotName = "";
    public String objectDepotId = "";
    public String objectDepotName = "";
    public String pickupName = "";
    public String objectPickupName = "";

    public String locationId = "";
    public String location = "";//货位
    /**
     * Per-unit counts: slot 0 holds the base-unit remainder, and slots 1 to 3 hold whole counts of
     * units 1 to 3 after splitStockByUnit.
     */
    public  String actualStock0 = "0";
    public  String actualStock1 = "0";
    public  String actualStock2 = "0";
    public  String actualStock3 = "0";

    public String goodsUnitName1 = "";//辅单位名
    public String goodsUnitName2 = "";
    public String goodsUnitName3 = "";

    public float goodsUnitTranslated0 = 0;
    /**
     * Number of base units in one of this unit; a value of 0 makes splitStockByUnit skip the slot.
     */
    public float goodsUnitTranslated1 = 0;//辅单位数量
    public float goodsUnitTranslated2 = 0;
    public float goodsUnitTranslated3 = 0;
    public String goodsBarcode1 = "";//辅单位条码
    public String goodsBarcode2 = "";
    public String goodsBarcode3 = "";
    public String goodsNumber1 = "";//辅单位货号
    public String goodsNumber2 = "";
    public String goodsNumber3 = "";
    /**
     * Unit ids for slots 1 to 3, copied from unit list entries 1 to 3.
     */
    public String unitId1 = "0";//辅单位ID
    public String unitId2 = "0";
    public String unitId3 = "0";

    public boolean isUploaded;//是否已上传

    public String lastPurchasePrice = "";
    public String lastPurchasePrice1 ="";
    public String lastPurchasePrice2 ="";
    public String lastPurchasePrice3 ="";
    public String avgCostPrice ="";
    public String avgCostPrice1 = "";
    public String avgCostPrice2 = "";
    public String avgCostPrice3 = "";
    public String goodsPrice1 = "";
    public String goodsPrice2 = "";
    public String goodsPrice3 = "";
    public String goodsPromotePrice = "";
    public String goodsPromotePrice1 = "";
    public String goodsPromotePrice2 = "";
    public String goodsPromotePrice3 = "";
    public String diyPrice = "";

    public String dgId = "";
    public String pickupSalePrice = "";
    public String pickupSalePrice1 = "";
    public String pickupSalePrice2 = "";
    public String pickupSalePrice3 = "";



    /**
     * Keeps the same goods and spec counted in different units apart; for example, goodsId "12",
     * specId "5" and goodsUnitId "0" give "12|5|0".
     */
    public String getKey() {
        return goodsId + "|" + specId + "|" + goodsUnitId;
    }

    /**
     * Stays null until the first getUnitList call and is never rebuilt, so later changes to the
     * unit fields are not seen.
     */
    private List<Language> unitList;

    /**
     * Puts the base unit at index 0, then appends the auxiliary entries in array order, so indexes
     * 1 to 3 feed unit slots 1 to 3. When StringUtils2.isNullOrEmptyOrNull reports auxiliaryUnits
     * as empty, only the base unit is present.
     */
    public List<Language> getUnitList() {
        if (unitList == null) {
            unitList = new ArrayList();

            Language baseUnit = new Language();
            baseUnit.id = "0";
            if (defaultUnitId.equalsIgnoreCase("0")) {//defaultUnitId = 0表示默认单位
                baseUnit.isDefault = 1;
            }

            baseUnit.name = baseUnitName;//单位名称
            // The base unit converts to itself, so its factor is 1.
            baseUnit.translated = 1;
            unitList.add(baseUnit);

            // Auxiliary units are read when the multi-unit flag is "1" or the item already carries
            // a unit id other than the base "0".
            if (isMoreUnit.equalsIgnoreCase("1") || !goodsUnitId.equalsIgnoreCase("0")) {//是否开启多单位
                if (!StringUtils2.isNullOrEmptyOrNull(auxiliaryUnits)) {//auxiliaryUnits：单位信息
                    try {
                        JSONArray array = new JSONArray(auxiliaryUnits);
                        for (int i = 0; i < array.length(); i++) {
                            Language language = new Language(array.getJSONObject(i));
                            if (language.isDefault == 1) {
                            }
                            unitList.add(language);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        return unitList;
    }

    public StocktakeItem() {

    }

    /**
     * Missing keys and JSON null both count as isNull, so such keys keep their defaults. A
     * JSONException stops all remaining assignments, for example when batch_list is not an array.
     * Only JSONException is caught, so spec_stock and the goods_unit_translated values must be
     * numeric or empty.
     */
    public StocktakeItem(JSONObject json) {
        try {

            if (!json.isNull("depot_id")) {
                depotId = json.getString("depot_id");
            }
            if (!json.isNull("depot_name")) {
                depotName = json.getString("depot_name");
            }
            if (!json.isNull("object_depot_id")) {
                objectDepotId = json.getString("object_depot_id");
            }
            if (!json.isNull("object_depot_name")) {
                objectDepotName = json.getString("object_depot_name");
            }
            if (!json.isNull("pickup_name")) {
                pickupName = json.getString("pickup_name");
            }
            if (!json.isNull("object_pickup_name")) {
                objectPickupName = json.getString("object_pickup_name");
            }
            if (!json.isNull("goods_id")) {
                goodsId = json.getString("goods_id");
            }
            if (!json.isNull("goods_name")) {
                goodsName = json.getString("goods_name");
            }
            if (!json.isNull("units_num")) {
                unitsNum = json.getString("units_num");
            }
            // base_unit_name seeds goodsUnitName first, so a goods_unit_name read on the next step
            // overrides it only when that key is present.
            if (!json.isNull("base_unit_name")) {
                baseUnitName = json.getString("base_unit_name");
                goodsUnitName = json.getString("base_unit_name");
            }
            if (!json.isNull("goods_unit_name")) {
                goodsUnitName = json.getString("goods_unit_name");
            }
            // primary_id doubles as specId, which getKey and every to*Json method send as spec_id.
            if (!json.isNull("primary_id")) {
                primaryId = json.getString("primary_id");
                specId = json.getString("primary_id");
            }
            if (!json.isNull("spec_name")) {
                specName = json.getString("spec_name");
            }
            if (!json.isNull("spec_goods_barcode")) {
                barcode = json.getString("spec_goods_barcode");
            }
            if (!json.isNull("spec_goods_number")) {
                specGoodsNumber = json.getString("spec_goods_number");
            }
            // The counted quantity starts at the system stock clamped at zero, and the
            // double-to-string step adds a decimal. For example, "-3" gives actualStock "0.0" and
            // "5" gives "5.0", while baseStock keeps the raw "-3" or "5".
            if (!json.isNull("spec_stock")) {
                specStock = json.getString("spec_stock");
                baseStock = specStock;
                actualStock = specStock;

                if (!TextUtils.isEmpty(actualStock)) {
                    double num = Double.parseDouble(actualStock);

                    if (num <= 0) {
                        num = 0;
                    }
                    actualStock = num + "";
                }

            }
            if (!json.isNull("cost_price")) {
                costPrice = json.getString("cost_price");
            }
            if (!json.isNull("goods_cost")) {
                goodsCost = json.getString("goods_cost");
            }

            // Either cost key fills the other, so both fields hold the same value when the server
            // sends only one.
            if (TextUtils.isEmpty(costPrice) && !TextUtils.isEmpty(goodsCost)) {
                costPrice = goodsCost;
            }
            if (TextUtils.isEmpty(goodsCost) && !TextUtils.isEmpty(costPrice)) {
                goodsCost = costPrice;
            }

            // spec_price also seeds goodsPrice, but goods_price, read further down, wins when it
            // is present; sale_price is used only if specPrice is still empty.
            if (!json.isNull("spec_price")) {
                specPrice = json.getString("spec_price");
                goodsPrice = specPrice;
            }
            if (TextUtils.isEmpty(specPrice)) {
                if (!json.isNull("sale_price")) {
                    specPrice = json.getString("sale_price");
                }
            }
            if (!json.isNull("spec_promote_price")) {
                specPromotePrice = json.getString("spec_promote_price");
            }
            // new_price replaces the promote price only when spec_promote_price was absent, empty
            // or "0".
            if (!json.isNull("new_price")) {
                if ((TextUtils.isEmpty(specPromotePrice)) || ("0".equalsIgnoreCase(specPromotePrice))) {
                    specPromotePrice = json.getString("new_price");
                }
            }
            if (!json.isNull("goods_price")) {
                goodsPrice = json.getString("goods_price");
            }
            if (!json.isNull("shelf_life_ctrl")) {
                shelfLifeCtrl = json.getString("shelf_life_ctrl");
            }


            if (!json.isNull("batch_list")) {
                JSONArray array = json.getJSONArray("batch_list");

                for (int i = 0; i < array.length(); i++) {
                    batchList.add(new StockBatch(array.getJSONObject(i)));
                }
            }

            // The spec barcode is preferred for barcode and goods_barcode fills it only when it is
            // empty; afterwards goodsBarcode falls back to barcode. The goods number pair below
            // follows the same pattern.
            if (!json.isNull("goods_barcode")) {
                goodsBarcode = json.getString("goods_barcode");

                if (TextUtils.isEmpty(barcode)) {
                    barcode = goodsBarcode;
                }
            }
            if (TextUtils.isEmpty(goodsBarcode)) {
                goodsBarcode = barcode;
            }
            if (!json.isNull("goods_number")) {
                goodsNumber = json.getString("goods_number");

                if (TextUtils.isEmpty(specGoodsNumber)) {
                    specGoodsNumber = goodsNumber;
                }
            }
            if (TextUtils.isEmpty(goodsNumber)) {
                goodsNumber = specGoodsNumber;
            }
            // These unit fields must be set before the getUnitList calls further down, because the
            // list is built once from whatever they hold at that moment.
            if (!json.isNull("goods_unit_id")) {
                goodsUnitId = json.getString("goods_unit_id");
            }
            if (!json.isNull("auxiliary_units")) {
                auxiliaryUnits = json.getString("auxiliary_units");
            }
            if (!json.isNull("default_unit_id")) {
                defaultUnitId = json.getString("default_unit_id");
            }
            if (!json.isNull("is_more_unit")) {
                isMoreUnit = json.getString("is_more_unit");
            }
            if (!json.isNull("goods_cost_1")) {
                goodsCost1 = json.getString("goods_cost_1");
            }
            if (!json.isNull("goods_cost_2")) {
                goodsCost2 = json.getString("goods_cost_2");
            }
            if (!json.isNull("goods_cost_3")) {
                goodsCost3 = json.getString("goods_cost_3");
            }

            if (!json.isNull("location_id")) {
                locationId = json.getString("location_id");
            }
            if (!json.isNull("location")) {
                location = json.getString("location");
            }
            // Per-unit counts from the server are trimmed of trailing zeros by AndroidUtil before
            // they are stored.
            if (!json.isNull("actual_stock_0")) {
                actualStock0 = AndroidUtil.trimTrailingZeros(json.getString("actual_stock_0"));
            }

            if (!json.isNull("actual_stock_1")) {
                actualStock1 = AndroidUtil.trimTrailingZeros(json.getString("actual_stock_1"));
            }
            if (!json.isNull("actual_stock_2")) {
                actualStock2 = AndroidUtil.trimTrailingZeros(json.getString("actual_stock_2"));
            }
            if (!json.isNull("actual_stock_3")) {
                actualStock3 = AndroidUtil.trimTrailingZeros(json.getString("actual_stock_3"));
            }

            if (!json.isNull("goods_unit_name_1")) {
                goodsUnitName1 = (json.getString("goods_unit_name_1"));
            }
            if (!json.isNull("goods_unit_name_2")) {
                goodsUnitName2 = json.getString("goods_unit_name_2");
            }
            if (!json.isNull("goods_unit_name_3")) {
                goodsUnitName3 = json.getString("goods_unit_name_3");
            }

            // An empty string keeps the factor at 0, which splitStockByUnit treats as an absent
            // unit.
            if (!json.isNull("goods_unit_translated_1")) {
                if (!TextUtils.isEmpty(json.getString("goods_unit_translated_1"))) {
                    goodsUnitTranslated1 = Float.parseFloat(json.getString("goods_unit_translated_1"));
                }
            }
            if (!json.isNull("goods_unit_translated_2")) {
                if (!TextUtils.isEmpty(json.getString("goods_unit_translated_2"))) {
                    goodsUnitTranslated2 = Float.parseFloat(json.getString("goods_unit_translated_2"));
                }
            }
            if (!json.isNull("goods_unit_translated_3")) {
                if (!TextUtils.isEmpty(json.getString("goods_unit_translated_3"))) {
                    goodsUnitTranslated3 = Float.parseFloat(json.getString("goods_unit_translated_3"));
                }
            }
            // A barcode or number of "0" is stored as empty, so toStocktakeJson sends "" for that
            // unit.
            if (!json.isNull("goods_barcode_1")) {
                goodsBarcode1 = json.getString("goods_barcode_1");
                if (goodsBarcode1.equalsIgnoreCase("0")) {
                    goodsBarcode1 = "";
                }
            }
            if (!json.isNull("goods_barcode_2")) {
                goodsBarcode2 = json.getString("goods_barcode_2");
                if (goodsBarcode2.equalsIgnoreCase("0")) {
                    goodsBarcode2 = "";
                }
            }
            if (!json.isNull("goods_barcode_3")) {
                goodsBarcode3 = json.getString("goods_barcode_3");
                if (goodsBarcode3.equalsIgnoreCase("0")) {
                    goodsBarcode3 = "";
                }
            }
            if (!json.isNull("goods_number_1")) {
                goodsNumber1 = json.getString("goods_number_1");
                if (goodsNumber1.equalsIgnoreCase("0")) {
                    goodsNumber1 = "";
                }
            }
            if (!json.isNull("goods_number_2")) {
                goodsNumber2 = json.getString("goods_number_2");
                if (goodsNumber2.equalsIgnoreCase("0")) {
                    goodsNumber2 = "";
                }
            }
            if (!json.isNull("goods_number_3")) {
                goodsNumber3 = json.getString("goods_number_3");
                if (goodsNumber3.equalsIgnoreCase("0")) {
                    goodsNumber3 = "";
                }
            }

            // When the server sent no unit-1 name for a multi-unit item, slots 1 to 3 are taken
            // from unit list entries 1 to 3. For example, a base unit plus two auxiliary units
            // fills slots 1 and 2 and leaves slot 3 at its defaults.
            if ((TextUtils.isEmpty(goodsUnitName1)) && (isMoreUnit.equalsIgnoreCase("1"))) {
                if (getUnitList().size() > 1) {
                    Language unit1 = getUnitList().get(1);
                    unitId1 = unit1.id;
                    goodsUnitName1 = unit1.name;
                    goodsUnitTranslated1 = unit1.translated;
                }
                if (getUnitList().size() > 2) {
                    Language unit2 = getUnitList().get(2);
                    unitId2 = unit2.id;
                    goodsUnitName2 = unit2.name;
                    goodsUnitTranslated2 = unit2.translated;
                }
                if (getUnitList().size() > 3) {
                    Language unit3 = getUnitList().get(3);
                    unitId3 = unit3.id;
                    goodsUnitName3 = unit3.name;
                    goodsUnitTranslated3 = unit3.translated;
                }
            }

            if (!json.isNull("main_img")) {
                mainImg = json.getString("main_img");
            }

            if (!json.isNull("last_purchase_price")) {
                lastPurchasePrice = json.getString("last_purchase_price");
            }
            if (!json.isNull("last_purchase_price_1")) {
                lastPurchasePrice1 = json.getString("last_purchase_price_1");
            }
            if (!json.isNull("last_purchase_price_2")) {
                lastPurchasePrice2 = json.getString("last_purchase_price_2");
            }
            if (!json.isNull("last_purchase_price_3")) {
                lastPurchasePrice3 = json.getString("last_purchase_price_3");
            }

            if (!json.isNull("avg_cost_price")) {
                avgCostPrice = json.getString("avg_cost_price");
            }
            if (!json.isNull("avg_cost_price_1")) {
                 avgCostPrice1 = json.getString("avg_cost_price_1");
            }
            if (!json.isNull("avg_cost_price_2")) {
                avgCostPrice2 = json.getString("avg_cost_price_2");
            }
            if (!json.isNull("avg_cost_price_3")) {
                avgCostPrice3 = json.getString("avg_cost_price_3");
            }

            if (!json.isNull("goods_price_1")) {
                goodsPrice1 = json.getString("goods_price_1");
            }
            if (!json.isNull("goods_price_2")) {
                goodsPrice2 = json.getString("goods_price_2");
            }
            if (!json.isNull("goods_price_3")) {
                goodsPrice3 = json.getString("goods_price_3");
            }

            if (!json.isNull("goods_promoteprice")) {
                goodsPromotePrice = json.getString("goods_promoteprice");
            }
            if (!json.isNull("goods_promoteprice_1")) {
                goodsPromotePrice1 = json.getString("goods_promoteprice_1");
            }
            if (!json.isNull("goods_promoteprice_2")) {
                goodsPromotePrice2 = json.getString("goods_promoteprice_2");
            }
            if (!json.isNull("goods_promoteprice_3")) {
                goodsPromotePrice3 = json.getString("goods_promoteprice_3");
            }

            if (!json.isNull("diy_price")) {
                diyPrice = json.getString("diy_price");
            }
            if (!json.isNull("dg_id")) {
                dgId = json.getString("dg_id");
            }
            if (!json.isNull("pickup_sale_price")) {
                pickupSalePrice = json.getString("pickup_sale_price");
            }
            if (!json.isNull("pickup_sale_price_1")) {
                pickupSalePrice1 = json.getString("pickup_sale_price_1");
            }
            if (!json.isNull("pickup_sale_price_2")) {
                pickupSalePrice2 = json.getString("pickup_sale_price_2");
            }
            if (!json.isNull("pickup_sale_price_3")) {
                pickupSalePrice3 = json.getString("pickup_sale_price_3");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets actualStock to baseStock, then, for multi-unit items only, refreshes slots 1 to 3
     * from the unit list and splits from the largest slot down. For example, baseStock "130" with
     * factors 24 and 6 in slots 3 and 2 and 0 in slot 1 gives 5 in slot 3 (remainder 10), 1 in
     * slot 2 (remainder 4), leaves slot 1 unchanged and puts 4 in slot 0.
     */
    public void splitStockByUnit() {//拆分成箱、包、零单位盘点

        actualStock = baseStock;

        //多单位
        if (isMoreUnit.equalsIgnoreCase("1") ) {
            if (getUnitList().size() > 1) {
                Language unit1 = getUnitList().get(1);
                unitId1 = unit1.id;
                goodsUnitName1 = unit1.name;
                goodsUnitTranslated1 = unit1.translated;
            }
            if (getUnitList().size() > 2) {
                Language unit2 = getUnitList().get(2);
                unitId2 = unit2.id;
                goodsUnitName2 = unit2.name;
                goodsUnitTranslated2 = unit2.translated;
            }
            if (getUnitList().size() > 3) {
                Language unit3 = getUnitList().get(3);
                unitId3 = unit3.id;
                goodsUnitName3 = unit3.name;
                goodsUnitTranslated3 = unit3.translated;
            }

            // Throws NumberFormatException when baseStock is empty, which is its default when
            // spec_stock was absent.
            double num = Double.parseDouble(actualStock);
            int num1 = 0;

            if (goodsUnitTranslated3 > 0) {
                num1 = (int) (num / goodsUnitTranslated3);

                num = num % goodsUnitTranslated3;

                actualStock3 = AndroidUtil.formatDouble(num1);
            }

            if (goodsUnitTranslated2 > 0) {
                num1 = (int) (num / goodsUnitTranslated2);
                num = num % goodsUnitTranslated2;
                actualStock2 = AndroidUtil.formatDouble(num1);
            }

            if (goodsUnitTranslated1 > 0) {
                num1 = (int) (num / goodsUnitTranslated1);
                num = num % goodsUnitTranslated1;
                actualStock1 = AndroidUtil.formatDouble(num1);
            }

            actualStock0 = AndroidUtil.formatDouble(num);

            // Each batch with a non-empty actualStock is split with the item's factors, leaving
            // the batch's own actualStock as it is; batches with an empty actualStock keep their
            // old per-unit values.
            if (batchList.size() > 0) {//批次处理
                int k = 0;
                StockBatch batch;
                double batchNum;
                int batchNum1;

                for (k = 0; k < batchList.size(); k++) {
                    batch = batchList.get(k);

                    if (!TextUtils.isEmpty(batch.actualStock)) {
                        batchNum = Double.parseDouble(batch.actualStock);

                        if (goodsUnitTranslated3 > 0) {
                            batchNum1 = (int) (batchNum / goodsUnitTranslated3);

                            batchNum = batchNum % goodsUnitTranslated3;

                            batch.actualStock3 = AndroidUtil.formatDouble(batchNum1);
                        }
                        if (goodsUnitTranslated2 > 0) {
                            batchNum1 = (int) (batchNum / goodsUnitTranslated2);

                            batchNum = batchNum % goodsUnitTranslated2;

                            batch.actualStock2 = AndroidUtil.formatDouble(batchNum1);
                        }
                        if (goodsUnitTranslated1 > 0) {
                            batchNum1 = (int) (batchNum / goodsUnitTranslated1);

                            batchNum = batchNum % goodsUnitTranslated1;

                            batch.actualStock1 = AndroidUtil.formatDouble(batchNum1);
                        }

                        batch.actualStock0 = AndroidUtil.formatDouble(batchNum);
                    }
                }
            }

        }
    }

    /**
     * Carries only the goods and spec ids, for requests that need to identify the item.
     */
    public JSONObject toIdJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("goods_id", goodsId);
            json.put("spec_id", specId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Sends the server stock as system_stock and the counted quantity as actual_stock, along with
     * the per-unit counts. goods_barcode and goods_number come from the spec-preferred barcode and
     * specGoodsNumber. batch_list is left out when there are no batches.
     */
    public JSONObject toStocktakeJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("goods_id", goodsId);
            json.put("goods_name", goodsName);
            json.put("goods_unit_name", goodsUnitName);
            json.put("spec_id", specId);
            json.put("system_stock", specStock);
            json.put("actual_stock", actualStock);
            json.put("actual_stock_0", actualStock0);
            json.put("actual_stock_1", actualStock1);
            json.put("actual_stock_2", actualStock2);
            json.put("actual_stock_3", actualStock3);
            json.put("cost_price", costPrice);
            json.put("is_more_unit", isMoreUnit);
            json.put("shelf_life_ctrl", shelfLifeCtrl);
            json.put("goods_barcode", barcode);
            json.put("goods_barcode_1", goodsBarcode1);
            json.put("goods_barcode_2", goodsBarcode2);
            json.put("goods_barcode_3", goodsBarcode3);
            json.put("goods_number", specGoodsNumber);
            json.put("goods_number_1", goodsNumber1);
            json.put("goods_number_2", goodsNumber2);
            json.put("goods_number_3", goodsNumber3);
            json.put("location_id", locationId);
            json.put("location", location);
            json.put("remark", remark);


            if (batchList != null) {
                if (batchList.size() > 0) {
                    JSONArray array = new JSONArray();
                    JSONObject objBatch;
                    for (int i = 0; i < batchList.size(); i++) {
                        objBatch = new JSONObject();

                        try {
                            objBatch.put("dgb_id", batchList.get(i).dgbId);
                            objBatch.put("batch", batchList.get(i).batch);
                            objBatch.put("is_empty_batch", batchList.get(i).emptyBatch);
                            objBatch.put("production_date_text", batchList.get(i).productionDate);
                            objBatch.put("system_stock", batchList.get(i).systemStock);
                            objBatch.put("actual_stock", batchList.get(i).actualStock);
                            objBatch.put("actual_stock_0", batchList.get(i).actualStock0);
                            objBatch.put("actual_stock_1", batchList.get(i).actualStock1);
                            objBatch.put("actual_stock_2", batchList.get(i).actualStock2);
                            objBatch.put("actual_stock_3", batchList.get(i).actualStock3);

                            array.put(objBatch);
                        } catch (Exception e) {
                        }
                    }

                    json.put("batch_list", array);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Unlike the stocktake form, this sends goods_unit_id and uses goodsBarcode and goodsNumber,
     * which fall back to the spec values, with actualStock as goods_num.
     */
    public JSONObject toOrderJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("goods_id", goodsId);
            json.put("goods_name", goodsName);
            json.put("goods_unit_name", goodsUnitName);
            json.put("spec_id", specId);
            json.put("goods_unit_id", goodsUnitId);
            json.put("goods_num", actualStock);
            json.put("goods_price", goodsPrice);
            json.put("remark", remark);
            json.put("goods_barcode", goodsBarcode);
            json.put("goods_number", goodsNumber);

            json.put("spec_name", specName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Same line data as toOrderJson without the barcode, number or spec name.
     */
    public JSONObject toPriceJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("goods_id", goodsId);
            json.put("goods_name", goodsName);
            json.put("goods_unit_name", goodsUnitName);
            json.put("spec_id", specId);
            json.put("goods_num", actualStock);
            json.put("goods_price", goodsPrice);
            json.put("remark", remark);


            json.put("goods_unit_id", goodsUnitId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

}
