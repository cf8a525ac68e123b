// Part of the stub server (see server.StubServer): act=code_library&op=receive: the store claims the goods
// QR code "qrcode" (a link with type=goods&code=…). A code another store (or this one) holds already is refused, and so
// is one past the plan's goodscode_num; else it joins table "code_library.getall".
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_code_library_receive implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        String code = request.param("qrcode", "");
        if (!code.contains("type=goods") || !code.contains("code=")) {
            return Reply.error(1, "不是商品二维码");
        }
        if (MarketBook.find(store, A_code_library_getall.CODES, "qr_code", code) != null) {
            return Reply.error(1, "该二维码已被领取");
        }
        int held = 0;
        for (JSONObject c : store.rows(A_code_library_getall.CODES)) {
            if (c.optInt("store_id") == plan.optInt("store_id")) held++;
        }
        int allowed = plan.optInt("goodscode_num", 0) + plan.optInt("extra_goodscode", 0);
        if (held >= allowed) {
            return Reply.error(1, "二维码数量已达套餐上限(" + allowed + ")");
        }
        JSONObject record = new JSONObject().put("qr_code", code).put("store_id", plan.optInt("store_id"))
                .put("create_time", MarketBook.now());
        store.upsert(A_code_library_getall.CODES, "qr_code", record);
        return Reply.ok(record);
    }
}
