// Part of the stub server (see server.StubServer): act=unionstore&op=delete (issue 11): ends (or withdraws) the
// session store's alliance union_store_id in table "unionstore.sync".
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_unionstore_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("union_store_id", "");
        JSONObject u = MarketBook.find(store, UnionBook.UNIONS, "union_store_id", id);
        if (u == null || u.optInt("owner") != MarketBook.storeId(request, store)) {
            return Reply.error(1, "结盟关系不存在");
        }
        store.delete(UnionBook.UNIONS, id);
        return Reply.ok("true");
    }
}
