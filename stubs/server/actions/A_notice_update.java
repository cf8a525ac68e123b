// Part of the stub server (see server.StubServer): act=notice&op=update: the fields sent as JSON in
// "content" replace those of the notice notice_id in table "notice.syncdata"; datas = the changed record.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_notice_update implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "content");
        JSONObject old = MarketBook.find(store, A_notice_addnotice.NOTICES, "notice_id", sent.optString("notice_id"));
        if (old == null) {
            return Reply.error(1, "公告不存在");
        }
        JSONObject changed = MarketBook.merge(new JSONObject(old.toString()), sent);
        if (changed.opt("notice_figure") != null) changed.put("notice_figure", changed.get("notice_figure").toString());
        changed.put("storeid", old.opt("storeid"));
        changed.put("create_time", old.opt("create_time"));
        store.upsert(A_notice_addnotice.NOTICES, "notice_id", changed);
        return Reply.ok(changed);
    }
}
