// Part of the stub server (see server.StubServer): act=storegroup&op=updategroup (rename a group / change its discount).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** group_id, group_name, discount → the group's new name and discount; datas "true". */
public class A_storegroup_updategroup implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject g = MemberBook.find(store, MemberBook.GROUPS, "group_id", request.param("group_id", ""));
        if (g == null) return Reply.error(1, "分组不存在");
        g.put("group_name", request.param("group_name", g.optString("group_name")));
        g.put("discount", Double.parseDouble(request.param("discount", String.valueOf(g.optDouble("discount", 10)))));
        store.upsert(MemberBook.GROUPS, "group_id", g);
        return Reply.ok("true");
    }
}
