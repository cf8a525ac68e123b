package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The external data of an order message (type 6): the order number, its state, the close reason
 * and the text shown for it. The keys are those the server and XmppMsgManager read
 * ("order_state" decides whether a new order is printed).
 */
public class MessageBody {
    private int orderId;
    private int orderState;
    private String closeReason = "";
    private String text = "";

    public MessageBody() {
    }

    /** Parses the JSON written by {@link #toString()}; malformed JSON leaves an empty body. */
    public MessageBody(String json) {
        try {
            JSONObject o = new JSONObject(json);
            orderId = o.optInt("order_id", 0);
            orderState = o.optInt("order_state", 0);
            closeReason = o.optString("close_reason", "");
            text = o.optString("text", "");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public int getOrderNo() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public String getReason() {
        return closeReason;
    }

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason == null ? "" : closeReason;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("order_id", orderId);
            o.put("order_state", orderState);
            o.put("close_reason", closeReason);
            o.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
