/*
 * Maps one union order JSON object onto fields and turns its order_content string, itself a JSON
 * array, into a list of Goods2 items. The constructor reads each present key in turn and hands
 * order_content to parseOrderContent, which skips empty text and calls parseItems. setOrderContent
 * repeats the same array parsing for content supplied later. A JSONException in the outer object
 * stops reading at that key, so keys after it such as storeid stay 0. A JSONException raised while
 * parsing order_content is caught inside parseItems, so the keys after it are still read.
 */
package app.model2;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionOrder implements Serializable {

	/**
	 * Tag used by the Log.e call in parseItems.
	 */
	public String logTag = "UnionOrderBean";

	public int id = 0;

	public int orderId = 0;

	public int orderState = 0;

	public int unionorderState = 0;

	public int createTime = 0;

	public int takeTime = 0;

	public int deliveryTime = 0;

	public int cancelTime = 0;

	public int closeTime = 0;
	
	public int buyerId = 0;

	public String cancelReason = "";

	public double totalPrice = 0.0;

	public String orderContent = "";

	/**
	 * Starts as an empty list and is replaced only when a parsed array has at least one element,
	 * so the text "[]" leaves the current list unchanged.
	 */
	public List<Goods2> items = new ArrayList<Goods2>();



	public int storeId = 0;

	public int agentStoreId = 0;

	public String agentOwner = "";

	public String agentStoreTel = "";

	public String agentStoreName = "";


	public UnionOrder() {

	}

	public UnionOrder(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id")) {
				this.id = jsonObject.getInt("id");
			}
			if (!jsonObject.isNull("order_id")) {
				this.orderId = jsonObject.getInt("order_id");
			}
			if (!jsonObject.isNull("order_state")) {
				this.orderState = jsonObject.getInt("order_state");
			}
			if (!jsonObject.isNull("unionorder_state")) {
				this.unionorderState = jsonObject.getInt("unionorder_state");
			}
			if (!jsonObject.isNull("create_time")) {
				this.createTime = jsonObject.getInt("create_time");
			}
			// The key jiedan_time fills takeTime.
			if (!jsonObject.isNull("jiedan_time")) {
				this.takeTime = jsonObject.getInt("jiedan_time");
			}
			if (!jsonObject.isNull("delivery_time")) {
				this.deliveryTime = jsonObject.getInt("delivery_time");
			}
			if (!jsonObject.isNull("cancel_time")) {
				this.cancelTime = jsonObject.getInt("cancel_time");
			}
			if (!jsonObject.isNull("close_time")) {
				this.closeTime = jsonObject.getInt("close_time");
			}
			if (!jsonObject.isNull("buyer_id")) {
				this.buyerId = jsonObject.getInt("buyer_id");
			}
			if (!jsonObject.isNull("cancel_reason")) {
				this.cancelReason = jsonObject.getString("cancel_reason");
			}
			if (!jsonObject.isNull("totalprice")) {
				this.totalPrice = jsonObject.getDouble("totalprice");
			}

			if (!jsonObject.isNull("order_content")) {
				this.orderContent = jsonObject.getString("order_content");

				// Runs after the raw string is stored, so orderContent keeps the text even when it
				// does not parse as an array.
				parseOrderContent(orderContent);
			}

			if (!jsonObject.isNull("storeid")) {
				this.storeId = jsonObject.getInt("storeid");
			}

			if (!jsonObject.isNull("agent_storeid")) {
				this.agentStoreId = jsonObject.getInt("agent_storeid");
			}
			
			if (!jsonObject.isNull("agent_owner")) {
				this.agentOwner = jsonObject.getString("agent_owner");
			}

			if (!jsonObject.isNull("agent_storetel")) {
				this.agentStoreTel = jsonObject.getString("agent_storetel");
			}

			if (!jsonObject.isNull("agent_storename")) {
				this.agentStoreName = jsonObject.getString("agent_storename");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析订单详情
	 * 
	 * @param orderContent2
	 */
	private void parseOrderContent(String orderContent2) {
		// TextUtils.isEmpty is true for both null and "", so neither reaches the JSONArray parser.
		if (!TextUtils.isEmpty(orderContent2)) {
			this.parseItems(orderContent2);
		}
	}

	private void parseItems(String items2) {
		try {
			// For example, an array of two objects gives count 2 and a fresh list of two Goods2.
			// Text that is not a JSON array throws JSONException, which is logged, and items keeps
			// its previous value.
			JSONArray jsonArray = new JSONArray(items2);
			int count = jsonArray.length();
			if (count > 0) {
				// A new list replaces the old one instead of being appended to, so parsing twice
				// never duplicates items.
				this.items = new ArrayList<Goods2>();
				for (int i = 0; i < count; i++) {
					Goods2 purItem = new Goods2(jsonArray.getJSONObject(i));
					this.items.add(purItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, "JSONException error");
		}
	}

	/**
	 * Stores the raw string first, then rebuilds items the same way as parseItems but without the
	 * empty-text check or the log call. So "" reaches the parser, and the JSONException it raises
	 * is only printed, leaving items as it was.
	 */
	public void setOrderContent(String orderContent) {
		this.orderContent = orderContent;
		try {
			JSONArray jsonArray = new JSONArray(orderContent);
			int count = jsonArray.length();
			if (count > 0) {
				this.items = new ArrayList<Goods2>();
				for (int i = 0; i < count; i++) {
					Goods2 purItem = new Goods2(jsonArray.getJSONObject(i));
					this.items.add(purItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
