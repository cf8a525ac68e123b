// Part of the stub server (see server.StubServer): act=ad_case&op=change (paid ads): saves the edits sent in
// "adbean" (picture, ad_desc, industry, area, recharge) to the session store's ad ad_id in table "ad_case.getmyad". A
// new picture or text on an ad that was paid for goes back to review (state 0); an unpaid ad stays unpaid (-1). An
// ended or refunded ad can't be changed. datas {ad_id, time, state}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_change implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MarketBook.storeRecord(request, store) == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject bean = MarketBook.json(request, "adbean");
        JSONObject ad = AdPayBook.myAd(request, store, bean.optString("ad_id"));
        if (ad == null) {
            return Reply.error(1, "广告不存在");
        }
        int state = ad.optInt("state");
        if (state == AdPayBook.ENDED || state == 7 || state == AdPayBook.REFUNDED) {
            return Reply.error(1, "广告已结束，不能修改");
        }
        String refused = AdPayBook.refuse(bean);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        boolean reviewed = !bean.optString("picture").equals(ad.optString("picture"))
                || !bean.optString("ad_desc").equals(ad.optString("ad_desc"));
        AdPayBook.copyEditable(bean, ad);
        if (reviewed && state != AdPayBook.UNPAID) {
            ad.put("state", AdPayBook.REVIEW);
        }
        long now = MarketBook.now();
        ad.put("edit_time", now);
        store.upsert(A_ad_case_getmyad.ADS, "ad_id", ad);
        return Reply.ok(new JSONObject().put("ad_id", ad.get("ad_id")).put("time", now).put("state", ad.getInt("state")));
    }
}
