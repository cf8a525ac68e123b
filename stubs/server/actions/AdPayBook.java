// Part of the stub server (see server.StubServer): shared state of the paid-ad actions (create/edit/pay an
// ad): the session store's ad cases in table "ad_case.getmyad" (A_ad_case_getmyad.ADS: ad_id, store_id, picture,
// ad_desc, commission, industry, longitude, latitude, radius, the box bounds, recharge, balance, total_invest, state,
// create_time, edit_time, remarks), the platform's rate in table "ad_case.getcommission" (commission = price of one new
// member drawn, percent = the share the showing store earns) and the ad top-up orders in table "adpay.payorders"
// (out_trade_no, ad_id, total_fee, pay_type, paid 0/1). Nothing here marks an order paid: only the payment provider's
// notice would, and none comes, so an ad's balance and state stay as they are.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Request;
import server.Store;

final class AdPayBook {

    static final String RATE = "ad_case.getcommission";
    static final String ORDERS = "adpay.payorders";
    /** The platform's rate when none is set in table RATE: 0.50 per member drawn, 50 % of it to the showing store. */
    static final String DEFAULT_COMMISSION = "0.50";
    static final String DEFAULT_PERCENT = "50";

    /** Ad states as the app shows them. */
    static final int UNPAID = -1, REVIEW = 0, NO_BALANCE = 1, REFUSED = 2, RUNNING = 3, ENDED = 4, PAUSED = 6, REFUNDED = 8;

    private AdPayBook() {
    }

    /** The platform's rate {commission, percent}. */
    static JSONObject rate(Store store) throws JSONException {
        for (JSONObject r : store.rows(RATE)) {
            return new JSONObject().put("commission", r.optString("commission", DEFAULT_COMMISSION))
                    .put("percent", r.optString("percent", DEFAULT_PERCENT));
        }
        return new JSONObject().put("commission", DEFAULT_COMMISSION).put("percent", DEFAULT_PERCENT);
    }

    /** The session store's ad ad_id (a copy), or null. */
    static JSONObject myAd(Request request, Store store, String adId) throws JSONException {
        JSONObject ad = MarketBook.find(store, A_ad_case_getmyad.ADS, "ad_id", adId);
        if (ad == null || ad.optInt("store_id") != MarketBook.storeId(request, store)) {
            return null;
        }
        return new JSONObject(ad.toString());
    }

    /** Copies what the app may set (picture, text, industries, area) from the sent adbean into ad. */
    static void copyEditable(JSONObject bean, JSONObject ad) throws JSONException {
        for (String k : new String[] {"picture", "ad_desc", "industry", "longitude", "latitude", "radius", "longitude_min",
                "longitude_max", "latitude_min", "latitude_max", "recharge"}) {
            if (bean.has(k)) ad.put(k, bean.get(k));
        }
    }

    /** The adbean's missing field, as the server refuses it, or null when it can be kept. */
    static String refuse(JSONObject bean) {
        if (bean.optString("picture").trim().isEmpty()) return "请设置广告图片";
        if (bean.optString("ad_desc").trim().isEmpty()) return "文字广告不能为空";
        if (bean.optString("industry").replace("|", "").trim().isEmpty()) return "请至少选择一个可投放行业";
        if (bean.optDouble("recharge", 0) < 0) return "充值金额错误";
        return null;
    }

    /**
     * Keeps an unpaid top-up order for the session store's ad (act=adpay, op alipay or wxpay); the refusal, or null with
     * the order kept.
     */
    static Reply order(Request request, Store store) throws JSONException {
        if (MarketBook.storeRecord(request, store) == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject ad = myAd(request, store, request.param("ad_id", ""));
        if (ad == null) {
            return Reply.error(1, "广告不存在");
        }
        int state = ad.optInt("state");
        if (state == ENDED || state == 7 || state == REFUNDED) {
            return Reply.error(1, "广告已结束，不能充值");
        }
        double fee;
        try {
            fee = Double.parseDouble(request.param("total_fee", ""));
        } catch (NumberFormatException e) {
            fee = 0;
        }
        String tradeNo = request.param("out_trade_no", "");
        if (fee <= 0 || tradeNo.isEmpty()) {
            return Reply.error(1, "充值金额错误");
        }
        store.upsert(ORDERS, "out_trade_no", new JSONObject().put("out_trade_no", tradeNo).put("ad_id", ad.optInt("ad_id"))
                .put("store_id", ad.optInt("store_id")).put("total_fee", fee).put("pay_type", request.op)
                .put("member_id", request.param("member_id", "")).put("paid", 0).put("create_time", MarketBook.now()));
        return null;
    }

    /**
     * Deletes the session store's ad by refunding its balance (act=income&op=companypay&cash_kind=1&ad_id): the balance
     * less 1 % goes to the bound WeChat account, the ad ends as refunded (state 8, balance 0). datas {ad_id, state, refund}.
     */
    static Reply refund(Request request, JSONObject storeRecord, Store store) throws JSONException {
        JSONObject ad = myAd(request, store, request.param("ad_id", ""));
        if (ad == null) {
            return Reply.error(1, "广告不存在");
        }
        double balance = ad.optDouble("balance", 0);
        if (balance <= 0 || ad.optInt("state") == REFUNDED) {
            return Reply.error(1, "该广告没有可退还的余额");
        }
        if (storeRecord.optInt("wx_bind", 0) != 1) {
            return Reply.error(1, "您暂未绑定微信账号");
        }
        double refund = Math.round(balance * 99) / 100.0;
        ad.put("balance", 0).put("state", REFUNDED).put("edit_time", MarketBook.now());
        store.upsert(A_ad_case_getmyad.ADS, "ad_id", ad);
        return Reply.ok(new JSONObject().put("ad_id", ad.get("ad_id")).put("state", REFUNDED).put("refund", refund));
    }
}
