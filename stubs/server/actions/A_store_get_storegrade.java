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
 * act=store&op=get_storegrade: the plan of the store (store_grade, quotas and feature flags the app
 * gates its screens on) as a one-element array. The plan's keys live in the account's store record
 * (login sends them there too), so that record is answered. An unknown session key is refused with 103.
 */
public class A_store_get_storegrade implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject account = store.account(store.sessionUser(request.param("key", "")));
        if (account == null) {
            return Reply.error(103, "请重新登录");
        }
        return Reply.ok(new JSONArray().put(account.getJSONObject("store")));
    }
}
