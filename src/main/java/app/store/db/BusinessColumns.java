/*
 * Maps a StoreItem to and from a row of the business table in BizDbHelper. toContentValues takes
 * each key from the columns array by index and leaves out _ID so SQLite assigns it. fromCursor
 * reads the same positions, so the query's projection must be this array in this order.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.StoreItem;

public final class BusinessColumns implements BaseColumns {
    /** 列名 */
    public static final String[] columns = { _ID, "id", "state", "store_id", "name", "create_time", "detail", "edit_time", "img",
            "sort", "is_delete", "auto_reply", };

    /**
     * Converts the StoreItem object into a ContentValues object suitable for
     * putting into a SQLiteDatabase.
     * 
     * @param store The StoreItem object to convert
     * @return The ContentValues object that can be broken out into key/value
     *         pairs
     */
    public static ContentValues toContentValues(StoreItem store) {
        ContentValues values = new ContentValues();

        // Keys come from columns[1] through columns[11], so reordering the array changes which
        // column each field is written to.
        values.put(columns[1], store.id);
        values.put(columns[2], store.state);
        values.put(columns[3], store.storeId);
        values.put(columns[4], store.name);
        values.put(columns[5], store.createTime);
        values.put(columns[6], store.detail);
        values.put(columns[7], store.editTime);
        values.put(columns[8], store.image);
        values.put(columns[9], store.sort);
        values.put(columns[10], store.deleteFlag);
        values.put(columns[11], store.autoReply);
        return values;
    }

    /**
     * Reads the current row without moving the cursor. sort is read as a double, matching the
     * table's double column, and index 0 (_ID) is skipped.
     */
    public static StoreItem fromCursor(Cursor cursor) {
        StoreItem store = new StoreItem();
        store.id = cursor.getInt(1);
        store.state = cursor.getInt(2);
        store.storeId = cursor.getInt(3);
        store.name = cursor.getString(4);
        store.createTime = cursor.getInt(5);
        store.detail = cursor.getString(6);
        store.editTime = cursor.getInt(7);
        store.image = cursor.getString(8);
        store.sort = cursor.getDouble(9);
        store.deleteFlag = cursor.getInt(10);
        store.autoReply = cursor.getString(11);
        return store;
    }
}
