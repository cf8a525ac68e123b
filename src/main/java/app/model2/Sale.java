/*
 * Holds one discounted goods entry read from JSON, linking a goods id to a new price and a time
 * window. A missing or null key keeps its default.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 优惠商品接口
 */
public class Sale implements Serializable {
    private static final long serialVersionUID = 1;

    public Sale() {
        super();
    }

    public Sale(JSONObject json) {
        super();
        try {
            if (!json.isNull("sales_id")) salesId = json.getInt("sales_id");
            // "gid" feeds goodsId, "newprice" feeds newPrice and "islongtime" feeds isLongTime.
            if (!json.isNull("gid")) goodsId = json.getInt("gid");
            if (!json.isNull("newprice")) newPrice = json.getDouble("newprice");
            if (!json.isNull("start_time")) startTime = json.getInt("start_time");
            if (!json.isNull("end_time")) endTime = json.getInt("end_time");
            if (!json.isNull("num")) num = json.getInt("num");
            if (!json.isNull("goodsurl")) goodsUrl = json.getString("goodsurl");
            if (!json.isNull("create_time")) createTime = json.getInt("create_time");
            if (!json.isNull("islongtime")) isLongTime = json.getInt("islongtime");
            if (!json.isNull("sales_num")) salesNum = json.getInt("sales_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int salesId = 0;
    public int goodsId = 0;
    /**
     * title and discount are not read from JSON, so they stay empty and 0.
     */
    public String title = "";
    /**
     * newPrice starts at -1.0, so a value below 0 means no price came with the JSON.
     */
    public double newPrice = -1.0d;
    public double discount = 0.0d;
    public String goodsUrl = "";
    public int startTime = 0;
    public int endTime = 0;
    public int num = 0;
    public int isLongTime = 0;
    public int createTime = 0;
    public int salesNum = 0;
}
