// Part of the stub server (see server.StubServer): act=AgentSign&op=query (salesmen's check-ins by day).
package server.actions;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * date (yyyyMMdd, or "week" = the last 7 days), is_meta, is_member → datas {list: the check-ins of table
 * "AgentSign.query" (sign_id, member_id, member_name, sign_time, address, latitude, longitude, remark, photos) in
 * that range, newest first; meta {today_num, yesterday_num, week_num} when is_meta=1; member: the salesmen who
 * checked in (member_id, member_name) when is_member=1}.
 */
public class A_AgentSign_query implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (MemberBook.user(request, store) == null) return MemberBook.relogin();
        String date = request.param("date", "");
        long now = System.currentTimeMillis();
        String today = day(now), yesterday = day(now - 86400000L);
        JSONArray list = new JSONArray();
        JSONObject members = new JSONObject();
        int todayNum = 0, yesterdayNum = 0, weekNum = 0;
        java.util.List<JSONObject> rows = store.rows("AgentSign.query");
        rows.sort((a, b) -> Long.compare(b.optLong("sign_time"), a.optLong("sign_time")));
        for (JSONObject s : rows) {
            long t = s.optLong("sign_time") * 1000L;
            String d = day(t);
            boolean inWeek = now - t < 7 * 86400000L;
            if (d.equals(today)) todayNum++;
            if (d.equals(yesterday)) yesterdayNum++;
            if (inWeek) weekNum++;
            if ("week".equals(date) ? inWeek : d.equals(date)) list.put(s);
            if (inWeek) members.put(s.optString("member_id"), s.optString("member_name"));
        }
        JSONObject datas = new JSONObject().put("list", list);
        if ("1".equals(request.param("is_meta", "0"))) {
            datas.put("meta", new JSONObject().put("today_num", String.valueOf(todayNum))
                    .put("yesterday_num", String.valueOf(yesterdayNum)).put("week_num", String.valueOf(weekNum)));
        }
        if ("1".equals(request.param("is_member", "0"))) {
            JSONArray m = new JSONArray();
            for (java.util.Iterator<String> k = members.keys(); k.hasNext(); ) {
                String id = k.next();
                m.put(new JSONObject().put("member_id", id).put("member_name", members.getString(id)));
            }
            datas.put("member", m);
        }
        return Reply.ok(datas);
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }
}
