// Part of the stub server (see server.StubServer): act=unionstore&op=sync: the session store's alliances
// (table "unionstore.sync", owner = the store) as datas [ {union_store_id, store fields, state, apply} ].
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_unionstore_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        JSONArray list = new JSONArray();
        for (JSONObject u : store.rows(UnionBook.UNIONS)) {
            if (u.optInt("owner") == mine) list.put(u);
        }
        return Reply.ok(list);
    }
}
