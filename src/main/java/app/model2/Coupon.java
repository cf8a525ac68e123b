/*
 * Holds a store coupon parsed from JSON and converts its class restriction between a list of class
 * ids and the JSON text kept in limitClass. setClassIds writes an array of class_id objects ending
 * with one classStr object. getClassIds reads that text back and returns only the ids.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon {
	public int couponId = 0;//红包id
	public int storeId = 0;//店铺id
	public String couponName = "";//红包名称
	public int money = 0;//面额
	public int limitTime = 0;//有效期
	public int limitMoney = 0;//门槛
	public int useNum = 0;//已用数量
	public int sendNum = 0;//发放数量
	public int createTime = 0;//红包时间
	public int limitSales = 0;//限使用商品
	public String limitClass = "";//限使用商品分类

	public Coupon() {

	}

	/**
	 * Absent or null keys keep the field defaults. A value that getInt or getString can't read
	 * throws JSONException, which is caught here, so that field and every later one keep their
	 * defaults.
	 */
	public Coupon(JSONObject json) {
		try {
			if(json.isNull("coupons_id")==false) this.couponId = json.getInt("coupons_id");
			if(json.isNull("store_id")==false) this.storeId = json.getInt("store_id");
			if(json.isNull("coupons_name")==false) this.couponName = json.getString("coupons_name");
			if(json.isNull("coupons_money")==false) this.money = json.getInt("coupons_money");
			if(json.isNull("limit_time")==false) this.limitTime = json.getInt("limit_time");
			if(json.isNull("use_num")==false) this.useNum = json.getInt("use_num");
			if(json.isNull("send_num")==false) this.sendNum = json.getInt("send_num");
			if(json.isNull("create_time")==false) this.createTime = json.getInt("create_time");
			if(json.isNull("limit_money")==false) this.limitMoney = json.getInt("limit_money");
			if(json.isNull("limit_sales")==false) this.limitSales = json.getInt("limit_sales");
			if(json.isNull("limit_class")==false) this.limitClass = json.getString("limit_class");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//取id列表
	public List<String> getClassIds() {
		// Returns an empty list when limitClass is empty or not a JSON array. A bad element ends
		// the loop, keeping the ids gathered before it.
		List<String> classIds = new ArrayList<String>();
		if (!TextUtils.isEmpty(limitClass)) {
			try {
				JSONArray classList = new JSONArray(limitClass);

				for (int i = 0; i < classList.length(); i++) {
					JSONObject json = classList.getJSONObject(i);
					// The trailing classStr object is read but adds nothing to the result. For
					// example, [{"class_id":"3"},{"class_id":"7"},{"classStr":"A"}] gives
					// ["3","7"].
					if(json.isNull("class_id")==false) {
						classIds.add(json.getString("class_id"));
					} else if (!json.isNull("classStr")) {
						String classStr = json.getString("classStr");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return classIds;
	}

	//设置id列表
	public void setClassIds(List<String> classIds, String classStr) {
		// Replaces limitClass entirely; an empty id list still yields an array holding only the
		// classStr object. classIds must not be null, since its size is read. If a put throws,
		// limitClass keeps its old value.
		JSONArray classList = new JSONArray();
		try {
			for (int i = 0; i < classIds.size(); i++) {
				JSONObject json = new JSONObject();
				json.put("class_id", classIds.get(i));
				classList.put(json);
			}
			JSONObject json = new JSONObject();
			json.put("classStr", classStr);
			classList.put(json);

			this.limitClass = classList.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
