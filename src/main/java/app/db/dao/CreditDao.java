/*
 * Stores member credit (score) records in the credits table through CreditsColumns and a shared
 * instance. The reads return records newest first or a sum of today's scores. replaceCredits
 * overwrites records in one transaction. insertNewCredits adds only records whose credits_id is
 * not yet stored and, for each one it adds, raises the owning member's sumScore through MemberDao.
 * Only these two batch writers catch exceptions; the reads and deletes let database errors reach
 * the caller.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.CreditsRecord;
import app.model2.Member;
import app.store.db.CreditsColumns;
import app.util.DateUtil;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CreditDao extends BaseDao {
	private static CreditDao instance;

	public CreditDao() {
		super("credits");
	}

	public static CreditDao getInstance() {
		if (instance == null) {
			instance = new CreditDao();
		}
		return instance;
	}

	/**
	 * 拿出所有的积分记录
	 * */
    public List<CreditsRecord> getAllCredits() {
        List<CreditsRecord> creditsRecords = new ArrayList<>();

        SQLiteDatabase db = getReadDatabase();
        Cursor cursor = db.query("credits",
            CreditsColumns.columns, null, null, null, null, "create_time desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                creditsRecords.add(CreditsColumns.fromCursor(cursor));
            }
            cursor.close();
        }

        return creditsRecords;
    }

	/**
	 * 从当日凌晨开始, 到当前时刻为止, 积分记录的积分总和
	 * @return 积分总和
	 */
	public int getTotalCreditsSince() {
		int total = 0;
		// Counts records whose create_time is strictly after the value from
		// DateUtil.getTodayStartSeconds, so a record stamped exactly at that second is left out.
		// Today's scores of 5 and 10 sum to 15, and no rows gives 0.
		long time = DateUtil.getTodayStartSeconds();

		SQLiteDatabase db = getReadDatabase();
		String where = "select * from credits where create_time > ?" ;

		Cursor cursor = db.rawQuery(where, new String[]{String.valueOf(time)});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CreditsRecord creditsRecord = CreditsColumns.fromCursor(cursor);
				total += creditsRecord.score;
			}
			cursor.close();
		}

		return total;
	}

	/**
	 * 将积分记录保存
	 * */
    public void replaceCredits(List<CreditsRecord> credits) {
        SQLiteDatabase db = getWriteDatabase();
        try {
            db.beginTransaction();
            for (CreditsRecord credit : credits) {
				ContentValues values = CreditsColumns.toContentValues(credit);
				// replaceOrThrow replaces a row that conflicts on a unique key instead of failing,
				// and throws on other errors. A single throw skips setTransactionSuccessful, so
				// the whole list is rolled back.
				db.replaceOrThrow("credits", null, values);
            }
			db.setTransactionSuccessful();
        } catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertCredits " + e.getMessage());
            e.printStackTrace();
        } finally {
			db.endTransaction();
        }
    }


	/**
	 * 删除积分记录
	 * */
	public void deleteCredit(String creditId){
		SQLiteDatabase db=getWriteDatabase();
		// Not wrapped in a try-catch; deleting an id that does not exist simply removes nothing.
		db.delete("credits", "credits_id=?", new String[]{creditId});
	}

    /**
     * 删除积分
     */
    public void deleteCredits(String idList[]) {

        SQLiteDatabase db = getWriteDatabase();
        // Each id is deleted on its own with no transaction, so an exception part way through
        // leaves the earlier deletes applied.
        for (int i = 0; i < idList.length; i++) {
            db.delete("credits", "credits_id=?", new String[]{idList[i]});
        }

    }

	public List<CreditsRecord> getCreditsByMid(int mid) {
		List<CreditsRecord> records = new ArrayList<>();

		SQLiteDatabase db = getReadDatabase();
		String where = "mid=?";
		// The member id is bound as a string; results come newest first.
		Cursor cursor = db.query("credits", CreditsColumns.columns,
				where, new String[]{String.valueOf(mid)}, null, null, "create_time desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				records.add(CreditsColumns.fromCursor(cursor));
			}
			cursor.close();
		}
		return records;
	}

	/**
	 * 插入尚未保存的积分记录, 并把积分累加到会员
	 */
	public void insertNewCredits(List<CreditsRecord> records){
		SQLiteDatabase db = getWriteDatabase();
		try {
			db.beginTransaction();
			for (CreditsRecord record : records) {
				String where = "credits_id=?";
				String[] params = new String[]{
						String.valueOf(record.creditsId)
				};
				Cursor cursor = db.query("credits",CreditsColumns.columns, where, params, null, null, null);
				try {
					// The credits_id check stops a score from being added twice. A record already
					// in the table is skipped, and so is one repeated earlier in this same list,
					// because that copy was inserted inside this transaction.
					if (cursor.moveToFirst()) {
						Log.v("数据插入", "此条数据已插入");
					} else {
						ContentValues values = CreditsColumns.toContentValues(record);
						db.insert("credits", null, values);
						Member member = new Member();
						// The member is read, sumScore is raised by the record's score and written
						// back: sumScore 100 plus score 20 stores 120. If getStoreMember returns
						// null, the dereference throws, and the catch below rolls back this
						// method's credit inserts.
						member = (MemberDao.getInstance().getStoreMember(record.memberId));
						member.sumScore += record.score;
						MemberDao.getInstance().updateStoreMember(member);
					}
				} finally {
					if(cursor!=null){
						cursor.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "addInsertCredits " + e.getMessage());
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}
}
