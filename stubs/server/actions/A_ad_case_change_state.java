// Part of the stub server (see server.StubServer): act=ad_case&op=change_state (paid ads): the owner pauses a
// running ad (3 → 6), runs a paused one again (6 → 3, or 1 余额不足 when its balance is spent) or ends one with no
// balance left (→ 4); anything else is refused. datas {ad_id, state}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_change_state implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MarketBook.storeRecord(request, store) == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject ad = AdPayBook.myAd(request, store, request.param("ad_id", ""));
        if (ad == null) {
            return Reply.error(1, "广告不存在");
        }
        int from = ad.optInt("state");
        int to;
        try {
            to = Integer.parseInt(request.param("state", ""));
        } catch (NumberFormatException e) {
            return Reply.error(1, "状态错误");
        }
        if (to == AdPayBook.PAUSED && from == AdPayBook.RUNNING) {
            ad.put("state", to);
        } else if (to == AdPayBook.RUNNING && from == AdPayBook.PAUSED) {
            ad.put("state", ad.optDouble("balance", 0) > 0 ? AdPayBook.RUNNING : AdPayBook.NO_BALANCE);
        } else if (to == AdPayBook.ENDED && from != AdPayBook.REFUNDED && ad.optDouble("balance", 0) <= 0) {
            ad.put("state", to);
        } else {
            return Reply.error(1, "该广告当前不能改为此状态");
        }
        ad.put("edit_time", MarketBook.now());
        store.upsert(A_ad_case_getmyad.ADS, "ad_id", ad);
        return Reply.ok(new JSONObject().put("ad_id", ad.get("ad_id")).put("state", ad.getInt("state")));
    }
}
