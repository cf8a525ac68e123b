/*
 * Stores face-to-face payment records (PayRecord) in the facepay table through FacePayColumns and
 * a shared instance. insertFacePays adds a batch in one transaction and skips ids that are already
 * stored. deleteFacePays removes rows one id at a time, and getAllFacePays lists them newest
 * first.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.PayRecord;
import app.store.db.FacePayColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FacePayDao extends BaseDao {

	private static FacePayDao instance;

	public FacePayDao() {
		super("facepay");
	}

	public static FacePayDao getInstance() {
		if (instance == null) {
			instance = new FacePayDao();
		}
		return instance;
	}


	/**
	 * 保存当面付记录, 已存在的跳过
	 * */
    public void insertFacePays(List<PayRecord> faces) {
        SQLiteDatabase db = getWriteDatabase();
        try {
            db.beginTransaction();
            for (PayRecord face : faces) {
				String where = "facepay_id=?";
				String[] params = new String[]{
						String.valueOf(face.id)
				};
				Cursor cursor = db.query("facepay",FacePayColumns.columns, where, params, null, null, null);
				// A record whose facepay_id already exists is skipped, including one inserted
				// earlier from the same list, so a repeated id adds only one row. Any exception
				// rolls back the whole batch through endTransaction in finally.
				if (cursor.moveToFirst()) {
					Log.v("数据插入", "此条数据已插入");
				} else {
					ContentValues values = FacePayColumns.toContentValues(face);
					db.insert("facepay", null, values);
				}
				if(cursor!=null){
					cursor.close();
				}
            }
			db.setTransactionSuccessful();
        } catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertFacePay " + e.getMessage());
            e.printStackTrace();
        } finally {
			db.endTransaction();
        }
    }


	/**
	 * 删除当面付记录
	 * */
	public void deleteFacePays(String[] ids){
		SQLiteDatabase db=getWriteDatabase();
		// There is no transaction or catch here. An exception stops the loop, leaves the earlier
		// deletes applied and reaches the caller.
		for(int i = 0; i < ids.length; i++) {
			db.delete("facepay", "facepay_id=?", new String[]{ids[i]});
		}
	}


	public List<PayRecord> getAllFacePays() {
		List<PayRecord> records = new ArrayList<>();

		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("facepay",
				FacePayColumns.columns, null, null, null, null, "create_time desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				records.add(FacePayColumns.fromCursor(cursor));
			}
			cursor.close();
		}

		return records;
	}

}
