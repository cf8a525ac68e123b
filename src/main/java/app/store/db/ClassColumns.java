package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.GoodsCategory;

/**
 * 商品分类表
 * 
 * @see app.model2.GoodsCategory
 */
public final class ClassColumns implements BaseColumns {
    static {
        // This array is local to the static block and discarded after it runs, so the class offers
        // no columns field. Its order still matches the positions fromCursor expects.
        String[] columns = { _ID, "gc_mb_id", "gc_mb_parent_id", "gc_parent_id", "gc_mb_sort", "isdelete",
                "gc_name", "gc_id", "store_id", "layer", };
    }

    /**
     * Converts the GoodsCategory object into a ContentValues object suitable for
     * putting into a SQLiteDatabase.
     * 
     * @param category The GoodsCategory object to convert
     * @return The ContentValues object that can be broken out into key/value
     *         pairs
     */
    public static ContentValues toContentValues(GoodsCategory category) {
        ContentValues values = new ContentValues();
        values.put("gc_mb_id", category.memberId);
        values.put("gc_mb_parent_id", category.memberParentId);
        values.put("gc_parent_id", category.parentId);
        values.put("gc_mb_sort", category.sort);
        values.put("isdelete", category.deleted);
        values.put("gc_name", category.name);
        values.put("gc_id", category.id);
        values.put("store_id", category.storeId);
        values.put("layer", category.depth);
        return values;
    }

    /**
     * The query must select the table's columns in table order with _id first, since index 1 is
     * read as gc_mb_id and so on up to index 9 as layer.
     */
    public static GoodsCategory fromCursor(Cursor cursor) {
        GoodsCategory seller = new GoodsCategory();
        seller.memberId = cursor.getInt(1);
        seller.memberParentId = cursor.getInt(2);
        seller.parentId = cursor.getInt(3);
        seller.sort = cursor.getInt(4);
        seller.deleted = cursor.getInt(5);
        seller.name = cursor.getString(6);
        seller.id = cursor.getInt(7);
        seller.storeId = cursor.getInt(8);
        seller.depth = cursor.getInt(9);
        return seller;
    }
}
