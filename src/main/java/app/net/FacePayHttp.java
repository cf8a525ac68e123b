/*
 * Copies the server's face-to-face payment records into the local facepay table through
 * FacePayDao, one sync page at a time. Each page's deleted ids are removed and its changed records
 * inserted. While SyncPages returns a next page, the sync is requested again. The handler gets one
 * result when the last page is done or parsing fails, and no broadcast follows.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.db.dao.FacePayDao;
import app.model2.PayRecord;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Face-to-face payments received: sync into the facepay table. */
public class FacePayHttp extends ResultDispatcher implements ResultCallback {

    private static final String SYNC = "act=facepay&op=syncdata";

    public FacePayHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncFacePay(String version) {
        HttpTask task = new HttpTask(SYNC, this, null);
        task.addParam("version", version);
        task.start();
    }

    @Override
    public void onResult(String action, Object caller, HttpResult result) {
        if (SYNC == action && result.isSuccess()) {
            try {
                JSONObject reply = result.getJson();
                JSONObject datas = reply.getJSONObject("datas");
                FacePayDao dao = FacePayDao.getInstance();
                // The deleted ids go to the DAO as the array SyncPages returns, without
                // conversion.
                dao.deleteFacePays(SyncPages.deletedIds(datas));
                JSONArray items = SyncPages.changed(datas);
                List<PayRecord> list = new ArrayList<PayRecord>();
                for (int i = 0; i < items.length(); i++) {
                    list.add(new PayRecord(items.getJSONObject(i)));
                }
                dao.insertFacePays(list);
                String next = SyncPages.nextPage(reply, "facepay");
                if (next != null) {
                    // Returning here keeps sendResult for the last page only.
                    syncFacePay(next);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new HttpResult(HttpResult.ResultCode.parse_error, "当面付数据解析失败");
            }
        }
        sendResult(new Bundle(), result);
    }
}
