// Part of the stub server (see server.StubServer): act=Units&op=query (the goods editor's unit list):
// datas {list: [{id, name, remark, status}]} from table "Units.query" (seeded; Units&op=add / modify change it).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Units_query implements Action {

    static final String UNITS = "Units.query";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        List<JSONObject> rows = store.rows(UNITS);
        rows.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        JSONArray list = new JSONArray();
        for (JSONObject row : rows) list.put(row);
        return Reply.ok(new JSONObject().put("list", list).put("total", list.length()));
    }
}
