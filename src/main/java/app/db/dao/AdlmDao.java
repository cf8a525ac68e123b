/*
 * Reads and writes ad flows, the user's own ad spots and the industry list, each in its own table
 * of the per-store database supplied by BaseDao. Readers open the read database, map each cursor
 * row through the column helpers and return a list that is empty, not null, when nothing matches
 * or the query throws. Writers wrap their work in a transaction, so a batch either commits whole
 * or is rolled back. Single-row saves update by id first and insert only when no row matched.
 * Every method names its table directly in the query.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.AdFlow;
import app.model2.AdSpot;
import app.model2.StoreType;
import app.store.db.AdColumns;
import app.store.db.AdFlowMapper;
import app.store.db.StoreTypeColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AdlmDao extends BaseDao {

	/**
	 * Shared instance handed out by getInstance, created on the first call and reused after that.
	 */
	private static AdlmDao instance = null;

	public AdlmDao() {
		super("nearadcase");
	}
	
	public static AdlmDao getInstance() {
		if(instance==null) instance = new AdlmDao();
		return instance;
	}
	
	/**
	 * Collects every flow for one ad, newest first by time. A query or mapping error is logged,
	 * and the rows read before it are still returned.
	 */
	public List<AdFlow> getAdFlowsByAdId(String adId){
    	List<AdFlow> adFlowList = new ArrayList<AdFlow>(); 
        try {
        	SQLiteDatabase db = getReadDatabase();
        	Cursor cur = db.query("adflow", AdFlowMapper.columns, "ad_id"
            		+ "=?", new String[]{adId}, null, null, "time DESC");
        	if(cur != null ){
        		// moveToFirst returns false on an empty result, so the do-while body only runs
        		// when at least one row exists.
        		if(cur.moveToFirst()){
        			do{
        				adFlowList.add(AdFlowMapper.fromCursor(cur));
        			} while(cur.moveToNext());
        		}
        		cur.close();
        	}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getAdFlowDataWithAdID "+e.getMessage());
			e.printStackTrace();
		}
        return adFlowList;
    }
    
    /**
     * Same as getAdFlowsByAdId, but filters on the store a flow belongs to instead of the ad.
     */
    public List<AdFlow> getAdFlowsByStoreId(String storeId){
    	List<AdFlow> adFlowList = new ArrayList<AdFlow>(); 
        try {
        	SQLiteDatabase db = getReadDatabase();
        	Cursor cur = db.query("adflow", AdFlowMapper.columns, "flow_store_id"
            		+ "=?", new String[]{storeId}, null, null, "time DESC");
        	if(cur != null ){
        		if(cur.moveToFirst()){
        			do{
        				adFlowList.add(AdFlowMapper.fromCursor(cur));
        			} while(cur.moveToNext());
        		}
        		cur.close();
        	}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getAdFlowDataWithStoreID "+e.getMessage());
			e.printStackTrace();
		}
        return adFlowList;
    }
    
    /**
     * Upserts one ad spot keyed by ad_id: when the update touches no row, the same values are
     * inserted. A failed insert returns before setTransactionSuccessful, so the endTransaction in
     * the finally block rolls the work back. Exceptions are logged and rolled back the same way.
     */
    public void updateAdCase(AdSpot adCaseBean){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	ContentValues insertValues = AdColumns.toContentValues(adCaseBean);
            int effectrow = db.update("myadcase", insertValues, "ad_id" + "=?", new String[]{String.valueOf(adCaseBean.adId)});//id为主键必须有
            if(effectrow < 1){
            	long result = db.insert("myadcase", null, insertValues);
            	if(result < 0){
            		LogUtil.errorPair("AdlmDao", "updateAdCaseBean return "+result);
            		return;
            	}
            }
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "adlm updateAdCaseBean "+e.getMessage());
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
    }
    
    /**
     * Replaces the whole myadcase table with the given list in one transaction, so the delete and
     * all inserts commit together. If any insert fails, the early return skips
     * setTransactionSuccessful and the old rows survive. An empty list leaves the table empty.
     */
    public void updateAdCases(List<AdSpot> adCaseBeans){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	db.delete("myadcase", null, null);
            for (int i = 0; i < adCaseBeans.size(); i++) {
				AdSpot adCaseBean = adCaseBeans.get(i);
				ContentValues insertValues = AdColumns.toContentValues(adCaseBean);
            	long result = db.insert("myadcase", null, insertValues);
            	if(result < 0){
            		LogUtil.errorPair("AdlmDao", "updateAdCaseBeans return "+result);
            		return;
            	}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "adlm updateAdCaseBeans "+e.getMessage());
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
    }
    
    /**
     * Deletes every ad spot outside any transaction, so the delete commits at once.
     */
    public void clearAdCases(){
    	SQLiteDatabase db = getWriteDatabase();
    	db.delete("myadcase", null, null);
    }
    
    /**
     * Upserts each flow by flow_id in one transaction and returns true only when all of them were
     * stored. Here endTransaction is called by hand on each exit path, so the failure branch must
     * end the transaction itself before returning false. That rolls back the flows already written
     * in this call.
     */
    public boolean syncFlows(List<AdFlow> adFlowList){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	for (AdFlow flow : adFlowList) {
        		ContentValues insertValues = AdFlowMapper.toContentValues(flow);
                int effectrow = db.update("adflow", insertValues, "flow_id" + "=?", new String[]{String.valueOf(flow.flowId)});//id为主键必须有
                if(effectrow < 1){
                	Long result = db.insert("adflow", null, insertValues);
                	if(result < 0){
                		db.endTransaction();
                		LogUtil.errorPair("AdlmDao", "syncFlow return "+result);
                		return false;
                	}
                }
			}
			db.setTransactionSuccessful();
			// Ending the transaction after marking it successful is what commits it; without this
			// call the transaction would stay open on this connection.
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "syncFlow "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * Deletes flows by id in one transaction, ignoring ids that match no row. Any exception rolls
     * back every delete and returns false.
     */
    public boolean deleteFlows(ArrayList<String> flowIds){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	for (String flowId : flowIds) {
        		db.delete("adflow", "flow_id" + "=?", new String[]{flowId});
			}
			db.setTransactionSuccessful();
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "adlm deleteAll "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * Inserts each industry and never updates one; nothing is removed before inserting. The first
     * failed insert rolls back the whole batch and returns false.
     */
    public boolean insertAllIndustries(List<StoreType> indusList){
    	SQLiteDatabase db = getWriteDatabase();
        try {
        	db.beginTransaction();
        	for (StoreType bean : indusList) {
				ContentValues insertValues = StoreTypeColumns.toContentValues(bean);
				long result = db.insert("industry", null, insertValues);
            	if(result < 0){
            		db.endTransaction();
            		LogUtil.errorPair("AdlmDao", "insertAllIndus return "+result);
            		return false;
            	}
			}
			db.setTransactionSuccessful();
			db.endTransaction();//一定要加
			return true;
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertAllIndus "+e.getMessage());
			db.endTransaction();//一定要加
			e.printStackTrace();
		}
        return false;
    }
    
    public void clearIndustries(){
		getWriteDatabase().delete("industry", null, null);
    }
    
    /**获取行业列表**/
	public List<StoreType> getIndustries(){
    	// Industries come back in the table's natural order, since no ORDER BY is given.
    	List<StoreType> indusList = new ArrayList<StoreType>();
    	try {
    		SQLiteDatabase db = getReadDatabase();
    		Cursor cursor = db.query("industry", StoreTypeColumns.columns, null, null, null, null, null);
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				do {
    					StoreType bean = StoreTypeColumns.fromCursor(cursor);
    					indusList.add(bean);
    				} while(cursor.moveToNext());
    			}
    			cursor.close();
    		}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchIndusList "+e.getMessage());
			e.printStackTrace();
		}
    	return indusList;
    }
	
	/**
	 * Lists all ad spots, most recently edited first by edit_time.
	 */
	public List<AdSpot>  getAdCases(){
    	List<AdSpot> adCaseList = new ArrayList<AdSpot>();
        try {
        	SQLiteDatabase db = getReadDatabase();
    		Cursor cursor = db.query("myadcase", AdColumns.columns, null, null, null, null, "edit_time DESC");
    		if (cursor != null) {
    			if (cursor.moveToFirst()) {
    				do {
    					AdSpot adCaseBean = AdColumns.fromCursor(cursor);
        				adCaseList.add(adCaseBean);
    				} while(cursor.moveToNext());
    			}
    			cursor.close();
    		}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "fetchMyAdCaseList "+e.getMessage());
			e.printStackTrace();
		}
    	return adCaseList;
    }
	
	
	
}
