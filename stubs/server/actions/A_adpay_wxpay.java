// Part of the stub server (see server.StubServer): act=adpay&op=wxpay (top up an ad by WeChat Pay): keeps the
// order unpaid in table "adpay.payorders" (AdPayBook.order) and answers the prepay request the WeChat SDK takes (appid,
// partnerid, prepayid from the order, noncestr, timestamp, package, sign = md5 of the rest). Nothing is paid here.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_adpay_wxpay implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        Reply refused = AdPayBook.order(request, store);
        if (refused != null) {
            return refused;
        }
        String tradeNo = request.param("out_trade_no", "");
        String time = String.valueOf(MarketBook.now());
        JSONObject req = new JSONObject().put("appid", "stub").put("partnerid", "stub").put("prepayid", "wx" + tradeNo)
                .put("noncestr", Store.md5(tradeNo + time).substring(0, 16)).put("timestamp", time).put("package", "Sign=WXPay");
        req.put("sign", Store.md5(req.toString()).toUpperCase());
        return Reply.ok(req);
    }
}
