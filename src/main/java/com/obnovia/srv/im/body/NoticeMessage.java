package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store notice as it is broadcast to the store's clients (broadcast type 107): the notice, its
 * title and text, whether it raises a notification, and the store it comes from.
 */
public class NoticeMessage {
    private int notification;
    private int noticeId;
    private String title = "";
    private String content = "";
    private int storeId;
    private String storeName = "";

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("notification", notification);
            o.put("notice_id", noticeId);
            o.put("title", title);
            o.put("content", content);
            o.put("store_id", storeId);
            o.put("store_name", storeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
