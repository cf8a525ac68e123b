// Part of the stub server (see server.StubServer): act=income&op=bindwx (binding the WeChat account the
// store's income and ad commission are withdrawn to). The app sends the code WeChat's auth reply (SendAuth.Resp)
// gave it; the real server trades it with WeChat's OAuth service for the user's openid and nickname. Standing in
// for that service: table "wx.authcode" holds the codes WeChat has handed out ({code, openid, nickname}; a test
// seeds the one its WeChat reply carries). A known code binds that account to the store record (wx_bind 1,
// wx_openid, wx_nickname, read back by act=income&op=query) and is used up, as WeChat's codes are single-use;
// an unknown or used code is refused. datas {wx_nickname}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_bindwx implements Action {

    static final String AUTH_CODES = "wx.authcode";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        String code = request.param("code", "");
        JSONObject auth = code.isEmpty() ? null : MarketBook.find(store, AUTH_CODES, "code", code);
        if (auth == null) {
            return Reply.error(1, "微信授权失败，请重新绑定");
        }
        store.delete(AUTH_CODES, code);
        synchronized (store) {
            s.put("wx_bind", 1).put("wx_openid", auth.optString("openid")).put("wx_nickname", auth.optString("nickname"));
        }
        return Reply.ok(new JSONObject().put("wx_nickname", auth.optString("nickname")));
    }
}
