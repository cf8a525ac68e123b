/*
 * Runs a sign-record query off the UI thread and delivers the resulting list to a
 * DeviceLoadListener in onPostExecute; the member id fixed at construction selects the query.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.os.AsyncTask;

import app.db.dao.SignDao;
import app.model2.SignRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads sign records in the background. A member id of 0 loads all records; any other value is passed
 * to getSignsByMember.
 */
public class DeviceLoadTask extends AsyncTask<String,String,List<SignRecord>> {

    private DeviceLoadListener listener = null;

    /**
     * Fixed by the constructor; the String arguments given to execute are ignored.
     */
    private int memberId = 0;

    public DeviceLoadTask(int memberId){
        this.memberId = memberId;
    }

    @Override
    protected List<SignRecord> doInBackground(String... strings) {

        List<SignRecord> signs = new ArrayList<SignRecord>();

        if (memberId == 0){
            signs = SignDao.getInstance().getAllSigns();
        }else{
            signs = SignDao.getInstance().getSignsByMember(memberId);
        }

        return signs;
    }

    public void setListener(DeviceLoadListener listener) {
        this.listener = listener;
    }

    public interface DeviceLoadListener{

        void onLoadFailed();

        void onLoaded(List<SignRecord> signlist);
    }
    @Override
    protected void onPostExecute(List<SignRecord> signs){

        super.onPostExecute(signs);

        if (listener != null){

            // A null list from either SignDao call is reported through onLoadFailed, while an
            // empty list still goes to onLoaded; nothing is delivered if no listener is set.
            if (signs == null){
                listener.onLoadFailed();
            }else{
                listener.onLoaded(signs);
            }

        }
    }
}
