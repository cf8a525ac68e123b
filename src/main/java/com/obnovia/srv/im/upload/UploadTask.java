package com.obnovia.srv.im.upload;

import android.text.TextUtils;

import app.util.LogUtil;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.media.MediaUpload.MediaType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload tracked as a message. setSendState holds the send state: 101 on every progress
 * update, 102 once a result is applied, and 3 on failure.
 */
public class UploadTask extends ImMessage {

	private MediaType mediaType;
	private long totalSize = 0;
	private long transferredSize = 0;
	private String resultPath = "";
	private UploadListener listener = null;
	private boolean listenerSuppressed = false;
	private boolean resultFailed = false;

	/**
	 * Runs only for direction 0. It strips ".temp", so "/x/a.jpg.temp" becomes "/x/a.jpg". replace
	 * removes every ".temp" in the path, not only the suffix. If the target already exists, it is
	 * used without renaming. If renaming fails, all paths stay unchanged.
	 */
	private void renameTempFile() {
		if (this.getDirection() == 0) {
			String path = this.resultPath;
			if (TextUtils.isEmpty(path))
				return;
			if (!path.endsWith(".temp"))
				return;

			String targetPath = path.replace(".temp", "");
			File targetFile = new File(targetPath);
			if (targetFile.exists()) {
				if (mediaType != MediaType.voice) {
					this.setLocalPath(targetPath);
				} else {
					this.setLocalVoicePath(targetPath);
				}
				this.resultPath = targetPath;
				return;
			}

			File file = new File(this.resultPath);
			if (file.exists()) {
				if (file.renameTo(targetFile)) {
					if (mediaType != MediaType.voice) {
						this.setLocalPath(targetPath);
					} else {
						this.setLocalVoicePath(targetPath);
					}
					this.resultPath = targetPath;
				}
			}
		}
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}
	
	// 为 true 时不通知监听器
	public void setListenerSuppressed(boolean suppressed) {
		this.listenerSuppressed = suppressed;
	}

	/**
	 * Call setTotalSize first, or listeners receive a total of 0.
	 */
	public void updateProgress(long transferred) {
		this.transferredSize = transferred;
		this.setSendState(101);
		if (this.listener != null && !this.listenerSuppressed) {
			this.listener.onProgress(this, transferred, this.totalSize);
		}
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/** Records how much has been transferred, without telling the listener. */
	public void setDownloadedSize(long transferred) {
		this.transferredSize = transferred;
	}

	public void fail(String msg) {
		this.resultFailed = true;
		this.setFileName(msg); // 上传失败时，文件名携带原因。
		this.setSendState(3); // 发送状态改为发送失败
		if (this.listener != null && !this.listenerSuppressed) {
			this.listener.onError(this, null, msg);
		}
	}

	public void finish(String resultPath) {
		this.resultPath = resultPath;
		// The transferred count is raised to the total when it falls short, and is never lowered.
		if (this.transferredSize != this.totalSize) {
			if (this.transferredSize < this.totalSize) {
				this.transferredSize = this.totalSize;
			}
		}

		// This runs before the listener, so the task already holds its final path or URL. If it
		// fails, the listener gets onError and not onComplete.
		this.resultFailed = false;
		this.handleResult();
		if (this.listener != null && !this.listenerSuppressed && !this.resultFailed) {
			// resultPath must not be null when a listener is set. The listener always gets the
			// path without ".temp", even if the file was not renamed.
			if (resultPath.endsWith(".temp")) {
				this.listener.onComplete(this,
						resultPath.replace(".temp", ""));
			} else {
				this.listener.onComplete(this, resultPath);
			}
		}
	}

	public void handleResult() {
		String url = "";
		String response = this.resultPath;
		if (TextUtils.isEmpty(response)) {
			return;
		}
		// With direction 0, resultPath is a local file path. With direction 1, it is the server's JSON
		// reply. Any other direction leaves the task unchanged.
		switch (this.getDirection()) {
		case 0:
			// 结果为本地文件路径
			renameTempFile();
			this.setLocalPath(this.resultPath);
			break;
		case 1:
			// 结果为服务器返回的 JSON
			try {
				JSONObject json = new JSONObject(response);
				// Success requires {"result":"0","datas":{"ori_url":...}}. Anything else leaves
				// url empty, which fails below for types 1 to 3 and 8.
				if (!json.isNull("result") && json.getString("result").equals("0")
						&& !json.isNull("datas")) {
					JSONObject datas = json.getJSONObject("datas");
					if (!datas.isNull("ori_url")) {
						url = datas.getString("ori_url");
					}
				}
			} catch (JSONException e) {
				LogUtil.printError(e);
				this.fail("发送失败，JSON解析异常");
				return;
			}
			switch (this.getType()) {
				case 1:
				case 2:
				case 3: {
					if (TextUtils.isEmpty(url)) {
						this.fail("发送照片失败(S)，网络异常(无响应)，请稍后重试。");
						return;
					}
					this.setRemoteUrl(url);
					break;
				}
				case 8: {
					if (TextUtils.isEmpty(url)) {
						this.fail("发送照片失败(S)，网络异常(无响应)，请稍后重试。");
						return;
					}
					if (mediaType == MediaType.voice) {
						this.setRemoteVoiceUrl(url);
					} else {
						this.setRemoteUrl(url);
					}
					break;
				}
				// Other types return without setting 102.
				default:
					return;
			}
			break;
		default:
			return;
		}
		this.setSendState(102);
	}

	public void notifyStart() {
		if (this.listener != null && !this.listenerSuppressed) {
			this.listener.onStart(this);
		}
	}
}
