/*
 * Final step of the image upload started by the area save button. On success it deletes the
 * compressed temporary files, replaces the area's figure with the first returned URL and sends the
 * save through SaveClickListener.saveArea. On failure it also deletes the files, hides the loading
 * view and shows a toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.widget.Toast;

import app.net.result.http.UploadCallback;
import app.util.ImageCompressor;

import java.util.List;

/**
 * 上传图片结果回调
 * 
 * 
 */
class ImageUploadCallback extends UploadCallback {
	final ImageUploadListener listener;
	final List files;

	ImageUploadCallback(ImageUploadListener listener, List files) {
		this.listener = listener;
		this.files = files;
	}

	@Override
	public void onSuccess(List<String> remoteUrls) {
		ImageCompressor.deleteFiles(files);
		listener.saveListener.activity.areaBean.areaFigure = (remoteUrls.get(0));
		listener.saveListener.saveArea();
	}

	@Override
	public void onFailure(List<String> errors, String msg) {
		ImageCompressor.deleteFiles(files);
		listener.saveListener.activity.loadingLayout.setVisibility(View.GONE);
		Toast.makeText(listener.saveListener.activity.context, "上传图片失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
	}
}
