// Part of the stub server (see server.StubServer): act=Goods&op=getData (the goods editor reloading a goods, issue 8):
// the stored goods record as datas.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_Goods_getData implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject goods = GoodsBook.goods(store, request.param("goods_id", ""));
        if (goods == null) {
            return Reply.error(1, "商品不存在");
        }
        return Reply.ok(new JSONObject(goods.toString()));
    }
}
