// Part of the stub server (see server.StubServer): act=membergroup&op=getdata (members' applications to become
// agents / partners).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * datas = the applications of table "membergroup.getdata" still waiting (through 0): id, member_id, member_name,
 * card_name, card_number, tel, wx_number, is_diy, group_id, through.
 */
public class A_membergroup_getdata implements Action {

    static final String APPLICATIONS = "membergroup.getdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONArray waiting = new JSONArray();
        for (JSONObject a : store.rows(APPLICATIONS)) {
            if (a.optInt("through") == 0) waiting.put(a);
        }
        return Reply.ok(waiting);
    }
}
