// Part of the stub server (see server.StubServer): act=Units&op=modify (editing a goods unit): the unit
// id takes name, remark and status.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Units_modify implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject unit = GoodsBook.find(store, A_Units_query.UNITS, "id", request.param("id", ""));
        if (unit == null) {
            return Reply.error(1, "单位不存在");
        }
        String name = request.param("name", "").trim();
        if (name.isEmpty()) {
            return Reply.error(1, "请输入单位名称");
        }
        unit = new JSONObject(unit.toString());
        unit.put("name", name).put("remark", request.param("remark", "")).put("status", request.param("status", "1"));
        store.upsert(A_Units_query.UNITS, "id", unit);
        return Reply.ok(new JSONObject().put("id", unit.optString("id")));
    }
}
