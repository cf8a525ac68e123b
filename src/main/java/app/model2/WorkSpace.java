/*
 * Holds one name read from JSON. When "name" is missing or null, or a JSONException is caught,
 * name keeps "WorkSpaceBean".
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkSpace implements Serializable {
    private static final long serialVersionUID = 1;
    public String name = "WorkSpaceBean";

    public WorkSpace() {
        super();
    }

    public WorkSpace(JSONObject jSONObject) {
        try {
            if (!jSONObject.isNull("name")) name = jSONObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
