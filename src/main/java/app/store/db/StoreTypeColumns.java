/*
 * Converts StoreType categories to and from rows of a store-type table, writing by name and
 * reading by position in the order of columns.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.StoreType;

public final class StoreTypeColumns implements BaseColumns {
    /**
     * id at index 1 is the type's own id, separate from the _ID row key at index 0.
     */
    public static final String[] columns = new String[]{
            _ID,
            "id",
            "store_type_name",
            "store_parenttype_id",
            "mixture",
    };


    public static ContentValues toContentValues(StoreType storeType) {
        ContentValues values = new ContentValues();

        values.put("id", storeType.id);
        values.put("store_type_name", storeType.typeName);
        values.put("store_parenttype_id", storeType.parentTypeId);
        values.put("mixture", storeType.mixture);

        return values;
    }

    /**
     * Reads indexes 1 to 4 in the order of columns, so the parent type id comes from index 3 and
     * mixture from index 4.
     */
    public static StoreType fromCursor(Cursor c){
        StoreType storeType = new StoreType();
        storeType.id = c.getInt(1);
        storeType.typeName = c.getString(2);
        storeType.parentTypeId = c.getInt(3);
        storeType.mixture = c.getInt(4);
        return storeType;
    }
}
