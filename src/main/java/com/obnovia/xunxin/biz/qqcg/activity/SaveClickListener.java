/*
 * Handles the save button of GoodsZhuanquAddActivity. A click validates the form, shows the
 * loading view and records the current image path in pendingPath. When hasValidFigure is true, the
 * image goes through ImageCompressTask, ImageUploadListener and ImageUploadCallback, which calls
 * saveArea once the remote URL is set; otherwise saveArea runs at once. saveArea copies the labels
 * into the area and sends a request whose result reaches the activity's handler.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.view.View.OnClickListener;

import app.net.AreaHttp;
import com.obnovia.xunxin.biz.qqcg.download.ImageCompressTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存专区按钮事件监听
 * 
 * 
 */
class SaveClickListener implements OnClickListener {

	final GoodsZhuanquAddActivity activity;

	SaveClickListener(GoodsZhuanquAddActivity activity) {
		this.activity = activity;
	}

	final void saveArea() {
		activity.areaBean.setLabels(activity.labels);
		// An areaId of -1 is sent with createArea and answered as ADD_RESULT; any other id is sent
		// with changeArea and answered as EDIT_RESULT.
		if (activity.areaBean.areaId == -1) {
			new AreaHttp(activity.context, activity.handler, GoodsZhuanquAddActivity.ADD_RESULT)
					.createArea(activity.areaBean);
		} else {
			new AreaHttp(activity.context, activity.handler, GoodsZhuanquAddActivity.EDIT_RESULT)
					.changeArea(activity.areaBean);
		}
	}

	@Override
	public void onClick(View v) {
		if (!activity.checkInput())
			return;
		activity.loadingLayout.setVisibility(View.VISIBLE);
		activity.pendingPath = activity.areaBean.areaFigure;
		if (activity.areaBean.hasValidFigure()) {
			ImageCompressTask imageCompressTask = new ImageCompressTask(activity);
			imageCompressTask.setListener(new ImageUploadListener(this));
			List<String> files = new ArrayList<String>();
			files.add(activity.areaBean.areaFigure);
			imageCompressTask.execute(files);
		} else {
			saveArea();
		}
	}
}
