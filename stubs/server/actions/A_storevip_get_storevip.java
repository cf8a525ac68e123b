// Part of the stub server (see server.StubServer): act=storevip&op=get_storevip (the store's VIP levels).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** datas = the VIP levels kept in table "storevip.get_storevip" ({vip_level, vip_price, discount}), level 1 first. */
public class A_storevip_get_storevip implements Action {

    static final String LEVELS = "storevip.get_storevip";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        java.util.List<JSONObject> rows = store.rows(LEVELS);
        rows.sort((a, b) -> Integer.compare(a.optInt("vip_level"), b.optInt("vip_level")));
        return Reply.ok(new JSONArray(rows));
    }
}
