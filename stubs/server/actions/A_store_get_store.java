// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=store&op=get_store: the store record (the same one login answers with) of the account the
 * session key belongs to, as a one-element array, when storeid is that account's store; an unknown
 * key is refused with 103 (the app's "log in again" code).
 */
public class A_store_get_store implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject account = store.account(store.sessionUser(request.param("key", "")));
        if (account == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject info = account.getJSONObject("store");
        String wanted = request.param("storeid", request.param("store_id", ""));
        if (!wanted.equals(info.optString("store_id"))) {
            return Reply.error(1, "店铺不存在");
        }
        return Reply.ok(new JSONArray().put(info));
    }
}
