package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.MemberLocation;

/**
 * 成员位置表.
 */
public final class ChangeMemberColumns implements BaseColumns {
    /** 列名 */
    public static final String[] columns = { _ID, "member_id", "position", "longitude", "latitude", "last_login_date",
            "nettype" };

    /**
     * Converts the MemberLocation object into a ContentValues object suitable for putting
     * into a SQLiteDatabase.
     * 
     * @param member The MemberLocation object to convert
     * @return The ContentValues object that can be broken out into key/value
     *         pairs
     */
    public static ContentValues toContentValues(MemberLocation member) {
        // member_id is unique in the table, so inserting a second row for the same member fails
        // unless the caller replaces or updates instead.
        ContentValues values = new ContentValues();

        values.put(columns[1], member.memberId);
        values.put(columns[2], member.position);
        values.put(columns[3], member.longitude);
        values.put(columns[4], member.latitude);
        values.put(columns[5], member.lastLoginDate);
        values.put(columns[6], member.netType);

        return values;
    }

    /**
     * Reads by position: query with columns as projection so that index 0 is _ID and index 1 is
     * member_id.
     */
    public static MemberLocation fromCursor(Cursor cursor) {
        MemberLocation member = new MemberLocation();
        member.memberId = cursor.getInt(1);
        member.position = cursor.getString(2);
        member.longitude = cursor.getDouble(3);
        member.latitude = cursor.getDouble(4);
        member.lastLoginDate = cursor.getInt(5);
        member.netType = cursor.getInt(6);
        return member;
    }
}
