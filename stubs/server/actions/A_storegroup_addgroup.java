// Part of the stub server (see server.StubServer): act=storegroup&op=addgroup (new agent group).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** group_name, discount (0–10) → a new group of the store in "storegroup.getdata"; datas = its group_id. */
public class A_storegroup_addgroup implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String name = request.param("group_name", "");
        if (name.isEmpty()) return Reply.error(1, "分组名称不能为空");
        int id = 1;
        for (JSONObject g : store.rows(MemberBook.GROUPS)) id = Math.max(id, g.optInt("group_id") + 1);
        store.upsert(MemberBook.GROUPS, "group_id", new JSONObject().put("store_id", Integer.parseInt(request.param("store_id", "1")))
                .put("group_id", id).put("group_name", name).put("discount", Double.parseDouble(request.param("discount", "10"))));
        return Reply.ok(id);
    }
}
