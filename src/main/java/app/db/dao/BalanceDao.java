/*
 * Holds balance records per member and keeps member balances in line with them. Records are read
 * newest first by create_time, either for one member id or for all members. Both insert paths skip
 * records whose balance_id is already stored, so sending the same records again changes nothing.
 * addBalances also adds each new record's money to the member's balance through MemberDao, while
 * insertBalances only stores the rows.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model2.BalanceRecord;
import app.model2.Member;
import app.store.db.BalanceColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceDao extends BaseDao {

	private static BalanceDao instance = null;

	public BalanceDao() {
		super("balance");
	}
	
	public static BalanceDao getInstance() {
		if(instance==null) instance = new BalanceDao();
		return instance;
	}
	
    /**
     * This reader has no try/catch, so a query error propagates to the caller. A null cursor
     * yields an empty list.
     */
    public List<BalanceRecord> getBalances(int memberId){
        List<BalanceRecord> balanceRecords = new ArrayList<>();

        SQLiteDatabase db = getReadDatabase();
        Cursor cur = db.query(tableName, BalanceColumns.columns, "mid"
        		+ "=?", new String[]{String.valueOf(memberId)}, null, null, "create_time desc");

        if(cur == null){
            return balanceRecords;
        }

        while(cur.moveToNext()){
        	BalanceRecord balanceBean = BalanceColumns.fromCursor(cur);
            balanceRecords.add(balanceBean);
        }
        cur.close();

        return balanceRecords;
    }
	
    public void addBalances(List<BalanceRecord> balanceRecords){
        SQLiteDatabase db = getWriteDatabase();
        try {
            db.beginTransaction();//每个会员在这里获取到消费记录，如果本地数据库不存在，则加到本地数据库中;最后更新本地数据库的会员余额数
            for (BalanceRecord bean : balanceRecords) {//bean为最新的消费记录
                String whereClause = "balance_id"+"=?";
                String[] whereArgs = {String.valueOf(bean.id)};
                // Looks up the record's id first. A hit means the record was stored earlier, and
                // its money must not be applied to the balance again.
                Cursor cs = db.query(tableName, BalanceColumns.columns, whereClause, whereArgs, null, null, null);
                try {
                if(cs.moveToFirst()){
                    Log.v("数据插入", "此条数据已插入");
                }else{
                	db.insert(tableName, null, BalanceColumns.toContentValues(bean));
                	Member member = new Member();
                	member = MemberDao.getInstance().getStoreMember(bean.memberId);//查询对应ID的会员
                	// Example: a stored balance of 100 and a new record with money -30 leave the
                	// member at 70. If the same record arrives again, it takes the existing-row
                	// branch and changes nothing.
                	member.balance += bean.money;
                	MemberDao.getInstance().updateStoreMember(member);
                }
                } finally {
                if(cs != null){
                	cs.close();
                }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "addInsertBalance "+e.getMessage());
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }
    
    /**
     * Uses the same duplicate check as addBalances but leaves member balances untouched.
     */
    public void insertBalances(List<BalanceRecord> balanceRecords){
        SQLiteDatabase db = getWriteDatabase();
        try {
            db.beginTransaction();
            for (BalanceRecord bean : balanceRecords) {
                String whereClause = "balance_id"+"=?";
                String[] whereArgs = {String.valueOf(bean.id)};
                Cursor cs = db.query(tableName, BalanceColumns.columns, whereClause, whereArgs, null, null, null);
                if(cs.moveToFirst()){
                    Log.v("数据插入", "此条数据已插入");
                }
                else{
                    ContentValues values = BalanceColumns.toContentValues(bean);
                    db.insert(tableName, null, values);
                }
                if(cs != null){
                	cs.close();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "insertBalance "+e.getMessage());
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
    }
    
    /**
     * Deletes each id in its own statement with no transaction, so deletes made before a failure
     * stay done.
     */
    public void deleteBalances(String[] ids){
        SQLiteDatabase db = getWriteDatabase();
        for (int i = 0; i < ids.length; i++) {
			db.delete(tableName, "balance_id"+ "=?", new String[]{ids[i]});
		}
    }
	
	/**
	 * Returns every member's records, newest first. Like getBalances, it lets query errors
	 * propagate.
	 */
	public List<BalanceRecord> getAllBalances(){
        List<BalanceRecord> balanceRecords = new ArrayList<BalanceRecord>();

        SQLiteDatabase db = getReadDatabase();
        Cursor cur = db.query(tableName, BalanceColumns.columns, null, null, null, null,	"create_time desc");

        if(cur == null){
            return balanceRecords;
        }

        while(cur.moveToNext()){
        	BalanceRecord balanceBean = BalanceColumns.fromCursor(cur);
        	balanceRecords.add(balanceBean);
        }
        cur.close();
        return balanceRecords;
    }
}
