/*
 * Holds one member record and fills it from a JSON object whose snake_case keys map onto the
 * public fields. Each key is checked with isNull, which is true both for a missing key and for a
 * JSON null, so such fields keep their declared defaults. All reads share one try block. The first
 * value that cannot be read as the expected type throws, the stack trace is printed, and every
 * field after it in read order keeps its default, while the fields read before it stay set.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Member implements Serializable {
    /**
     * Fixed version id, so serialized instances stay readable as long as this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public int memberId = 0;
    public String otherName = "";
    public String otherTel = "";
    public String remarks = "";
    public String remarksPic = "";
    public String localPic = "";
    public int registerDate = 0;
    public int sumScore = 0;
    public double balance = 0;
    public int level = 0;
    public int shield = 0;
    public int isDeleted = 0;
    public int confirmed = 0;
    public String confirmInfo = "";
    public int groupId = 0;
    /**
     * Unlike the string fields above, address has no initializer and stays null when the key is
     * absent; longitude and latitude stay 0.0.
     */
    public String address;
    public double longitude;
    public double latitude;

    public Member() {
    }

    /**
     * Never passes a JSONException to the caller; a partly filled object is returned instead.
     */
    public Member(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("member_id")) {
                memberId = jsonObject.getInt("member_id");
            }
            if (!jsonObject.isNull("othername")) {
                otherName = jsonObject.getString("othername");
            }
            if (!jsonObject.isNull("othertel")) {
                otherTel = jsonObject.getString("othertel");
            }
            if (!jsonObject.isNull("remarks")) {
                remarks = jsonObject.getString("remarks");
            }
            if (!jsonObject.isNull("remarks_pic")) {
                remarksPic = jsonObject.getString("remarks_pic");
            }
            if (!jsonObject.isNull("local_pic")) {
                localPic = jsonObject.getString("local_pic");
            }
            if (!jsonObject.isNull("register_date")) {
                registerDate = jsonObject.getInt("register_date");
            }
            if (!jsonObject.isNull("sum_score")) {
                sumScore = jsonObject.getInt("sum_score");
            }
            if (!jsonObject.isNull("level")) {
                level = jsonObject.getInt("level");
            }
            if (!jsonObject.isNull("shield")) {
                shield = jsonObject.getInt("shield");
            }
            if (!jsonObject.isNull("isdelete")) {
                isDeleted = jsonObject.getInt("isdelete");
            }
            if (!jsonObject.isNull("confirm")) {
                confirmed = jsonObject.getInt("confirm");
            }
            if (!jsonObject.isNull("confirm_info")) {
                confirmInfo = jsonObject.getString("confirm_info");
            }
            // balance is read after confirm_info, so an unreadable confirm_info leaves balance at
            // 0 even when a valid balance is present.
            if (!jsonObject.isNull("balance")) {
                balance = jsonObject.getDouble("balance");
            }
            if (!jsonObject.isNull("group_id")) {
                groupId = jsonObject.getInt("group_id");
            }
            if (!jsonObject.isNull("address")) {
                address = jsonObject.getString("address");
            }

            if (!jsonObject.isNull("longitude")) {
                longitude = jsonObject.getDouble("longitude");
            }
            if (!jsonObject.isNull("latitude")) {
                latitude = jsonObject.getDouble("latitude");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
