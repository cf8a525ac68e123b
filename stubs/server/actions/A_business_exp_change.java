// Part of the stub server (see server.StubServer): act=business_exp&op=change: the fields sent as JSON in
// "businessbean" (id, name, detail, img, auto_reply) replace those of card id in table "business_exp.sync"; datas {id, time}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_business_exp_change implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "businessbean");
        JSONObject old = MarketBook.find(store, BusinessBook.CARDS, "id", sent.optString("id"));
        if (old == null) {
            return Reply.error(1, "业务不存在");
        }
        JSONObject card = MarketBook.merge(new JSONObject(old.toString()), sent);
        card.put("store_id", old.opt("store_id")).put("edit_time", MarketBook.now());
        store.upsert(BusinessBook.CARDS, "id", card);
        return Reply.ok(BusinessBook.idAndTime(card));
    }
}
