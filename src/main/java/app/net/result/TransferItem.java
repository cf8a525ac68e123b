/*
 * Upload state for one path in uploadFiles: the local path, the server URL kept in compressedPath
 * once an upload succeeds, and an error text kept in url.
 */
package app.net.result;

import android.text.TextUtils;

public class TransferItem {
	private String path;
	private String compressedPath;
	private String url;
	// true while an upload of this item is still pending
	private Boolean success;

	TransferItem() {
		path = compressedPath = url = "";
		setSuccess(false);
	}
	
	TransferItem(String path) {
		url = "";
		this.path = path;
		this.compressedPath = "";
		setSuccess(false);
	}
	
	public Boolean getSuccess() {
		return this.success;
	}
	
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setCompressedPath(String path) {
		this.compressedPath = path;
	}

	public String getPath() {
		return this.path;
	}

	public String getCompressedPath() {
		return this.compressedPath;
	}

	/**
	 * notifyCallback takes the last item whose url is non-empty as the failure message passed to
	 * onFailure.
	 */
	public Boolean hasUrl() {
		return !TextUtils.isEmpty(this.url);
	}

}
