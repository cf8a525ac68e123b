// Part of the stub server (see server.StubServer): act=members&op=update_group (put a member in an agent group).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** member_id, group_id (0 = ordinary member; else one of the store's groups) → the member's group_id; datas "true". */
public class A_members_update_group implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String group = request.param("group_id", "0");
        if (!group.equals("0") && MemberBook.find(store, MemberBook.GROUPS, "group_id", group) == null) {
            return Reply.error(1, "分组不存在");
        }
        JSONObject m = MemberBook.storeMember(store, request.param("member_id", ""));
        if (m == null) return Reply.error(1, "会员不存在");
        m.put("group_id", Integer.parseInt(group));
        MemberBook.saveStoreMember(store, m);
        return Reply.ok("true");
    }
}
