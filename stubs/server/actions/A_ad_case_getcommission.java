// Part of the stub server (see server.StubServer): act=ad_case&op=getcommission (paid ads): the platform's
// ad rate (AdPayBook.rate): datas {commission = price of one new member an ad draws, percent = the showing store's share}.
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_getcommission implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MarketBook.storeRecord(request, store) == null) {
            return Reply.error(103, "请重新登录");
        }
        return Reply.ok(AdPayBook.rate(store));
    }
}
