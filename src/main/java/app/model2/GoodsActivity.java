/*
 * Holds one goods promotion record. The JSON constructor starts from the no-arg defaults, then
 * overwrites storeId, goodsId, activeType and goodsSnapshot from any keys that are not null.
 * toJsonArray turns a list of records back into a JSON array under snake_case keys. channelId and
 * itemName are never filled from JSON here, so they go out as whatever the caller set, which is 0
 * and "" by default.
 */
package app.model2;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public int storeId;
	public int channelId;
	public long goodsId;
	public int activeType;
	public String goodsSnapshot;
	
	public String itemName;
	
	public GoodsActivity(){
		this.storeId = 0;
		this.channelId = 0;
		this.goodsId = 0;
		this.activeType = 0;
		this.goodsSnapshot = "";
		this.itemName = "";
	}
	
	public GoodsActivity(JSONObject jsnObj){
		this();
		// All reads share one try, so the first key whose value has the wrong type throws
		// JSONException and every later key keeps its default. For example, a non-numeric
		// active_id leaves storeId and goodsId at 0.
		try {
			if (!jsnObj.isNull("active_id"))
				jsnObj.getInt("active_id");
			if (!jsnObj.isNull("store_id"))
				this.storeId = jsnObj.getInt("store_id");
			if (!jsnObj.isNull("goods_id"))
				this.goodsId = jsnObj.getLong("goods_id");
			if (!jsnObj.isNull("active_type")){
				this.activeType = jsnObj.getInt("active_type");
			}
			if (!jsnObj.isNull("active_state"))
				jsnObj.getInt("active_state");
			if (!jsnObj.isNull("active_sort"))
				jsnObj.getInt("active_sort");
			if (!jsnObj.isNull("active_show"))
				jsnObj.getInt("active_show");
			if (!jsnObj.isNull("is_del_mall"))
				jsnObj.getInt("is_del_mall");
			if (!jsnObj.isNull("is_del_biz"))
				jsnObj.getInt("is_del_biz");
			if (!jsnObj.isNull("active_creat"))
				jsnObj.getInt("active_creat");
			if (!jsnObj.isNull("goods_snapshot"))
				this.goodsSnapshot = jsnObj.getString("goods_snapshot");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the given list, not this object. A record whose put throws is logged and left out
	 * of the array, and an empty list gives [].
	 */
	public JSONArray toJsonArray(List<GoodsActivity> activities){
		
		JSONArray jsn = new JSONArray();
		
		for(GoodsActivity model: activities){
			
			JSONObject json = new JSONObject();
			try {
				
				json.put("channel_id", model.channelId);
				json.put("store_id", model.storeId);
				json.put("goods_id", model.goodsId);
				json.put("active_type", model.activeType);
				json.put("goods_snapshot", model.goodsSnapshot);
				json.put("item_name", model.itemName);
				
				jsn.put(json);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsn;
	}
	
}
