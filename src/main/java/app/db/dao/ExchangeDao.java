/*
 * Keeps present exchange records in the exchange table, mapped through ExchangeColumns and reached
 * through a shared instance. Rows are read back by single lookups by code or id, a name search and
 * a full listing. syncExchanges merges a batch in one transaction by updating rows with a known
 * exchange_id and inserting the rest. The two count methods join exchange with the present table
 * to count today's exchanges by present type. Only the writers catch and log exceptions; the reads
 * pass database errors to the caller.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.PresentExchange;
import app.store.db.ExchangeColumns;
import app.util.DateUtil;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ExchangeDao extends BaseDao {

	private static ExchangeDao instance;

	public ExchangeDao() {
		super("exchange");
	}

	public static ExchangeDao getInstance() {
		if (instance == null) {
			instance = new ExchangeDao();
		}
		return instance;
	}


	public PresentExchange getExchangeByCode(String code) {
		PresentExchange dayExchange = new PresentExchange();
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("exchange", ExchangeColumns.columns,
				"exchange_code = ?", new String[]{code}, null, null, null);

		if (cursor != null) {
			// The loop runs through every match and keeps the last, so duplicate codes return the
			// final row. No match returns a blank PresentExchange rather than null.
			while (cursor.moveToNext()) {
				dayExchange = ExchangeColumns.fromCursor(cursor);
			}
			cursor.close();
		}
		return dayExchange;
	}

	public void deleteExchange(int exchangeId) {
		SQLiteDatabase db = getWriteDatabase();
		try{
            db.delete("exchange", "exchange_id=?",
                    new String[]{String.valueOf(exchangeId)});
        }catch (Exception e){
			LogUtil.errorAndRecord("SQLBUG--->", "deleteExchange "+e.getMessage());
            e.printStackTrace();
        }
	}

	public void updateExchange(PresentExchange exchange) {
		SQLiteDatabase db = getWriteDatabase();
        try{
            ContentValues values = ExchangeColumns.toContentValues(exchange);
            // Updates by exchange_id only; a record that is not yet stored is not inserted, unlike
            // in syncExchanges.
            db.update("exchange", values, "exchange_id=?",
                    new String[]{String.valueOf(exchange.exchangeId)});
        }catch (Exception e){
			LogUtil.errorAndRecord("SQLBUG--->", "updateExchange "+e.getMessage());
            e.printStackTrace();
        }
	}

	public void syncExchanges(List<PresentExchange> sizeList) {
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (PresentExchange exchange : sizeList) {
				ContentValues values = ExchangeColumns.toContentValues(exchange);
				// The same values serve both the update and the insert, and an affected count of 0
				// means the id is new. If ids 1 and 2 are stored and the batch holds 2 and 3, then
				// 2 is updated and 3 is inserted.
				long affected = db.update("exchange", values, "exchange_id=?",
						new String[]{String.valueOf(exchange.exchangeId)});
				if (affected == 0) {
					db.insert("exchange", null, values);
				}
			}
			// Skipped on an exception, so endTransaction in finally rolls back the whole batch.
			db.setTransactionSuccessful();
		}catch (Exception e){
			LogUtil.errorAndRecord("SQLBUG--->", "synExchange " + e.getMessage());
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
	}


	public PresentExchange getExchangeById(int id) {
		PresentExchange dayExchange = new PresentExchange();
		SQLiteDatabase db = getReadDatabase();
		Cursor cursor = db.query("exchange", ExchangeColumns.columns,
				"exchange_id = ?", new String[]{String.valueOf(id)}, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				dayExchange = ExchangeColumns.fromCursor(cursor);
			}
			cursor.close();
		}
		return dayExchange;
	}

	public List<PresentExchange> searchExchanges(String query) {
		List<PresentExchange> exchanges = new ArrayList<>();
		SQLiteDatabase db = getReadDatabase();

		String memberName = "member_name like ?";
		String presentName = "present_name like ?";
		String where = memberName + " or " + presentName;
		// The query is wrapped in % on both sides for a contains-match on either name. Any % or _
		// inside the query act as LIKE wildcards, and an empty query matches every row whose
		// member or present name is not null.
		String params[] = new String[]{
				"%" + query + "%",
				"%" + query + "%"
		};

		Cursor cursor = db.query("exchange", ExchangeColumns.columns, where, params,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				exchanges.add(ExchangeColumns.fromCursor(cursor));
			}
			cursor.close();
		}
		return exchanges;
	}

	public List<PresentExchange> getAllExchanges() {
		List<PresentExchange> sizeList = new ArrayList<>();
		SQLiteDatabase db = getReadDatabase();
		// Sorted by exchange_time descending, newest first.
		Cursor cursor = db.query("exchange", ExchangeColumns.columns,
				null, null, null, null, "exchange_time desc");
		while (cursor.moveToNext()) {
			sizeList.add(ExchangeColumns.fromCursor(cursor));
		}
		if(cursor!=null){
			cursor.close();
		}
		return sizeList;
	}

	/**
	 *从凌晨零点算起，礼品类型为 0 和类型为 2 的兑换记录数
	 */
	public int countRecentExchangesType02(){
		int total = 0;
        long time = DateUtil.getTodayStartSeconds();

        SQLiteDatabase db = getReadDatabase();
        // Inner join, so an exchange whose present_id has no present row is not counted.
        // exchange_time must be strictly after today's start, and the cursor's row count is the
        // result: three type-0 exchanges and one type-2 exchange today give 4.
        String where = "select exchange_id from exchange,present where present.present_id=exchange.present_id and (present.type = 0 or present.type = 2)  and exchange_time > ?";

        Cursor cursor = db.rawQuery(where, new String[]{String.valueOf(time)});
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
		return total;
	}
    /**
     *从凌晨零点算起，礼品类型为 1 和类型为 3 的兑换记录数
     */
	public int countRecentExchangesType13(){
		int total = 0;
        long time = DateUtil.getTodayStartSeconds();

        SQLiteDatabase db = getReadDatabase();
        // Same count as countRecentExchangesType02, but for present types 1 and 3.
        String where = "select exchange_id from exchange,present where present.present_id=exchange.present_id and ( present.type = 1 or present.type = 3 ) and exchange_time > ?";

        Cursor cursor = db.rawQuery(where, new String[]{String.valueOf(time)});
        if (cursor != null) {
            total = cursor.getCount();
            cursor.close();
        }
		return total;
	}
}
