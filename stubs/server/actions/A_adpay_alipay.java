// Part of the stub server (see server.StubServer): act=adpay&op=alipay (top up an ad by Alipay): keeps the
// order (ad_id, out_trade_no, total_fee) unpaid in table "adpay.payorders" (AdPayBook.order) and answers the pay string
// the Alipay SDK takes (pay_info_type 2). Nothing is paid here, so the ad's balance and state stay as they are.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_adpay_alipay implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        Reply refused = AdPayBook.order(request, store);
        if (refused != null) {
            return refused;
        }
        String payInfo = "partner=\"stub\"&out_trade_no=\"" + request.param("out_trade_no", "") + "\"&subject=\"广告充值\"&total_fee=\""
                + request.param("total_fee", "") + "\"";
        return Reply.ok(new JSONObject().put("pay_info_type", "2").put("payInfo", payInfo));
    }
}
