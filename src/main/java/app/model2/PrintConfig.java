/*
 * Holds one printer setting read from JSON: print id, store print id, type, name, state, number
 * and store id.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintConfig implements Serializable {
    public PrintConfig() {
        super();
    }

    /**
     * A missing or null key keeps its default, and a value that cannot be converted stops the
     * reads after it.
     */
    public PrintConfig(JSONObject jObject) {
        try {
            // spare1, spare2, spare3 and memo are not read from JSON and stay at 0 and the empty
            // string.
            if (!jObject.isNull("print_id")) this.printId = jObject.getInt("print_id");
            if (!jObject.isNull("store_print_id"))
                this.storePrintId = jObject.getInt("store_print_id");
            if (!jObject.isNull("print_type")) this.printType = jObject.getInt("print_type");
            if (!jObject.isNull("print_name")) this.printName = jObject.getString("print_name");
            if (!jObject.isNull("print_state")) this.printState = jObject.getInt("print_state");
            if (!jObject.isNull("print_num")) this.printNum = jObject.getInt("print_num");
            if (!jObject.isNull("store_id")) this.storeId = jObject.getInt("store_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int printId = 0;
    public int storePrintId = 0;
    public int printType = 0;
    public String printName = "";
    public int printState = 0;
    public int printNum = 0;
    public int spare1 = 0;
    public int spare2 = 0;
    public int spare3 = 0;
    public String memo = "";
    public int storeId = 0;

}
