/*
 * Holds one stock batch, with its batch text, production date text and initial stock quantity,
 * read from a JSON object.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StockBatch implements Serializable {
    private static final long serialVersionUID = 1L;
    public String batch = "";
    public String productionDateText = "";
    public double initStock = 0;

    public StockBatch() {
    }

    public StockBatch(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("batch")) {
                batch = jsonObject.getString("batch");
            }
            if (!jsonObject.isNull("production_date_text")) {
                productionDateText = jsonObject.getString("production_date_text");
            }
            if (!jsonObject.isNull("init_stock")) {
                // This inner catch swallows a bad init_stock without printing anything and leaves
                // initStock at 0, so the outer handler never sees that failure.
                try {
                    initStock = jsonObject.getDouble("init_stock");
                } catch (Exception ex) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
