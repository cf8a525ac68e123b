// Part of the stub server (see server.StubServer): act=active_rule&op=sync_activerule (platform activities):
// the activities (table "active_rule.sync_activerule": rule_id, channel_id, type, rule_text, goods_limited = which goods
// may take part: 0 all not on promotion, 1 long-running promotions, 2 not promoted, 4 hot) of the
// store's channel (channel_id) or union channel (union_channel_id), as datas [ … ].
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_active_rule_sync_activerule implements Action {

    static final String RULES = "active_rule.sync_activerule";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String channel = request.param("channel_id", "0");
        String union = request.param("union_channel_id", "0");
        JSONArray list = new JSONArray();
        for (JSONObject r : store.rows(RULES)) {
            String c = r.optString("channel_id");
            if ((!"0".equals(channel) && c.equals(channel)) || (!"0".equals(union) && c.equals(union))) list.put(r);
        }
        return Reply.ok(list);
    }
}
