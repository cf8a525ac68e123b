/*
 * Does the same bookkeeping as FileDownloadCallback for transfers whose result is a String path;
 * ChatFileManager uses it for uploads. Start and progress update the task. Success calls
 * task.finish with the returned path and posts 2001, and failure calls task.fail and posts 2002,
 * each carrying the task's session id. onPathReady lets a caller report a path as finished
 * directly.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.net.result.http.UploadCallback2;

import com.obnovia.srv.im.upload.UploadTask;

public class PathDownloadCallback extends UploadCallback2<String> {
    private UploadTask task = null;
    private Handler handler = null;

    public PathDownloadCallback(UploadTask task, Handler handler) {
        super();
        this.task = task;
        this.handler = handler;
    }


    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        super.onProgress(bytesWritten, totalSize);
        if (task != null) {
            task.setTotalSize(totalSize);
            task.updateProgress(bytesWritten);

            task.setDownloadedSize(bytesWritten);

        }
    }


    @Override
    public void onSuccess(String path) {
        // onSuccess goes through onPathReady, which calls super.onSuccess, so the parent sees
        // success once.
        onPathReady(path);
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
        // No HTTP status is checked here; every failure is posted as 2002.
        super.onFailure(arg0, failurMsg);
        if (task != null) {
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


    public void onPathReady(String path) {
        super.onSuccess(path);

        if (task != null) {
            task.finish(path);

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
}
