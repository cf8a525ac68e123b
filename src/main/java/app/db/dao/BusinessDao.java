/*
 * Persists the store's business items in the business table, keyed on id and ordered by a numeric
 * sort column. Saves update a row by id and insert it when none matched. Batch sync and batch
 * delete each run in one transaction and report success as a boolean. getTopSort returns the
 * largest sort value stored.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.StoreItem;
import app.store.db.BusinessColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BusinessDao extends BaseDao{

	private static BusinessDao instance = null;

	public BusinessDao() {
		super("business");
	}

	public static BusinessDao getInstance() {
		if(instance==null) instance = new BusinessDao();
		return instance;
	}
	
	/**
	 * Upserts one item. A failed insert returns before setTransactionSuccessful, so the
	 * endTransaction in the finally block rolls it back.
	 */
	public void updateBusiness(StoreItem businessBean){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	ContentValues insertValues = BusinessColumns.toContentValues(businessBean);
            int effectrow = db.update(tableName, insertValues, "id" + "=?", new String[]{String.valueOf(businessBean.id)});
            if(effectrow < 1){
            	long result = db.insert(tableName, null, insertValues);
            	if(result < 0){
            		LogUtil.errorPair("BusinessDao", "updateBusinessBean return "+result);
            		return;
            	}
            }
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "businessDao updateBusinessBean "+e.getMessage());
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
    }
    
    /**
     * Deletes by id in one transaction, ignoring unknown ids. Any exception rolls back the whole
     * batch and returns false.
     */
    public boolean deleteBusinesses(ArrayList<String> businessIds){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	for (String businessId : businessIds) {
        		db.delete(tableName, "id" + "=?", new String[]{businessId});
			}
			db.setTransactionSuccessful();
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "businessDao deleteAll "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * Upserts every item keyed on id. At the first insert that fails, it rolls back all of them
     * and returns false.
     */
    public boolean syncBusinesses(List<StoreItem> businessBeans){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
			for (StoreItem bean : businessBeans) {
				ContentValues insertValues = BusinessColumns.toContentValues(bean);
				int effectrow = db.update(tableName, insertValues, "id" + "=?", new String[]{String.valueOf(bean.id)});//id为主键必须有
				if(effectrow < 1){
					Long result = db.insert(tableName, null, insertValues);
					if(result < 0){
						db.endTransaction();
						LogUtil.errorPair("BusinessDao", "businessDao sync return "+result);
						return false;
					}
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "businessDao sync "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
	
	//获取业务
    public List<StoreItem> getBusinesses(){
    	List<StoreItem> businessList = new ArrayList<StoreItem>();
        try {
        	SQLiteDatabase db = getReadDatabase();
        	// Ascending by sort; getTopSort reads the same column from the other end.
        	Cursor cursor = db.query(tableName, BusinessColumns.columns, null, null, null, null, "sort ASC");
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        			do {
        				StoreItem businessBean = BusinessColumns.fromCursor(cursor);
        				businessList.add(businessBean);
        			} while(cursor.moveToNext());
        		}
        		cursor.close();
        	}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "businessDao fetchAllBusinessList "+e.getMessage());
			e.printStackTrace();
		}
    	return businessList;
    }
    
    /**
     * Takes the first row of a descending sort, which is the maximum. With sorts 1, 3 and 2 it
     * returns 3, and it returns 0 when the table is empty. There is no try/catch, so query errors
     * reach the caller.
     */
    public double getTopSort(){
    	double topSort = 0;
    	SQLiteDatabase db = getReadDatabase();
        Cursor cursor = db.query(tableName, BusinessColumns.columns, null, null, null, null, "sort DESC");
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		topSort =cursor.getDouble(cursor.getColumnIndex("sort"));
        	}
        	cursor.close();
        }
    	return topSort;
    }
	
}
