// Part of the stub server (see server.StubServer): act=feedback&op=add (意见反馈 in the side menu): the
// feedback (content, optional email) of the session's store is kept in table "feedback.add"; empty content is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_feedback_add implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String content = request.param("content", "").trim();
        if (content.isEmpty()) {
            return Reply.error(1, "内容不能为空");
        }
        JSONObject fb = new JSONObject().put("id", MarketBook.nextId(store, "feedback.add", "id", 1))
                .put("store_id", MarketBook.storeId(request, store)).put("email", request.param("email", ""))
                .put("content", content).put("create_time", MarketBook.now());
        store.upsert("feedback.add", "id", fb);
        return Reply.ok("true");
    }
}
