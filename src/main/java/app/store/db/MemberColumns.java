/*
 * Maps MemberInfo profiles to and from rows of a member table. toContentValues writes by column
 * name, and fromCursor reads by position following the columns array. The member id is written
 * only when it is not negative.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.MemberInfo;

public final class MemberColumns implements BaseColumns{
    /**
     * Order is read positionally; e.g. bindtel is last at index 12, which is where fromCursor
     * reads bindTel.
     */
    public static final String[] columns = new String[]{
            _ID,
            "member_id",
            "member_name",
            "member_nickname",
            "member_truename",
            "member_avatar",
            "member_sex",
            "member_birthday",
            "member_email",
            "member_tel",
            "member_address",
            "member_gdtel",
            "bindtel",
    };

    public static ContentValues toContentValues(MemberInfo member) {
        ContentValues values = new ContentValues();

        // A negative id, such as -1, produces no member_id key, so an update built from these
        // values leaves the stored id alone and an insert gets the column's default; zero and
        // above are written as given.
        if(member.memberId >= 0) {
            values.put("member_id", member.memberId);
        }
        values.put("member_name", member.memberName);
        values.put("member_nickname", member.memberNickname);
        values.put("member_truename", member.memberRealName);

        values.put("member_avatar", member.memberAvatar);
        values.put("member_sex", member.memberSex);
        values.put("member_birthday", member.memberBirthday);
        values.put("member_email", member.memberEmail);
        values.put("member_tel", member.memberTel);
        values.put("member_address", member.memberAddress);
        values.put("member_gdtel", member.memberLandline);
        values.put("bindtel",member.bindTel);
        return values;
    }

    /**
     * The cursor must already sit on a row of a query using columns; sex is the only int besides
     * the id, read at index 6, while the birthday at index 7 is read as a string.
     */
    public static MemberInfo fromCursor(Cursor cursor) {
        MemberInfo member = new MemberInfo();

        member.memberId = cursor.getInt(1);
        member.memberName = cursor.getString(2);
        member.memberNickname = cursor.getString(3);
        member.memberRealName = cursor.getString(4);
        member.memberAvatar = cursor.getString(5);
        member.memberSex = cursor.getInt(6);
        member.memberBirthday = cursor.getString(7);
        member.memberEmail = cursor.getString(8);
        member.memberTel = cursor.getString(9);
        member.memberAddress = cursor.getString(10);
        member.memberLandline = cursor.getString(11); //座机电话
        member.bindTel = cursor.getString(12);
        return member;
    }
}
