// Part of the stub server (see server.StubServer): act=members&op=del_smember (remove a member from the store:
// refuse a request, delete an invalid member).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** member_id, storeid → the store member record is deleted (later syncs list it in ditems); datas "true". */
public class A_members_del_smember implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String id = request.param("member_id", "");
        if (MemberBook.storeMember(store, id) == null) return Reply.error(1, "会员不存在");
        store.delete(MemberBook.STORE_MEMBERS, id);
        return Reply.ok("true");
    }
}
