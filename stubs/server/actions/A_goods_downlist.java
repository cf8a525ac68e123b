// Part of the stub server (see server.StubServer): act=goods&op=downlist (batch take off shelf): every goods
// of down_id_list (JSON array of ids) gets goods_state 0.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_downlist implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        java.util.List<String> ids = GoodsBook.ids(request, "down_id_list");
        if (ids.isEmpty()) {
            return Reply.error(1, "请选择商品");
        }
        for (String id : ids) {
            JSONObject goods = GoodsBook.goods(store, id);
            if (goods != null) {
                goods = new JSONObject(goods.toString());
                goods.put("goods_state", 0);
                GoodsBook.save(store, goods);
            }
        }
        return Reply.ok("true");
    }
}
