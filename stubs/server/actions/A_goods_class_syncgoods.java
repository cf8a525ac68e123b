// Part of the stub server (see server.StubServer): act=goods_class&op=syncgoods, the goods sync: the store's
// goods changed after the version sent, ditems as {"goods_id": id} objects (the shape GoodsApi reads).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_goods_class_syncgoods implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        return store.sync(GoodsBook.GOODS, request.version(), "goods_id");
    }
}
