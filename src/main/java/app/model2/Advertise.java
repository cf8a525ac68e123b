/*
 * Holds one advertisement banner read from JSON, where "purl" feeds pictureUrl. A missing or null
 * key keeps its default, and isSameAs compares two banners by content.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告条BEAN
 */
public class Advertise {

    public Advertise() {
        super();
    }

    public Advertise(JSONObject json) {
        super();
        try {

            if (!json.isNull("advertise_id")) {
                advertiseId = json.getInt("advertise_id");
            }

            if (!json.isNull("advertise_name")) {
                advertiseName = json.getString("advertise_name");
            }

            if (!json.isNull("advertise_link")) {
                advertiseLink = json.getString("advertise_link");
            }
            if (!json.isNull("purl")) {
                pictureUrl = json.getString("purl");
            }

            if (!json.isNull("state")) {
                state = json.getInt("state");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares only name, link, picture URL and state, so two banners with a different advertiseId
     * or tag still count as the same. other must not be null, and null string fields would throw
     * NullPointerException.
     */
    public boolean isSameAs(Advertise other) {
        if (!advertiseName.equals(other.advertiseName)) return false;
        if (!advertiseLink.equals(other.advertiseLink)) return false;
        if (!pictureUrl.equals(other.pictureUrl)) return false;
        if (state != other.state) return false;
        return true;
    }

    public int advertiseId = 0;
    public String advertiseName = "";
    public String advertiseLink = "";
    public String pictureUrl = "";
    /**
     * tag is not read from JSON.
     */
    public String tag = "";
    public int state = 0;
}
