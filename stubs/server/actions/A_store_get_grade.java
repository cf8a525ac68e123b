// Part of the stub server (see server.StubServer): act=store&op=get_grade (renew the plan): the session
// store's plan as a one-element array: its plan keys (store_grade, vip_endtime, quotas …) plus the package offered for
// renewal: package_name, market_price1..3 (1, 2, 3 years; see PRICES) and the pay channels grade_wxpay / grade_alipay.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_store_get_grade implements Action {

    /** Yearly price of each store grade (index = grade); 0 = a custom plan not renewed online. */
    static final double[] PRICES = {0, 365, 698, 998, 0, 1998};

    static double price(int grade, int years) {
        double year = grade >= 0 && grade < PRICES.length ? PRICES[grade] : 0;
        return years == 1 ? year : years == 2 ? year * 2 * 0.9 : year * 3 * 0.8;
    }

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject g = new JSONObject(plan.toString());
        int grade = plan.optInt("store_grade", 1);
        g.put("package_name", "VIP" + grade + "套餐");
        for (int years = 1; years <= 3; years++) g.put("market_price" + years, price(grade, years));
        g.put("grade_wxpay", 1);
        g.put("grade_alipay", 1);
        g.put("vip_endtime", plan.optLong("vip_endtime", 0));
        g.put("content", "<p>" + g.getString("package_name") + "：会员" + plan.optInt("member_num") + "人，商品" + plan.optInt("goods_num") + "件</p>");
        return Reply.ok(new JSONArray().put(g));
    }
}
