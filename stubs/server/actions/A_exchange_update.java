// Part of the stub server (see server.StubServer): act=exchange&op=update (hand out an exchanged gift): the
// member's exchange exchange_id (table "exchange.syncdata") is handed out (exchange_type 1, finished_time). The
// exchange_code sent must be the exchange's own code; one already handed out or expired (type 2) is refused.
// datas {exchange_id}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_exchange_update implements Action {

    static final String EXCHANGES = "exchange.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject ex = MarketBook.find(store, EXCHANGES, "exchange_id", request.param("exchange_id", ""));
        if (ex == null || ex.optInt("store_id", MarketBook.storeId(request, store)) != MarketBook.storeId(request, store)) {
            return Reply.error(1, "兑换记录不存在");
        }
        if (!ex.optString("exchange_code").equals(request.param("exchange_code", ""))) {
            return Reply.error(1, "兑换码不正确");
        }
        if (ex.optInt("exchange_type") == 1) {
            return Reply.error(1, "该礼品已发放");
        }
        if (ex.optInt("exchange_type") == 2) {
            return Reply.error(1, "该兑换码已过期");
        }
        if (!"1".equals(request.param("exchange_type", ""))) {
            return Reply.error(1, "状态错误");
        }
        long finished;
        try {
            finished = Long.parseLong(request.param("finished_time", "0"));
        } catch (NumberFormatException e) {
            finished = 0;
        }
        JSONObject done = new JSONObject(ex.toString()).put("exchange_type", 1)
                .put("finished_time", finished > 0 ? finished : MarketBook.now());
        store.upsert(EXCHANGES, "exchange_id", done);
        return Reply.ok(new JSONObject().put("exchange_id", done.get("exchange_id")));
    }
}
