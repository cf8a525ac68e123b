/*
 * Maps Seller objects to and from rows of a local table. toContentValues keys each value by the
 * names in columns, and fromCursor reads a row back by position, so the two methods and the array
 * must list the same columns in the same order.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Seller;

public final class SellerMemberTable implements BaseColumns {
    /**
     * After _ID at 0, mall sits at index 19, the 20th and last entry.
     */
    public static final String[] columns = new String[] {
            _ID, "seller_id", "seller_name", "member_id", "member_name",
            "member_nickname", "member_avatar", "member_sex", "member_tel",
            "seller_role", "isserver", "member_truename", "is_admin",
            "member_gdtel", "member_birthday", "allow_order", "allow_store",
            "is_consult", "description", "mall"
    };

    public static ContentValues toContentValues(Seller seller) {
        ContentValues values = new ContentValues();

        values.put("seller_id", seller.sellerId);
        values.put("seller_name", seller.sellerName);
        values.put("member_id", seller.memberId);
        values.put("member_name", seller.memberName);
        values.put("member_nickname", seller.memberNickname);
        values.put("member_avatar", seller.memberAvatar);
        values.put("member_sex", seller.memberSex);
        values.put("member_tel", seller.memberTel);
        values.put("seller_role", seller.sellerRole);
        values.put("isserver", seller.isServer);
        // memberRealName is stored as member_truename and memberLandline as member_gdtel, so look
        // these up by their column names, not their field names.
        values.put("member_truename", seller.memberRealName);
        values.put("is_admin", seller.isAdmin);
        values.put("member_gdtel", seller.memberLandline);
        values.put("member_birthday", seller.memberBirthday);
        values.put("allow_order", seller.allowOrder);
        values.put("allow_store", seller.allowStore);
        values.put("is_consult", seller.isConsult);
        values.put("description", seller.description);
        values.put("mall", seller.mall);

        return values;
    }

    public static Seller fromCursor(Cursor cursor) {
        Seller seller = new Seller();

        // Reading starts at 1 to skip _ID. Each getter advances the index once, so fields must
        // appear here in exactly the order of the array.
        int i = 1;
        seller.sellerId = cursor.getInt(i++);
        seller.sellerName = cursor.getString(i++);
        seller.memberId = cursor.getInt(i++);
        seller.memberName = cursor.getString(i++);
        seller.memberNickname = cursor.getString(i++);
        seller.memberAvatar = cursor.getString(i++);
        seller.memberSex = cursor.getInt(i++);
        seller.memberTel = cursor.getString(i++);
        // The getter at each index follows the field's type: sellerRole, memberBirthday and
        // description are strings, while flags such as isServer, isAdmin and allowOrder are ints.
        seller.sellerRole = cursor.getString(i++);
        seller.isServer = cursor.getInt(i++);
        seller.memberRealName = cursor.getString(i++);
        seller.isAdmin = cursor.getInt(i++);
        seller.memberLandline = cursor.getString(i++);
        seller.memberBirthday = cursor.getString(i++);
        seller.allowOrder = cursor.getInt(i++);
        seller.allowStore = cursor.getInt(i++);
        seller.isConsult = cursor.getInt(i++);
        seller.description = cursor.getString(i++);
        seller.mall = cursor.getInt(i);

        return seller;
    }
}
