// Part of the stub server (see server.StubServer): act=business_exp&op=change_state: switches card id on
// (state 1) or off (state 0) and sets its sort, from the JSON in "businessbean"; datas {id, time}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_business_exp_change_state implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "businessbean");
        JSONObject old = MarketBook.find(store, BusinessBook.CARDS, "id", sent.optString("id"));
        if (old == null) {
            return Reply.error(1, "业务不存在");
        }
        int state = sent.optInt("state", -1);
        if (state != 0 && state != 1) {
            return Reply.error(1, "状态错误");
        }
        JSONObject card = new JSONObject(old.toString()).put("state", state).put("edit_time", MarketBook.now());
        if (sent.has("sort")) card.put("sort", sent.get("sort"));
        store.upsert(BusinessBook.CARDS, "id", card);
        return Reply.ok(BusinessBook.idAndTime(card));
    }
}
