// Part of the stub server (see server.StubServer): act=unionstore&op=apply: the session store asks the store
// store_num to ally. A new request stands in table "unionstore.sync" twice: for the asking store (state 0, apply 0:
// waiting for the partner) and for the partner (state 0, apply 1: asked, it may accept). Asking a store that has asked
// us is accepting: both records become allied (state 1). Asking again, asking an ally or asking oneself is refused.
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
        JSONObject me = UnionBook.storeOf(request, store);
        if (me == null) {
            return Reply.error(103, "请重新登录");
        }
        int mine = me.optInt("store_id");
        JSONObject other = UnionBook.storeByNum(store, request.param("store_num", "").trim());
        if (other == null) {
            return Reply.error(1, "商家号不存在");
        }
        int partner = other.optInt("store_id");
        if (partner == mine) {
            return Reply.error(1, "不能与自己结盟");
        }
        JSONObject ours = UnionBook.union(store, mine, partner);
        if (ours != null && ours.optInt("state") == 0 && ours.optInt("apply") == 1) {
            // the partner asked first: accepted on both sides
            ours.put("state", 1);
            store.upsert(UnionBook.UNIONS, "union_store_id", ours);
            JSONObject theirs = UnionBook.union(store, partner, mine);
            if (theirs != null) {
                theirs.put("state", 1);
                store.upsert(UnionBook.UNIONS, "union_store_id", theirs);
            }
            return Reply.ok(new JSONObject().put("union_store_id", ours.get("union_store_id")).put("state", 1));
        }
        if (ours != null) {
            return Reply.error(1, "已申请或已结盟");
        }
        ours = add(store, mine, UnionBook.visible(other), 0);
        add(store, partner, me, 1);
        return Reply.ok(new JSONObject().put("union_store_id", ours.get("union_store_id")).put("state", 0));
    }

    private static JSONObject add(Store store, int owner, JSONObject partner, int apply) throws JSONException {
        JSONObject union = MarketBook.merge(new JSONObject(), partner);
        union.put("union_store_id", MarketBook.nextId(store, UnionBook.UNIONS, "union_store_id", 1)).put("owner", owner)
                .put("state", 0).put("apply", apply).put("create_time", MarketBook.now());
        store.upsert(UnionBook.UNIONS, "union_store_id", union);
        return union;
    }
}
