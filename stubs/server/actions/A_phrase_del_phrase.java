// Part of the stub server (see server.StubServer): act=phrase&op=del_phrase (delete a quick phrase).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** phrase_id → the row is removed from "phrase.syn_phrase"; datas {phrase_id}. */
public class A_phrase_del_phrase implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String id = request.param("phrase_id", "");
        if (MemberBook.find(store, "phrase.syn_phrase", "phrase_id", id) == null) return Reply.error(1, "短语不存在");
        store.delete("phrase.syn_phrase", id);
        return Reply.ok(new JSONObject().put("phrase_id", Integer.parseInt(id)));
    }
}
