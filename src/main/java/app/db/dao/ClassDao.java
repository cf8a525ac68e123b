/*
 * Reads and writes the xxclass goods-category table through a lazily created shared instance,
 * turning rows into GoodsCategory objects with ClassColumns.fromCursor and back with
 * ClassColumns.toContentValues. Rows fall into two groups by store_id. Rows with store_id -1 are
 * read by getDefaultClassName and getAllGoodsHouseClasses and removed by clearDefaultTable. All
 * other rows are read by getClassesByParentId, getClassIdByNameAndLayer and getAllClasses and
 * removed by clearTable, while getClassNameById searches both groups. The lookups catch
 * exceptions, log them through LogUtil and return an empty list or empty string, so a caller sees
 * a failure the same way as no match.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.model2.GoodsCategory;
import app.store.db.ClassColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassDao extends BaseDao {

	/**
	 * Created on the first getInstance call and reused after that; the constructor is public, so
	 * other instances can still be built directly.
	 */
	private static ClassDao instance;
	public static final String TABLE_CLASS = "xxclass";

	public ClassDao() {
		super("xxclass");
	}

	public static ClassDao getInstance() {
		if (instance == null) {
			instance = new ClassDao();
		}
		return instance;
	}

	public List<GoodsCategory> getClassesByParentId(int parentId) {
		List<GoodsCategory> classes = new ArrayList<GoodsCategory>();
		try {
			SQLiteDatabase db = getReadDatabase();
			// The int parentId is written straight into the SQL text. Rows with store_id -1 are
			// left out, so parentId 3 returns every other-group row whose gc_mb_parent_id is 3.
			String querySQL = "select * from xxclass where gc_mb_parent_id = " + parentId
					+ " and store_id != -1";
			Cursor cursor = db.rawQuery(querySQL, null);

			if (cursor != null) {
				// moveToFirst is false for an empty result, which leaves the list empty.
				if (cursor.moveToFirst()) {
					do {
						classes.add(ClassColumns.fromCursor(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchClassByParentId " + e.getMessage());
			e.printStackTrace();
		}
		return classes;
	}

	/**
	 * 获取机器本地商品分类表 通过id 查询分类名称
	 */
	public String getClassNameById(String classId) {
		String className = "";
		try {
			SQLiteDatabase db = getReadDatabase();
			Cursor cursor = db.query("xxclass",
					new String[]{"gc_name"},
					"gc_id = ?",
					new String[]{classId}, null, null, null);
			if (cursor != null) {
				// The first moveToNext lands on the first row, so if several rows share a gc_id
				// only the first name is returned; no row leaves the empty string.
				if (cursor.moveToNext()) {
					className = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->",  "fetchClassNameId " + e.getMessage());
			e.printStackTrace();
		}
		return className;
	}

	/**
	 * 获取机器本地商品分类表 通过名字和level 查询id
	 *
	 * @param className ： 分类名称
	 * @return classId
	 */
	public String getClassIdByNameAndLayer(String className, String layer) {
		String classId = "";
		try {
			SQLiteDatabase db = getReadDatabase();
			// Both the name and the layer must match, and store_id -1 rows are excluded; when
			// several rows match, the first gc_id wins.
			Cursor cursor = db.query("xxclass",
					new String[]{"gc_id"},
					"gc_name = ? and store_id!=-1 and layer=?",
					new String[]{className,layer}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					classId = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchClassIdByNameAndLayer " + e.getMessage());
			e.printStackTrace();
		}
		return classId;
	}

	public void clearTable() {
		try {
			SQLiteDatabase db = getWriteDatabase();
			if (!TextUtils.isEmpty(TABLE_CLASS)) {
				// Deletes only the rows whose store_id is not -1, so the -1 group survives until
				// clearDefaultTable runs.
				db.delete("xxclass", "store_id != -1", null);
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->",  "classdao clearTable " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 获取商店本地商品分类表 通过id 查询分类名称
	 */
	public String getDefaultClassName(String classId) {
		String className = "";
		try {
			SQLiteDatabase db = getReadDatabase();
			// Same lookup as getClassNameById, but limited to the store_id -1 group.
			Cursor cursor = db.query("xxclass",
					new String[]{"gc_name"},
					"gc_id = ? and store_id=-1",
					new String[]{classId}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					className = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->",  "fetchClassNameIdInDef " + e.getMessage());
			e.printStackTrace();
		}
		return className;
	}

	/**
	 * 添加商店本地商品分类表
	 */
	public boolean insertClass(GoodsCategory newClass) {
		// There is no try-catch here, so exceptions from the conversion or the database reach the
		// caller. A failed insert returns a negative row id, which is logged and reported as
		// false.
		ContentValues values = ClassColumns.toContentValues(newClass);

		SQLiteDatabase db = getWriteDatabase();
		long returnStatus = db.insert("xxclass", null, values);
		if (returnStatus < 0) {
			LogUtil.errorPair("ClassDao", "insertClass return " + returnStatus);
			return false;
		}
		return true;
	}

	public void clearDefaultTable() {
		try {
			SQLiteDatabase db = getWriteDatabase();
			if (!TextUtils.isEmpty(TABLE_CLASS)) {
				// Counterpart of clearTable that removes only the store_id -1 rows.
				db.delete("xxclass",
						"store_id=?",
						new String[]{"-1"});
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->",  "classdao clearTable2 " + e.getMessage());
			e.printStackTrace();
		}
	}
	public List<GoodsCategory> getAllClasses() {
		List<GoodsCategory> sizeList = new ArrayList<GoodsCategory>();

		try {
			SQLiteDatabase db = getReadDatabase();
			// Besides the store_id -1 group, this also skips rows whose gc_mb_parent_id is -1.
			String querySQL = "select * from xxclass where gc_mb_parent_id != -1 and store_id != -1";
			Cursor cursor = db.rawQuery(querySQL, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						sizeList.add(ClassColumns.fromCursor(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchAllClass " + e.getMessage());
			e.printStackTrace();
		}
		return sizeList;
	}

	/**
	 * 添加商店本地商品分类表
	 */
	public boolean insertAllClasses(List<GoodsCategory> newClass) {
		boolean flag = false;
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();

			for (GoodsCategory goodsCategory : newClass) {
				ContentValues values = ClassColumns.toContentValues(goodsCategory);
				long returnStatus = db.insert("xxclass", null, values);
				// Ending the transaction without setTransactionSuccessful rolls back every row
				// already inserted from this list, so the batch is all or nothing. An empty list
				// commits nothing and returns true.
				if (returnStatus < 0) {
					db.endTransaction();
					LogUtil.errorPair("ClassDao", "insertAllClass return "
							+ returnStatus);
					return false;
				}
			}
			db.setTransactionSuccessful();// 事务一次成功
			db.endTransaction();// 结束事务
			flag = true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertAllClass " + e.getMessage());
			// The exception path also ends the transaction without marking it successful, so the
			// whole batch is rolled back and false is returned.
			db.endTransaction();// 结束事务
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public List<GoodsCategory> getAllGoodsHouseClasses() {
		List<GoodsCategory> sizeList = new ArrayList<GoodsCategory>();

		try {
			SQLiteDatabase db = getReadDatabase();
			// Mirror of getAllClasses for the store_id -1 group, again skipping rows whose
			// gc_mb_parent_id is -1.
			String querySQL = "select * from xxclass where gc_mb_parent_id != -1 and store_id == -1";
			Cursor cursor = db.rawQuery(querySQL, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						sizeList.add(ClassColumns.fromCursor(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchAllGoodsHouseClass " + e.getMessage());
			e.printStackTrace();
		}
		return sizeList;
	}
}
