// Part of the stub server (see server.StubServer): act=members&op=update_storemember (accept a member,
// edit remarks/address, clear shield).
package server.actions;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * storemember = JSON of the store member's fields as the app sends them (member_id, othername, othertel,
 * remarks, remarks_pic, sum_score, level, confirm, address, latitude, longitude[, shield, isdelete]);
 * each is written to the record; datas "true".
 */
public class A_members_update_storemember implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject sent = new JSONObject(request.param("storemember", "{}"));
        JSONObject m = MemberBook.storeMember(store, sent.optString("member_id"));
        if (m == null) return Reply.error(1, "会员不存在");
        for (Iterator<String> k = sent.keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, sent.get(key));
        }
        MemberBook.saveStoreMember(store, m);
        return Reply.ok("true");
    }
}
