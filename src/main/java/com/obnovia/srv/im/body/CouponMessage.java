/*
 * Holds a coupon's id, value, threshold and term and converts them to and from JSON. Both
 * directions use the keys coupons_id, money, limit_money and limit_time, so toString output parses
 * back through the JSON constructor.
 */
package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/** External data of a coupon message (type 17): which coupon, its value, threshold and term in days. */
public class CouponMessage {
    private int couponId;
    private int money;
    private int limitMoney;
    private int limitTime;

    public CouponMessage() {
    }

    /**
     * A missing key leaves its field 0; a parse error or NullPointerException is caught and
     * logged, leaving every field not yet read at 0.
     */
    public CouponMessage(String json) {
        try {
            JSONObject o = new JSONObject(json);
            couponId = o.optInt("coupons_id", 0);
            money = o.optInt("money", 0);
            limitMoney = o.optInt("limit_money", 0);
            limitTime = o.optInt("limit_time", 0);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getLimitMoney() {
        return limitMoney;
    }

    public void setLimitMoney(int limitMoney) {
        this.limitMoney = limitMoney;
    }

    /** The term in days; 0 means no expiry. */
    public int getLimitDays() {
        // Returns the field written under the limit_time key.
        return limitTime;
    }

    public void setLimitTime(int limitTime) {
        this.limitTime = limitTime;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("coupons_id", couponId);
            o.put("money", money);
            o.put("limit_money", limitMoney);
            o.put("limit_time", limitTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
