/*
 * Flattens a goods item's "specs" array into three newline-separated texts of names, prices and
 * storage, and keeps the array itself in specs.
 */
package app.model2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品规格
 */
public class GoodsSpec {
    public GoodsSpec() {
        super();
    }

    public GoodsSpec(JSONObject json) {
        super();
        try {

            if (!json.isNull("goods_id")) {
                String sId = json.getString("goods_id");
            }

            if (!json.isNull("goods_name")) {
                String goodsName = json.getString("goods_name");
            }

            // Each spec adds its value and, unless it is the last element, a "\n"; two specs named
            // "S" and "L" give "S\nL". A spec missing a key adds nothing to that text, so the
            // three texts line up only when every spec has every key. If the last spec has no
            // name, the result is "S\n".
            if (!json.isNull("specs")) {
                specs = json.getJSONArray("specs");
                for (int i = 0; i < specs.length(); i++) {
                    // The json parameter is reused to hold each spec object in turn.
                    json = specs.getJSONObject(i);
                    if (!json.isNull("spec_name")) {
                        specNames.append(json.getString("spec_name"));
                        if (i < specs.length() - 1) specNames.append("\n");
                    }

                    if (!json.isNull("spec_price")) {
                        specPrices.append(json.getString("spec_price"));
                        if (i < specs.length() - 1) specPrices.append("\n");
                    }

                    if (!json.isNull("storage")) {
                        storages.append(json.getString("storage"));
                        if (i < specs.length() - 1) storages.append("\n");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public StringBuffer specNames = new StringBuffer();
    public StringBuffer specPrices = new StringBuffer();
    public StringBuffer storages = new StringBuffer();
    public JSONArray specs;
    public JSONObject raw;

    /**
     * selected is not set from JSON; only setSelected changes it.
     */
    private boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
