// Part of the stub server (see server.StubServer): act=present&op=update: the fields the app sends as JSON
// in "present" replace those of the gift present_id in table "present.syncdata"; datas = the changed record.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_present_update implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "present");
        JSONObject old = MarketBook.find(store, A_present_addpresent.PRESENTS, "present_id", sent.optString("present_id"));
        if (old == null) {
            return Reply.error(1, "礼品不存在");
        }
        JSONObject changed = MarketBook.merge(new JSONObject(old.toString()), sent);
        changed.put("store_id", old.opt("store_id"));
        store.upsert(A_present_addpresent.PRESENTS, "present_id", changed);
        return Reply.ok(changed);
    }
}
