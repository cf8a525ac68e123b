/*
 * Holds one payment record built from a JSON object by copying each present, non-null key into the
 * matching field. Absent or null keys leave the defaults: 0 for the numbers and empty text for
 * payName and payId, but null for couponsInfo, memberName and remark. One try block covers every
 * read, so a value of the wrong type stops parsing at that point and the later fields keep their
 * defaults.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does not implement Serializable, so unlike Member it cannot go through Java serialization.
 */
public class PayRecord {
    public int id = 0;
    public int storeId = 0;
    public int buyerId = 0;
    public double payMoney = 0;
    public double allMoney = 0;
    public double discount = 0;
    public int payType = 0;
    public String payName = "";
    public String payId = "";
    public int createTime;
    public int useCoupons;
    public int paySuccess;
    public String couponsInfo;
    public String memberName;
    public String remark;
    public PayRecord() {
    }

    /**
     * Keys are read in the same order the fields are declared, and that order decides which fields
     * survive a failed read.
     */
    public PayRecord(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }
            if (!jsonObject.isNull("store_id")) {
                storeId = jsonObject.getInt("store_id");
            }
            if (!jsonObject.isNull("buyer_id")) {
                buyerId = jsonObject.getInt("buyer_id");
            }
            if (!jsonObject.isNull("paymoney")) {
                payMoney = jsonObject.getDouble("paymoney");
            }
            if (!jsonObject.isNull("allmoney")) {
                allMoney = jsonObject.getDouble("allmoney");
            }
            if (!jsonObject.isNull("discount")) {
                discount = jsonObject.getDouble("discount");
            }
            if (!jsonObject.isNull("pay_type")) {
                payType = jsonObject.getInt("pay_type");
            }
            if (!jsonObject.isNull("pay_name")) {
                payName = jsonObject.getString("pay_name");
            }
            if (!jsonObject.isNull("pay_id")) {
                payId = jsonObject.getString("pay_id");
            }

            if (!jsonObject.isNull("create_time")) {
                createTime = jsonObject.getInt("create_time");
            }

            if (!jsonObject.isNull("usecoupons")) {
                useCoupons = jsonObject.getInt("usecoupons");
            }
            if (!jsonObject.isNull("pay_success")) {
                paySuccess = jsonObject.getInt("pay_success");
            }
            if (!jsonObject.isNull("coupons_info")) {
                couponsInfo = jsonObject.getString("coupons_info");
            }
            if (!jsonObject.isNull("member_name")) {
                memberName = jsonObject.getString("member_name");
            }
            // remark is filled from the key "ps", not from a key named remark.
            if (!jsonObject.isNull("ps")) {
                remark = jsonObject.getString("ps");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
