/*
 * Links image compression to upload: when compression completes, the compressed paths are
 * uploaded, and the same list goes to ImageUploadCallback so it can delete those files afterward.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import app.net.result.TransferClient;
import com.obnovia.xunxin.biz.qqcg.download.ImageCompressTask;

import java.util.List;

class ImageUploadListener implements ImageCompressTask.CompressListener {
	final SaveClickListener saveListener;

	ImageUploadListener(SaveClickListener listener) {
		this.saveListener = listener;
	}

	@Override
	public void onFailed() {
	}

	@Override
	public void onCompleted(final List<String> compressedPaths) {
		TransferClient.getInstance().uploadFiles(compressedPaths, new ImageUploadCallback(this, compressedPaths));
	}
}
