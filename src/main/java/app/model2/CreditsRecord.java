/*
 * Holds one points record parsed from a JSON object; the no-arg constructor leaves every field at
 * its default.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsRecord {
	public int creditsId = 0;//积分id
	public int memberId = 0;//用户id
	public int transactionId = 0;//交易id
	public int createTime = 0;//添加时间
	public String reason = "";//原因
	public int score = 0;//分数
	public String creditsName = "";//积分名称
	public String memberName = "";//用户名称

	public CreditsRecord() {

	}

	/**
	 * Some keys differ from the field names: "mid" fills memberId, "tid" fills transactionId and
	 * "give_reason" fills reason. Absent or null keys keep defaults. A value of the wrong type
	 * throws, leaving that field and the ones after it at defaults.
	 */
	public CreditsRecord(JSONObject json) {
		try {
			if(json.isNull("credits_id")==false) this.creditsId = json.getInt("credits_id");
			if(json.isNull("mid")==false) this.memberId = json.getInt("mid");
			if(json.isNull("tid")==false) this.transactionId = json.getInt("tid");
			if(json.isNull("create_time")==false) this.createTime = json.getInt("create_time");
			if(json.isNull("give_reason")==false) this.reason = json.getString("give_reason");
			if(json.isNull("score")==false) this.score = json.getInt("score");
			if(json.isNull("credits_name")==false) this.creditsName = json.getString("credits_name");
			if(json.isNull("member_name")==false) this.memberName = json.getString("member_name");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
