// Part of the stub server (see server.StubServer): act=area&op=create (shop zones 专区): area_name,
// area_figure (uploaded picture URL), area_label (JSON array of up to six labels {type, word, murl}; type 4 = a goods
// id), area_state; kept with a new area_id in table "area.syncdata" (what the zone sync hands out); datas {area_id}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_area_create implements Action {

    static final String AREAS = "area.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject area = new JSONObject();
        String refused = fill(area, request);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        long id = GoodsBook.nextId(store, AREAS, "area_id", 1);
        area.put("area_id", id);
        area.put("store_id", GoodsBook.storeId(request, store));
        area.put("area_addtime", GoodsBook.now());
        area.put("browse_vol", 0);
        store.upsert(AREAS, "area_id", area);
        return Reply.ok(new JSONObject().put("area_id", String.valueOf(id)));
    }

    /** Copies the zone fields sent; returns the refusal message or null. */
    static String fill(JSONObject area, Request request) throws JSONException {
        String name = request.param("area_name", "");
        if (name.trim().isEmpty()) return "专区名称不能为空";
        String label = request.param("area_label", "");
        if (label.isEmpty() || label.equals("[]")) return "请至少设置一个标签";
        area.put("area_name", name);
        area.put("area_figure", request.param("area_figure", ""));
        area.put("area_label", label.startsWith("[") ? new JSONArray(label).toString() : label);
        area.put("area_state", Integer.parseInt(request.param("area_state", "1")));
        area.put("area_edittime", GoodsBook.now());
        return null;
    }
}
