// Part of the stub server (see server.StubServer): act=supplier_agent&op=accept (我的代理商): the session store,
// as supplier, accepts the application of store agent_sid with its price discount (0 < discount <= 10): the relation
// turns open (state 2) and keeps the discount. An unknown application or a missing/invalid discount is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_accept implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject rel = AgentBook.live(store, MarketBook.storeId(request, store), AgentBook.intParam(request, "agent_sid"));
        if (rel == null || rel.optInt("state") != AgentBook.APPLIED) {
            return Reply.error(1, "该申请不存在");
        }
        double discount = AgentBook.discount(request);
        if (Double.isNaN(discount)) {
            return Reply.error(1, "请输入0到10之间的折扣");
        }
        rel.put("discount", discount).put("state", AgentBook.OPEN);
        store.upsert(A_supplier_agent_apply.RELATIONS, "id", rel);
        return Reply.ok(rel);
    }
}
