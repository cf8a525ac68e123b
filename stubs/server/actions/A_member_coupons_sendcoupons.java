// Part of the stub server (see server.StubServer): act=member_coupons&op=sendcoupons (coupons): gives the
// coupon coupons_id to each member of member_data ([{"member_id":..}]): one record per member in table
// "member_coupons.syncdata" (what the member-coupon sync pages out) and the coupon's send_num goes up; datas {coupons_id, send_num}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_member_coupons_sendcoupons implements Action {

    static final String MEMBER_COUPONS = "member_coupons.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject coupon = MarketBook.find(store, A_coupons_addcoupons.COUPONS, "coupons_id", request.param("coupons_id", ""));
        if (coupon == null) {
            return Reply.error(1, "优惠券不存在");
        }
        JSONArray members = new JSONArray(request.param("member_data", "[]"));
        if (members.length() == 0) {
            return Reply.error(1, "请选择会员");
        }
        // the count first, so that whoever sees the members' coupons sees it too
        JSONObject changed = new JSONObject(coupon.toString());
        changed.put("send_num", coupon.optInt("send_num") + members.length());
        store.upsert(A_coupons_addcoupons.COUPONS, "coupons_id", changed);
        long now = MarketBook.now();
        for (int i = 0; i < members.length(); i++) {
            JSONObject mc = new JSONObject();
            mc.put("id", MarketBook.nextId(store, MEMBER_COUPONS, "id", 1));
            mc.put("store_id", coupon.optInt("store_id"));
            mc.put("member_id", members.getJSONObject(i).optString("member_id"));
            for (String k : new String[] {"coupons_id", "coupons_name", "coupons_money", "limit_time", "limit_money",
                    "limit_sales", "limit_class", "store_name", "store_head"}) {
                if (coupon.has(k)) mc.put(k, coupon.get(k));
            }
            mc.put("create_time", now);
            int days = coupon.optInt("limit_time", 0);
            mc.put("end_time", days > 0 ? now + days * 86400L : 0);
            mc.put("state", 0);
            store.upsert(MEMBER_COUPONS, "id", mc);
        }
        return Reply.ok(new JSONObject().put("coupons_id", coupon.optInt("coupons_id")).put("send_num", changed.getInt("send_num")));
    }
}
