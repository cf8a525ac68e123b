/*
 * Holds one area record parsed from JSON, where areaLabel keeps a JSON array as text. getLabelList
 * and toSummaryArray parse that text on each call, and setLabels writes it back, so areaLabel is
 * the one source for the labels. hasValidFigure checks the first character of the figure string.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Area implements Serializable {
    private static final long serialVersionUID = 1;

    public Area() {
        super();
    }

    public Area(JSONObject json) {
        try {
            if (!json.isNull("area_id")) this.areaId = json.getInt("area_id");
            if (!json.isNull("area_name")) this.areaName = json.getString("area_name");
            if (!json.isNull("area_figure")) this.areaFigure = json.getString("area_figure");
            if (!json.isNull("area_label")) this.areaLabel = json.getString("area_label");
            if (!json.isNull("area_state")) this.areaState = json.getInt("area_state");
            if (!json.isNull("browse_vol")) this.browseVol = json.getInt("browse_vol");
            if (!json.isNull("area_addtime")) this.areaAddtime = json.getInt("area_addtime");
            if (!json.isNull("area_edittime")) this.areaEdittime = json.getInt("area_edittime");
            if (!json.isNull("sort")) this.sort = json.getDouble("sort");
            if (!json.isNull("top")) this.top = json.getDouble("top");
            if (!json.isNull("drop")) this.drop = json.getInt("drop");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int areaId = -1;
    public String areaName = "";
    public String areaFigure = "";
    public String areaLabel = "";
    public int areaState = 0;
    public int browseVol = 0;
    public int areaAddtime = 0;
    public int areaEdittime = 0;
    public double sort = 0.0;
    public double top = 0.0;
    public int drop = 0;

    /**
     * Parses areaLabel as a JSON array, then parses each element's string form as a JSON object
     * and adds its re-serialized text. An empty array returns null, not an empty list. Text that
     * is not a JSON array, including the default "", throws JSONException to the caller.
     */
    public List<String> getLabelList() throws JSONException {
        List<String> list = null;
        if (areaLabel != null) {
            JSONArray array = new JSONArray(areaLabel);
            int count = array.length();
            if (count > 0) {
                list = new ArrayList<String>();
            } else {
                return null;
            }
            for (int i = 0; i < count; i++) {
                JSONObject obj = new JSONObject(array.getString(i));
                String atype = obj.toString();
                list.add(atype);
            }
        }
        return list;
    }

    /**
     * Stores each non-null label as a string element of a new JSON array and replaces the previous
     * text; labels itself must not be null. For labels {"a", null}, areaLabel becomes ["a"].
     * getLabelList later parses each element as a JSON object, so it only succeeds on labels that
     * are JSON object text.
     */
    public void setLabels(String[] labels) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) array.put(labels[i]);
        }
        this.areaLabel = array.toString();
    }

    /**
     * Builds a new array that keeps only type, word and murl of each label, all as strings. A
     * label that lacks one of them throws; the exception is caught and the entries built so far
     * are returned.
     */
    public JSONArray toSummaryArray() {
        JSONArray array = new JSONArray();
        JSONArray out = new JSONArray();
        JSONObject tmp = new JSONObject();

        if (areaLabel == null) return array;
        try {
            array = new JSONArray(areaLabel);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = new JSONObject(array.getString(i));
                tmp = new JSONObject();
                tmp.put("type", json.get("type").toString());
                tmp.put("word", json.get("word").toString());
                tmp.put("murl", json.get("murl").toString());
                out.put(tmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

    public Boolean[] flags = null;

    public boolean hasValidFigure() {
        return !TextUtils.isEmpty(areaFigure)
                && areaFigure.charAt(0) != 'h'
                && areaFigure.charAt(0) != 'H';
    }
}
