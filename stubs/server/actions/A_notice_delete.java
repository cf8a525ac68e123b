// Part of the stub server (see server.StubServer): act=notice&op=delete: "content" is a comma-separated
// list of notice ids; each is removed from table "notice.syncdata" (later syncs list it in ditems);
// datas {"citems": the removed ids, comma-separated} (the shape the app reads).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_notice_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        StringBuilder removed = new StringBuilder();
        for (String id : request.param("content", "").split(",")) {
            id = id.trim();
            if (id.isEmpty() || MarketBook.find(store, A_notice_addnotice.NOTICES, "notice_id", id) == null) continue;
            store.delete(A_notice_addnotice.NOTICES, id);
            if (removed.length() > 0) removed.append(',');
            removed.append(id);
        }
        if (removed.length() == 0) {
            return Reply.error(1, "公告不存在");
        }
        return Reply.ok(new JSONObject().put("citems", removed.toString()));
    }
}
