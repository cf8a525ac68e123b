// Part of the stub server (see server.StubServer): act=coupons&op=delete (coupons): removes the coupon
// coupons_id (later syncs list it in ditems); datas {"coupons_id": the removed ids, comma-separated}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_coupons_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("coupons_id", "");
        if (MarketBook.find(store, A_coupons_addcoupons.COUPONS, "coupons_id", id) == null) {
            return Reply.error(1, "优惠券不存在");
        }
        store.delete(A_coupons_addcoupons.COUPONS, id);
        return Reply.ok(new JSONObject().put("coupons_id", id));
    }
}
