// Part of the stub server (see server.StubServer): act=seller&op=update_sellermember (staff): the fields sent
// as JSON in "sellermember" (role, nickname, permissions …) replace those of staff member seller_id in table
// "seller.syn_seller"; datas = the changed record with update true (what the app checks before it keeps the change).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_seller_update_sellermember implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "sellermember");
        JSONObject old = MarketBook.find(store, A_seller_add_seller.SELLERS, "seller_id", sent.optString("seller_id"));
        if (old == null) {
            return Reply.error(1, "员工不存在");
        }
        JSONObject changed = MarketBook.merge(new JSONObject(old.toString()), sent);
        changed.remove("member_passwd");
        for (String fixed : new String[] {"member_id", "member_name", "is_admin", "store_id"}) {
            if (old.has(fixed)) changed.put(fixed, old.get(fixed));
        }
        store.upsert(A_seller_add_seller.SELLERS, "seller_id", changed);
        return Reply.ok(new JSONObject(changed.toString()).put("update", true));
    }
}
