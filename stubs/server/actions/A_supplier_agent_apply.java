// Part of the stub server (see server.StubServer): act=supplier_agent&op=apply: the session store asks the
// store store_code to be its supplier (it becomes that store's agent once accepted): a relation joins table
// "supplier_agent.sync" (supplier_sid/_name/_owner, agent_sid/_name/_owner, state 1 = waiting (states: AgentBook),
// discount 10, ratio 0).
// Asking twice is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_apply implements Action {

    static final String RELATIONS = "supplier_agent.sync";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject mine = MarketBook.storeRecord(request, store);
        if (mine == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject supplier = UnionBook.storeByNum(store, request.param("store_code", "").trim());
        if (supplier == null) {
            return Reply.error(1, "商家号不存在");
        }
        if (supplier.optInt("store_id") == mine.optInt("store_id")) {
            return Reply.error(1, "不能添加自己");
        }
        for (JSONObject r : store.rows(RELATIONS)) {
            if (r.optInt("supplier_sid") == supplier.optInt("store_id") && r.optInt("agent_sid") == mine.optInt("store_id")
                    && !AgentBook.ended(r)) {
                return Reply.error(1, "已申请过该供应商");
            }
        }
        JSONObject rel = new JSONObject().put("id", MarketBook.nextId(store, RELATIONS, "id", 1))
                .put("supplier_sid", supplier.optInt("store_id")).put("supplier_name", supplier.optString("store_name"))
                .put("supplier_owner", supplier.optString("member_name", supplier.optString("store_num")))
                .put("agent_sid", mine.optInt("store_id")).put("agent_name", mine.optString("store_name"))
                .put("agent_owner", mine.optString("member_name")).put("discount", 10).put("ratio", 0).put("state", AgentBook.APPLIED)
                .put("create_time", MarketBook.now());
        store.upsert(RELATIONS, "id", rel);
        return Reply.ok(new JSONObject().put("id", rel.get("id")));
    }
}
