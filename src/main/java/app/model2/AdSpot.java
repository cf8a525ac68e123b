/*
 * Holds one ad spot parsed from JSON and derives a latitude/longitude bounding box around its
 * centre point. The four public getters return the stored bounds. A bound that is exactly 0 is
 * treated as not set, and computeBounds then fills all four from longitude, latitude and radius.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSpot implements Serializable {
    private static final long serialVersionUID = 1;
    public int adId = -1;
    public String picture = "";
    public String description = "";
    public double commission = 0.0d;
    public String industry = "";
    public double longitude = 0.0d;
    public double latitude = 0.0d;
    public int radius = 0;
    public double longitudeMin = 0.0d;
    public double longitudeMax = 0.0d;
    public double latitudeMin = 0.0d;
    public double latitudeMax = 0.0d;
    public double margin = 0.0d;
    public double balance = 0.0d;
    public double totalInvest = 0.0d;
    public int storeId = -1;
    public String storeName = "";
    public int state = 0;
    public int createTime = 0;
    public int editTime = 0;
    public int rank = 0;
    public String remarks = "";

    public AdSpot() {
        super();
    }

    public AdSpot(JSONObject o) {
        try {
            // A missing or null key keeps its default; margin and rank are not read here, and
            // "ad_desc" feeds description.
            if (!o.isNull("ad_id")) adId = o.getInt("ad_id");
            if (!o.isNull("picture")) picture = o.getString("picture");
            if (!o.isNull("ad_desc")) description = o.getString("ad_desc");
            if (!o.isNull("commission")) commission = o.getDouble("commission");
            if (!o.isNull("industry")) industry = o.getString("industry");
            if (!o.isNull("longitude")) longitude = o.getDouble("longitude");
            if (!o.isNull("latitude")) latitude = o.getDouble("latitude");
            if (!o.isNull("radius")) radius = o.getInt("radius");
            if (!o.isNull("longitude_min")) longitudeMin = o.getDouble("longitude_min");
            if (!o.isNull("longitude_max")) longitudeMax = o.getDouble("longitude_max");
            if (!o.isNull("latitude_min")) latitudeMin = o.getDouble("latitude_min");
            if (!o.isNull("latitude_max")) latitudeMax = o.getDouble("latitude_max");
            if (!o.isNull("balance")) balance = o.getDouble("balance");
            if (!o.isNull("total_invest")) totalInvest = o.getDouble("total_invest");
            if (!o.isNull("store_id")) storeId = o.getInt("store_id");
            if (!o.isNull("store_name")) storeName = o.getString("store_name");
            if (!o.isNull("state")) state = o.getInt("state");
            if (!o.isNull("create_time")) createTime = o.getInt("create_time");
            if (!o.isNull("edit_time")) editTime = o.getInt("edit_time");
            if (!o.isNull("remarks")) remarks = o.getString("remarks");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a radius in metres into degree offsets. Latitude uses a fixed metres-per-degree value;
     * longitude divides that value by the cosine of the latitude, where 0.0174532925... is pi/180
     * for degrees to radians. For radius 1000, latOffset is 1000 / 111293.636 ≈ 0.00899 degrees;
     * at latitude 60 the cosine is 0.5, so lngOffset ≈ 0.01797. All four bound fields are
     * overwritten, including any that came from JSON.
     */
    private void computeBounds(double longitude, double latitude, int radius) {
        // Bounding box of radius metres around the point, about 111293.636 metres per degree
        Double latOffset = 1.0 / 111293.63611111112 * radius;
        Double lngOffset = 1.0
                / (111293.63611111112 * Math.cos(0.017453292519943295 * latitude))
                * radius;
        Double lat1 = latitude - latOffset;
        Double lat2 = latitude + latOffset;
        Double lng1 = longitude - lngOffset;
        Double lng2 = longitude + lngOffset;
        latitudeMin = lat1;
        longitudeMin = lng1;
        latitudeMax = lat2;
        longitudeMax = lng2;
    }

    public double getLatitudeMax() {
        // When a getter finds its bound at 0, it recomputes and replaces all four bounds, so one
        // zero bound also resets the other three.
        if (latitudeMax == 0) computeBounds(longitude, latitude, radius);
        return latitudeMax;
    }

    public double getLatitudeMin() {
        if (latitudeMin == 0) computeBounds(longitude, latitude, radius);
        return latitudeMin;
    }

    public double getLongitudeMax() {
        if (longitudeMax == 0) computeBounds(longitude, latitude, radius);
        return longitudeMax;
    }

    public double getLongitudeMin() {
        if (longitudeMin == 0) computeBounds(longitude, latitude, radius);
        return longitudeMin;
    }

    /**
     * True only when picture is non-empty and its first character is neither 'h' nor 'H'; a null
     * or empty picture gives false.
     */
    public boolean hasValidPicture() {
        return !TextUtils.isEmpty(picture)
                && picture.charAt(0) != 'h'
                && picture.charAt(0) != 'H';
    }
}
