// Part of the stub server (see server.StubServer): act=goods&op=delete (goods detail): removes the goods and
// its promotions; later goods syncs list it in ditems.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("goods_id", "");
        if (GoodsBook.goods(store, id) == null) {
            return Reply.error(1, "商品不存在");
        }
        store.delete(GoodsBook.GOODS, id);
        for (JSONObject sale : store.rows(GoodsBook.SALES)) {
            if (sale.optString("gid").equals(id)) store.delete(GoodsBook.SALES, sale.optString("sales_id"));
        }
        return Reply.ok("true");
    }
}
