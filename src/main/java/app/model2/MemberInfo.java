/*
 * Fills a member profile from a JSON object, copying each key only when it is present and not
 * null, so absent keys keep the field defaults. Parsing stops at the first wrongly typed value,
 * whose JSONException is printed, and the fields after it keep their defaults.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {

	public int memberId = 0;

	public String memberName = "";

	public String memberNickname = "";

	public String memberRealName = "";

	public String memberAvatar = "";

	/**
	 * Stays -1 when member_sex is missing or null, which keeps it apart from any sex value that
	 * was sent.
	 */
	public int memberSex = -1;

	public String memberBirthday = "";

	public String memberEmail = "";

	public String memberTel = "";

	public String memberLandline = "";

	public String memberAddress = "";
	
	/**
	 * memberLevel, memberRemark, registerDate and memberFlag are never set by the JSON constructor
	 * and keep these defaults.
	 */
	public int memberLevel = 0;
	
	public String memberRemark = "";
	
	public int registerDate = 0;
	
	public int memberFlag = 0;
	
	public String bindTel = "";
	
	public MemberInfo() {

	}

	public MemberInfo(JSONObject object) {
		try {
			if (!object.isNull("member_id")) {
				this.memberId = object.getInt("member_id");
			}
			if (!object.isNull("member_name")) {
				this.memberName = object.getString("member_name");
			}
			if (!object.isNull("member_nickname")) {
				this.memberNickname = object.getString("member_nickname");
			}
			// The key member_truename fills memberRealName.
			if (!object.isNull("member_truename")) {
				this.memberRealName = object.getString("member_truename");
			}
			if (!object.isNull("member_avatar")) {
				this.memberAvatar = object.getString("member_avatar");
			}
			if (!object.isNull("member_sex")) {
				this.memberSex = object.getInt("member_sex");
			}

			if (!object.isNull("member_birthday")) {
				this.memberBirthday = object.getString("member_birthday");
			}

			if (!object.isNull("member_email")) {
				this.memberEmail = object.getString("member_email");
			}

			if (!object.isNull("member_tel")) {
				this.memberTel = object.getString("member_tel");
			}

			if (!object.isNull("member_address")) {
				this.memberAddress = object.getString("member_address");
			}

			// memberLandline comes from the key member_gdtel and is read after the address, though
			// it is declared before it.
			if (!object.isNull("member_gdtel")) {
				this.memberLandline = object.getString("member_gdtel");
			}
			
			// The key bindtel has no underscore and fills bindTel.
			if (!object.isNull("bindtel")) {
				this.bindTel = object.getString("bindtel");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
