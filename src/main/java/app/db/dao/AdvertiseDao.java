/*
 * Replaces the advertise table's rows wholesale, lists them ordered by advertise_id, and counts
 * the rows whose state is 1.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.Advertise;
import app.store.db.AdvertiseMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作广告表的接口类。 1、查询数据库中所有广告对象集合 2、写入数据库中一个广告对象集合 3、计算可用广告的总数
 */
public class AdvertiseDao extends BaseDao {

	private static AdvertiseDao instance = null;

	public AdvertiseDao() {
		super("advertise");
	}
	
	public static AdvertiseDao getInstance() {
		if(instance==null) instance = new AdvertiseDao();
		return instance;
	}
	
	/**
	 * 删除数据库中原来的广告，保存入新的。
	 */
	public void replaceAdvertises(List<Advertise> List) {
		SQLiteDatabase sdb =  getWriteDatabase();
		try {
			// This delete runs before beginTransaction, so it is not part of the transaction that
			// holds the inserts. It takes effect even if those inserts are rolled back.
			sdb.execSQL("delete from "+tableName);
			sdb.beginTransaction();
			for (Advertise advertise : List) {
				// The insert's return value is not checked, so a row that fails to insert is
				// skipped and the rest still commit.
				sdb.insert(
						tableName,
						null,
						AdvertiseMapper.toContentValues(advertise));

			}
			sdb.setTransactionSuccessful();
			Log.i("AdvertiseDao", "更新广告到数据库成功！");
		} catch (Exception e) {
			Log.i("AdvertiseDao", "更新广告到数据库失败！");
			e.printStackTrace();
		} finally {
			sdb.endTransaction();
		}
	}

	/**
	 * 查询数据库中所有广告
	 */
	public List<Advertise> getAdvertises() {
		List<Advertise> list = new ArrayList<Advertise>();
		try {
			SQLiteDatabase sdb = getReadDatabase();
			Cursor cursor = sdb
					.query(tableName,
							AdvertiseMapper.columns, null, null,
							null, null, "advertise_id");
			// A new cursor sits before the first row, so this moveToNext loop also handles an
			// empty result without a separate moveToFirst.
			while (cursor.moveToNext()) {
				list.add(AdvertiseMapper.fromCursor(cursor));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}


	/**
	 * 计算可用广告的总数
	 */
	public int countActive() {
		int count = 0;
		try {
			SQLiteDatabase sdb = getReadDatabase();
			// Counts by fetching the matching rows and reading the cursor's size. Returns 0 on
			// error or when no cursor comes back.
			Cursor c = sdb.query(tableName, AdvertiseMapper.columns,
					"state=1", null, null, null, null);
			if (c != null) {
				count = c.getCount();
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

}
