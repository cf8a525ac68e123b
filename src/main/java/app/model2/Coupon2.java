/*
 * Maps one coupon JSON object onto public fields, copying each snake_case key only when it is
 * present and not null, so missing keys keep the field defaults. A JSONException from a wrongly
 * typed value stops parsing at that key and is only printed, so every field after it keeps its
 * default.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon2 implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id = 0;

	public int storeId;

	public int memberId;

	public int couponId = 0;

	public String couponName = "";

	public int couponMoney = 0;

	/**
	 * Stays -1 when limit_time is missing or null, so it can be told apart from a limit_time of 0
	 * that was sent.
	 */
	public int limitTime = -1;
	
	public int limitMoney = 0;

    public int createTime;

    public int endTime;
    
    public String remark = "";

	public int state;
	
	public int bindOrder = 0;

	public String storeHead = "";

	public String storeName = "";
	
	public int limitSales = 0;

	public String limitClass = "";

	public Coupon2() {

	}

	public Coupon2(JSONObject object) {
		try {
			if (!object.isNull("id")) {
				this.id = object.getInt("id");
			}
			if (!object.isNull("store_id")) {
				this.storeId = object.getInt("store_id");
			}
			if (!object.isNull("member_id")) {
				this.memberId = object.getInt("member_id");
			}
			// The JSON key is coupons_id, with a plural prefix that the field name lacks.
			if (!object.isNull("coupons_id")) {
				this.couponId = object.getInt("coupons_id");
			}
			if (!object.isNull("coupons_name")) {
				this.couponName = object.getString("coupons_name");
			}
			if (!object.isNull("coupons_money")) {
				this.couponMoney = object.getInt("coupons_money");
			}
			if (!object.isNull("limit_time")) {
				this.limitTime = object.getInt("limit_time");
			}
			if (!object.isNull("limit_money")) {
				this.limitMoney = object.getInt("limit_money");
			}
			if (!object.isNull("create_time")) {
				this.createTime = object.getInt("create_time");
			}
			if (!object.isNull("end_time")) {
				this.endTime = object.getInt("end_time");
			}
			if (!object.isNull("remark")) {
				this.remark = object.getString("remark");
			}
			if (!object.isNull("state")) {
				this.state = object.getInt("state");
			}
			// The key bindorder has no underscore, unlike most keys read here.
			if (!object.isNull("bindorder")) {
				this.bindOrder = object.getInt("bindorder");
			}
			if (!object.isNull("store_head")) {
				this.storeHead = object.getString("store_head");
			}
			if (!object.isNull("store_name")) {
				this.storeName = object.getString("store_name");
			}

			if (!object.isNull("limit_sales")) {
				this.limitSales = object.getInt("limit_sales");
			}

			if (!object.isNull("limit_class")) {
				this.limitClass = object.getString("limit_class");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
