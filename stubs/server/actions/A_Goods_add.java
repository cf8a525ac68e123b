// Part of the stub server (see server.StubServer): act=Goods&op=add (GoodsAddActivity): keeps the goods the app
// sends (JSON body) as a new record of the store with a new goods_id; a goods without a name is refused; the name is
// the description when only that was given (the add screen fills goods_desc). Answers datas {goods_id, time}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Goods_add implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (request.body == null) {
            return Reply.error(1, "参数错误");
        }
        JSONObject goods = new JSONObject(request.body.toString());
        for (String k : new String[] {"key", "client", "user_type"}) goods.remove(k);
        if (goods.optString("goods_name").isEmpty()) {
            goods.put("goods_name", goods.optString("goods_desc"));
        }
        if (goods.optString("goods_name").isEmpty()) {
            return Reply.error(1, "商品名称不能为空");
        }
        String refused = GoodsBook.priceCheck(goods);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        long id = GoodsBook.nextId(store, GoodsBook.GOODS, "goods_id", 1001);
        long now = GoodsBook.now();
        goods.put("goods_id", id);
        goods.put("store_id", GoodsBook.storeId(request, store));
        goods.put("goods_addtime", now);
        goods.put("onshelf_time", now);
        if (!goods.has("goods_state")) goods.put("goods_state", 1);
        GoodsBook.save(store, goods);
        return Reply.ok(new JSONObject().put("goods_id", String.valueOf(id)).put("time", String.valueOf(now)));
    }
}
