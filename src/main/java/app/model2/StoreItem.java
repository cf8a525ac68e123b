/*
 * Holds one store item read from JSON, with its name, image, detail text, auto reply, state, sort
 * value and timestamps. hasValidImage checks the image string.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem implements Serializable {
    private static final long serialVersionUID = 1;

    public StoreItem() {
        super();
    }

    public StoreItem(JSONObject json) {
        super();
        try {
            if (!json.isNull("id")) id = json.getInt("id");
            if (!json.isNull("name")) name = json.getString("name");
            if (!json.isNull("store_id")) storeId = json.getInt("store_id");
            // "img" feeds image and "is_delete" feeds deleteFlag.
            if (!json.isNull("img")) image = json.getString("img");
            if (!json.isNull("detail")) detail = json.getString("detail");
            if (!json.isNull("auto_reply")) autoReply = json.getString("auto_reply");
            if (!json.isNull("state")) state = json.getInt("state");
            if (!json.isNull("sort")) sort = json.getDouble("sort");
            if (!json.isNull("edit_time")) editTime = json.getInt("edit_time");
            if (!json.isNull("create_time")) createTime = json.getInt("create_time");
            if (!json.isNull("is_delete")) deleteFlag = json.getInt("is_delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int id = 0;
    public String name = "";
    public int storeId = 0;
    public String detail = "";
    public String image = "";
    public String autoReply = "";
    /**
     * state defaults to 1, so an item whose JSON lacks "state" keeps 1.
     */
    public int state = 1;
    public double sort = 0.0d;
    public int createTime = 0;
    public int editTime = 0;
    public int deleteFlag = 0;

    /**
     * True only for a non-empty image whose first character is neither 'h' nor 'H'; a null or
     * empty image gives false.
     */
    public boolean hasValidImage() {
        return !TextUtils.isEmpty(image)
                && image.charAt(0) != 'h'
                && image.charAt(0) != 'H';
    }
}
