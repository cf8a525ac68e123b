/*
 * Stores gift records in the present table and converts Present objects with PresentTable in both
 * directions. Single insert, update and delete calls log success or failure to Logcat instead of
 * throwing. savePresents upserts a batch in one transaction, and getPresent looks up one
 * present_id. Two list methods split the table by type into the pairs 0 and 2, and 1 and 3.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.Present;

import app.store.db.PresentTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责数据库present表相关操作
 */
public class PresentDao extends BaseDao {

	private static PresentDao instance;

	public PresentDao() {
		super("present");
	}

	public static PresentDao getInstance() {
		if (instance == null) {
			instance = new PresentDao();
		}
		return instance;
	}

	/**
	 * 删除指定的礼品
	 *
	 * @param present_id
	 */
	public void deletePresent(int present_id) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			db.delete("present", "present_id=?", new String[] {String.valueOf(present_id)});
			// The success message is logged even when no row had this id, because the count
			// returned by delete is not checked.
			Log.i("PresentDao","删除数据库礼品成功！");
		} catch (Exception e) {
			Log.i("PresentDao","删除数据库礼品失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 添加礼品
	 *
	 * @param present
	 */
	public void insertPresent(Present present) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			db.insert("present", null,PresentTable.toContentValues(present));
			Log.i("PresentDao","插入礼品到数据库成功！");
		} catch (Exception e) {
			Log.i("PresentDao", "插入礼品到数据库失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 更新礼品，不存在则插入
	 * @param presents
	 */
	public void savePresents(List<Present> presents) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			ContentValues values;
			db.beginTransaction();
			for(Present present : presents) {
				// The same values serve both the update and the fallback insert, so a new present
				// gets exactly the columns the update would write.
				values = PresentTable.toContentValues(present);
				int c = db.update("present", values, "present_id=?",
						new String[] { String.valueOf(present.presentId) });
				// Zero rows updated means this present_id is new, so it is inserted. An exception
				// anywhere in the loop rolls back the whole batch.
				if (c == 0) {
					db.insert("present", null, values);
				}
			}
			db.setTransactionSuccessful();
			Log.i("PresentDao","更新礼品到数据库成功！");
		} catch(Exception e) {
			Log.i("PresentDao","更新礼品到数据库失败！");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取礼品信息
	 * @return
	 */
	public Present getPresent(int present_id) {
		SQLiteDatabase db = this.getReadDatabase();
		// Stays null when no row has this id, so callers must check the result.
		Present present = null;
		String[] selectionArgs = new String[]{String.valueOf(present_id)};
		Cursor cursor = db.query("present", PresentTable.columns, "present_id=?", selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				present = PresentTable.fromCursor(cursor);
			}
			cursor.close();
		}
		return present;
	}



	/**
	 * 更新礼品
	 * @param present
	 */
	public void updatePresent(Present present) {
		SQLiteDatabase db = this.getWriteDatabase();
		try {
			db.update("present", PresentTable.toContentValues(present), "present_id=?",
					new String[] { String.valueOf(present.presentId) });
			Log.i("PresentDao","更新礼品到数据库成功！");
		} catch(Exception e) {
			Log.i("PresentDao", "更新礼品到数据库失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 获取type为0或2的礼品
	 *
	 * @return
	 */
	public List<Present> listPresentsType02() {
		List<Present> data = new ArrayList<Present>();
		SQLiteDatabase db = this.getReadDatabase();
		// Selects rows whose type is 0 or 2; no sort order is given.
		String sql = "type = 0 or type = 2";
		Cursor c = db.query("present", PresentTable.columns,sql, null, null, null, null);
		if (c != null) {
			while(c.moveToNext()) {
				data.add(PresentTable.fromCursor(c));
			}
			c.close();
		}
		return data;
	}

	/**
	 * 获取type为1或3的礼品
	 *
	 * @return
	 */
	public List<Present> listPresentsType13() {
		List<Present> data = new ArrayList<Present>();
		SQLiteDatabase db = this.getReadDatabase();
		// Selects rows whose type is 1 or 3, again with no sort order.
		String sql = "type = 1 or type = 3";
		Cursor c = db.query("present", PresentTable.columns, sql, null, null, null, null, null);
		if (c != null) {
			while(c.moveToNext()) {
				data.add(PresentTable.fromCursor(c));
			}
			c.close();
		}
		return data;
	}


}
