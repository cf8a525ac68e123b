// Part of the stub server (see server.StubServer): act=area&op=change (editing a shop zone): the kept zone
// area_id takes the fields sent (as act=area&op=create checks them).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_area_change implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject area = GoodsBook.find(store, A_area_create.AREAS, "area_id", request.param("area_id", ""));
        if (area == null) {
            return Reply.error(1, "专区不存在");
        }
        area = new JSONObject(area.toString());
        String refused = A_area_create.fill(area, request);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        store.upsert(A_area_create.AREAS, "area_id", area);
        return Reply.ok(new JSONObject().put("area_id", area.optString("area_id")));
    }
}
