// Part of the stub server (see server.StubServer): act=Goods&op=modify (GoodsAddActivity edit): the fields sent
// replace those of the stored goods; answers datas {goods_id, time, citems: [the goods now]} (GoodsApi keeps citems).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Goods_modify implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject body = request.body;
        JSONObject goods = body == null ? null : GoodsBook.goods(store, body.optString("goods_id"));
        if (goods == null) {
            return Reply.error(1, "商品不存在");
        }
        goods = new JSONObject(goods.toString());
        for (Iterator<String> it = body.keys(); it.hasNext();) {
            String k = it.next();
            if (k.equals("key") || k.equals("client") || k.equals("user_type") || k.equals("store_id")) continue;
            goods.put(k, body.get(k));
        }
        if (goods.optString("goods_name").isEmpty() || body.has("goods_desc") && !body.has("goods_name")) {
            goods.put("goods_name", goods.optString("goods_desc"));
        }
        String refused = GoodsBook.priceCheck(goods);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        GoodsBook.save(store, goods);
        return Reply.ok(new JSONObject().put("goods_id", goods.optString("goods_id"))
                .put("time", String.valueOf(goods.optLong("goods_edittime")))
                .put("citems", new JSONArray().put(goods)));
    }
}
