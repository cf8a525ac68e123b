// Part of the stub server (see server.StubServer): act=unionstore&op=getstore (merchant alliance): the store
// with merchant number store_num (table "unionstore.directory") as datas {store_id, store_name, …}; the own store and
// unknown numbers are refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_unionstore_getstore implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String num = request.param("store_num", "").trim();
        JSONObject other = UnionBook.storeByNum(store, num);
        if (other == null) {
            return Reply.error(1, "商家号不存在");
        }
        if (other.optInt("store_id") == MarketBook.storeId(request, store)) {
            return Reply.error(1, "不能与自己结盟");
        }
        return Reply.ok(other);
    }
}
