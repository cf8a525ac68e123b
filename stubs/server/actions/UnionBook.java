// Part of the stub server (see server.StubServer): shared state of the merchant-alliance actions: the
// stores of other merchants on the platform (table "unionstore.directory": store_num, store_id, store_name,
// member_name, address, longitude, latitude …; the accounts' own stores count too, by their owner's name) and the
// alliances (table "unionstore.sync": union_store_id, owner = the store that lists it, the partner store's fields,
// state 0 = waiting / 1 = allied, apply 1 = the partner asked to ally, 0 = the owner asked). Each alliance stands twice,
// once for each side.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Request;
import server.Store;

final class UnionBook {

    static final String DIRECTORY = "unionstore.directory";
    static final String UNIONS = "unionstore.sync";

    /** The store fields another store sees of a partner. */
    private static final String[] PUBLIC = {"store_num", "store_id", "store_name", "member_name", "store_address",
            "store_tel", "store_label", "longitude", "latitude"};

    private UnionBook() {
    }

    /** The store with this merchant number (store_num, store_id or its owner's account name), or null. */
    static JSONObject storeByNum(Store store, String num) {
        if (num.isEmpty()) return null;
        for (JSONObject s : store.rows(DIRECTORY)) {
            if (s.optString("store_num").equals(num) || s.optString("store_id").equals(num)
                    || s.optString("member_name").equals(num)) return s;
        }
        JSONObject account = store.account(num);
        return account == null ? null : account.optJSONObject("store");
    }

    /** The asking store's public record (its account's store, else its directory entry), or null. */
    static JSONObject storeOf(Request request, Store store) throws JSONException {
        JSONObject mine = MarketBook.storeRecord(request, store);
        if (mine == null) mine = storeByNum(store, String.valueOf(MarketBook.storeId(request, store)));
        return mine == null ? null : visible(mine);
    }

    static JSONObject visible(JSONObject s) throws JSONException {
        JSONObject v = new JSONObject();
        for (String k : PUBLIC) {
            if (s.has(k)) v.put(k, s.get(k));
        }
        return v;
    }

    /** The alliance record owner keeps of partner, or null. */
    static JSONObject union(Store store, int owner, int partner) {
        for (JSONObject u : store.rows(UNIONS)) {
            if (u.optInt("owner") == owner && u.optInt("store_id") == partner) return u;
        }
        return null;
    }
}
