// Part of the stub server (see server.StubServer): act=area&op=delete (removing a shop zone): the zone
// area_id is removed; later zone syncs list it in ditems.
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_area_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("area_id", "");
        if (GoodsBook.find(store, A_area_create.AREAS, "area_id", id) == null) {
            return Reply.error(1, "专区不存在");
        }
        store.delete(A_area_create.AREAS, id);
        return Reply.ok("true");
    }
}
