/*
 * Maps a BalanceRecord to and from a row of the balance table that BizDbHelper creates.
 * toContentValues fills every column except _ID, which SQLite assigns. fromCursor reads by
 * position, so a query must use the columns array as its projection for the indexes to line up.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.BalanceRecord;

public class BalanceColumns implements BaseColumns {
    /**
     * This order is the row layout fromCursor depends on: index 0 is _ID, which fromCursor skips,
     * and index 13 is balance_sn.
     */
    public static final String[] columns = { _ID, "balance_id", "mid", "sid", "tid", "money", "type_name", "ps", "orderid",
            "member_name", "create_time", "seller_name", "ic_card", "balance_sn" };

    public static ContentValues toContentValues(BalanceRecord balance) {
        ContentValues values = new ContentValues();
        values.put("balance_id", balance.id);
        values.put("mid", balance.memberId);
        values.put("sid", balance.storeId);
        values.put("tid", balance.typeId);
        values.put("money", balance.money);
        values.put("type_name", balance.typeName);
        values.put("ps", balance.remark);
        values.put("orderid", balance.orderId);
        values.put("member_name", balance.memberName);
        values.put("create_time", balance.createTime);
        values.put("seller_name", balance.sellerName);
        values.put("ic_card", balance.icCard);
        values.put("balance_sn", balance.balanceSn);
        return values;
    }

    /**
     * Reads the row the cursor already points at and does not move the cursor, so the caller
     * positions it first.
     */
    public static BalanceRecord fromCursor(Cursor c) {
        BalanceRecord balance = new BalanceRecord();
        balance.id = c.getInt(1);
        balance.memberId = c.getInt(2);
        balance.storeId = c.getInt(3);
        balance.typeId = c.getInt(4);
        balance.money = c.getDouble(5);
        balance.typeName = c.getString(6);
        balance.remark = c.getString(7);
        balance.orderId = c.getInt(8);
        balance.memberName = c.getString(9);
        // create_time is declared text in the balance table, so getInt here relies on SQLite
        // converting the stored value when it is read.
        balance.createTime = c.getInt(10);
        balance.sellerName = c.getString(11);
        balance.icCard = c.getString(12);
        balance.balanceSn = c.getString(13);
        return balance;
    }
}
