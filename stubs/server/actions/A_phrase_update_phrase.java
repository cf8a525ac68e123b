// Part of the stub server (see server.StubServer): act=phrase&op=update_phrase (edit a quick phrase).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** phrase = JSON {phrase_id, store_id, member_id, phrase_content} → the row's new content; datas = the row. */
public class A_phrase_update_phrase implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject sent = new JSONObject(request.param("phrase", "{}"));
        JSONObject p = MemberBook.find(store, "phrase.syn_phrase", "phrase_id", sent.optString("phrase_id"));
        if (p == null) return Reply.error(1, "短语不存在");
        if (sent.optString("phrase_content").trim().isEmpty()) return Reply.error(1, "短语不能为空");
        p.put("phrase_content", sent.optString("phrase_content"));
        store.upsert("phrase.syn_phrase", "phrase_id", p);
        return Reply.ok(p);
    }
}
