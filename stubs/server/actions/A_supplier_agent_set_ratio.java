// Part of the stub server (see server.StubServer): act=supplier_agent&op=set_ratio (我的供应商): the session
// store, as agent, sets the consignment ratio (a whole percent 0–100) it sells supplier_sid's goods at.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_set_ratio implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject rel = AgentBook.live(store, AgentBook.intParam(request, "supplier_sid"), MarketBook.storeId(request, store));
        if (rel == null) {
            return Reply.error(1, "代理关系不存在");
        }
        int ratio = AgentBook.intParam(request, "ratio");
        if (ratio < 0 || ratio > 100) {
            return Reply.error(1, "代销比例应为0到100的整数");
        }
        rel.put("ratio", ratio);
        store.upsert(A_supplier_agent_apply.RELATIONS, "id", rel);
        return Reply.ok(rel);
    }
}
