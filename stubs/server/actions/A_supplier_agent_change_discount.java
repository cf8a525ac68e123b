// Part of the stub server (see server.StubServer): act=supplier_agent&op=change_discount (我的代理商): the session
// store, as supplier, gives its agent agent_sid a new price discount (0 < discount <= 10) on an accepted relation.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_change_discount implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject rel = AgentBook.live(store, MarketBook.storeId(request, store), AgentBook.intParam(request, "agent_sid"));
        if (rel == null || rel.optInt("state") == AgentBook.APPLIED) {
            return Reply.error(1, "代理关系不存在");
        }
        double discount = AgentBook.discount(request);
        if (Double.isNaN(discount)) {
            return Reply.error(1, "请输入0到10之间的折扣");
        }
        rel.put("discount", discount);
        store.upsert(A_supplier_agent_apply.RELATIONS, "id", rel);
        return Reply.ok(rel);
    }
}
