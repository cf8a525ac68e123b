// Part of the stub server (see server.StubServer): act=phrase&op=add_phrase (a new quick phrase of the chat screen).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** phrase = JSON {store_id, member_id, phrase_content} → a new row of "phrase.syn_phrase"; datas = it with its phrase_id. */
public class A_phrase_add_phrase implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject sent = new JSONObject(request.param("phrase", "{}"));
        if (sent.optString("phrase_content").trim().isEmpty()) return Reply.error(1, "短语不能为空");
        int id = 1;
        for (JSONObject p : store.rows("phrase.syn_phrase")) id = Math.max(id, p.optInt("phrase_id") + 1);
        JSONObject p = new JSONObject().put("phrase_id", id).put("store_id", sent.optInt("store_id"))
                .put("member_id", sent.optInt("member_id")).put("phrase_content", sent.optString("phrase_content"));
        store.upsert("phrase.syn_phrase", "phrase_id", p);
        return Reply.ok(p);
    }
}
