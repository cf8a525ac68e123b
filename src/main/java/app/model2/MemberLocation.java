/*
 * Holds a member's last reported position text, coordinates, last login time and network type, all
 * read from JSON. A missing or null key keeps the zero or empty default.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberLocation {
    public MemberLocation() {
        super();
    }

    public MemberLocation(JSONObject jSONObject) {
        try {
            if (!jSONObject.isNull("member_id")) this.memberId = jSONObject.getInt("member_id");
            if (!jSONObject.isNull("position")) this.position = jSONObject.getString("position");
            // longitude and latitude are read as doubles, and 0.0 is also what an absent key
            // leaves.
            if (!jSONObject.isNull("longitude")) this.longitude = jSONObject.getDouble("longitude");
            if (!jSONObject.isNull("latitude")) this.latitude = jSONObject.getDouble("latitude");
            if (!jSONObject.isNull("last_login_date"))
                this.lastLoginDate = jSONObject.getInt("last_login_date");
            if (!jSONObject.isNull("nettype")) this.netType = jSONObject.getInt("nettype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 会员ID
    public int memberId = 0;
    // 当前位置文本描述
    public String position = "";
    // 经度
    public double longitude = 0.0d;
    // 纬度
    public double latitude = 0.0d;
    // 上次登录时间
    public int lastLoginDate = 0;
    /**
     * netType is filled from the lower-case key "nettype".
     */
    public int netType = 0;
}
