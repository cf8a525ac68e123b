/*
 * Converts between Member objects and rows of the store member table. toContentValues puts every
 * field except the row id under its column name, for an insert or update. fromCursor reads the
 * same eighteen fields back by position, so the cursor's columns must come in the order of
 * columns, for example from a query that passes that array. Changing a field means editing both
 * methods and the array together.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Member;

/** Row mapping of the storemember table (a member's store-side data) to {@link Member}. */
public final class StoreMemberMapper implements BaseColumns {
    /**
     * Index 0 is _ID, and fromCursor reads 1 through 18 in this order, so longitude is 17 and
     * latitude 18.
     */
    public static final String[] columns = new String[]{
            _ID,
            "member_id",
            "othername",
            "othertel",
            "remarks",
            "remarks_pic",
            "local_pic",
            "register_date",
            "sum_score",
            "level",
            "shield",
            "isdelete",
            "confirm",
            "confirm_info",
            "balance",
            "group_id",
            "address",
            "longitude",
            "latitude",
    };

    public static ContentValues toContentValues(Member member) {
        ContentValues values = new ContentValues();
        values.put("member_id", member.memberId);
        values.put("othername", member.otherName);
        values.put("othertel", member.otherTel);
        values.put("remarks", member.remarks);
        values.put("remarks_pic", member.remarksPic);
        values.put("local_pic", member.localPic);
        values.put("register_date", member.registerDate);
        values.put("sum_score", member.sumScore);
        values.put("level", member.level);
        values.put("shield", member.shield);
        // Column and field names differ here (isdelete and isDeleted, confirm and confirmed), and
        // the column name is what the table knows.
        values.put("isdelete", member.isDeleted);
        values.put("confirm", member.confirmed);
        values.put("confirm_info", member.confirmInfo);
        values.put("balance", member.balance);
        values.put("group_id", member.groupId);
        values.put("address", member.address);
        values.put("longitude", member.longitude);
        values.put("latitude", member.latitude);
        return values;
    }

    /** Reads by position in columns (index 0, _ID, is skipped). */
    public static Member fromCursor(Cursor c) {
        Member member = new Member();
        member.memberId = c.getInt(1);
        member.otherName = c.getString(2);
        member.otherTel = c.getString(3);
        member.remarks = c.getString(4);
        member.remarksPic = c.getString(5);
        member.localPic = c.getString(6);
        member.registerDate = c.getInt(7);
        member.sumScore = c.getInt(8);
        member.level = c.getInt(9);
        member.shield = c.getInt(10);
        member.isDeleted = c.getInt(11);
        member.confirmed = c.getInt(12);
        member.confirmInfo = c.getString(13);
        // balance, longitude and latitude are the only columns read as doubles. Reading them with
        // getInt would drop the fraction.
        member.balance = c.getDouble(14);
        member.groupId = c.getInt(15);
        member.address = c.getString(16);
        member.longitude = c.getDouble(17);
        member.latitude = c.getDouble(18);
        return member;
    }
}
