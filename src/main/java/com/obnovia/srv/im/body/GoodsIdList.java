/*
 * Converts the goods ids between a JSON object whose "goods_ids" key holds an array and a Java
 * list: the string constructor reads that shape and toString writes it back.
 */
package com.obnovia.srv.im.body;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** External data of a goods message (type 4): the ids of the goods sent. */
public class GoodsIdList {
    private List<String> ids = new ArrayList<>();

    public GoodsIdList() {
    }

    public GoodsIdList(String json) {
        try {
            JSONArray array = new JSONObject(json).optJSONArray("goods_ids");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // A numeric entry is kept as its text, e.g. 17 becomes "17"; a malformed or
                    // null string is caught below and leaves the list empty.
                    ids.add(array.optString(i, ""));
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids == null ? new ArrayList<String>() : ids;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("goods_ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
