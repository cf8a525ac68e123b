// Part of the stub server (see server.StubServer): act=seller&op=add_seller (staff): the staff member sent as
// JSON in "seller" joins the store's staff list (table "seller.syn_seller", which seller&op=syn_seller answers) with new
// seller_id and member_id and becomes an account that can log in with its password. Names in use and staff beyond the
// plan's seller_num are refused; datas {seller_id, member_id}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_seller_add_seller implements Action {

    static final String SELLERS = "seller.syn_seller";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject sent = MarketBook.json(request, "seller");
        String name = sent.optString("member_name").trim();
        if (name.isEmpty() || sent.optString("member_passwd").isEmpty()) {
            return Reply.error(1, "账号、密码不能为空");
        }
        if (store.account(name) != null || MarketBook.find(store, SELLERS, "member_name", name) != null) {
            return Reply.error(1, "该账号已存在");
        }
        if (store.rows(SELLERS).size() >= plan.optInt("seller_num", 0)) {
            return Reply.error(1, "员工数量已达套餐上限");
        }
        JSONObject seller = MarketBook.merge(new JSONObject(), sent);
        seller.remove("member_passwd");
        long sellerId = MarketBook.nextId(store, SELLERS, "seller_id", 51);
        long memberId = MarketBook.nextId(store, SELLERS, "member_id", 3001);
        seller.put("seller_id", sellerId).put("member_id", memberId).put("store_id", plan.optInt("store_id"))
                .put("seller_name", name).put("is_admin", 0).put("isserver", 0).put("is_consult", 0);
        store.upsert(SELLERS, "seller_id", seller);
        return Reply.ok(new JSONObject().put("seller_id", sellerId).put("member_id", memberId));
    }
}
