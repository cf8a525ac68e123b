/*
 * Stores sign-in records in the sign table and answers per-member and daily counts. insertSigns
 * writes a batch in one transaction that is rolled back entirely if any insert throws. Deletes and
 * reads run without transactions. Outcomes are logged under the SignDao tag, and getMaxSignId and
 * getTodaySignCount use raw SQL instead of the mapped SignTable columns.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.SignRecord;
import app.store.db.SignTable;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到
 *
 */
public class SignDao extends BaseDao {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SignDao instance;

	public SignDao() {
		super("sign");
	}

	public static SignDao getInstance() {
		if (instance == null) {
			instance = new SignDao();
		}
		return instance;
	}

	public void deleteSign(int sign_id) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.delete("sign", "sign_id=?", new String[] { String.valueOf(sign_id) });
			// The row count from delete is ignored, so an unknown sign_id still logs success.
			Log.i("SignDao", "删除数据库签到成功！");
		} catch (Exception e) {
			Log.i("SignDao", "删除数据库签到失败！");
			e.printStackTrace();
		}
	}

	public void insertSigns(List<SignRecord> signs) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (SignRecord sign : signs) {
				ContentValues values = SignTable.toContentValues(sign);
				// Inserts as mapped. A constraint failure returns -1 instead of throwing, so it
				// does not stop the batch.
				db.insert("sign", null, values);
			}
			db.setTransactionSuccessful();
			Log.i("SignDao", "更新签到到数据库成功！");
		} catch (Exception e) {
			Log.i("SignDao", "更新签到到数据库失败！");
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public List<SignRecord> getSignsByMember(int mid) {
		ArrayList<SignRecord> list = new ArrayList<SignRecord>();
		SQLiteDatabase db = getReadDatabase();
		String selection = "member_id=?";
		String[] selectionArgs = new String[] { String.valueOf(mid) };
		// Rows come back in whatever order SQLite returns them, since no order is requested.
		Cursor c = db.query("sign", SignTable.columns, selection, selectionArgs, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(SignTable.fromCursor(c));
			}
			c.close();
		}
		return list;
	}

	public int getSignCount(int mid) {
		int count = 0;
		SQLiteDatabase db = getReadDatabase();
		String selection = "member_id=?";
		String[] selectionArgs = new String[] { String.valueOf(mid) };
		// Fetches full rows only to count them. The filter matches getSignsByMember, so the count
		// equals the size of that list.
		Cursor c = db.query("sign", SignTable.columns, selection, selectionArgs, null, null, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public void deleteAllSigns() {
		SQLiteDatabase db = getWriteDatabase();
		try {
			// A null where clause removes every row, and no transaction is needed for a single
			// statement.
			db.delete("sign", null, null);
			Log.i("SignDao", "删除数据库签到成功！");
		} catch (Exception e) {
			Log.i("SignDao", "删除数据库签到失败！");
			e.printStackTrace();
		}
	}

	public int getMaxSignId() {
		int maxSignId = 0;
		try {
			SQLiteDatabase db = getReadDatabase();
			// The aggregate always returns one row, even on an empty table. If the query throws, 0
			// is returned.
			Cursor cursor = db.rawQuery("select max(sign_id) as mid from sign", null);
			if (cursor.moveToNext()) {
				maxSignId = cursor.getInt(cursor.getColumnIndex("mid"));
				cursor.close();
			}
		} catch (Exception e) {
		}
		return maxSignId;
	}

	public List<SignRecord> getAllSigns() {
		List<SignRecord> recordList = new ArrayList<SignRecord>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = db.query("sign", SignTable.columns, null, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				SignRecord record = SignTable.fromCursor(c);
				recordList.add(record);
			}
			c.close();
		}
		return recordList;
	}

	public int getTodaySignCount() {
		int count = 0;
		SQLiteDatabase db = getReadDatabase();
		long todayTimeStampInS = DateUtil.getTodayStartSeconds();
		// Counts signs from the start of today in seconds. Because of >=, a sign at exactly that
		// second is included.
		String sql = "select sign_id from sign where sign_time >= ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(todayTimeStampInS) });
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}
}
