package com.obnovia.srv.im.body;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a chat packet: the message type, its text, the file / voice attachment, the
 * type-specific external data and the sender's store. It reads and writes the same snake_case
 * keys as {@link com.obnovia.srv.messaging.ImMessage#toJson()}, so the JSON of a received
 * message parses directly.
 */
public class BizMessageBody {

    /** Who sent a message: a buyer (member), a seller of this store, or the mall platform. */
    public enum SenderType {
        buyer, seller, maller;

        /** The value for its name; anything unknown or empty is a buyer. */
        public static SenderType parse(String name) {
            if (name != null) {
                for (SenderType t : values()) {
                    if (t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return buyer;
        }
    }

    private int type;
    public String text = "";
    private String thumbUrl = "";
    private String remoteUrl = "";
    private String remoteVoiceUrl = "";
    private long fileSize;
    private long voiceLength;
    private String externalData = "";
    private String storeId = "";
    private String storeName = "";
    private String senderName = "";
    private SenderType senderType = SenderType.buyer;

    public BizMessageBody(int type) {
        this.type = type;
    }

    /** Parses a body; missing keys keep their defaults, malformed JSON leaves a type-0 body. */
    public BizMessageBody(String json) {
        try {
            JSONObject o = new JSONObject(json);
            type = o.optInt("type", 0);
            text = o.optString("text", "");
            thumbUrl = o.optString("thumb_url", "");
            remoteUrl = o.optString("remote_url", "");
            remoteVoiceUrl = o.optString("voice_url", "");
            fileSize = o.optLong("file_size", 0);
            voiceLength = o.optLong("voice_len", 0);
            externalData = o.optString("external_data", "");
            storeId = o.optString("store_id", "");
            storeName = o.optString("store_name", "");
            senderName = o.optString("sender_name", "");
            senderType = SenderType.parse(o.optString("sender_type", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFileInfo(String displayUrl, String remoteUrl, String remoteVoiceUrl, long fileSize, long voiceLength) {
        this.thumbUrl = displayUrl;
        this.remoteUrl = remoteUrl;
        this.remoteVoiceUrl = remoteVoiceUrl;
        this.fileSize = fileSize;
        this.voiceLength = voiceLength;
    }

    public int getType() {
        return type;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getRemoteVoiceUrl() {
        return remoteVoiceUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getVoiceLength() {
        return voiceLength;
    }

    public String getExternalData() {
        return externalData;
    }

    public void setExternalData(String externalData) {
        this.externalData = externalData;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType == null ? SenderType.buyer : senderType;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The body as JSON. */
    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("text", text);
            o.put("thumb_url", thumbUrl);
            o.put("remote_url", remoteUrl);
            o.put("voice_url", remoteVoiceUrl);
            o.put("file_size", fileSize);
            o.put("voice_len", voiceLength);
            o.put("external_data", externalData);
            o.put("store_id", storeId);
            o.put("store_name", storeName);
            o.put("sender_name", senderName);
            o.put("sender_type", senderType.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
