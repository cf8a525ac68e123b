// Part of the stub server (see server.StubServer): shared state of the income actions: the store's trade
// records in table "income.synctrade" (id, type, out_trade_no, order_id, member_id, total_fee in cents, finish_time,
// income_state 0 = to withdraw / 1 = being withdrawn / 2 = withdrawn, income_time, store_id); the WeChat account bound
// for withdrawals is kept on the store record (wx_bind, wx_nickname).
package server.actions;

import org.json.JSONObject;

import server.Store;

final class IncomeBook {

    static final String TRADES = "income.synctrade";

    private IncomeBook() {
    }

    /** Sum in cents of the store's trades in this income state. */
    static long sum(Store store, int storeId, int state) {
        long total = 0;
        for (JSONObject t : store.rows(TRADES)) {
            if (t.optInt("store_id", storeId) == storeId && t.optInt("income_state") == state) total += t.optLong("total_fee");
        }
        return total;
    }
}
