/*
 * Holds one stored phrase for a store and a member, read from JSON.
 */
package app.model2;

import org.json.JSONObject;

public class Phrase {

    public Phrase() {
        super();
    }

    public Phrase(JSONObject jSONObject) {
        // Catches any Exception, not only JSONException, so one bad value stops the later reads
        // and leaves their defaults.
        try {
            if (!jSONObject.isNull("phrase_id")) phraseId = jSONObject.getInt("phrase_id");
            if (!jSONObject.isNull("store_id")) storeId = jSONObject.getInt("store_id");
            if (!jSONObject.isNull("member_id")) memberId = jSONObject.getInt("member_id");
            if (!jSONObject.isNull("phrase_content"))
                phraseContent = jSONObject.getString("phrase_content");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int phraseId = 0;
    /**
     * storeId and memberId default to 1, not 0, when their keys are absent.
     */
    public int storeId = 1;
    public int memberId = 1;
    public String phraseContent = "";
}
