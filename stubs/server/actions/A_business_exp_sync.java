// Part of the stub server (see server.StubServer): act=business_exp&op=sync (issue 11): the cards of table
// "business_exp.sync" changed after "version", as a sync page whose ditems are objects {"id": …} (the shape the app reads).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_business_exp_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        long since;
        try {
            since = Long.parseLong(request.param("version", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        Reply page = store.sync(BusinessBook.CARDS, since);
        JSONObject datas = page.json.getJSONObject("datas");
        JSONArray ids = datas.getJSONArray("ditems");
        JSONArray objects = new JSONArray();
        for (int i = 0; i < ids.length(); i++) objects.put(new JSONObject().put("id", ids.get(i)));
        datas.put("ditems", objects);
        return page;
    }
}
