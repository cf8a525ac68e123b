/*
 * Holds one store type, with its id, name, parent type id and mixture value, parsed from a JSON
 * object with a single try block around all the reads.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreType {
    /**
     * The numeric fields default to -1, so a key missing from the JSON can be told apart from a
     * real value of 0.
     */
    public int id = -1;
    public String typeName = "";
    public int parentTypeId = -1;
    public int mixture = -1;

    public StoreType() {
    }

    public StoreType(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }
            if (!jsonObject.isNull("store_type_name")) {
                typeName = jsonObject.getString("store_type_name");
            }
            if (!jsonObject.isNull("store_parenttype_id")) {
                parentTypeId = jsonObject.getInt("store_parenttype_id");
            }
            if (!jsonObject.isNull("mixture")) {
                mixture = jsonObject.getInt("mixture");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
