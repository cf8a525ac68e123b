/*
 * Keeps special-price sale records in the sales table. updateSale and upsertSales rewrite price,
 * time window and quantity for a sales_id. upsertSales inserts the full row when no row matched,
 * while insertSales always inserts. Each batch write runs in one transaction that is rolled back
 * entirely when any statement throws, and the exception is swallowed. getConflictCount counts rows
 * lying wholly within today, rows starting before tomorrow and ending after it, and rows flagged
 * as long-time.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Sale;
import app.store.db.SalesTable;
import app.util.DateUtil;
import app.util.LogUtil;

import java.util.List;

public class SalesDao extends BaseDao {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static SalesDao instance;
	
	public SalesDao() {
		super("sales");
	}
	
	public static SalesDao getInstance() {
		if (instance == null) {
			instance = new SalesDao();
		}
		return instance;
	}
	
	//更新特价
	public void updateSale(int sales_id, double newprice, int start_time, int end_time, int num, int islongtime) {
		SQLiteDatabase db = getWriteDatabase();
		ContentValues values = new ContentValues();
		values.put("newprice", newprice);
		values.put("start_time", start_time);
		values.put("end_time", end_time);
		values.put("num", num);
		values.put("islongtime", islongtime);
		// Single-row update with no transaction. sales_num is left as it was, and an unknown
		// sales_id changes nothing.
		db.update("sales", values, "sales_id=?", new String[]{String.valueOf(sales_id)});
	}
	
	public void deleteSale(String sales_id){
		SQLiteDatabase db = getWriteDatabase();
		// The id is taken as a string and bound exactly as given.
		db.delete("sales", "sales_id=?", new String[]{sales_id});
	}
	
	public void insertSales(List<Sale> al){
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (Sale sales : al) {
				ContentValues values = SalesTable.toContentValues(sales);
				// Plain insert with no existence check. A constraint failure makes insert return
				// -1 rather than throw, so it does not abort the batch.
				db.insert("sales", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The failure is recorded through LogUtil, and the finally block then rolls back every
			// insert of the batch.
			LogUtil.errorAndRecord("SQLBUG--->", "insertSales "+e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	public void deleteSales(String[] sales_ids){
		SQLiteDatabase db = getWriteDatabase();
		for(int i=0;i<sales_ids.length;i++){
			// One delete per id and no transaction, so a failure part way leaves the earlier
			// deletions in place. An empty array deletes nothing.
			db.delete("sales", "sales_id=?", new String[]{sales_ids[i]});
		}
	}
	
	//保存特卖
	public void upsertSales(List<Sale> al) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (Sale sales : al) {
				ContentValues values = new ContentValues();
				values.put("newprice", sales.newPrice);
				values.put("start_time", sales.startTime);
				values.put("end_time", sales.endTime);
				values.put("islongtime", sales.isLongTime);
				values.put("num", sales.num);
				values.put("sales_num", sales.salesNum);
				// The update comes first. It also writes sales_num, which updateSale leaves out.
				int row = db.update("sales", values, "sales_id=?", new String[]{String.valueOf(sales.salesId)} );
				if (row == 0) {
					// No row matched, so the partial values are replaced with the full SalesTable
					// mapping and the row is inserted.
					values = SalesTable.toContentValues(sales);
					db.insert("sales", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	public int getConflictCount(){
		int count = 0;
		SQLiteDatabase db = getReadDatabase();
		// The day bounds are in seconds and are compared directly against start_time and end_time.
		long time1 = DateUtil.getTodayStartSeconds();
		long time2 = DateUtil.getTomorrowStartSeconds();
		String selection = "select sales_id from sales where ( start_time > ? and end_time<? ) or (start_time< ? and end_time> ?) or islongtime = 1";
		// Arguments bind in order. The first clause gets today's start and tomorrow's start, and
		// both placeholders of the second get tomorrow's start. Every islongtime = 1 row is counted regardless
		// of its times.
		Cursor c = db.rawQuery(selection, new String[]{String.valueOf(time1),String.valueOf(time2),String.valueOf(time2),String.valueOf(time2)});
		if (c != null) {
			// The count is the number of distinct matching rows. A row that meets several OR
			// clauses is still counted once.
			count = c.getCount();
			c.close();
		}
		return count;
	}
	
}
