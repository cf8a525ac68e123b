// Part of the stub server (see server.StubServer): act=goods&op=change_state (goods list row: take off the shelf, pin):
// goodsbean {goods_id, goods_state, sort, top, goodsdrop} is applied to the stored goods.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_change_state implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject bean = new JSONObject(request.param("goodsbean", "{}"));
        JSONObject goods = GoodsBook.goods(store, bean.optString("goods_id"));
        if (goods == null) {
            return Reply.error(1, "商品不存在");
        }
        goods = new JSONObject(goods.toString());
        for (String k : new String[] {"goods_state", "sort", "top", "goodsdrop"}) {
            if (bean.has(k)) goods.put(k, bean.get(k));
        }
        GoodsBook.save(store, goods);
        return Reply.ok("true");
    }
}
