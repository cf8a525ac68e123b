/*
 * Stores and loads chat messages in the logged-in user's message table. init records the
 * application context and sets up MessageDatabaseHelper, and each query then goes through db(),
 * which asks the helper for the current database. When there is none, every method returns false,
 * null or nothing. toValues and fromCursor are the two halves of the row mapping and must name the
 * same columns; ImReceiptDao reuses db() and fromCursor through package access.
 */
package com.obnovia.srv.im.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.db.MessageDatabaseHelper;
import com.obnovia.srv.im.upload.UploadTask;
import com.obnovia.srv.messaging.ImMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat messages of the logged-in user (table "message" of {@link MessageDatabaseHelper}),
 * keyed by the message's session uuid (_id). Column mapping: direction = ImMessage direction (0
 * received, 1 sent), status = send state (ImMessage sendState: 4 sent, 3 failed, 2 read, 101/102
 * transferring/done), dialog_type = dialogType (1 group chat), fail_reason = fileName.
 */
public class ImDatabase {
    /**
     * Shared singleton; getInstance creates it lazily without a context, so appContext stays null
     * until init runs with one.
     */
    private static ImDatabase instance;
    private static Context appContext;

    /** Remembers the context the per-user database is opened with. */
    public ImDatabase(Context context) {
        // The object built here is not the singleton, but both read the same static context, so
        // either reaches the same database.
        init(context);
    }

    public static synchronized void init(Context context) {
        if (context != null) {
            // Keeps the application context when one exists so the static field does not retain a
            // passed Activity; otherwise keeps the context given.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            MessageDatabaseHelper.init(appContext);
        }
        // The singleton is created even for a null context, which leaves any earlier context in
        // place.
        if (instance == null) {
            instance = new ImDatabase();
        }
    }

    private ImDatabase() {
    }

    public static synchronized ImDatabase getInstance() {
        if (instance == null) {
            instance = new ImDatabase();
        }
        return instance;
    }

    /** The current user's database, or null when nobody is logged in. */
    SQLiteDatabase db() {
        // The helper is looked up on every call rather than cached, so each query uses whatever
        // database it holds at that moment.
        MessageDatabaseHelper helper = MessageDatabaseHelper.getInstance(appContext);
        return helper == null ? null : helper.getSQLiteDatabase();
    }

    /**
     * _id is the session id, so there is one row per session. getSenderType() must not be null
     * since name() is called on it, and that name is what SenderType.parse reads back in
     * fromCursor.
     */
    static ContentValues toValues(ImMessage m) {
        ContentValues v = new ContentValues();
        v.put("_id", m.getSessionId());
        v.put("date", m.getTimestamp());
        v.put("direction", m.getDirection());
        v.put("jid", m.getToUser());
        v.put("message", m.getText());
        v.put("status", m.getSendState());
        v.put("msg_type", m.getType());
        v.put("dialog_type", m.getDialogType());
        v.put("groupchat_sender", m.getNickname());
        v.put("local_path", m.getLocalPath());
        v.put("thumb_url", m.getThumbUrl());
        v.put("remote_url", m.getRemoteUrl());
        v.put("voice_url", m.getRemoteVoiceUrl());
        v.put("fail_reason", m.getFileName());
        v.put("file_size", m.getFileSize());
        v.put("voice_length", m.getVoiceLength());
        v.put("voice_local_path", m.getLocalVoicePath());
        v.put("external_data", m.getExternalData());
        v.put("store_id", m.getStoreId());
        v.put("store_name", m.getStoreName());
        v.put("sender_name", m.getSenderName());
        v.put("sender_type", m.getSenderType().name());
        v.put("pid", m.getPacketId());
        return v;
    }

    /**
     * A NULL column reads as "", so loaded text fields are never null; a column missing from the
     * cursor throws IllegalArgumentException.
     */
    private static String str(Cursor c, String col) {
        String s = c.getString(c.getColumnIndexOrThrow(col));
        return s == null ? "" : s;
    }

    /**
     * Fills a caller-supplied object and returns it, so subclasses such as UploadTask get the same
     * mapping.
     */
    static <T extends ImMessage> T fromCursor(Cursor c, T m) {
        m.setSessionId(str(c, "_id"));
        m.setTimestamp(c.getLong(c.getColumnIndexOrThrow("date")));
        m.setDirection(c.getInt(c.getColumnIndexOrThrow("direction")));
        m.setToUser(str(c, "jid"));
        m.setText(str(c, "message"));
        m.setSendState(c.getInt(c.getColumnIndexOrThrow("status")));
        m.setType(c.getInt(c.getColumnIndexOrThrow("msg_type")));
        m.setDialogType(c.getInt(c.getColumnIndexOrThrow("dialog_type")));
        m.setNickname(str(c, "groupchat_sender"));
        m.setLocalPath(str(c, "local_path"));
        m.setThumbUrl(str(c, "thumb_url"));
        m.setRemoteUrl(str(c, "remote_url"));
        m.setRemoteVoiceUrl(str(c, "voice_url"));
        m.setFileName(str(c, "fail_reason"));
        m.setFileSize(c.getLong(c.getColumnIndexOrThrow("file_size")));
        m.setVoiceLength(c.getLong(c.getColumnIndexOrThrow("voice_length")));
        m.setLocalVoicePath(str(c, "voice_local_path"));
        m.setExternalData(str(c, "external_data"));
        m.setStoreId(str(c, "store_id"));
        m.setStoreName(str(c, "store_name"));
        m.setSenderName(str(c, "sender_name"));
        m.setSenderType(BizMessageBody.SenderType.parse(str(c, "sender_type")));
        m.setPacketId(str(c, "pid"));
        return m;
    }

    /** Stores a message; false when there is no database or the session id is already stored. */
    public boolean insertMessage(ImMessage message) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        // The second argument only matters for empty values, which toValues never produces; insert
        // reports failure as -1 rather than throwing.
        return db.insert("message", "date", toValues(message)) != -1;
    }

    /** The conversation with {@code jid}, oldest first; null when there is no database. */
    public List<ImMessage> loadMessages(String jid) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        List<ImMessage> list = new ArrayList<>();
        Cursor c = db.query("message", null, "jid = ?", new String[]{jid}, null, null, "date ASC");
        // Closing in finally releases the cursor even when a row fails to map.
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c, new ImMessage()));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * True only when at least one row matched uuid; an unknown uuid or no database gives false.
     */
    public boolean update(String uuid, ContentValues values) {
        SQLiteDatabase db = db();
        return db != null && db.update("message", values, "_id = ?", new String[]{uuid}) > 0;
    }

    /** Sets the send state of message {@code uuid}. */
    public boolean updateStatus(String uuid, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        return update(uuid, v);
    }

    /** The stored message {@code uuid} as a transfer task, or null. */
    public UploadTask findTask(String uuid) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        Cursor c = db.query("message", null, "_id = ?", new String[]{uuid}, null, null, null);
        try {
            // Only the first matching row is mapped; no row gives null.
            return c.moveToFirst() ? fromCursor(c, new UploadTask()) : null;
        } finally {
            c.close();
        }
    }
}
