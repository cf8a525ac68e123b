// Part of the stub server (see server.StubServer): act=coupons&op=addcoupons (coupons): the coupon the
// app sends as JSON in "content" becomes a record of table "coupons.syncdata" with a new coupons_id; datas = the record.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_coupons_addcoupons implements Action {

    static final String COUPONS = "coupons.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject content = MarketBook.json(request, "content");
        if (content.optInt("coupons_money", 0) <= 0) {
            return Reply.error(1, "优惠券金额不能为0");
        }
        JSONObject coupon = MarketBook.merge(new JSONObject(), content);
        coupon.put("coupons_id", MarketBook.nextId(store, COUPONS, "coupons_id", 301));
        coupon.put("store_id", MarketBook.storeId(request, store));
        coupon.put("create_time", MarketBook.now());
        coupon.put("use_num", 0);
        coupon.put("send_num", 0);
        store.upsert(COUPONS, "coupons_id", coupon);
        return Reply.ok(coupon);
    }
}
