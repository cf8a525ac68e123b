/*
 * Connects one transfer's callbacks to an UploadTask and ChatFileManager's handler. Start and
 * progress update the task. Success calls task.finish with the downloaded file's path and posts
 * 2001 with the task's session id. Failure calls task.fail and posts 2002, except that an HTTP 416
 * is reported as finished. The handler then finds the task by that id, saves it and clears it.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.net.result.http.UploadCallback2;
import app.util.LogUtil;

import com.obnovia.srv.im.upload.UploadTask;

import java.io.File;

import org.apache.http.client.HttpResponseException;

public class FileDownloadCallback extends UploadCallback2<File> {

    public FileDownloadCallback(UploadTask task, Handler handler) {
        super();
        this.task = task;
        this.handler = handler;
    }


    private UploadTask task = null;
    private Handler handler = null;


    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        // The total size is stored on every progress call, before the progress itself, so the task
        // always has both values together.
        super.onProgress(bytesWritten, totalSize);
        if (task != null) {
            task.setTotalSize(totalSize);
            task.updateProgress(bytesWritten);
            task.setDownloadedSize(bytesWritten);
        }
    }


    @Override
    public void onSuccess(File down) {
        super.onSuccess(down);

        // With a null task only the parent's onSuccess runs; nothing is recorded or posted.
        if (task != null) {
            task.finish(down.getPath());

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 2001;

                Bundle data = new Bundle();
                data.putString("uuid", task.getSessionId());

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (task != null) {
            task.updateProgress(0L);
        }
    }


    @Override
    public void onFailure(Throwable arg0, String failurMsg) {
        super.onFailure(arg0, failurMsg);
        if (task != null) {

            //判断是否是416Range Out of Bounds,若是,直接返回下载结束.
            if (arg0 instanceof HttpResponseException && 416 == ((HttpResponseException) arg0).getStatusCode()) {
                // A 416 is handled only when a handler exists. The task is finished with its
                // current local path and reported with 2001. Without a handler, a 416 falls
                // through to task.fail like any other error.
                if (handler != null) {

                    Message msg = handler.obtainMessage();
                    msg.what = 2001;

                    // task.finish receives the path the task already had, not a newly downloaded
                    // file.
                    task.finish(task.getLocalPath());
                    LogUtil.info("DFileCallBackin onFailure 416,force reture success");
                    Bundle data = new Bundle();
                    data.putString("uuid", task.getSessionId());

                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;

                }
            }

            // The failure message is stored on the task before the handler is told, so the 2002
            // handling sees the failed state.
            task.fail(failurMsg);

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 2002;

                Bundle data = new Bundle();
                data.putString("uuid", task.getSessionId());

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }


}
