// Part of the stub server (see server.StubServer): act=code_library&op=getall (QR code library): the goods QR
// codes the store has received (table "code_library.getall", filled by code_library&op=receive) as
// datas {"citems": [{qr_code, create_time}], "ditems": []}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_code_library_getall implements Action {

    static final String CODES = "code_library.getall";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int storeId = MarketBook.storeId(request, store);
        JSONArray mine = new JSONArray();
        for (JSONObject code : store.rows(CODES)) {
            if (code.optInt("store_id") == storeId) mine.put(code);
        }
        return Reply.sync(mine, new JSONArray(), "0", false);
    }
}
