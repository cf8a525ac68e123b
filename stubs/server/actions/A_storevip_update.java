// Part of the stub server (see server.StubServer): act=storevip&op=update (set a VIP level's spending and discount).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** vip_level (1–3), vip_price, discount (0–10) → the level in "storevip.get_storevip"; datas = the saved level. */
public class A_storevip_update implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        int level = Integer.parseInt(request.param("vip_level", "0"));
        double discount = Double.parseDouble(request.param("discount", "10"));
        if (level < 1 || level > 3) return Reply.error(1, "会员等级错误");
        if (discount < 0 || discount > 10) return Reply.error(1, "折扣必须在0-10之间");
        JSONObject v = new JSONObject().put("vip_level", level)
                .put("vip_price", Double.parseDouble(request.param("vip_price", "0"))).put("discount", discount);
        store.upsert(A_storevip_get_storevip.LEVELS, "vip_level", v);
        return Reply.ok(v);
    }
}
