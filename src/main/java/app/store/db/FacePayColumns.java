/*
 * Converts PayRecord payment entries to and from rows of a face-pay table. toContentValues fills
 * columns by name, and fromCursor reads them back by position in the order of the columns array.
 * Money fields travel as doubles, and flags and times travel as ints.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.PayRecord;

public class FacePayColumns implements BaseColumns {
    /**
     * Position here equals the read index in fromCursor; the last name, PS at index 15, holds the
     * record's remark.
     */
    public static final String[] columns = new String[]{
            _ID,
            "facepay_id",
            "store_id",
            "buyer_id",
            "paymoney",
            "allmoney",
            "discount",
            "pay_type",
            "pay_name",
            "pay_id",
            "pay_success",
            "create_time",

            "usecoupons",
            "coupons_info",
            "member_name",
            "PS",
    };

    /**
     * record.id goes into facepay_id, not _ID, so the row key and the payment id are separate
     * values.
     */
    public static ContentValues toContentValues(PayRecord record) {
        ContentValues values = new ContentValues();
        values.put("facepay_id", record.id);
        values.put("store_id", record.storeId);
        values.put("buyer_id", record.buyerId);
        values.put("paymoney", record.payMoney);
        values.put("allmoney", record.allMoney);
        values.put("discount", record.discount);
        values.put("pay_type", record.payType);
        values.put("pay_name", record.payName);
        values.put("pay_id", record.payId);
        values.put("pay_success", record.paySuccess);
        values.put("create_time", record.createTime);
        values.put("usecoupons", record.useCoupons);
        values.put("coupons_info", record.couponsInfo);
        values.put("member_name", record.memberName);
        values.put("PS", record.remark);
        return values;
    }

    /**
     * The cursor must be on a row and use the columns projection; e.g. paymoney, allmoney and
     * discount are read as doubles from indexes 4 to 6, and usecoupons as an int from index 12.
     */
    public static PayRecord fromCursor(Cursor cursor) {
        PayRecord record = new PayRecord();
        record.id = cursor.getInt(1);

        record.storeId = cursor.getInt(2);
        record.buyerId = cursor.getInt(3);
        record.payMoney = cursor.getDouble(4);
        record.allMoney = cursor.getDouble(5);
        record.discount = cursor.getDouble(6);
        record.payType = cursor.getInt(7);
        record.payName = cursor.getString(8);
        record.payId = cursor.getString(9);
        record.paySuccess = cursor.getInt(10);
        record.createTime = cursor.getInt(11);
        record.useCoupons = cursor.getInt(12);

        record.couponsInfo = cursor.getString(13);
        record.memberName = cursor.getString(14);
        record.remark = cursor.getString(15);
        return record;
    }
}
