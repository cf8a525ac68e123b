/*
 * Second upload stage for video messages: after the video itself is uploaded, this receives the
 * result of uploading its thumbnail. In every case the local thumbnail file is deleted. A usable
 * thumbnail URL starts the message send with both URLs, and anything else hides the progress view
 * and shows an error.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

/**
 * 视频封面上传回调类
 */
class SendCallback extends UploadCallback2 {
	final UploadCallback callback;
	/**
	 * uploadedUrl is the URL of the already uploaded video.
	 */
	final String thumbPath, uploadedUrl;
	
	SendCallback(UploadCallback callback, String thumbPath, String uploadedUrl) {
		this.callback = callback;
		this.thumbPath = thumbPath;
		this.uploadedUrl = uploadedUrl;
	}

	@Override
	public void onSuccess(Object result) {
		handleUploadResult((String)result);
	}

	@Override
	public void onFailure(Throwable t, String strMsg) {
		ImageCompressor.deleteFile(thumbPath);
		Toast.makeText(callback.activity.context, "上传文件失败！", Toast.LENGTH_LONG).show();
		callback.activity.progressLayout.setVisibility(View.GONE);
	}

	public void handleUploadResult(String response) {
		ImageCompressor.deleteFile(thumbPath);
		String thumbUrl = UploadCallback2.parseUrl(response);
		if (TextUtils.isEmpty(thumbUrl)) {
			Toast.makeText(callback.activity.context, "上传文件失败！", Toast.LENGTH_LONG).show();
			callback.activity.progressLayout.setVisibility(View.GONE);
		} else {
			callback.activity.startSendTimer(callback.path, callback.type, callback.subType, uploadedUrl, thumbUrl);
		}
	}
}
