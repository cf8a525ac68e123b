/*
 * Keeps store groups in the storegroup table, keyed by group_id. replaceStoreGroups swaps the
 * entire table for the given list in one transaction, so a failed insert restores the previous
 * groups. updateStoreGroup and deleteStoreGroup change single rows without a transaction. Reads
 * are ordered by group_id and mapped through GroupTable.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.StoreGroup;
import app.store.db.GroupTable;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 组别
 *
 */
public class StoreGroupDao extends BaseDao {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static StoreGroupDao instance;

	public StoreGroupDao() {
		super("storegroup");
	}

	public static StoreGroupDao getInstance() {
		if (instance == null) {
			instance = new StoreGroupDao();
		}
		return instance;
	}

	 public void deleteStoreGroup(int groupId){
		 SQLiteDatabase db = getWriteDatabase();
		 try {
			 // An unknown groupId deletes nothing. Errors are recorded through LogUtil and
			 // swallowed.
			 db.delete("storegroup", "group_id=?", new String[]{String.valueOf(groupId)});
		 } catch (Exception e) {
			 LogUtil.errorAndRecord("SQLBUG--->", "deleteStoreGroup "+e.getMessage());
			 e.printStackTrace();
		 }
	 }

	// 更新
	public void updateStoreGroup(StoreGroup sg) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			ContentValues values = GroupTable.toContentValues(sg);
			// Overwrites every mapped column for this group_id. An unknown id updates nothing, and
			// no insert follows.
			db.update("storegroup", values, "group_id=?", new String[] { String.valueOf(sg.groupId) });
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "updateStoreGroup " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 同步获取组别 成员
	 */
	public void replaceStoreGroups(List<StoreGroup> sgList) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			// Unlike the seller sync, every row is removed first, so an empty list leaves the
			// table empty.
			db.delete("storegroup", null, null);
			for (StoreGroup sg : sgList) {
				ContentValues values = GroupTable.toContentValues(sg);
				db.insert("storegroup", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "synStoreGroup " + e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取单个组别 成员
	 */
	public StoreGroup getStoreGroup(int groupId) {
		// This empty default is returned when no row has the requested group_id.
		StoreGroup sgr = new StoreGroup();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = db.query("storegroup", GroupTable.columns, "group_id=?",
				new String[] { String.valueOf(groupId) }, null, null, "group_id");
		if (c.moveToNext()) {
			sgr = GroupTable.fromCursor(c);
		}
		if (c != null) {
			c.close();
		}
		return sgr;
	}

	/**
	 * 获取所有组别 成员
	 */
	public List<StoreGroup> getAllStoreGroups() {
		ArrayList<StoreGroup> sgList = new ArrayList<StoreGroup>();
		SQLiteDatabase db = getReadDatabase();
		Cursor c = db.query("storegroup", GroupTable.columns, null, null, null, null,
				"group_id");
		while (c.moveToNext()) {
			sgList.add(GroupTable.fromCursor(c));
		}
		if (c != null) {
			c.close();
		}
		return sgList;
	}

}
