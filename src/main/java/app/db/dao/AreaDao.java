/*
 * Keeps the area table in step with data handed in by callers: single and batch upserts keyed on
 * area_id, single and batch deletes, and reads limited to areas whose area_state is 0. Writes that
 * change more than one row run in one transaction, so a batch commits whole or not at all. Each
 * write reports success as a boolean. Reads return an empty list or a zero count when the query
 * throws.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Area;
import app.store.db.AreaMapper;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AreaDao extends BaseDao {
	
	private static AreaDao instance = null;

	public AreaDao() {
		super("xxarea");
	}
	
	public static AreaDao getInstance() {
		if(instance==null) instance = new AreaDao();
		return instance;
	}
	
	/**
	 * Upserts one area: it updates by area_id and inserts if nothing matched. A failed insert ends
	 * the transaction without marking it successful, which rolls it back, and returns false.
	 */
	public boolean updateArea(Area areaBean){
    	SQLiteDatabase db = getWriteDatabase();
    	try {
    		db.beginTransaction();
    		ContentValues insertValues = AreaMapper.toContentValues(areaBean);
    		int effectrow = db.update(tableName, insertValues, "area_id"+ "=?", new String[]{String.valueOf(areaBean.areaId)});//id为主键必须有
    		if(effectrow < 1){
    			long result = db.insert(tableName, null, insertValues);
    			if(result < 0){
    				db.endTransaction();
    				LogUtil.errorPair("AreaDao", "updateAreaBean return "+result);
    				return false;
    			}
    		}
        	db.setTransactionSuccessful();
        	db.endTransaction();//一定要加
        	return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "updateAreaBean "+e.getMessage());
			db.endTransaction();//一定要加
            e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Batch form of updateArea. The first failed insert rolls back every area written so far in
     * this call. An empty list writes nothing and returns true.
     */
    public boolean syncAreas(List<Area> areaBeans){
    	SQLiteDatabase db = getWriteDatabase();
    	try {
    		db.beginTransaction();
			for (Area bean : areaBeans) {
				ContentValues insertValues = AreaMapper.toContentValues(bean);
				int effectrow = db.update(tableName, insertValues, "area_id"+ "=?", new String[]{String.valueOf(bean.areaId)});//id为主键必须有
				if(effectrow < 1){
					long result = db.insert(tableName, null, insertValues);
					if(result < 0){
						db.endTransaction();
						LogUtil.errorPair("AreaDao", "syncAll return "+result);
						return false;
					}
				}
			}
        	db.setTransactionSuccessful();
        	db.endTransaction();//一定要加
        	return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "AreaDao syncAll "+e.getMessage());
			db.endTransaction();//一定要加
            e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Single delete with no transaction. Returns true even when no row had that id, and false only
     * if the delete throws.
     */
    public boolean deleteArea(String areaId){
    	SQLiteDatabase db = getWriteDatabase();
    	try {
    		db.delete(tableName, "area_id" +  "=?", new String[]{areaId});//id为主键必须有
    		return true;
    	} catch (Exception e) {
    		LogUtil.errorAndRecord("SQLBUG--->", "deleteArea "+e.getMessage());
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Deletes all the listed ids together; an exception rolls back every delete in the batch and
     * returns false.
     */
    public boolean deleteAreas(ArrayList<String> areaIds){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	for (String areaId : areaIds) {
        		db.delete(tableName, "area_id" +  "=?", new String[]{areaId});//id为主键必须有
			}
			db.setTransactionSuccessful();
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "areaDao deleteAll "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
	
	
	//获取分区
    public List<Area> getAreas(){
    	List<Area> areaList = new ArrayList<Area>();

    	try {
    		SQLiteDatabase db = getReadDatabase();
			// Lists only rows with area_state 0, in ascending area_id order. countAreas applies
			// the same filter, so its count matches the size of this list.
			Cursor cursor = db.rawQuery("select * from " + tableName + " where area_state = 0 ORDER BY area_id ASC", null);
    		if (cursor != null) {
    			while (cursor.moveToNext()) {
    				Area areaBean = AreaMapper.fromCursor(cursor);
    				areaList.add(areaBean);
				}
    			cursor.close();
    		}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchAllArea "+e.getMessage());
			e.printStackTrace();
		}
    	return areaList;
    }
    
    //获取分区数量
    public int countAreas(){
    	// Counts by fetching every matching row and reading the cursor's size, so the result is 0
    	// on error.
    	int count = 0;
    	try {
    		SQLiteDatabase db = getReadDatabase();
    		Cursor cursor = db.rawQuery("select * from " + tableName + " where area_state = 0 ",null);
    		if (cursor != null) {
    			count = cursor.getCount();
    			cursor.close();
    		}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getAreaNum "+e.getMessage());
			e.printStackTrace();
		}
    	return count;
    }
    
    
    
}
