/*
 * Maps a Coupon to and from a row of the coupons table created by BizDbHelper. toContentValues
 * writes named keys and omits _ID, which SQLite assigns. fromCursor reads positions 1 to 11, which
 * line up only when the query projects the columns array in its order.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Coupon;

/**
 * 优惠券表.
 */
public class CouponsColumns implements BaseColumns {
	/**
	 * Index 0 is _ID and is skipped when reading; the trailing comma adds no element.
	 */
	public static final String[] columns = { _ID, "coupons_id", "store_id", "coupons_name", "coupons_money", "limit_time",
			"use_num", "send_num", "create_time", "limit_money", "limit_sales", "limit_class", };

	/**
	 * Converts the Coupon object into a ContentValues object suitable for putting
	 * into a SQLiteDatabase.
	 * 
	 * @param coupons The Coupon object to convert
	 * @return The ContentValues object that can be broken out into key/value
	 *         pairs
	 */
	public static ContentValues toContentValues(Coupon coupons) {
		ContentValues values = new ContentValues();

		values.put("coupons_id", coupons.couponId);
		values.put("store_id", coupons.storeId);
		values.put("coupons_name", coupons.couponName);
		values.put("coupons_money", coupons.money);
		values.put("limit_time", coupons.limitTime);
		values.put("use_num", coupons.useNum);
		values.put("send_num", coupons.sendNum);
		values.put("create_time", coupons.createTime);
		values.put("limit_money", coupons.limitMoney);
		values.put("limit_sales", coupons.limitSales);
		values.put("limit_class", coupons.limitClass);
		return values;
	}

	/**
	 * Reads the row the cursor already points at. money and the limit fields are read with getInt,
	 * matching their integer declarations in the coupons table.
	 */
	public static Coupon fromCursor(Cursor cursor) {
		Coupon coupons = new Coupon();

		coupons.couponId = cursor.getInt(1);
		coupons.storeId = cursor.getInt(2);
		coupons.couponName = cursor.getString(3);
		coupons.money = cursor.getInt(4);
		coupons.limitTime = cursor.getInt(5);
		coupons.useNum = cursor.getInt(6);
		coupons.sendNum = cursor.getInt(7);
		coupons.createTime = cursor.getInt(8);
		coupons.limitMoney = cursor.getInt(9);
		coupons.limitSales = cursor.getInt(10);
		coupons.limitClass = cursor.getString(11);
		return coupons;
	}
}
