/*
 * Stores printer configurations in the print_device table and reads back those for the current
 * store. saveDevices upserts a batch in one transaction: it updates by print_id and inserts the
 * full row only when no row matched. updateDeviceInfo rewrites just the connection fields of one
 * row. getDevices filters by the store id from AppSettings, so rows saved with another store_id
 * are not returned.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.PrintConfig;
import app.store.db.PrintTable;

import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印设备
 *
 */
public class PrintDeviceDao extends BaseDao {
	 /**
	  * Created lazily. The synchronized getInstance means concurrent first calls build only one
	  * instance.
	  */
	 private static PrintDeviceDao instance;

	 public PrintDeviceDao() {
		 super("print_device");
	 }
	    
	 public static synchronized PrintDeviceDao getInstance() {
		 if (instance == null) {
			 instance = new PrintDeviceDao(); 
		 }
		 return instance;
	} 
	
	
	/**
	 *   更新打印机的连接标志、接口方式和信息
	 */
	public void updateDeviceInfo(PrintConfig t) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// Connection sign, connect method and info are carried in spare2, spare3 and memo. All
			// other columns are left untouched.
			values.put("connection_sign", t.spare2);
			values.put("connect_method", t.spare3);
			values.put("info", t.memo);

			// If no row has this print_id, nothing is written and, unlike saveDevices, no insert
			// follows.
			db.update("print_device", values, "print_id=?", new String[] { String.valueOf(t.printId) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Exceptions are printed and swallowed. Without setTransactionSuccessful,
			// endTransaction rolls the update back.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	
	/**
	 * 保存打印机设备
	 */
	public void saveDevices(List<PrintConfig> data) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (PrintConfig t : data) {
				ContentValues values = new ContentValues();
				values.put("store_print_id", t.storePrintId);
				values.put("print_type", t.printType);
				values.put("print_name", t.printName);
				values.put("print_state", t.printState);
				values.put("print_num", t.printNum);
				values.put("store_id", t.storeId);
				// Only these six columns are updated, so an existing row keeps the connection
				// fields written by updateDeviceInfo.
				int sign = db.update("print_device", values, "print_id=?", new String[] { String.valueOf(t.printId) });
				if (sign == 0) {
					// Zero matched rows means a new printer, so the whole object is inserted.
					// Example: if printId 5 is absent, update returns 0 and the row is inserted.
					db.insert("print_device", null, PrintTable.toContentValues(t));
				}
			}
			// Any exception skips this line, so the finally block rolls back the whole batch and
			// not just the failing entry.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
	/**  获取打印机 */
	public List<PrintConfig> getDevices() {
		List<PrintConfig> al = new ArrayList<PrintConfig>();
		SQLiteDatabase db = getReadDatabase();
		int storeId = AppSettings.getInstance().getStoreId();
		String selection = "store_id =? ";
		String[] selectionArgs = new String[] {String.valueOf(storeId)};
		Cursor c = db.query("print_device", PrintTable.columns, selection, selectionArgs, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				al.add(PrintTable.fromCursor(c));
			}
			c.close();
		}
		return al;
	}

}
