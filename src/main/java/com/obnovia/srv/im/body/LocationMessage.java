/*
 * Holds a location's latitude, longitude and address as strings and converts them to and from a
 * flat JSON object with those three keys; the string constructor reads it and toString writes it.
 */
package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/** External data of a location message (type 5): coordinates as text and the address. */
public class LocationMessage {
    private String latitude = "";
    private String longitude = "";
    private String address = "";

    public LocationMessage() {
    }

    /**
     * A missing key leaves its field "" and a number is kept as text, e.g. 31.25 becomes "31.25";
     * malformed or null input is caught and leaves all three fields empty.
     */
    public LocationMessage(String json) {
        try {
            JSONObject o = new JSONObject(json);
            latitude = o.optString("latitude", "");
            longitude = o.optString("longitude", "");
            address = o.optString("address", "");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("latitude", latitude);
            o.put("longitude", longitude);
            o.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
