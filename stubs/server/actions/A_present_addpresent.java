// Part of the stub server (see server.StubServer): act=present&op=addpresent (points-mall gifts and shake
// prizes): the gift the app sends as JSON in "present" becomes a record of table "present.syncdata" (what the
// present sync pages out) with a new present_id; datas {"present_id": id}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_present_addpresent implements Action {

    static final String PRESENTS = "present.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "present");
        if (sent.optString("name").isEmpty() && sent.optInt("coupons_id", 0) == 0) {
            return Reply.error(1, "礼品名称不能为空");
        }
        JSONObject present = MarketBook.merge(new JSONObject(), sent);
        long id = MarketBook.nextId(store, PRESENTS, "present_id", 401);
        present.put("present_id", id);
        present.put("store_id", MarketBook.storeId(request, store));
        present.put("chnum", 0);
        present.put("hnum", 0);
        store.upsert(PRESENTS, "present_id", present);
        return Reply.ok(new JSONObject().put("present_id", id));
    }
}
