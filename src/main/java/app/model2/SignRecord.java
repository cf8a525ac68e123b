/*
 * Holds one sign-in record read from JSON, including fields for salesperson sign-ins such as
 * photos, customer name, address and coordinates. The constructor copies the keys and reads photos
 * from either a JSON array or a string holding one. It then formats signTime into signTimeText2.
 */
package app.model2;

import org.json.JSONObject;

public class SignRecord {
	public int signId = 0;//签到id
	/**
	 * storeId and memberId default to 1, not 0, when the JSON lacks them.
	 */
	public int storeId = 1;//店铺id
	public int memberId = 1;//用户id
	public String memberName = "";//用户名称
	public int signType = 0;//签到类型
	public int score = 0;//签到分数
	public int signTime = 0;//签到时间
	// 业务员签到（AgentSign）记录的字段
	public String memberAvatar = "";//签到人头像
	public java.util.List<String> photos = new java.util.ArrayList<String>();//签到照片
	public String remark = "";//备注
	public String childName = "";//客户名称
	public String address = "";//签到地址
	public double latitude = 0;//签到纬度
	public double longitude = 0;//签到经度
	/**
	 * Stays "" if the constructor throws before its last step.
	 */
	public String signTimeText2 = "";//签到时间文字 yyyy-MM-dd HH:mm

	public SignRecord() {

	}

	public SignRecord(JSONObject json) {
		try {
			if(json.isNull("sign_id")==false) this.signId = json.getInt("sign_id");
			if(json.isNull("store_id")==false) this.storeId = json.getInt("store_id");
			if(json.isNull("member_id")==false) this.memberId = json.getInt("member_id");
			if(json.isNull("member_name")==false) this.memberName = json.getString("member_name");
			if(json.isNull("sign_type")==false) this.signType = json.getInt("sign_type");
			if(json.isNull("sign_score")==false) this.score = json.getInt("sign_score");
			if(json.isNull("sign_time")==false) this.signTime = json.getInt("sign_time");
			if(json.isNull("member_avatar")==false) this.memberAvatar = json.getString("member_avatar");
			if(json.isNull("remark")==false) this.remark = json.getString("remark");
			if(json.isNull("child_name")==false) this.childName = json.getString("child_name");
			if(json.isNull("address")==false) this.address = json.getString("address");
			if(json.isNull("latitude")==false) this.latitude = json.getDouble("latitude");
			if(json.isNull("longitude")==false) this.longitude = json.getDouble("longitude");
			// photos may arrive as an array or as the text of an array; optJSONArray returns null
			// for the text form, which is then parsed. A string that is not an array throws,
			// skipping everything after it, including signTimeText2.
			if(json.isNull("photos")==false) {
				org.json.JSONArray array = json.optJSONArray("photos");
				if (array == null) array = new org.json.JSONArray(json.getString("photos"));
				for (int i = 0; i < array.length(); i++) this.photos.add(array.getString(i));
			}
			// Runs after every key has been read, so this value is set only when nothing above
			// threw. A missing sign_time is still formatted, from 0.
			this.signTimeText2 = app.util.DateUtil.formatSecondsTime(this.signTime, "yyyy-MM-dd HH:mm");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
