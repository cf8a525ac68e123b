/*
 * Loads the stored messages for the key given as the first execute argument from ImDatabase on a
 * background thread, and hands them to a ListLoadListener on the UI thread. A null result goes to
 * onFailed. The constructor initialises ImDatabase, so the load works even when nothing else has
 * done so yet.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.content.Context;
import android.os.AsyncTask;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.dao.ImDatabase;

import java.util.List;

public class ListLoadTask extends AsyncTask<String, String, List<ImMessage>> {

    private ListLoadListener listener = null;

    public ListLoadTask(Context context) {
        ImDatabase.init(context);
    }

    @Override
    protected List<ImMessage> doInBackground(String... arg) {
        // Only arg[0] is used, so execute must get at least one argument.
        return ImDatabase.getInstance().loadMessages(arg[0]);
    }

    public void setListener(ListLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<ImMessage> result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result == null) {
                listener.onFailed();
            } else {
                listener.onLoaded(result);
            }
        }
    }

    public interface ListLoadListener {

        public void onFailed();

        public void onLoaded(List<ImMessage> list);
    }

}
