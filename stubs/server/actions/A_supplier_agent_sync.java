// Part of the stub server (see server.StubServer): act=supplier_agent&op=sync: the supplier/agent relations
// the session store takes part in (table "supplier_agent.sync"), as datas [ … ]; refused and ended ones
// (state 4, 5) are not listed.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        JSONArray list = new JSONArray();
        for (JSONObject r : store.rows(A_supplier_agent_apply.RELATIONS)) {
            if ((r.optInt("agent_sid") == mine || r.optInt("supplier_sid") == mine) && !AgentBook.ended(r)) list.put(r);
        }
        return Reply.ok(list);
    }
}
