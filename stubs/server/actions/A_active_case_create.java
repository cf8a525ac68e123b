// Part of the stub server (see server.StubServer): act=active_case&op=create: the store enrols goods in a
// platform activity. "content" is [{channel_id, store_id, goods_id, active_type, goods_snapshot, item_name}]; each
// becomes a record of table "active_case.create" waiting for review (state 0). Goods already enrolled in the same
// activity are refused. ("找好店", type 3, enrols the store itself: content [].)
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_active_case_create implements Action {

    static final String CASES = "active_case.create";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        JSONArray sent = new JSONArray(request.param("content", "[]"));
        if (sent.length() == 0) {
            JSONObject c = new JSONObject().put("id", MarketBook.nextId(store, CASES, "id", 1)).put("store_id", mine)
                    .put("active_type", 3).put("goods_id", 0).put("state", 0).put("create_time", MarketBook.now());
            store.upsert(CASES, "id", c);
            return Reply.ok("true");
        }
        int type = sent.getJSONObject(0).optInt("active_type");
        for (int i = 0; i < sent.length(); i++) {
            String goods = sent.getJSONObject(i).optString("goods_id");
            for (JSONObject c : store.rows(CASES)) {
                if (c.optInt("store_id") == mine && c.optInt("active_type") == type && c.optString("goods_id").equals(goods)) {
                    return Reply.error(1, sent.getJSONObject(i).optString("item_name") + "已报名该活动");
                }
            }
        }
        for (int i = 0; i < sent.length(); i++) {
            JSONObject c = MarketBook.merge(new JSONObject(), sent.getJSONObject(i));
            c.put("id", MarketBook.nextId(store, CASES, "id", 1)).put("store_id", mine).put("state", 0).put("create_time", MarketBook.now());
            store.upsert(CASES, "id", c);
        }
        return Reply.ok("true");
    }
}
