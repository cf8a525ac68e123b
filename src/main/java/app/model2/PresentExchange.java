/*
 * Holds one present-exchange record parsed from a JSON object, one key per field; missing or null
 * keys leave the declared defaults. The constructor catches any Exception, not only JSONException,
 * so a failure anywhere ends parsing after printing the stack trace instead of reaching the
 * caller.
 */
package app.model2;

import org.json.JSONObject;

public class PresentExchange {
    public int exchangeId = 0;
    public int presentId = 0;
    /**
     * storeId and memberId default to 1 rather than 0, so a record without store_id or member_id
     * reports 1 for them.
     */
    public int storeId = 1;
    public String presentName = "";

    public String memberName = "";
    public int memberId = 1;
    public int exchangeType = 0;
    public int exchangeTime = 0;
    public int finishedTime = 0;

    public String exchangeCode = "";
    public String presentUrl ="";

    public int type=0;
    public int day=0;
    public PresentExchange() {
    }

    /**
     * store_id is read before present_id, although presentId is declared first; read order, not
     * declaration order, decides what is still at its default after a failed read. For example, a
     * non-numeric store_id leaves presentId at 0 and every field read after it at its default.
     */
    public PresentExchange(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("exchange_id")) {
                exchangeId = jsonObject.getInt("exchange_id");
            }
            if (!jsonObject.isNull("store_id")) {
                storeId = jsonObject.getInt("store_id");
            }
            if (!jsonObject.isNull("present_id")) {
                presentId = jsonObject.getInt("present_id");
            }
            if (!jsonObject.isNull("present_name")) {
                presentName = jsonObject.getString("present_name");
            }
            if (!jsonObject.isNull("member_id")) {
                memberId = jsonObject.getInt("member_id");
            }
            if (!jsonObject.isNull("member_name")) {
                memberName = jsonObject.getString("member_name");
            }
            if (!jsonObject.isNull("exchange_type")) {
                exchangeType = jsonObject.getInt("exchange_type");
            }
            if (!jsonObject.isNull("exchange_time")) {
                exchangeTime = jsonObject.getInt("exchange_time");
            }
            if (!jsonObject.isNull("finished_time")) {
                finishedTime = jsonObject.getInt("finished_time");
            }
            if (!jsonObject.isNull("exchange_code")) {
                exchangeCode = jsonObject.getString("exchange_code");
            }
            if (!jsonObject.isNull("present_url")) {
                presentUrl = jsonObject.getString("present_url");
            }
            if (!jsonObject.isNull("type")) {
                type = jsonObject.getInt("type");
            }
            if (!jsonObject.isNull("day")) {
                day = jsonObject.getInt("day");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
