/*
 * Maps PresentExchange records to and from rows of an exchange table. toContentValues writes by
 * column name and fromCursor reads by position from a cursor built with the columns projection, so
 * that array's order ties the two together. Timestamps and the day field are stored and read as
 * integers.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.PresentExchange;

public final class ExchangeColumns implements BaseColumns{
    /**
     * Index order is the contract with fromCursor: _ID sits at 0 and exchange_id at 1, so a query
     * with any other projection would make each read land on the wrong column.
     */
    public static final String[] columns = new String[]{
            _ID,
            "exchange_id",
            "store_id",
            "present_id",
            "present_name",
            "member_id",
            "member_name",
            "exchange_type",
            "exchange_time",
            "finished_time",
            "exchange_code",
            "present_url",
            "type",
            "day"
    };

    /**
     * _ID is never written; exchange_id carries the record's own id as a separate column.
     */
    public static ContentValues toContentValues(PresentExchange presentExchange) {
        ContentValues values = new ContentValues();
        values.put("exchange_id", presentExchange.exchangeId);
        values.put("store_id", presentExchange.storeId);
        values.put("present_id", presentExchange.presentId);
        values.put("present_name", presentExchange.presentName);
        values.put("member_id", presentExchange.memberId);
        values.put("member_name", presentExchange.memberName);
        values.put("exchange_type", presentExchange.exchangeType);
        values.put("exchange_time", presentExchange.exchangeTime);
        values.put("finished_time", presentExchange.finishedTime);
        values.put("exchange_code", presentExchange.exchangeCode);
        values.put("present_url", presentExchange.presentUrl);
        values.put("type", presentExchange.type);
        values.put("day", presentExchange.day);
        return values;
    }

    /**
     * Needs a cursor already moved onto a row and projected with columns; e.g. exchange_code at
     * index 10 is read as a string, while exchange_time at 8 and finished_time at 9 are read as
     * ints.
     */
    public static PresentExchange fromCursor(Cursor c){
        PresentExchange presentExchange = new PresentExchange();
        presentExchange.exchangeId = c.getInt(1);
        presentExchange.storeId = c.getInt(2);
        presentExchange.presentId = c.getInt(3);
        presentExchange.presentName = c.getString(4);
        presentExchange.memberId = c.getInt(5);
        presentExchange.memberName = c.getString(6);
        presentExchange.exchangeType = c.getInt(7);
        presentExchange.exchangeTime = c.getInt(8);
        presentExchange.finishedTime = c.getInt(9);
        presentExchange.exchangeCode = c.getString(10);
        presentExchange.presentUrl = c.getString(11);
        presentExchange.type = c.getInt(12);
        presentExchange.day = c.getInt(13);
        return presentExchange;
    }
}
