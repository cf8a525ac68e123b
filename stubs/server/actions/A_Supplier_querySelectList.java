// Part of the stub server (see server.StubServer): act=Supplier&op=querySelectList (the goods editor's business mode
// 经营方式): the store's suppliers from table "Supplier.list" (seeded), filtered by supplier_type when sent
// and to the goods-station (货站) suppliers when hz_ctrl is "1"; datas {list: [{supplier_id, supplier_name, ...}]}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Supplier_querySelectList implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String type = request.param("supplier_type", "");
        boolean station = "1".equals(request.param("hz_ctrl", ""));
        List<JSONObject> rows = store.rows("Supplier.list");
        rows.sort((a, b) -> Long.compare(a.optLong("supplier_id"), b.optLong("supplier_id")));
        JSONArray list = new JSONArray();
        for (JSONObject s : rows) {
            if (station && s.optInt("is_hz") != 1) continue;
            if (!station && (s.optInt("is_hz") == 1 || !type.isEmpty() && !type.equals(s.optString("supplier_type")))) continue;
            list.put(s);
        }
        return Reply.ok(new JSONObject().put("list", list));
    }
}
