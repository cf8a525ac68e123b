// Part of the stub server (see server.StubServer): act=notice&op=addnotice (notices): the notice the app
// sends as JSON in "content" (title, content, notice_figure pictures, voiceurl/voicelong …) becomes a record of table
// "notice.syncdata" (what the notice sync pages out) with a new notice_id; datas = the record.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_notice_addnotice implements Action {

    static final String NOTICES = "notice.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "content");
        if (sent.optString("title").trim().isEmpty()) {
            return Reply.error(1, "标题不能为空");
        }
        JSONObject notice = MarketBook.merge(new JSONObject(), sent);
        notice.put("notice_id", MarketBook.nextId(store, NOTICES, "notice_id", 701));
        notice.put("storeid", MarketBook.storeId(request, store));
        notice.put("create_time", MarketBook.now());
        if (!notice.has("notification")) notice.put("notification", 1);
        if (notice.opt("notice_figure") != null) notice.put("notice_figure", notice.get("notice_figure").toString());
        store.upsert(NOTICES, "notice_id", notice);
        return Reply.ok(notice);
    }
}
