/*
 * Holds a gift exchange's id, present name, state and text, converted to and from JSON with the
 * keys exchange_id, present_name, exchange_state and content. getDisplayText chooses what the chat
 * shows.
 */
package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/** External data of a gift-exchange message (type 7): the exchange, the present and the text shown. */
public class ExchangeMessage {
    private int exchangeId;
    private String presentName = "";
    private int exchangeState;
    private String content = "";

    public ExchangeMessage() {
    }

    /**
     * A missing key keeps its default (0 or empty); a parse error or NullPointerException is
     * logged and leaves every field not yet read at its default.
     */
    public ExchangeMessage(String json) {
        try {
            JSONObject o = new JSONObject(json);
            exchangeId = o.optInt("exchange_id", 0);
            presentName = o.optString("present_name", "");
            exchangeState = o.optInt("exchange_state", 0);
            content = o.optString("content", "");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setExchangeId(int exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setPresentName(String presentName) {
        this.presentName = presentName;
    }

    public void setExchangeState(int exchangeState) {
        this.exchangeState = exchangeState;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The text shown in the chat: the content, or the present's name when there is none. */
    public String getDisplayText() {
        // With content "" or null and present name "Mug", the result is "Mug".
        if (content != null && !content.isEmpty()) {
            return content;
        }
        return presentName;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("exchange_id", exchangeId);
            o.put("present_name", presentName);
            o.put("exchange_state", exchangeState);
            // org.json drops a key whose value is null, so content set to null is left out here
            // and parses back as the empty string.
            o.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
