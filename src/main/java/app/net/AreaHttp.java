/*
 * Sends zone requests to the API and, for the sync action, applies the reply to the local zone
 * table page by page. Each sync page's deleted ids are removed and its changed items are saved
 * through AreaDao. If SyncPages reports a next page, the sync is requested again with that value.
 * The refresh broadcast and the result for the handler come only after the last page. Create,
 * change and delete replies reach the handler unchanged.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.AreaDao;
import app.model2.Area;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Goods zones ("专区"): sync into xxarea, create, change, delete. */
public class AreaHttp extends ResultDispatcher implements ResultCallback {

    private static final String SYNC = "act=area&op=syncdata";

    public AreaHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncArea(String version) {
        // caller is null: onResult tells replies apart by action alone.
        ApiRequest request = new ApiRequest(SYNC, this, null);
        request.addParam("version", version);
        request.start();
    }

    public void createArea(Area area) {
        send(new ApiRequest("act=area&op=create", this, null), area);
    }

    public void changeArea(Area area) {
        ApiRequest request = new ApiRequest("act=area&op=change", this, null);
        // Only change adds area_id; create sends the same shared fields without it.
        request.addParam("area_id", String.valueOf(area.areaId));
        send(request, area);
    }

    private void send(ApiRequest request, Area area) {
        request.addParam("area_name", area.areaName);
        request.addParam("area_figure", area.areaFigure);
        request.addParam("area_label", area.areaLabel);
        request.addParam("area_state", String.valueOf(area.areaState));
        request.start();
    }

    public void deleteArea(String areaId) {
        ApiRequest request = new ApiRequest("act=area&op=delete", this, null);
        request.addParam("area_id", areaId);
        request.start();
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        // Only a successful sync reply is parsed; failed syncs and every other action fall through
        // to sendResult as they came.
        if (SYNC == action && result.isSuccess()) {
            try {
                JSONObject reply = result.getJson();
                JSONObject datas = reply.getJSONObject("datas");
                AreaDao dao = AreaDao.getInstance();
                // Deletions are applied before the page's changed items are saved.
                dao.deleteAreas(new ArrayList<String>(Arrays.asList(SyncPages.deletedIds(datas))));
                JSONArray items = SyncPages.changed(datas);
                List<Area> areas = new ArrayList<Area>();
                for (int i = 0; i < items.length(); i++) {
                    areas.add(new Area(items.getJSONObject(i)));
                }
                dao.syncAreas(areas);
                String next = SyncPages.nextPage(reply, "area");
                if (next != null) {
                    // The return skips sendResult, so the handler hears nothing until the last
                    // page or a failure; pages already saved stay stored if a later one fails.
                    syncArea(next);
                    return;
                }
                if (context != null) {
                    context.sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any JSON or database error turns the reply into a parse_error result for the
                // handler.
                result = new HttpResult(HttpResult.ResultCode.parse_error, "专区数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
