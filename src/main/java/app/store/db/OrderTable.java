/*
 * Converts orders between the Order model and rows of a local table of orders. toContentValues
 * writes each model field under its column name for an insert or update. fromCursor reads a row
 * back purely by position, so it works only on a cursor whose columns come in the order of the
 * columns array. The two methods share that array as their contract, so a column that is added,
 * removed or moved must be changed in all three places at the same position.
 */
package app.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.model2.Order;

public final class OrderTable implements BaseColumns {
    /**
     * Position matters here. After _ID at 0, each name's index is where fromCursor reads it, from
     * order_id at 1 to pickup_name at 50, 51 entries in all.
     */
    public static final String[] columns = new String[] {
            _ID, "order_id", "create_time", "order_state", "buyer_id",
            "order_msg", "close_reason", "totalprice", "member_name", "member_tel",
            "address", "delivery_time", "top", "order_content", "jiedan_time",
            "close_time", "order_membername", "order_membertel", "longitude", "latitude",
            "pay_type", "pay_id", "pay_name", "pay_isfinish", "gou_type",
            "gou_info", "balance", "platform_balance", "get_to_store", "waybill_num",
            "morder_id", "mergepay", "use_platform_coupons", "platform_coupons_id", "platform_coupons_money",
            "credits_num", "credits_exmoney", "platform_credits_num", "platform_credits_exmoney", "postage",
            "cancel_nopay", "courier_end_time", "courier_id", "courier_name", "courier_state",
            "courier_create_time", "mj_price",
            "is_courier", "pickup_store_name", "pickup_address", "pickup_name",
    };

    /**
     * from Order to ContentValues
     */
    public static ContentValues toContentValues(Order order) {
        // _ID is never put, so this method never sets the row id. Every other column gets a value,
        // including gou_info, which fromCursor reads back only for one gouType.
        ContentValues values = new ContentValues();
        values.put("order_id", order.orderId);
        values.put("create_time", order.createTime);
        values.put("order_state", order.orderState);
        values.put("buyer_id", order.buyerId);
        values.put("order_msg", order.orderMsg);
        values.put("close_reason", order.closeReason);
        values.put("totalprice", order.totalPrice);
        values.put("member_name", order.memberName);
        values.put("member_tel", order.memberTel);
        values.put("address", order.address);
        values.put("delivery_time", order.deliveryTime);
        values.put("top", order.top);
        values.put("order_content", order.orderContent);
        // The field acceptTime is stored under the column jiedan_time and is read back at index
        // 14.
        values.put("jiedan_time", order.acceptTime);
        values.put("close_time", order.closeTime);
        values.put("order_membername", order.orderMemberName);
        values.put("order_membertel", order.orderMemberTel);
        values.put("longitude", order.longitude);
        values.put("latitude", order.latitude);
        values.put("pay_type", order.payType);
        values.put("pay_id", order.payId);
        values.put("pay_name", order.payName);
        values.put("pay_isfinish", order.payFinished);
        values.put("gou_type", order.gouType);
        values.put("gou_info", order.gouInfo);
        values.put("balance", order.balance);
        values.put("platform_balance", order.platformBalance);
        values.put("get_to_store", order.getToStore);
        values.put("waybill_num", order.waybillNum);
        values.put("morder_id", order.morderId);
        values.put("mergepay", order.mergePay);
        values.put("use_platform_coupons",order.usePlatformCoupons);
        values.put("platform_coupons_id",order.platformCouponsId);
        values.put("platform_coupons_money", order.platformCouponsMoney);
        values.put("credits_num", order.creditsNum);
        values.put("credits_exmoney", order.creditsExMoney);
        values.put("platform_credits_num", order.platformCreditsNum);
        values.put("platform_credits_exmoney", order.platformCreditsExMoney);
        values.put("postage", order.postage);
        values.put("cancel_nopay", order.cancelNopay);
        values.put("courier_end_time", order.courierEndTime);
        values.put("courier_id", order.courierId);
        values.put("courier_name", order.courierName);
        values.put("courier_state", order.courierState);
        values.put("courier_create_time", order.courierCreateTime);
        values.put("mj_price", order.mjPrice);
        values.put("is_courier", order.isCourier);
        values.put("pickup_store_name", order.pickupStoreName);
        values.put("pickup_address", order.pickupAddress);
        values.put("pickup_name", order.pickupName);

        return values;
    }

    /**
     * from Cursor to Order
     */
    public static Order fromCursor(Cursor cursor) {
        Order order = new Order();
        // Start at 1 to skip _ID. Each getter advances i by one, so a single missing or extra read
        // shifts every later field onto the wrong column.
        int i = 1;
        order.orderId = cursor.getInt(i++);
        order.createTime = cursor.getInt(i++);
        order.orderState = cursor.getInt(i++);
        order.buyerId = cursor.getInt(i++);
        order.orderMsg = cursor.getString(i++);
        order.closeReason = cursor.getString(i++);
        order.totalPrice = cursor.getDouble(i++);
        order.memberName = cursor.getString(i++);
        order.memberTel = cursor.getString(i++);
        order.address = cursor.getString(i++);
        order.deliveryTime = cursor.getInt(i++);
        order.top = cursor.getInt(i++);
        // order_content is passed to setOrderContent instead of being assigned, so Order decides
        // what it keeps from the text.
        order.setOrderContent(cursor.getString(i++));
        order.acceptTime = cursor.getInt(i++);
        order.closeTime = cursor.getInt(i++);
        order.orderMemberName = cursor.getString(i++);
        order.orderMemberTel = cursor.getString(i++);
        // The coordinates are read as doubles from indexes 18 and 19, longitude first, matching
        // the order in which toContentValues puts them.
        order.longitude = cursor.getDouble(i++);
        order.latitude = cursor.getDouble(i++);
        order.payType = cursor.getInt(i++);
        order.payId = cursor.getString(i++);
        order.payName = cursor.getString(i++);
        order.payFinished = cursor.getInt(i++);
        order.gouType = cursor.getInt(i++);
        // gou_info at index 25 is parsed only when gouType is 1. For any other type the field
        // stays as a new Order has it, and the stored text is ignored.
        if (order.gouType == 1) order.parseGouInfo(cursor.getString(i));
        // The index advances outside the if, so the skipped column still counts. Without this,
        // balance would be read from gou_info at 25 instead of 26.
        i++;
        order.balance = cursor.getDouble(i++);
        order.platformBalance = cursor.getDouble(i++);
        order.getToStore = cursor.getInt(i++);
        order.waybillNum = cursor.getString(i++);
        order.morderId = cursor.getString(i++);
        order.mergePay = cursor.getInt(i++);
        // usePlatformCoupons and platformCouponsId are ints while the money amount after them is a
        // double, so the getter at each index must follow the type of its field.
        order.usePlatformCoupons = cursor.getInt(i++);
        order.platformCouponsId = cursor.getInt(i++);
        order.platformCouponsMoney = cursor.getDouble(i++);
        order.creditsNum = cursor.getDouble(i++);
        order.creditsExMoney = cursor.getDouble(i++);
        order.platformCreditsNum = cursor.getDouble(i++);
        order.platformCreditsExMoney = cursor.getDouble(i++);
        order.postage = cursor.getInt(i++);
        order.cancelNopay = cursor.getInt(i++);
        order.courierEndTime = cursor.getInt(i++);
        order.courierId = cursor.getInt(i++);
        order.courierName = cursor.getString(i++);
        order.courierState = cursor.getString(i++);
        order.courierCreateTime = cursor.getInt(i++);
        order.mjPrice = cursor.getDouble(i++);
        order.isCourier = cursor.getInt(i++);
        order.pickupStoreName = cursor.getString(i++);
        order.pickupAddress = cursor.getString(i++);
        order.pickupName = cursor.getString(i++);

        return order;
    }
}
