/*
 * Converts Coupon2 member coupons to and from rows of a member-coupon table. toContentValues fills
 * every column except _ID by name, and fromCursor rebuilds the coupon by index, so the columns
 * array order must stay in step with those indexes. Store header and name are kept with each
 * coupon row, so a coupon can be shown without a separate store lookup.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import app.model2.Coupon2;

public class MemberCouponColumns implements BaseColumns {
    /**
     * _ID is 0 and membercoupons_id is 1, so the coupon's own id and the row key are different
     * columns; limit_class at index 17 is the last read.
     */
    public static final String[] columns = new String[]{
            _ID,
            "membercoupons_id",
            "store_id",
            "member_id",
            "coupons_id",
            "coupons_name",
            "coupons_money",
            "limit_time",
            "limit_money",
            "create_time",
            "end_time",
            "remark",
            "state",
            "bindorder",
            "store_head",
            "store_name",
            "limit_sales",
            "limit_class"
    };

    /**
     * memberCoupon.id is stored in membercoupons_id, never in _ID.
     */
    public static ContentValues toContentValues(Coupon2 memberCoupon) {
        ContentValues values = new ContentValues();

        values.put("membercoupons_id", memberCoupon.id);
        values.put("store_id", memberCoupon.storeId);
        values.put("member_id", memberCoupon.memberId);
        values.put("coupons_id", memberCoupon.couponId);
        values.put("coupons_name", memberCoupon.couponName);
        values.put("coupons_money", memberCoupon.couponMoney);
        values.put("limit_time", memberCoupon.limitTime);
        values.put("limit_money", memberCoupon.limitMoney);
        values.put("create_time", memberCoupon.createTime);
        values.put("end_time", memberCoupon.endTime);
        values.put("remark", memberCoupon.remark);
        values.put("state", memberCoupon.state);
        values.put("bindorder", memberCoupon.bindOrder);
        values.put("store_head", memberCoupon.storeHead);
        values.put("store_name", memberCoupon.storeName);
        values.put("limit_sales", memberCoupon.limitSales);
        values.put("limit_class", memberCoupon.limitClass);
        return values;
    }

    /**
     * coupons_money and limit_money are read with getInt at indexes 6 and 8, so the model receives
     * whole numbers for both; limit_class at 17 comes back as a string while limit_sales at 16 is
     * an int.
     */
    public static Coupon2 fromCursor(Cursor cursor) {
        Coupon2 coupon = new Coupon2();

        coupon.id = cursor.getInt(1);
        coupon.storeId = cursor.getInt(2);
        coupon.memberId = cursor.getInt(3);
        coupon.couponId = cursor.getInt(4);
        coupon.couponName = cursor.getString(5);
        coupon.couponMoney = cursor.getInt(6);
        coupon.limitTime = cursor.getInt(7);
        coupon.limitMoney = cursor.getInt(8);
        coupon.createTime = cursor.getInt(9);
        coupon.endTime = cursor.getInt(10);
        coupon.remark = cursor.getString(11);
        coupon.state = cursor.getInt(12);
        coupon.bindOrder = cursor.getInt(13);
        coupon.storeHead = cursor.getString(14);
        coupon.storeName = cursor.getString(15);
        coupon.limitSales = cursor.getInt(16);
        coupon.limitClass = cursor.getString(17);
        return coupon;
    }
}
