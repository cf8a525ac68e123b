/*
 * Holds one shipping fee rule read from JSON: a distance, a fee and the ismore flag. It is
 * Serializable.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingRule implements Serializable {
	//配送设置
	public int distance = 0;//距离
	public double money = 0.0;//邮费
	public int isMore = 0;//是否超出配送距离

	public ShippingRule() {

	}

	/**
	 * Absent or null keys keep 0. A value of the wrong type throws, leaving it and the later
	 * fields at defaults.
	 */
	public ShippingRule(JSONObject json) {
		try {
			if(json.isNull("distance")==false) this.distance = json.getInt("distance");
			if(json.isNull("money")==false) this.money = json.getDouble("money");
			if(json.isNull("ismore")==false) this.isMore = json.getInt("ismore");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
