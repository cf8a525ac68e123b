package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * External data of a scanned-goods message (type 9) sent by a buyer: the goods' barcode, name,
 * description, price, maker, address and image (an address or a JSON array of addresses).
 */
public class GoodsMessage {
    private String barcode = "";
    private String name = "";
    private String desc = "";
    private String price = "";
    private String company = "";
    private String address = "";
    private String img = "";

    public GoodsMessage(String json) {
        try {
            JSONObject o = new JSONObject(json);
            barcode = o.optString("barcode", "");
            name = o.optString("name", "");
            desc = o.optString("desc", "");
            price = o.optString("price", "");
            company = o.optString("company", "");
            address = o.optString("address", "");
            img = o.optString("img", "");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getPrice() {
        return price;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getImg() {
        return img;
    }
}
