/*
 * Reads one payment record from a JSON object into typed fields, skipping absent or null keys.
 * member_name and paystate are fetched but discarded, so their only effect is that a wrongly typed
 * value throws and ends parsing there, leaving later fields such as finishTime at their defaults.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRecord {

	/**
	 * type, orderId and the other int fields have no initializer, so each is 0 when its key is
	 * missing.
	 */
	public int type;

	/** The payment's trade number (out_trade_no). */
	public String tradeNo = "";

	public int orderId;

	public int memberId;
	
	public int totalFee;
	
	public int finishTime;

	public int incomeState;
	
	public int incomeTime;
	
	public PaymentRecord() {
		
	}

	public PaymentRecord(JSONObject object) {
		try {

			if (!object.isNull("type")) {
				this.type = object.getInt("type");
			}
			if (!object.isNull("out_trade_no")) {
				this.tradeNo = object.getString("out_trade_no");
			}
			if (!object.isNull("order_id")) {
				this.orderId = object.getInt("order_id");
			}
			if (!object.isNull("member_id")) {
				this.memberId = object.getInt("member_id");
			}
			// Read but not stored
			if (!object.isNull("member_name")) {
				object.getString("member_name");
			}
			if (!object.isNull("total_fee")) {
				this.totalFee = object.getInt("total_fee");
			}
			// Read but not stored
			if (!object.isNull("paystate")) {
				object.getInt("paystate");
			}
			if (!object.isNull("finish_time")) {
				this.finishTime = object.getInt("finish_time");
			}
			if (!object.isNull("incomestate")) {
				this.incomeState = object.getInt("incomestate");
			}
			if (!object.isNull("income_time")) {
				this.incomeTime = object.getInt("income_time");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
