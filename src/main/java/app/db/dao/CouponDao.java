/*
 * Keeps the local coupons table in step with Coupon objects through a shared instance, mapping
 * rows with CouponsColumns. updateCoupons merges a batch in one transaction by updating the counts
 * of known coupons and inserting unknown ones. deleteCoupons removes rows by id one at a time, and
 * the getters read a single row or all rows. Each database method catches exceptions and logs them
 * through LogUtil instead of throwing.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.Coupon;
import app.store.db.CouponsColumns;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CouponDao extends BaseDao {

	private static CouponDao instance;

	public CouponDao() {
		super("coupons");
	}

	public static CouponDao getInstance() {
		if (instance == null) {
			instance = new CouponDao();
		}
		return instance;
	}

	public Coupon getCoupon(int couponId) {
		// Starts from a blank Coupon, so a missing id or a failed query returns a default-valued
		// object rather than null.
		Coupon coupon = new Coupon();
		try {
			SQLiteDatabase db = getWriteDatabase();
			String where = "coupons_id=?";
			String params[] = new String[]{String.valueOf(couponId)};
			Cursor cursor = db.query("coupons", CouponsColumns.columns,
					where, params, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						coupon = (CouponsColumns.fromCursor(cursor));
					}
				} finally {
					// The finally block closes the cursor even when fromCursor throws.
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "coupons getCoupons " + e.getMessage());
			e.printStackTrace();
		}
		return coupon;
	}

    public void updateCoupons(List<Coupon> coupons) {
        SQLiteDatabase db = getWriteDatabase();
        try{
            db.beginTransaction();
			for(Coupon coupon:coupons) {
				ContentValues values = new ContentValues();
				values.put("use_num", coupon.useNum);
				values.put("send_num", coupon.sendNum);

				// On an existing row only use_num and send_num change. When no row has this
				// coupons_id, the full coupon is inserted instead: for an absent coupon 7, the
				// update affects 0 rows and the insert runs.
				int affected = db.update("coupons", values, "coupons_id=?",
						new String[]{String.valueOf(coupon.couponId)});
				if (affected == 0) {
					ContentValues newValues = CouponsColumns.toContentValues(coupon);
					db.insert("coupons", null, newValues);
				}
			}
            // Reached only when no exception occurred; otherwise endTransaction in finally rolls
            // back the whole list.
            db.setTransactionSuccessful();
        }catch (Exception e){
			LogUtil.errorAndRecord("SQLBUG--->", "updateCoupons " + e.getMessage());
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

	public void deleteCoupons(String[] ids) {
		try{
			SQLiteDatabase db = getWriteDatabase();

			// There is no transaction here. If one delete throws, the loop stops, the remaining
			// ids are not deleted, and the deletes before it stay applied.
			for(int i = 0; i < ids.length; i++) {
				db.delete("coupons", "coupons_id=?",
						new String[]{ids[i]});
			}
		}catch (Exception e){
			LogUtil.errorAndRecord("SQLBUG--->", "deleteCoupons "+e.getMessage());
			e.printStackTrace();
		}
	}

	public List<Coupon> getAllCoupons() {
		List<Coupon> sizeList = new ArrayList<Coupon>();
		try {
			SQLiteDatabase db = getReadDatabase();
			// Sorted by create_time descending, newest first; no rows gives an empty list.
			Cursor cursor = db.query("coupons",
					CouponsColumns.columns, null, null, null, null, "create_time desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					sizeList.add(CouponsColumns.fromCursor(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.errorAndRecord("SQLBUG--->", "getAllCoupons " + e.getMessage());
			e.printStackTrace();
		}
		return sizeList;
	}
}
