/*
 * Stores member coupons in the membercoupons table through BaseDao's database handles, with one
 * lazily created instance. Insert and batch save each run inside a transaction whose
 * endTransaction sits in finally. An error is therefore logged through LogUtil, and the
 * transaction ends without a commit instead of throwing to the caller. Deletes run one statement
 * at a time, and getAll returns the newest coupons first.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Coupon2;
import app.store.db.MemberCouponColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MemberCouponDao extends BaseDao {

    private static MemberCouponDao instance;

    public static MemberCouponDao getInstance() {
        if (instance == null) {
            instance = new MemberCouponDao();
        }
        return instance;
    }

    public MemberCouponDao() {
        super("membercoupons");
    }

    public void insertCoupon(Coupon2 coupon2) {
        SQLiteDatabase database = getWriteDatabase();
        try {
            database.beginTransaction();
            // insert reports a conflict by returning -1 rather than throwing, so a duplicate id
            // leaves that row unwritten while the transaction still commits.
            database.insert(
                    "membercoupons",
                    null,
                    MemberCouponColumns.toContentValues(coupon2));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "insertMemberCoupons " + e.getMessage());
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void saveCoupons(List<Coupon2> couponList) {
        SQLiteDatabase database = getWriteDatabase();
        try {
            database.beginTransaction();
            for (Coupon2 coupon2 : couponList) {
                ContentValues values = new ContentValues();
                // Replacing on a key conflict lets the same list be saved again to update existing
                // coupons. A single failure rolls back the whole list.
                long rowId = database.replaceOrThrow(
                        "membercoupons",
                        null,
                        MemberCouponColumns.toContentValues(coupon2));

            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "updateMemberCoupons " + e.getMessage());
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 根据id删除卡券
     *
     * @param ids 卡券id
     */
    public void deleteCoupons(String[] ids) {
        try {
            SQLiteDatabase db = getWriteDatabase();
            // No transaction wraps these deletes. If one throws, the loop stops, rows already
            // deleted stay deleted, and the error is only logged.
            for (int i = 0; i < ids.length; i++) {
                db.delete("membercoupons",
                        "membercoupons_id=?",
                        new String[]{ids[i]});
            }
        } catch (Exception e) {
            LogUtil.errorAndRecord("SQLBUG--->", "deleteMemberCoupons " + e.getMessage());
        }
    }

    public List<Coupon2> getAll() {
        List<Coupon2> couponList = new ArrayList<Coupon2>();
        // The limit "0,1000" means offset 0 and at most 1000 rows, ordered by create_time with the
        // newest first.
        Cursor c = getReadDatabase().query(
                "membercoupons",
                MemberCouponColumns.columns,
                null,
                null,
                null,
                null,
                "create_time desc",
                "0,1000");
        if (c != null) {
            while (c.moveToNext()) {
                couponList.add(MemberCouponColumns.fromCursor(c));
            }
            c.close();
        }
        return couponList;
    }
}
