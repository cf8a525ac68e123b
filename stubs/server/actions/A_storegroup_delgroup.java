// Part of the stub server (see server.StubServer): act=storegroup&op=delgroup (delete an agent group).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** group_id → the group is deleted and its members become ordinary members (group_id 0); datas "true". */
public class A_storegroup_delgroup implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String id = request.param("group_id", "");
        if (MemberBook.find(store, MemberBook.GROUPS, "group_id", id) == null) return Reply.error(1, "分组不存在");
        store.delete(MemberBook.GROUPS, id);
        for (JSONObject m : store.rows(MemberBook.STORE_MEMBERS)) {
            if (m.optString("group_id").equals(id)) {
                MemberBook.saveStoreMember(store, new JSONObject(m.toString()).put("group_id", 0));
            }
        }
        return Reply.ok("true");
    }
}
