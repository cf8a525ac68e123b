// Part of the stub server (see server.StubServer): act=business_exp&op=create (business-extension cards): the
// card sent as JSON in "businessbean" (name, detail, img, auto_reply, sort) joins table "business_exp.sync", switched
// on, with a new id; datas {id, time}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_business_exp_create implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "businessbean");
        if (sent.optString("name").trim().isEmpty() || sent.optString("img").trim().isEmpty()) {
            return Reply.error(1, "业务名称和logo不能为空");
        }
        JSONObject card = MarketBook.merge(new JSONObject(), sent);
        long now = MarketBook.now();
        card.put("id", MarketBook.nextId(store, BusinessBook.CARDS, "id", 901)).put("store_id", MarketBook.storeId(request, store))
                .put("state", 1).put("create_time", now).put("edit_time", now);
        store.upsert(BusinessBook.CARDS, "id", card);
        return Reply.ok(BusinessBook.idAndTime(card));
    }
}
