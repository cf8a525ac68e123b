/*
 * Handles the result of uploading a chat file for ChatDetailActivity by parsing the response for a
 * file URL. A failure hides the activity's progress view and shows an error toast. A success
 * passes the path, type, subtype and URL to the activity's send timer. Video messages go through
 * one more upload stage, SendCallback, before they are sent.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

/**
 * 上传文件回调类
 */
class UploadCallback extends UploadCallback2 {
	final ChatDetailActivity activity;
	final int type, subType;
	final String path;

	UploadCallback(ChatDetailActivity activity, int type, String path, int subType) {
		this.activity = activity;
		this.type = type;
		this.path = path;
		this.subType = subType;
	}

	@Override
	public void onSuccess(Object result) {
		handleUploadResult((String)result);
	}

	@Override
	public void onFailure(Throwable t, String strMsg) {
		Toast.makeText(activity.context, "上传文件失败！", Toast.LENGTH_LONG).show();
		activity.progressLayout.setVisibility(View.GONE);
	}

	public void handleUploadResult(String response) {
		String fileUrl = UploadCallback2.parseUrl(response);
		if (TextUtils.isEmpty(fileUrl)) {
			Toast.makeText(activity.context, "上传文件失败！", Toast.LENGTH_LONG).show();
			activity.progressLayout.setVisibility(View.GONE);
		} else {
			if(type == 3){//视频消息先上传封面图片
				// The thumbnail is made from the local video file and uploaded with the video URL
				// carried along, so the message is sent only after both uploads succeed.
				final String thumbPath = ImageCompressor.getVideoThumbnail(path);
				TransferClient.getInstance().uploadImage(thumbPath, new SendCallback(this,thumbPath,fileUrl));
			}else{
				// Other types need no cover, so the thumbnail URL is passed as empty.
				activity.startSendTimer(path, type, subType, fileUrl, "");
			}
		}
	}
}
