// Part of the stub server (see server.StubServer): act=store&op=updateVip (member VIP levels on/off).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** member_vip 1/0 → kept on the account's store record; datas {member_vip}. */
public class A_store_updateVip implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = MemberBook.user(request, store);
        if (user == null) return MemberBook.relogin();
        int on = "1".equals(request.param("member_vip", "0")) ? 1 : 0;
        store.account(user).getJSONObject("store").put("member_vip", on);
        return Reply.ok(new JSONObject().put("member_vip", on));
    }
}
