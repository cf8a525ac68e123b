// Part of the stub server (see server.StubServer): act=present&op=delete: removes the gift presentid from
// table "present.syncdata" (later syncs list it in ditems); datas {"present_id": id}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_present_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("presentid", "");
        if (MarketBook.find(store, A_present_addpresent.PRESENTS, "present_id", id) == null) {
            return Reply.error(1, "礼品不存在");
        }
        store.delete(A_present_addpresent.PRESENTS, id);
        return Reply.ok(new JSONObject().put("present_id", Long.parseLong(id)));
    }
}
