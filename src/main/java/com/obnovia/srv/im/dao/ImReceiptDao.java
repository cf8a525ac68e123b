package com.obnovia.srv.im.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnovia.srv.messaging.ImMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receipts of chat messages in the message store ({@link ImDatabase}): which packets were
 * received, the send state of sent ones (status column: 4 sent, 3 failed, 2 read by the peer).
 */
public class ImReceiptDao {
    private static final ImReceiptDao instance = new ImReceiptDao();

    public static ImReceiptDao getInstance() {
        return instance;
    }

    /** True when a packet with this id from this peer is already stored. */
    public boolean isReceived(String packetId, String from) {
        SQLiteDatabase db = ImDatabase.getInstance().db();
        if (db == null) {
            return false;
        }
        Cursor c = db.rawQuery("SELECT _id FROM message WHERE pid = ? AND jid = ? AND direction = 0",
                new String[]{packetId, from});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The messages sent to {@code peer} that it has not read yet (sent, not marked read). */
    public List<ImMessage> getMessagesFrom(String peer) {
        List<ImMessage> list = new ArrayList<>();
        SQLiteDatabase db = ImDatabase.getInstance().db();
        if (db == null) {
            return list;
        }
        Cursor c = db.query("message", null, "jid = ? AND direction = 1 AND status = 4",
                new String[]{peer}, null, null, "date ASC");
        try {
            while (c.moveToNext()) {
                list.add(ImDatabase.fromCursor(c, new ImMessage()));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Sets the state of the message sent as {@code packetId}; true when a row changed. */
    public boolean updateStatus(String packetId, int status) {
        SQLiteDatabase db = ImDatabase.getInstance().db();
        if (db == null) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put("status", status);
        return db.update("message", v, "pid = ?", new String[]{packetId}) > 0;
    }

    /** Records the packet id and send state of message {@code sessionId} after a send. */
    public void updateReceipt(String sessionId, String packetId, int status) {
        SQLiteDatabase db = ImDatabase.getInstance().db();
        if (db == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("pid", packetId);
        v.put("status", status);
        db.update("message", v, "_id = ?", new String[]{sessionId});
    }

    /** Stores a message; false when there is no database or it is already stored. */
    public boolean insertMessage(ImMessage message) {
        return ImDatabase.getInstance().insertMessage(message);
    }
}
