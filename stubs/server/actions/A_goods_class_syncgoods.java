// Part of the stub server (see server.StubServer): act=goods_class&op=syncgoods, the goods sync (issue 8): the store's
// goods changed after the version sent, ditems as {"goods_id": id} objects (the shape GoodsApi reads).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_class_syncgoods implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        long since;
        try {
            since = Long.parseLong(request.param("version", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        Reply reply = store.sync(GoodsBook.GOODS, since);
        JSONObject datas = reply.json.getJSONObject("datas");
        JSONArray ids = datas.getJSONArray("ditems");
        JSONArray ditems = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            ditems.put(new JSONObject().put("goods_id", ids.get(i).toString()));
        }
        datas.put("ditems", ditems);
        return reply;
    }
}
