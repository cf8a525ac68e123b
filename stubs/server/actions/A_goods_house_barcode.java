// Part of the stub server (see server.StubServer): act=goods_house&op=barcode (the goods editor looking a scanned
// barcode up in the common goods library): datas = the library items with that barcode (may be empty).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_house_barcode implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String code = request.param("barcode", "");
        JSONArray found = new JSONArray();
        for (JSONObject g : store.rows("goods_house.syncdata")) {
            if (!code.isEmpty() && g.optString("goods_barcode").equals(code)) found.put(g);
        }
        return Reply.ok(found);
    }
}
