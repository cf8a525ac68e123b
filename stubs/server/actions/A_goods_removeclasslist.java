// Part of the stub server (see server.StubServer): act=goods&op=removeclasslist (batch move to another category):
// every goods of remove_id_list (JSON array of ids) gets gc_id.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_removeclasslist implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        java.util.List<String> ids = GoodsBook.ids(request, "remove_id_list");
        String gcId = request.param("gc_id", "");
        if (ids.isEmpty() || gcId.isEmpty()) {
            return Reply.error(1, "请选择商品和分类");
        }
        for (String id : ids) {
            JSONObject goods = GoodsBook.goods(store, id);
            if (goods != null) {
                goods = new JSONObject(goods.toString());
                goods.put("gc_id", gcId);
                GoodsBook.save(store, goods);
            }
        }
        return Reply.ok("true");
    }
}
