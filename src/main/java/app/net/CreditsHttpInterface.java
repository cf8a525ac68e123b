/*
 * Synchronises credit records with the server and applies the replies to the local store through
 * CreditDao. VersionDao keeps the version reached by the last full sync. requestCreditsSync starts
 * a paged sync from a given version, and addCredits uploads a record. onResult routes each reply
 * by task type, and it also handles replies to a credits delete task. Sync pages keep chaining
 * through requestCreditsSync while "hasmore" is true, and the last page's "version" is saved under
 * the key "credits". Every sync reply sends a credits-download broadcast, and every reply ends in
 * sendResult.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.db.dao.CreditDao;
import app.db.dao.VersionDao;
import app.model2.CreditsRecord;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsHttpInterface extends ResultDispatcher implements
        ResultCallback {

    public CreditsHttpInterface(Context context, Handler handler, int protocolType) {
        super(context, handler, protocolType);
    }

    /**
     * Stores the single record from an addcredits reply through insertNewCredits, which takes a
     * list. It returns true on every path, and failures reach onResult as exceptions.
     */
    private boolean saveCreditsItem(JSONObject datas) throws JSONException {

        CreditDao creditDao = CreditDao.getInstance();

        List<CreditsRecord> creditList = new ArrayList<CreditsRecord>();
        CreditsRecord creditsRecord = new CreditsRecord(datas);
        creditList.add(creditsRecord);

        creditDao.insertNewCredits(creditList);

        return true;

    }

    /**
     * Here "citems" is a comma-separated string, not an array. Each id is deleted with its own
     * deleteCredit call, so "4,9" deletes "4" and then "9".
     */
    private boolean deleteCreditsItems(JSONObject jsonObject) throws JSONException {
        String[] record_id = jsonObject.getString("citems").split(",");

        CreditDao creditDao = CreditDao.getInstance();
        for (int i = 0; i < record_id.length; i++) {
            creditDao.deleteCredit(record_id[i]);

        }
        return true;

    }

    /**
     * Deletes the "ditems" ids with one deleteCredits call, then turns each "citems" object into a
     * CreditsRecord and writes the list with replaceCredits. Because deletion runs first, a record
     * listed in both arrays ends up written from citems. A missing "citems" throws after the
     * deletions are done.
     */
    private boolean syncCreditsData(JSONObject jsonObject) throws JSONException {

        final String KEY_DELITEMS = "ditems";
        final String KEY_ADDITEMS = "citems";

        CreditDao creditDao = CreditDao.getInstance();

        // 删除
        JSONArray delItems = jsonObject.getJSONArray(KEY_DELITEMS);

        String[] creditsIds = new String[delItems.length()];

        // 获取id
        for (int i = 0; i < delItems.length(); i++) {

            creditsIds[i] = delItems.getString(i);

        }
        // 删除
        creditDao.deleteCredits(creditsIds);

        // 添加
        List<CreditsRecord> creditslist = new ArrayList<CreditsRecord>();
        JSONArray addItems = jsonObject.getJSONArray(KEY_ADDITEMS);
        for (int i = 0; i < addItems.length(); i++) {

            JSONObject jobjStaff = addItems.getJSONObject(i);

            CreditsRecord credits = new CreditsRecord(jobjStaff);
            creditslist.add(credits);

        }



        // 插入
        creditDao.replaceCredits(creditslist);
        return true;

    }

    /**
     * The string is sent unchanged as the "content" parameter. The local copy is written only from
     * the reply's "datas", in saveCreditsItem.
     */
    public void addCredits(String credits) {

        HttpTask addTask = new HttpTask("act=credits&op=addcredits", this, null);
        addTask.addParam("content", credits);
        addTask.start();

    }

    @Override
    public void onResult(String taskType, Object tag, HttpResult httpResult) {
        Bundle data = new Bundle();
        try {

            if (httpResult.isSuccess()) {
                JSONObject json = httpResult.getJson();

                JSONObject jsonObject = json.getJSONObject("datas");
                System.out.println("credits数据来了" + json.toString());

                if ("act=credits&op=syncdata" == taskType) {

                    if (syncCreditsData(jsonObject)) {

                        // A missing or null "version" falls back to "0" for the next-page request.
                        String version = "0";

                        if (!json.isNull("version")) {
                            version = json.getString("version");
                        }
                        boolean hasNext = json.getBoolean("hasmore");

                        if (hasNext) {
                            System.out.println("version=" + version);
                            System.out.println("还有下一页");
                            requestCreditsSync(version);
                        } else {
                            // On the last page the version is read without a null check. If the
                            // key is absent this throws and is caught below, so nothing is saved,
                            // while the broadcast and sendResult still run.
                            System.out.println("保存最大版本号");
                            VersionDao.getInstance().saveVersion(
                                    "credits",
                                    json.getString("version"));

                        }
                    } else {
                        Log.v("CreditsHttpInterface", "插入数据库失败");
                    }

                } else if ("act=credits&op=addcredits" == taskType) {
                    if (!saveCreditsItem(jsonObject)) {
                        Log.v("CreditsHttpInterface", "插入数据库失败");
                    }


                } else if ("act=credits&op=delete" == taskType) {
                    if (!deleteCreditsItems(jsonObject)) { //删除列表对应ids
                        Log.v("CreditsHttpInterface", "插入数据库失败");
                    }


                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 同步请求结束后总是发送广播
        if ("act=credits&op=syncdata" == taskType) {
            Intent intent = new Intent();

            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCreditsData");
            context.sendBroadcast(intent);
        }

        // Both catch blocks fall through, so this runs for every reply.
        sendResult(data, httpResult);

    }

    /**
     * onResult calls this again with each reply's version while "hasmore" is true, so one outside
     * call can drive several pages.
     */
    public void requestCreditsSync(String version) {

        try {

            HttpTask task = new HttpTask("act=credits&op=syncdata",
                    this, null);

            task.addParam("version", version);
            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
