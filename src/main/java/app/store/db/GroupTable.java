/*
 * Maps StoreGroup objects to and from rows of a local table: toContentValues builds the values for
 * a write, and fromCursor rebuilds a group from a row by position in the order of columns.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.StoreGroup;

public final class GroupTable implements BaseColumns {
    public static final String columns[] = new String[] {
            _ID, "group_id", "store_id", "group_name", "discount"
    };

    public static ContentValues toContentValues(StoreGroup group) {
        ContentValues values = new ContentValues();

        values.put("group_id", group.groupId);
        values.put("store_id", group.storeId);
        values.put("group_name", group.groupName);
        values.put("discount", group.discount);

        return values;
    }

    public static StoreGroup fromCursor(Cursor cursor) {
        StoreGroup group = new StoreGroup();

        // Index 0 holds _ID, which the model does not take, so reading starts at 1 and discount is
        // the last read, at 4.
        int i = 1;
        group.groupId = cursor.getInt(i++);
        group.storeId = cursor.getInt(i++);
        group.groupName = cursor.getString(i++);
        group.discount = cursor.getDouble(i);

        return group;
    }
}
