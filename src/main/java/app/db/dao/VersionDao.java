/*
 * Keeps version strings, one per named column, in a single row of the version table. findVersion
 * reads the caller's column from that row. saveVersion writes it back and creates the row if the
 * update matched nothing. Both log the name and value they handled.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.store.db.VersionColumns;
import app.util.LogUtil;

public class VersionDao extends BaseDao {

	private static VersionDao instance = null;

	public VersionDao() {
		super("xxversion");
	}
	
	public static VersionDao getInstance() {
		if(instance==null) instance = new VersionDao();
		return instance;
	}
	
    public String findVersion(String columnName){
    	// "0" is returned when the row is missing or the read throws.
    	String mid = "0";
    	SQLiteDatabase db = getReadDatabase();
    	Cursor cur = null;
        try {
            cur = db.query(tableName, VersionColumns.columns, "_id"   //id为主键必须有
            		+ "=?", new String[]{String.valueOf(1)}, null, null,  null, null);
            if(cur != null && cur.moveToFirst()){
            	int columnIndex = cur.getColumnIndex(columnName);
            	String columnVersion = cur.getString(columnIndex);
            	mid = columnVersion;
            }
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "version findVersion "+e.getMessage());
		} finally {
			if (cur != null) cur.close();
		}
        
        LogUtil.logToXlog("VersionDao findVersion name = "+columnName+" version = "+mid,5);
        
        return mid;
    }
    
	public void saveVersion(String columnName, String version){
        // Only the given column is set, so the other columns of an existing row keep their values.
        ContentValues insertValues = new ContentValues();
        insertValues.put(columnName, version);
        SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
            // The row is located by mid = 1. When no such row exists, the insert adds mid 1 itself
            // so that later updates find it.
            int effectRow = db.update(tableName, insertValues, "mid" +  "=?", new String[]{String.valueOf(1)});//id为主键必须有
            if(effectRow < 1){
            	insertValues.put("mid", 1);
           		db.insert(tableName, null, insertValues);
            }
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "version insert "+e.getMessage());
            e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		LogUtil.logToXlog("VersionDao insert name = "+columnName+" version = "+version,5);
    }
    
}
