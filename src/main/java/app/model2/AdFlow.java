/*
 * Builds one flow record from a JSON object whose snake_case keys map onto the public fields. A
 * key that is missing or JSON null leaves its field at the initial value, so an id of -1 or an
 * empty string means the JSON sent nothing. The no-argument constructor keeps every default, for
 * code that fills the fields itself.
 */
package app.model2;

import org.json.JSONObject;

public class AdFlow {
    public int flowId = -1;
    public int adId = -1;
    public int adStoreId = -1;
    public String adStoreName = "";
    public int flowStoreId = -1;
    public String flowStoreName = "";
    public int userId = 0;
    public String userAccount = "";
    public int time = 0;
    public double commission = 0.0d;
    /**
     * percent and outlay start at 1.0 rather than 0 when the JSON leaves them out.
     */
    public double percent = 1.0d;
    public double outlay = 1.0d;
    public int state = 0;
    public int source = 0;
    public int type = 0;
    public String remarks = "";

    public AdFlow() {
        super();
    }

    public AdFlow(JSONObject jSONObject) {
        // All keys are read in this order inside one try, so a value the getter cannot convert
        // stops the rest. If "time" held non-numeric text, time and every field after it would
        // keep their defaults, while the fields before it stay set.
        try {
            if (!jSONObject.isNull("flow_id")) flowId = jSONObject.getInt("flow_id");
            if (!jSONObject.isNull("ad_store_id")) adStoreId = jSONObject.getInt("ad_store_id");
            if (!jSONObject.isNull("ad_id")) adId = jSONObject.getInt("ad_id");
            if (!jSONObject.isNull("ad_store_name")) adStoreName = jSONObject.getString("ad_store_name");
            if (!jSONObject.isNull("flow_store_name"))
                flowStoreName = jSONObject.getString("flow_store_name");
            if (!jSONObject.isNull("flow_store_id")) flowStoreId = jSONObject.getInt("flow_store_id");
            if (!jSONObject.isNull("user_id")) userId = jSONObject.getInt("user_id");
            if (!jSONObject.isNull("user_account")) userAccount = jSONObject.getString("user_account");
            if (!jSONObject.isNull("time")) time = jSONObject.getInt("time");
            if (!jSONObject.isNull("commission")) commission = jSONObject.getDouble("commission");
            if (!jSONObject.isNull("percent")) percent = jSONObject.getDouble("percent");
            if (!jSONObject.isNull("outlay")) outlay = jSONObject.getDouble("outlay");
            if (!jSONObject.isNull("state")) state = jSONObject.getInt("state");
            if (!jSONObject.isNull("source")) source = jSONObject.getInt("source");
            if (!jSONObject.isNull("type")) type = jSONObject.getInt("type");
            if (!jSONObject.isNull("remarks")) remarks = jSONObject.getString("remarks");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
