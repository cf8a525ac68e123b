// Part of the stub server (see server.StubServer): act=supplier_agent&op=getstore (suppliers and agents): the
// store with merchant number store_code (table "unionstore.directory", the platform's stores) as datas; the own store
// and unknown numbers are refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_supplier_agent_getstore implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject other = UnionBook.storeByNum(store, request.param("store_code", "").trim());
        if (other == null) {
            return Reply.error(1, "商家号不存在");
        }
        if (other.optInt("store_id") == MarketBook.storeId(request, store)) {
            return Reply.error(1, "不能添加自己");
        }
        return Reply.ok(other);
    }
}
