// Part of the stub server (see server.StubServer): act=goods&op=chack_storage (goods detail): the stored
// goods' stock as datas (-1 = not counted).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_chack_storage implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject goods = GoodsBook.goods(store, request.param("goods_id", ""));
        if (goods == null) {
            return Reply.error(1, "商品不存在");
        }
        return Reply.ok(goods.optInt("goods_storage", -1));
    }
}
