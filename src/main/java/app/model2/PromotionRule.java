/*
 * Holds a promotion rule decoded from JSON, keeping the rule text, type, goods limit and creation
 * time, with "" or 0 as defaults.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionRule implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String ruleText;
	public int type;
	public int goodsLimited;
	public int createTime;
	
	public PromotionRule(){
		
		this.ruleText = "";
		this.type = 0;
		this.goodsLimited = 0;
		this.createTime = 0;
	}
	
	public PromotionRule(JSONObject jsnObj){
		this();
		// A wrong-typed value at any key, including rule_id or channel_id, throws and leaves the
		// later fields at their defaults.
		try {
			if (!jsnObj.isNull("rule_id"))
				jsnObj.getInt("rule_id");
			if (!jsnObj.isNull("channel_id"))
				jsnObj.getInt("channel_id");
			if (!jsnObj.isNull("rule_text"))
				this.ruleText = jsnObj.getString("rule_text");
			if (!jsnObj.isNull("type"))
				this.type = jsnObj.getInt("type");
			if (!jsnObj.isNull("goods_limited"))
				this.goodsLimited = jsnObj.getInt("goods_limited");
			if (!jsnObj.isNull("create_time"))
				this.createTime = jsnObj.getInt("create_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
