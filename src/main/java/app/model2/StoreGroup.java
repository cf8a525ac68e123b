/*
 * Holds a store's member group, with its ids, name and discount, read from a JSON object. Missing
 * or null keys keep their defaults, and a value of the wrong type stops the reads after it.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreGroup {
    public int storeId;
    public int groupId;
    public String groupName;
    /**
     * discount defaults to 10 when the discount key is absent or null; storeId and groupId start
     * at 0 and groupName at null.
     */
    public double discount = 10;
    public int flag = 0;

    public StoreGroup() {
    }

    public StoreGroup(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("store_id")) {
                storeId = jsonObject.getInt("store_id");
            }
            if (!jsonObject.isNull("group_id")) {
                groupId = jsonObject.getInt("group_id");
            }
            if (!jsonObject.isNull("group_name")) {
                groupName = jsonObject.getString("group_name");
            }
            if (!jsonObject.isNull("discount")) {
                discount = jsonObject.getDouble("discount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
