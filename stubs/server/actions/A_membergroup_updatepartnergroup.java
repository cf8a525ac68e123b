// Part of the stub server (see server.StubServer): act=membergroup&op=updatepartnergroup (accept a partner into a
// group, or refuse the application).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * id (application), group_id, group_name, member_name, through (1 accepted, 2 refused) → the application's
 * through/group; when accepted the member's store record joins the group; datas "true".
 */
public class A_membergroup_updatepartnergroup implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject a = MemberBook.find(store, A_membergroup_getdata.APPLICATIONS, "id", request.param("id", ""));
        if (a == null) return Reply.error(1, "申请不存在");
        int through = Integer.parseInt(request.param("through", "0"));
        String group = request.param("group_id", "0");
        if (through == 1 && MemberBook.find(store, MemberBook.GROUPS, "group_id", group) == null) {
            return Reply.error(1, "请选择分组");
        }
        a.put("through", through).put("group_id", Integer.parseInt(group)).put("group_name", request.param("group_name", ""));
        store.upsert(A_membergroup_getdata.APPLICATIONS, "id", a);
        if (through == 1) {
            JSONObject m = MemberBook.storeMember(store, a.optString("member_id"));
            if (m != null) MemberBook.saveStoreMember(store, m.put("group_id", Integer.parseInt(group)));
        }
        return Reply.ok("true");
    }
}
