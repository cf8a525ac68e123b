// Part of the stub server (see server.StubServer): act=Units&op=add (a new goods unit): name, remark,
// status ("1" in use); a name already in the list is refused; datas {id}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Units_add implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String name = request.param("name", "").trim();
        if (name.isEmpty()) {
            return Reply.error(1, "请输入单位名称");
        }
        if (GoodsBook.find(store, A_Units_query.UNITS, "name", name) != null) {
            return Reply.error(1, "单位已存在");
        }
        long id = GoodsBook.nextId(store, A_Units_query.UNITS, "id", 1);
        JSONObject unit = new JSONObject().put("id", String.valueOf(id)).put("name", name)
                .put("remark", request.param("remark", "")).put("status", request.param("status", "1"));
        store.upsert(A_Units_query.UNITS, "id", unit);
        return Reply.ok(new JSONObject().put("id", String.valueOf(id)));
    }
}
