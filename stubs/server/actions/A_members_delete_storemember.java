// Part of the stub server (see server.StubServer): act=members&op=delete_storemember (shield / unshield a member).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** member_id, storeid, shield (1 shield, 0 lift) → the store member's shield flag; datas "true". */
public class A_members_delete_storemember implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject m = MemberBook.storeMember(store, request.param("member_id", ""));
        if (m == null) return Reply.error(1, "会员不存在");
        m.put("shield", Integer.parseInt(request.param("shield", "1")));
        MemberBook.saveStoreMember(store, m);
        return Reply.ok("true");
    }
}
