/*
 * Builds a goods record from one JSON object. The constructor copies each key into a public String
 * field, mostly inside its own try, so a missing key leaves that field at its initial value and
 * reading goes on. Up to three extra barcodes, numbers, prices and new prices sit beside the main
 * ones. When isMoreUnit is "1", the constructor calls getUnits. getUnits builds and caches a unit
 * list from baseUnitName, defaultUnitId and the auxiliaryUnits JSON text. The constructor then
 * copies list entries 1 to 3 into the unit1 to unit3 names and rates.
 */
package com.obnovia.stocktake.model;

import android.text.TextUtils;

import app.model2.Language;
import app.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsItem {

    public String goodsId = "";
    public String goodsName = "";
    public String baseUnitName = "";
    public String mainImage = "";
    public String title = "";
    public String goodsBarcode = "";
    public String goodsNumber = "";
    public String canUseStock = "";
    public String stock = "";
    public String zyStock = "";
    public String waitOutStock = "";
    public String waitInStock = "";

    public String goodsPrice = "";
    public String newPrice = "";
    public String location = "";
    public String id = "";
    public String goodsUnitName = "";

    /**
     * JSON array text of the auxiliary units. getUnits parses it only on its first call, so
     * changing it later does not change the cached list.
     */
    public String auxiliaryUnits="";

    /**
     * "0" makes the base unit the default one in getUnits.
     */
    public String defaultUnitId ="0";
    /**
     * Only "1" turns on parsing of auxiliaryUnits and the filling of the unit1 to unit3 fields.
     */
    public String isMoreUnit ="0";

    public String unit1Name = "";
    public String unit2Name = "";
    public String unit3Name = "";
    /**
     * A unit slot with no matching list entry keeps name "" and rate 0. With two auxiliary units,
     * unit3Name stays "" and unit3Rate stays 0.
     */
    public float unit1Rate = 0;
    public float unit2Rate = 0;
    public float unit3Rate = 0;

    /**
     * The extra barcodes and numbers end up "" when their key is missing, is JSON null, or holds
     * "0".
     */
    public String barcode1 = "";
    public String barcode2 = "";
    public String barcode3 = "";
    public String number1 = "";
    public String number2 = "";
    public String number3 = "";

    public String price1="";
    public String price2="";
    public String price3="";

    public String newPrice1="";
    public String newPrice2="";
    public String newPrice3="";


    public String purchaseSaleCtrl="";
    public String purchaseSaleType="";
    public String supplierName="";
    public String supplierSn="";

    public String hzSaleCtrl = "";
    public String hzSupplierName = "";
    public String hzSupplierSn = "";

    /**
     * Null until the first getUnits call, then the same list object for the life of this item.
     */
    private List<Language> languages;


    /**
     * No JSONException leaves the constructor. Each read has its own catch, and the outer try
     * catches whatever the unguarded barcode and number reads throw.
     */
    public GoodsItem(JSONObject jsonObject) {

        try {
            String stock_0 = jsonObject.getString("stock_0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // a failure while reading the extra barcodes or numbers stops the rest of the parsing
        try {
            try {
                auxiliaryUnits = jsonObject.getString("auxiliary_units");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // isNull is true both for a missing key and for a JSON null, so either case keeps
                // the "0" default.
                if(!jsonObject.isNull("default_unit_id")){
                    defaultUnitId = jsonObject.getString("default_unit_id");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if(!jsonObject.isNull("is_more_unit")){
                    isMoreUnit = jsonObject.getString("is_more_unit");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }




            try {
                goodsUnitName = jsonObject.getString("goods_unit_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String goods_unit_id = jsonObject.getString("goods_unit_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                id = jsonObject.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                goodsId = jsonObject.getString("goods_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                goodsName = jsonObject.getString("goods_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                location = jsonObject.getString("location");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                baseUnitName = jsonObject.getString("base_unit_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                mainImage = jsonObject.getString("main_image");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                goodsBarcode = jsonObject.getString("goods_barcode");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                goodsNumber = jsonObject.getString("goods_number");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                canUseStock = jsonObject.getString("can_use_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                stock = jsonObject.getString("stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                zyStock = jsonObject.getString("zy_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                waitOutStock = jsonObject.getString("wait_out_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                waitInStock = jsonObject.getString("wait_in_stock");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                purchaseSaleCtrl = jsonObject.getString("purchase_sale_ctrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // goodsPrice is assigned before the sub-prices. An absent sub-price key leaves
                // that price at "" without skipping the ones after it.
                goodsPrice = jsonObject.getString("goods_price");
                // If goods_price itself is missing, the throw on the line above comes first, so
                // all three sub-prices also stay "".
                price1 =  jsonObject.optString("goods_price_1");
                price2 =  jsonObject.optString("goods_price_2");
                price3 =  jsonObject.getString("goods_price_3");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Same as the prices: an absent sub-price key leaves that price at "" without
                // skipping the ones after it.
                newPrice = jsonObject.getString("new_price");

                // As with the prices, a missing new_price leaves all three sub-prices at "".
                newPrice1 = jsonObject.optString("new_price_1");
                newPrice2 = jsonObject.optString("new_price_2");
                newPrice3 = jsonObject.getString("new_price_3");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // A value of "0" is treated like a missing barcode and cleared. Any other text is kept
            // as given.
            if(!jsonObject.isNull("goods_barcode_1")){
                barcode1 = jsonObject.getString("goods_barcode_1");
                if(barcode1.equalsIgnoreCase("0")){
                    barcode1="";
                }
            }

            if(!jsonObject.isNull("goods_barcode_2")){
                barcode2 = jsonObject.getString("goods_barcode_2");
                if(barcode2.equalsIgnoreCase("0")){
                    barcode2="";
                }
            }

            if(!jsonObject.isNull("goods_barcode_3")){
                barcode3 = jsonObject.getString("goods_barcode_3");
                if(barcode3.equalsIgnoreCase("0")){
                    barcode3="";
                }
            }


            // The numbers follow the same rule as the barcodes.
            if(!jsonObject.isNull("goods_number_1")){
                number1 = jsonObject.getString("goods_number_1");
                if(number1.equalsIgnoreCase("0")){
                    number1="";
                }
            }


            if(!jsonObject.isNull("goods_number_2")){
                number2 = jsonObject.getString("goods_number_2");
                if(number2.equalsIgnoreCase("0")){
                    number2="";
                }
            }

            if(!jsonObject.isNull("goods_number_3")){
                number3 = jsonObject.getString("goods_number_3");
                if(number3.equalsIgnoreCase("0")){
                    number3="";
                }
            }

            // the first unit is the base unit, the next three are the auxiliary ones
            if (TextUtils.isEmpty(unit1Name)&& this.isMoreUnit.equalsIgnoreCase("1") && getUnits().size() > 1) {
                // Reaching here means isMoreUnit is "1" and the list holds at least one auxiliary
                // unit. The getUnits call in the condition built and cached the list, which is why
                // the four fields it reads are set above. Example: two auxiliary entries give a
                // list of size 3, so unit1 and unit2 are filled and unit3 keeps "" and 0.
                if (getUnits().size() > 1) {
                    // Each entry's translated value becomes the unit rate. The base entry at index
                    // 0 carries 1.0 and is never copied here.
                    Language language = getUnits().get(1);
                    unit1Name = language.name;
                    unit1Rate = language.translated;
                }
                if (getUnits().size() > 2) {
                    Language language = getUnits().get(2);
                    unit2Name = language.name;
                    unit2Rate = language.translated;
                }
                if (getUnits().size() > 3) {
                    Language language = getUnits().get(3);
                    unit3Name = language.name;
                    unit3Rate = language.translated;
                }
            }


            // These reads sit after the unguarded barcode and number reads, so a JSONException
            // there skips them and leaves the supplier and hz fields at "".
            try {
                purchaseSaleType = jsonObject.getString("purchase_sale_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String supplier_id = jsonObject.getString("supplier_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                supplierName = jsonObject.getString("supplier_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                supplierSn = jsonObject.getString("supplier_sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                hzSaleCtrl= jsonObject.getString("hz_sale_ctrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String hz_supplier_id = jsonObject.getString("hz_supplier_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                hzSupplierName = jsonObject.getString("hz_supplier_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                hzSupplierSn = jsonObject.getString("hz_supplier_sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * Builds the list on the first call only. Index 0 is the base unit, with id "0", rate 1.0 and
     * baseUnitName. One entry follows for each element of the auxiliaryUnits array, in array
     * order. Later calls return the same cached list.
     */
    public List<Language> getUnits() {
        if (languages == null) {
            languages = new ArrayList<>();

            Language ld = new Language();
            ld.id = "0";
            // The base unit is marked default only when defaultUnitId is "0". Otherwise its
            // isDefault is not set here.
            if(defaultUnitId.equalsIgnoreCase("0")){
                ld.isDefault = 1;
            }
            ld.name = baseUnitName;
            ld.translated = 1.0f;
            languages.add(ld);

            // When this check fails, the list holds only the base unit.
            if(isMoreUnit.equalsIgnoreCase("1") && !StringUtils2.isNullOrEmptyOrNull(auxiliaryUnits)){
                try {

                    JSONArray jsonArray = new JSONArray(auxiliaryUnits);

                    // Array element i becomes list index i + 1. Example: a three-element array
                    // gives a list of four.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Language l = new Language(jsonArray.getJSONObject(i));
                        int isDefault = l.isDefault;
                        languages.add(l);
                    }

                } catch (JSONException e) {
                    // A parse failure keeps whatever was added before it, at least the base unit.
                    // The list is still cached, so the parse is never retried.
                    e.printStackTrace();
                }

            }

        }

        return languages;
    }
}
