// Part of the stub server (see server.StubServer): act=ad_flow&op=sync (issue 11, ad commission): the ad flows of table
// "ad_flow.sync" (AdFlowBook) changed after "version", as a sync page whose ditems are objects {"flow_id": …}.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_flow_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        long since;
        try {
            since = Long.parseLong(request.param("version", "0"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        Reply page = store.sync(AdFlowBook.FLOWS, since);
        JSONObject datas = page.json.getJSONObject("datas");
        JSONArray ids = datas.getJSONArray("ditems");
        JSONArray objects = new JSONArray();
        for (int i = 0; i < ids.length(); i++) objects.put(new JSONObject().put("flow_id", ids.get(i)));
        datas.put("ditems", objects);
        return page;
    }
}
