/*
 * Maps printer settings held in PrintConfig to and from rows of a local table: toContentValues
 * builds the values for a write, and fromCursor reads a row by position following the columns
 * array.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.PrintConfig;

public final class PrintTable implements BaseColumns {
    public static final String[] columns = new String[] {
            _ID,
            "print_id",
            "store_print_id",
            "print_type",
            "print_name",
            "print_state",
            "print_num",
            "connection_sign",
            "connect_method",
            "info",
            "store_id"
    };

    public static ContentValues toContentValues(PrintConfig print) {
        ContentValues values = new ContentValues();

        values.put("print_id", print.printId);
        values.put("store_print_id", print.storePrintId);
        values.put("print_type", print.printType);
        values.put("print_name", print.printName);
        values.put("print_state", print.printState);
        values.put("print_num", print.printNum);
        // The fields spare2, spare3 and memo are stored under connection_sign, connect_method and
        // info, and fromCursor reads them back at indexes 7, 8 and 9.
        values.put("connection_sign", print.spare2);
        values.put("connect_method", print.spare3);
        values.put("info", print.memo);
        values.put("store_id", print.storeId);

        return values;
    }

    public static PrintConfig fromCursor(Cursor cursor) {
        PrintConfig print =  new PrintConfig();

        // Skip _ID at 0; storeId, the last column, is read at 10.
        int i = 1;
        print.printId = cursor.getInt(i++);
        print.storePrintId = cursor.getInt(i++);
        print.printType = cursor.getInt(i++);
        print.printName = cursor.getString(i++);
        print.printState = cursor.getInt(i++);
        print.printNum = cursor.getInt(i++);
        // spare2 and spare3 are read with getInt, so the model holds both as whole numbers.
        print.spare2 = cursor.getInt(i++);
        print.spare3 = cursor.getInt(i++);
        print.memo = cursor.getString(i++);
        print.storeId = cursor.getInt(i);

        return print;
    }
}
