// Part of the stub server (see server.StubServer): act=unionstore&op=apply (issue 11): asks the store store_num to
// ally: a record joins table "unionstore.sync" for the asking store (state 0 waiting, apply 1); the partner accepts on
// its side. Asking twice, or asking oneself, is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_unionstore_apply implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        JSONObject other = UnionBook.storeByNum(store, request.param("store_num", "").trim());
        if (other == null) {
            return Reply.error(1, "商家号不存在");
        }
        if (other.optInt("store_id") == mine) {
            return Reply.error(1, "不能与自己结盟");
        }
        for (JSONObject u : store.rows(UnionBook.UNIONS)) {
            if (u.optInt("owner") == mine && u.optInt("store_id") == other.optInt("store_id")) {
                return Reply.error(1, "已申请或已结盟");
            }
        }
        JSONObject union = MarketBook.merge(new JSONObject(), other);
        union.put("union_store_id", MarketBook.nextId(store, UnionBook.UNIONS, "union_store_id", 1)).put("owner", mine)
                .put("state", 0).put("apply", 1).put("create_time", MarketBook.now());
        store.upsert(UnionBook.UNIONS, "union_store_id", union);
        return Reply.ok(new JSONObject().put("union_store_id", union.get("union_store_id")));
    }
}
