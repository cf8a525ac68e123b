/*
 * Maps a member card JSON object onto public fields; the no-arg constructor leaves numbers at 0,
 * strings null and isDiy at "0".
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCard implements Serializable {
	public int id;
	public int groupId;
	public int memberId;
	public String memberName;
	public String cardName;
	public String cardNumber;
	public String tel;
	public String wxNumber;
	public String isDiy = "0";
	public MemberCard() {
	}

	/**
	 * Does not call this(), but the isDiy initializer still runs, so a missing is_diy keeps "0".
	 * One try covers all keys, so a wrong-typed value such as a non-numeric group_id aborts
	 * parsing and later fields like cardNumber stay null.
	 */
	public MemberCard(JSONObject jsnObj) {
		try {
			if (!jsnObj.isNull("id"))
				this.id = jsnObj.getInt("id");
			if (!jsnObj.isNull("store_id"))
				jsnObj.getInt("store_id");
			if (!jsnObj.isNull("group_id"))
				this.groupId = jsnObj.getInt("group_id");
			if (!jsnObj.isNull("group_name"))
				jsnObj.getString("group_name");
			if (!jsnObj.isNull("member_id"))
				this.memberId = jsnObj.getInt("member_id");
			if (!jsnObj.isNull("member_name"))
				this.memberName = jsnObj.getString("member_name");
			if (!jsnObj.isNull("through"))
				jsnObj.getInt("through");
			if (!jsnObj.isNull("card_name"))
				this.cardName = jsnObj.getString("card_name");
			if (!jsnObj.isNull("card_number"))
				this.cardNumber = jsnObj.getString("card_number");
			if (!jsnObj.isNull("tel"))
				this.tel = jsnObj.getString("tel");
			if (!jsnObj.isNull("wx_number"))
				this.wxNumber = jsnObj.getString("wx_number");
			if (!jsnObj.isNull("is_diy"))
				this.isDiy = jsnObj.getString("is_diy");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
