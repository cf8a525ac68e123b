// Part of the stub server (see server.StubServer): act=sign&op=del_sign (delete one member sign-in record, or clear
// them all).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** sign_id, all (1 = every record) → records removed from "sign.syn_sign"; datas {sign_id, all}. */
public class A_sign_del_sign implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String id = request.param("sign_id", "0");
        int all = "1".equals(request.param("all", "0")) ? 1 : 0;
        for (JSONObject s : store.rows("sign.syn_sign")) {
            if (all == 1 || s.optString("sign_id").equals(id)) store.delete("sign.syn_sign", s.optString("sign_id"));
        }
        return Reply.ok(new JSONObject().put("sign_id", Integer.parseInt(id)).put("all", all));
    }
}
