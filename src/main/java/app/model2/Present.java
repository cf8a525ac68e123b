/*
 * Holds one present read from JSON, with its counts, switches and a coupon id. A missing or null
 * key keeps the field default. Several JSON keys differ from the field names, so changing a key
 * means changing the string here.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纪念品Bean
 */
public class Present implements Serializable {
    public Present() {
        super();
    }

    public Present(JSONObject jSONObject) {
        // The reads run in order inside one try, so a value that cannot be converted to an int
        // leaves that field and every later field at its default.
        try {
            if (!jSONObject.isNull("present_id"))
                this.presentId = jSONObject.getInt("present_id");
            // "descript" feeds description and "purl" feeds pictureUrl.
            if (!jSONObject.isNull("name"))
                this.name = jSONObject.getString("name");
            if (!jSONObject.isNull("descript"))
                this.description = jSONObject.getString("descript");
            if (!jSONObject.isNull("purl"))
                this.pictureUrl = jSONObject.getString("purl");
            if (!jSONObject.isNull("score"))
                this.score = jSONObject.getInt("score");
            if (!jSONObject.isNull("num"))
                this.num = jSONObject.getInt("num");
            if (!jSONObject.isNull("type"))
                this.type = jSONObject.getInt("type");
            if (!jSONObject.isNull("store_id"))
                this.storeId = jSONObject.getInt("store_id");

            // Short keys map as follows: "pnum" to pointNum, "hnum" to hitNum, "cnum" to cashNum
            // and "chnum" to changeNum. "commom_num" and "commom_switch" are spelled that way in
            // the key strings and feed commonNum and commonSwitch.
            if (!jSONObject.isNull("pnum"))
                this.pointNum = jSONObject.getInt("pnum");
            if (!jSONObject.isNull("commom_num"))
                this.commonNum = jSONObject.getInt("commom_num");
            if (!jSONObject.isNull("commom_switch"))
                this.commonSwitch = jSONObject.getInt("commom_switch");
            if (!jSONObject.isNull("prize_switch"))
                this.prizeSwitch = jSONObject.getInt("prize_switch");
            if (!jSONObject.isNull("hnum"))
                this.hitNum = jSONObject.getInt("hnum");
            if (!jSONObject.isNull("cnum"))
                this.cashNum = jSONObject.getInt("cnum");
            if (!jSONObject.isNull("chnum"))
                this.changeNum = jSONObject.getInt("chnum");
            if (!jSONObject.isNull("coupons_id"))
                this.couponsId = jSONObject.getInt("coupons_id");
            // When "day" is absent, day keeps 15 rather than 0.
            if (!jSONObject.isNull("day"))
                this.day = jSONObject.getInt("day");
            if (!jSONObject.isNull("lowest_grade"))
                this.lowestGrade = jSONObject.getInt("lowest_grade");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int presentId = 0;
    public String name = "";
    public String description = "";
    public String pictureUrl = "";
    public int score = 0;
    public int num = 0;
    public int type = 0;
    public int storeId = 0;

    public int pointNum = 0;
    public int commonNum = 0;
    public int commonSwitch = 0;
    public int prizeSwitch = 0;
    public int hitNum = 0;
    public int cashNum = 0;
    public int changeNum = 0;

    public int couponsId = 0; // 优惠券ID
    public int day = 15;
    public int lowestGrade = 0; // 最低等级
}
