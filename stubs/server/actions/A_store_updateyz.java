// Part of the stub server (see server.StubServer): act=store&op=updateyz (members need the owner's consent to join,
// on/off).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** store_yz 1/0 → kept on the account's store record; datas {store_yz}. */
public class A_store_updateyz implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = MemberBook.user(request, store);
        if (user == null) return MemberBook.relogin();
        int on = "1".equals(request.param("store_yz", "0")) ? 1 : 0;
        store.account(user).getJSONObject("store").put("store_yz", on);
        return Reply.ok(new JSONObject().put("store_yz", on));
    }
}
