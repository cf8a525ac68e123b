// Part of the stub server (see server.StubServer): act=storegroup&op=update_discount_type (whether group discounts
// apply).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** discount_type "1" (on) / "0" (off) → kept on the logged-in account's store record; datas = the new value. */
public class A_storegroup_update_discount_type implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = MemberBook.user(request, store);
        if (user == null) return MemberBook.relogin();
        String type = "1".equals(request.param("discount_type", "0")) ? "1" : "0";
        JSONObject shop = store.account(user).getJSONObject("store");
        shop.put("discount_type", type);
        return Reply.ok(type);
    }
}
