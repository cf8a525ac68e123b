// Part of the stub server (see server.StubServer): act=store&op=update_store (store information, shake
// settings, payment switches, exchange rule …): the keys of the JSON object the app sends in "store" are written into
// the session's store record (which login and get_store answer); datas = the changed store record.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_store_update_store implements Action {

    /** Keys the app may not change through this call (the store's identity and its plan). */
    private static final java.util.Set<String> FIXED = new java.util.HashSet<>(java.util.Arrays.asList(
            "store_id", "member_id", "member_name", "store_grade", "grade_id", "vip_endtime", "member_num", "goods_num",
            "seller_num", "advertise_num", "zhuanqu_num", "goodscode_num", "shake", "notice", "put_ad", "commission"));

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject record = MarketBook.storeRecord(request, store);
        if (record == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject sent = MarketBook.json(request, "store");
        if (sent.length() == 0) {
            return Reply.error(1, "没有要修改的内容");
        }
        JSONArray keys = sent.names();
        for (int i = 0; i < keys.length(); i++) {
            String k = keys.getString(i);
            if (!FIXED.contains(k)) record.put(k, sent.get(k));
        }
        return Reply.ok(record);
    }
}
