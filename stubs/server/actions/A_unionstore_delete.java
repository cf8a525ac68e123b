// Part of the stub server (see server.StubServer): act=unionstore&op=delete: ends (or withdraws) the session
// store's alliance with the partner store the app names (param union_store_id: the app sends the partner's store_id,
// as its list rows carry it), on both sides of table "unionstore.sync".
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
        int mine = MarketBook.storeId(request, store);
        JSONObject u = null;
        for (JSONObject row : store.rows(UnionBook.UNIONS)) {
            if (row.optInt("owner") == mine && row.optString("store_id").equals(id)) u = row;
        }
        if (u == null) {
            return Reply.error(1, "结盟关系不存在");
        }
        store.delete(UnionBook.UNIONS, u.optString("union_store_id"));
        JSONObject theirs = UnionBook.union(store, u.optInt("store_id"), mine);
        if (theirs != null) {
            store.delete(UnionBook.UNIONS, theirs.optString("union_store_id"));
        }
        return Reply.ok("true");
    }
}
