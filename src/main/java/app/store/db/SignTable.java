/*
 * Maps SignRecord objects to and from rows of a local table: toContentValues builds the values for
 * a write, and fromCursor reads a row back by position in the order of columns.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.SignRecord;

public final class SignTable implements BaseColumns {
    public static final String[] columns = new String[] {
            _ID, "sign_id", "store_id", "member_id", "member_name",
            "sign_type", "sign_score", "sign_time"
    };

    public static ContentValues toContentValues(SignRecord sign) {
        ContentValues values = new ContentValues();

        values.put("sign_id", sign.signId);
        values.put("store_id", sign.storeId);
        values.put("member_id", sign.memberId);
        values.put("member_name", sign.memberName);
        values.put("sign_type", sign.signType);
        // The model's score field is stored under sign_score.
        values.put("sign_score", sign.score);
        values.put("sign_time", sign.signTime);

        return values;
    }

    public static SignRecord fromCursor(Cursor cursor) {
        SignRecord sign = new SignRecord();

        // Skip _ID at 0. signTime is the last column, read at 7, and every field except memberName
        // is read as an int.
        int i = 1;

        sign.signId = cursor.getInt(i++);
        sign.storeId = cursor.getInt(i++);
        sign.memberId = cursor.getInt(i++);
        sign.memberName = cursor.getString(i++);
        sign.signType = cursor.getInt(i++);
        sign.score = cursor.getInt(i++);
        sign.signTime = cursor.getInt(i++);

        return sign;
    }
}
