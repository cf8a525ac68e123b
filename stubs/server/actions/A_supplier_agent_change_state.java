// Part of the stub server (see server.StubServer): act=supplier_agent&op=change_state: role is the session
// store's side of the relation and sid the other store. The supplier refuses an application (1 → 4) or ends the
// cooperation (→ 5); the agent switches its sale of the supplier's goods off and on (2 ⇄ 3) or ends it (→ 5).
// Any other change, or an unknown relation, is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_change_state implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        int other = AgentBook.intParam(request, "sid");
        String role = request.param("role", "");
        JSONObject rel = "supplier".equals(role) ? AgentBook.live(store, mine, other)
                : "agent".equals(role) ? AgentBook.live(store, other, mine) : null;
        if (rel == null) {
            return Reply.error(1, "代理关系不存在");
        }
        int from = rel.optInt("state");
        int to = AgentBook.intParam(request, "state");
        boolean allowed = to == AgentBook.ENDED
                || "supplier".equals(role) && to == AgentBook.REFUSED && from == AgentBook.APPLIED
                || "agent".equals(role) && (to == AgentBook.OPEN || to == AgentBook.OFF)
                        && (from == AgentBook.OPEN || from == AgentBook.OFF);
        if (!allowed) {
            return Reply.error(1, "当前状态不能修改");
        }
        rel.put("state", to);
        store.upsert(A_supplier_agent_apply.RELATIONS, "id", rel);
        return Reply.ok(rel);
    }
}
