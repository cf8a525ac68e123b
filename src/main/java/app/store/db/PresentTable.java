/*
 * Converts Present objects to and from rows of a local table. toContentValues keys each value by
 * the column names in columns. fromCursor reads a row by index, so the cursor must carry those
 * columns in the array's order. Both methods must change together whenever a column is added.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Present;

public final class PresentTable implements BaseColumns {
    /**
     * Several column names differ from the model's fields, such as descript for description, purl
     * for pictureUrl and pnum for pointNum, so match columns by this array and not by field names.
     */
    public static final String[] columns = new String[] {
            _ID, "present_id", "name", "descript", "purl",
            "score", "num", "type", "store_id", "pnum",
            "commom_num", "commom_switch", "prize_switch", "hnum", "cnum",
            "chnum", "coupons_id", "day", "lowest_grade"
    };

    public static ContentValues toContentValues(Present present) {
        ContentValues values = new ContentValues();

        values.put("present_id", present.presentId);
        values.put("name", present.name);
        values.put("descript", present.description);
        values.put("purl", present.pictureUrl);
        values.put("score", present.score);
        values.put("num", present.num);
        values.put("type", present.type);
        values.put("store_id", present.storeId);
        values.put("pnum", present.pointNum);
        values.put("commom_num", present.commonNum);
        values.put("commom_switch", present.commonSwitch);
        values.put("prize_switch", present.prizeSwitch);
        // hnum, cnum and chnum hold hitNum, cashNum and changeNum, which are read back at indexes
        // 13 to 15.
        values.put("hnum", present.hitNum);
        values.put("cnum", present.cashNum);
        values.put("chnum", present.changeNum);
        values.put("coupons_id", present.couponsId);
        values.put("day", present.day);
        values.put("lowest_grade", present.lowestGrade);

        return values;
    }

    public static Present fromCursor(Cursor cursor) {
        Present present = new Present();

        // Start after _ID. With 19 columns, lowestGrade is the last read, at index 18, and every
        // field from score onward is read as an int.
        int i = 1;
        present.presentId = cursor.getInt(i++);
        present.name = cursor.getString(i++);
        present.description = cursor.getString(i++);
        present.pictureUrl = cursor.getString(i++);
        present.score = cursor.getInt(i++);
        present.num = cursor.getInt(i++);
        present.type = cursor.getInt(i++);
        present.storeId = cursor.getInt(i++);
        present.pointNum = cursor.getInt(i++);
        present.commonNum = cursor.getInt(i++);
        present.commonSwitch = cursor.getInt(i++);
        present.prizeSwitch = cursor.getInt(i++);
        present.hitNum = cursor.getInt(i++);
        present.cashNum = cursor.getInt(i++);
        present.changeNum = cursor.getInt(i++);
        present.couponsId = cursor.getInt(i++);
        present.day = cursor.getInt(i++);
        present.lowestGrade = cursor.getInt(i);

        return present;
    }
}
