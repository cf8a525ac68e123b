// Part of the stub server (see server.StubServer): act=membergroup&op=partnerinfo (a member's card, WeChat
// and referrer shown on the member detail).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * mid (member id), sid → datas = the member's partner record from table "membergroup.partnerinfo"
 * (card_name, card_number, wx_number, group_id, recommend_info …), or {} when the member has none.
 */
public class A_membergroup_partnerinfo implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        JSONObject p = MemberBook.find(store, "membergroup.partnerinfo", "member_id", request.param("mid", ""));
        return Reply.ok(p == null ? new JSONObject() : p);
    }
}
