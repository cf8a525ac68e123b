/*
 * Holds one chat message and converts it to and from a Parcel and JSON. Parcel transport writes
 * every field in a fixed order in writeToParcel and reads the same order back in CREATOR, so a
 * field added to one must be added at the same position in the other. Two JSON forms exist. toJson
 * builds a payload with snake_case keys plus a sender taken from AppSettings, while toNoticeJson
 * writes the keys that the JSONObject constructor reads back. Fields that are never set keep the
 * defaults declared below.
 */
package com.obnovia.srv.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.MediaUtils;
import com.obnovia.srv.im.body.BizMessageBody.SenderType;
import com.obnovia.srv.im.settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed by value across binder calls: the receiving side gets a new object built by CREATOR, so
 * changes made there do not reach the sender's instance.
 */
public class ImMessage implements Parcelable {
    public static final Creator<ImMessage> CREATOR = new Creator<ImMessage>() {
        @Override
        public ImMessage createFromParcel(Parcel in) {
            // Each value is read with the same type it was written with. A readString where
            // writeInt was used would misalign every later field.
            ImMessage msg = new ImMessage();
            msg.setSessionId(in.readString());
            msg.setToUser(in.readString());
            msg.setType(in.readInt());
            msg.setText(in.readString());
            msg.setNickname(in.readString());
            msg.setDirection(in.readInt());
            msg.setTimestamp(in.readLong());
            msg.setSendState(in.readInt());
            msg.setDialogType(in.readInt());
            msg.setPacketId(in.readString());
            msg.setLocalPath(in.readString());
            msg.setLocalVoicePath(in.readString());
            msg.setThumbUrl(in.readString());
            msg.setRemoteUrl(in.readString());
            msg.setRemoteVoiceUrl(in.readString());
            msg.setFileSize(in.readLong());
            msg.setFileName(in.readString());
            msg.setVoiceLength(in.readLong());
            msg.setTag(in.readString());
            msg.setTrackingCode(in.readString());
            msg.setExternalData(in.readString());
            msg.setStoreId(in.readString());
            msg.setStoreName(in.readString());
            msg.setSenderName(in.readString());
            // The sender type crosses as its toString form and is turned back into a SenderType by
            // SenderType.parse.
            msg.setSenderType(SenderType.parse(in.readString()));
            msg.setMemberType(in.readInt());
            return msg;
        }

        // Required by Parcelable for typed arrays; the array's elements start as null.
        @Override
        public ImMessage[] newArray(int size) {
            return new ImMessage[size];
        }
    };
    /**
     * Strings default to empty and numbers to zero. The direction is the exception, defaulting to 1, and
     * the sender type defaults to buyer.
     */
    private String externalData = "";
    private String fileName = "";
    private long fileSize = 0;
    private String localPath = "";
    private String localVoicePath = "";
    private int memberType = 0;
    private String nickname = "";
    private String packetId = "";
    private int dialogType = 0;
    private String remoteUrl = "";
    private String remoteVoiceUrl = "";
    private SenderType senderType = SenderType.buyer;
    private String sessionId = "";
    private int direction = 1;
    private String storeId = "";
    private String storeName = "";
    private String senderName = "";
    private String tag = "";
    private String text = "";
    private String thumbUrl = "";
    private long timestamp = 0;
    private String toUser = "";
    private int type = 0;
    private int sendState = 0;
    private String trackingCode = "";
    private long voiceLength = 0;

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setDirection(int direction2) {
        this.direction = direction2;
    }

    public void setTimestamp(long timestamp2) {
        this.timestamp = timestamp2;
    }

    public void setSenderType(SenderType senderType2) {
        this.senderType = senderType2;
    }

    public SenderType getSenderType() {
        return this.senderType;
    }

    public void setTrackingCode(String tc) {
        this.trackingCode = tc;
    }

    public int getDirection() {
        return this.direction;
    }

    public void setDialogType(int dialogType2) {
        this.dialogType = dialogType2;
    }

    public void setFileSize(long voiceSize) {
        this.fileSize = voiceSize;
    }

    public void setExternalData(String externalData2) {
        this.externalData = externalData2;
    }

    public int getDialogType() {
        return this.dialogType;
    }

    public void setMemberType(int memberType2) {
        this.memberType = memberType2;
    }

    public void setVoiceLength(long voiceLength2) {
        this.voiceLength = voiceLength2;
    }

    public void setFileName(String fileName2) {
        this.fileName = fileName2;
    }

    public String getExternalData() {
        return this.externalData;
    }

    public void setSendState(int sendState2) {
        this.sendState = sendState2;
    }

    public void setNickname(String nickname2) {
        this.nickname = nickname2;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setType(int type2) {
        this.type = type2;
    }

    public void setTag(String tag2) {
        this.tag = tag2;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setSessionId(String sessionId2) {
        this.sessionId = sessionId2;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setToUser(String user) {
        this.toUser = user;
    }

    public String getToUser() {
        return this.toUser;
    }

    public void setLocalPath(String localPath2) {
        this.localPath = localPath2;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalVoicePath(String localVoicePath2) {
        this.localVoicePath = localVoicePath2;
    }

    public String getLocalVoicePath() {
        return this.localVoicePath;
    }

    public void setText(String text2) {
        this.text = text2;
    }

    public String getText() {
        return this.text;
    }

    public void setPacketId(String packetId2) {
        this.packetId = packetId2;
    }

    public String getPacketId() {
        return this.packetId;
    }

    public void setRemoteUrl(String remoteImgUrl) {
        this.remoteUrl = remoteImgUrl;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public void setRemoteVoiceUrl(String remoteVoiceUrl2) {
        this.remoteVoiceUrl = remoteVoiceUrl2;
    }

    public String getRemoteVoiceUrl() {
        return this.remoteVoiceUrl;
    }

    public void setSenderName(String senderName2) {
        this.senderName = senderName2;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public void setStoreId(String storeId2) {
        this.storeId = storeId2;
    }

    public void setStoreName(String storeName2) {
        this.storeName = storeName2;
    }

    public int getSendState() {
        return this.sendState;
    }

    public void setThumbUrl(String thumbUrl2) {
        this.thumbUrl = thumbUrl2;
    }

    public String getStoreId() {
        return this.storeId;
    }

    public String getStoreName() {
        return this.storeName;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public String getNickname() {
        return this.nickname;
    }

    /**
     * Prefers the thumbnail: a thumbUrl of "t" gives "t". A null or empty thumbUrl falls back to
     * remoteUrl, which may itself be empty.
     */
    public String getDisplayUrl() {
        if (!TextUtils.isEmpty(this.thumbUrl)) {
            return this.thumbUrl;
        }
        return this.remoteUrl;
    }

    public int getType() {
        return this.type;
    }

    public long getVoiceLength() {
        return this.voiceLength;
    }

    /**
     * Starts with the declared defaults; CREATOR then fills the fields one setter at a time.
     */
    public ImMessage() {
    }

    /**
     * The keys here differ from the ones the JSONObject constructor reads; for example, text is
     * written under "text" but read from "message". This output therefore does not round-trip
     * through that constructor.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("packetId", this.packetId);
            json.put("type", this.type);
            json.put("text", this.text);
            json.put("remote_url", this.remoteUrl);
            json.put("thumb_url", this.thumbUrl);
            json.put("voice_url", this.remoteVoiceUrl);
            json.put("voice_len", this.voiceLength);
            json.put("file_size", this.fileSize);
            json.put("external_data", this.externalData);
            json.put("store_id", this.storeId);
            json.put("store_name", this.storeName);
            json.put("sender_name", this.senderName);
            json.put("sender_type", this.senderType);
            // The sender comes from the AppSettings singleton's username, not from any field of
            // this message.
            json.put("from", AppSettings.getInstance().getUsername());
            // toUser passes through MediaUtils.stripAfterAt before it is written.
            json.put("to", MediaUtils.stripAfterAt(this.toUser));
            json.put("member_type", this.memberType);
        } catch (JSONException e) {
            // A JSONException stops the remaining puts, but the keys already added are still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * isNull is true both for absent keys and for JSON null, and either case leaves the declared
     * default in place. If a getter throws, for example on a non-numeric "type", the remaining
     * keys are skipped and keep their defaults.
     */
    public ImMessage(JSONObject json) {
        try {
            if (!json.isNull("message")) {
                this.text = json.getString("message");
            }
            if (!json.isNull("type")) {
                this.type = json.getInt("type");
            }
            if (!json.isNull("external_data")) {
                this.externalData = json.getString("external_data");
            }
            // localPath is read here even though toNoticeJson never writes it. After a round trip
            // it keeps its default unless the source JSON supplied it.
            if (!json.isNull("localPath")) {
                this.localPath = json.getString("localPath");
            }
            if (!json.isNull("remoteUrl")) {
                this.remoteUrl = json.getString("remoteUrl");
            }
            if (!json.isNull("localVoicePath")) {
                this.localVoicePath = json.getString("localVoicePath");
            }
            if (!json.isNull("voiceLength")) {
                this.voiceLength = json.getLong("voiceLength");
            }
            if (!json.isNull("remoteVoiceUrl")) {
                this.remoteVoiceUrl = json.getString("remoteVoiceUrl");
            }
            if (!json.isNull("thumbUrl")) {
                this.thumbUrl = json.getString("thumbUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order here defines the wire layout that CREATOR reads back. The sender type is written
     * through toString, so it must not be null when a message is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeString(this.toUser);
        dest.writeInt(this.type);
        dest.writeString(this.text);
        dest.writeString(this.nickname);
        dest.writeInt(this.direction);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sendState);
        dest.writeInt(this.dialogType);
        dest.writeString(this.packetId);
        dest.writeString(this.localPath);
        dest.writeString(this.localVoicePath);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.remoteUrl);
        dest.writeString(this.remoteVoiceUrl);
        dest.writeLong(this.fileSize);
        dest.writeString(this.fileName);
        dest.writeLong(this.voiceLength);
        dest.writeString(this.tag);
        dest.writeString(this.trackingCode);
        dest.writeString(this.externalData);
        dest.writeString(this.storeId);
        dest.writeString(this.storeName);
        dest.writeString(this.senderName);
        dest.writeString(this.senderType.toString());
        dest.writeInt(this.memberType);
    }

    /**
     * Writes the keys the JSONObject constructor reads, except localPath, so type, text,
     * remoteUrl, externalData, localVoicePath, voiceLength, remoteVoiceUrl and thumbUrl survive a
     * round trip.
     */
    public String toNoticeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type);
            json.put("message", this.text);
            json.put("remoteUrl", this.remoteUrl);
            json.put("external_data", this.externalData);
            json.put("localVoicePath", this.localVoicePath);
            json.put("voiceLength", this.voiceLength);
            json.put("remoteVoiceUrl", this.remoteVoiceUrl);
            json.put("thumbUrl", this.thumbUrl);
        } catch (JSONException e) {
            // As in toJson, a failure keeps only the keys that were already put.
            e.printStackTrace();
        }
        return json.toString();
    }
}
