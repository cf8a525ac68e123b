/*
 * Holds one balance record read from JSON, where short keys map to fuller names: "mid" to
 * memberId, "tid" to typeId, "sid" to storeId, "ps" to remark and "orderid" to orderId. A missing
 * or null key keeps its default, and a value that cannot be converted stops the remaining reads in
 * order.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRecord {
    public BalanceRecord() {
        super();
    }

    public BalanceRecord(JSONObject jSONObject) {
        try {
            if (!jSONObject.isNull("id")) this.id = jSONObject.getInt("id");
            if (!jSONObject.isNull("mid")) this.memberId = jSONObject.getInt("mid");
            if (!jSONObject.isNull("tid")) this.typeId = jSONObject.getInt("tid");
            if (!jSONObject.isNull("sid")) this.storeId = jSONObject.getInt("sid");
            if (!jSONObject.isNull("create_time"))
                this.createTime = jSONObject.getInt("create_time");
            if (!jSONObject.isNull("ps")) this.remark = jSONObject.getString("ps");
            // money is read as a double, so an integer amount such as 12 becomes 12.0.
            if (!jSONObject.isNull("money")) this.money = jSONObject.getDouble("money");
            if (!jSONObject.isNull("type_name"))
                this.typeName = jSONObject.getString("type_name");
            if (!jSONObject.isNull("member_name"))
                this.memberName = jSONObject.getString("member_name");
            if (!jSONObject.isNull("orderid"))
                this.orderId = jSONObject.getInt("orderid");
            if (!jSONObject.isNull("seller_name"))
                this.sellerName = jSONObject.getString("seller_name");
            if (!jSONObject.isNull("ic_card"))
                this.icCard = jSONObject.getString("ic_card");
            if (!jSONObject.isNull("balance_sn"))
                this.balanceSn = jSONObject.getString("balance_sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int id = 0;
    public int memberId = 0;
    public int storeId = 0;
    public int typeId = 0;
    public int createTime = 0;
    public String remark = "";
    public double money = 0.0;
    public String typeName = "";
    public String memberName = "";
    /**
     * With no initializer, orderId still starts at 0 because Java zeroes int fields.
     */
    public int orderId;
    public String sellerName = "";
    public String icCard = "";
    public String balanceSn = "";
}
