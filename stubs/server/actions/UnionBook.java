// Part of the stub server (see server.StubServer): shared state of the merchant-alliance actions (issue 11): the
// stores of other merchants on the platform (table "unionstore.directory": store_num, store_id, store_name, address,
// longitude, latitude …) and the alliances (table "unionstore.sync": union_store_id, owner = the store that lists it,
// the partner store's fields, state 0 = waiting for the partner / 1 = allied, apply 1 = we asked).
package server.actions;

import org.json.JSONObject;

import server.Store;

final class UnionBook {

    static final String DIRECTORY = "unionstore.directory";
    static final String UNIONS = "unionstore.sync";

    private UnionBook() {
    }

    static JSONObject storeByNum(Store store, String num) {
        for (JSONObject s : store.rows(DIRECTORY)) {
            if (s.optString("store_num").equals(num) || s.optString("store_id").equals(num)) return s;
        }
        return null;
    }
}
