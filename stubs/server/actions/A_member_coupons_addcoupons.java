// Part of the stub server (see server.StubServer): act=member_coupons&op=addcoupons (give one member a coupon
// of the store's coupon library, e.g. from the chat screen).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * coupons_id (a coupon of table "coupons.syncdata"), member_id (a store member) → a new record in
 * "member_coupons.syncdata" (id, store_id, member_id, coupons_id, coupons_name, coupons_money, limit_money,
 * limit_time, create_time, end_time = now + limit_time days); the coupon's send_num goes up; datas = the record.
 */
public class A_member_coupons_addcoupons implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject given = give(store, request.param("coupons_id", ""), request.param("member_id", ""));
        return given == null ? Reply.error(1, "礼券或会员不存在") : Reply.ok(given);
    }

    /** Gives the coupon to the member; null when either is unknown. */
    static JSONObject give(Store store, String couponId, String memberId) throws JSONException {
        JSONObject c = MemberBook.find(store, "coupons.syncdata", "coupons_id", couponId);
        if (c == null || MemberBook.storeMember(store, memberId) == null) return null;
        int now = MemberBook.now();
        int id = 1;
        for (JSONObject o : store.rows("member_coupons.syncdata")) id = Math.max(id, o.optInt("id") + 1);
        JSONObject mc = new JSONObject().put("id", id).put("store_id", c.optInt("store_id", 1))
                .put("member_id", Integer.parseInt(memberId)).put("coupons_id", c.getInt("coupons_id"))
                .put("coupons_name", c.optString("coupons_name")).put("coupons_money", c.optInt("coupons_money"))
                .put("limit_money", c.optInt("limit_money")).put("limit_time", c.optInt("limit_time"))
                .put("create_time", now).put("end_time", now + c.optInt("limit_time") * 86400);
        store.upsert("member_coupons.syncdata", "id", mc);
        c.put("send_num", c.optInt("send_num") + 1);
        store.upsert("coupons.syncdata", "coupons_id", c);
        return mc;
    }
}
