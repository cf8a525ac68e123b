/*
 * Callbacks UploadTask fires on start, progress, completion and failure, unless listener calls are
 * suppressed.
 */
package com.obnovia.srv.im.upload;

public interface UploadListener {
	public void onStart(UploadTask task);

	public void onProgress(UploadTask task, long loaded, long total);

	public void onComplete(UploadTask task, String resultPath);

	public void onError(UploadTask task, Throwable t, String strMsg);

}
