// Part of the stub server (see server.StubServer): act=sales&op=delete (promotions ended with their goods):
// content = sales ids "3,7"; they are removed (the promotion sync lists them in ditems); datas.citems = the ids.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_sales_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String ids = request.param("content", "");
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) store.delete(GoodsBook.SALES, id.trim());
        }
        return Reply.ok(new JSONObject().put("citems", ids));
    }
}
