/*
 * Base class for file transfers under a folder of the public Pictures directory. Downloads write
 * to a .temp file inside that folder, uploads post multipart data to the configured URL, and every
 * started TransferTask is stored under the MD5 hex of its key. uploadFiles starts one asynchronous
 * upload per local path and tracks each in a TransferItem. It retries replies that lack a URL and
 * reports to the UploadCallback when no item is still pending. uploadFile is a blocking single
 * upload.
 */
package app.net.result;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import app.net.result.http.HttpTransferClient;
import app.net.result.http.TransferTask;
import app.net.result.http.UploadCallback;
import app.net.result.http.UploadCallback2;
import app.net.result.http.request.MultipartParams;
import app.net.result.http.request.RequestConstants;
import app.net.result.http.request.multipart.MultipartEntity;
import app.net.result.http.request.multipart.content.FileBody;
import app.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransferManager {

	/**
	 * Shared by all subclasses; downloadTo posts what 1001 here when storage is not ready, and
	 * sends nothing if handler is null.
	 */
	protected static Handler handler; 
	private String url;
	private String folderName;
	/**
	 * Keyed by md5(key), so a new transfer with the same key replaces the earlier entry, and
	 * removeTask needs the original key.
	 */
	private Map<String, TransferTask> tasks = new HashMap<String, TransferTask>();

	public TransferManager(String url, String folderName) {
		this.setPaths(url, folderName);
	}
	
	/**
	 * Returns false when external storage is not mounted or the folder cannot be created; an
	 * existing folder counts as success.
	 */
	private boolean ensureDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			return false;
		}
		String destDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + folderName;
		File destDir = new File(destDirPath); 
		if (destDir.exists()) { 
			return true;
		}
		return destDir.mkdirs();
	}
	

	/**
	 * Returns the lower-case 32-character hex digest of the UTF-8 bytes, or null if MD5 or UTF-8
	 * is unavailable.
	 */
	private String md5(String data) {
		String md5Hash;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] array = md5.digest(data.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(array.length * 2);
			for (byte b : array) {
				// Masking turns a signed byte into 0 to 255, so byte -1 becomes 255 and prints as
				// ff. A value of 10 gets a leading zero and prints as 0a, so every byte gives two
				// digits.
				int i = b & 0xFF;
				if (i < 0x10) {
					builder.append("0");
				}
				builder.append(Integer.toHexString(i));
			}
			md5Hash = builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return md5Hash;
	}
	
	public String getFilePath(String name) {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + folderName;
		if(!TextUtils.isEmpty(name)){
			path = path + File.separator + name;
		}
		return path;
	}
	
	
	public String getDownloadPath(String url, String storeDir, boolean temp) {
		String destFileName = "";
		if (TextUtils.isEmpty(url))
			return "";
		// The slice keeps the leading slash, so it can be appended directly to the folder path; a
		// URL with no slash makes lastIndexOf return -1 and substring throw.
		String fileName = url.substring(url.lastIndexOf("/"));
		destFileName = getFilePath(storeDir) + fileName.replace(".amr", ".xxmp3");
		if(temp) destFileName = destFileName + ".temp";		
		
		// Rejects names whose canonical form leaves the folder, such as a storeDir containing ..;
		// callers treat the empty string as failure.
		if (!isInsideBaseDir(destFileName)) {
			return "";
		}
		return destFileName;
	}
	
	


	private boolean isInsideBaseDir(String filePath) {
		try {
			String basePath = new File(getFilePath(null)).getCanonicalPath();
			String destPath = new File(filePath).getCanonicalPath();
			// The trailing separator stops a sibling such as folder foo2 from matching base foo,
			// and it also excludes the base folder itself.
			return destPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	protected void setPaths(String url, String folderName) {
		this.url = url;
		this.folderName = folderName;
	}
	
	public void download(String key, String destUrl, UploadCallback2<File> callback) {
		downloadTo(key, destUrl, null, callback);
	}
	
	/**
	 * A storage failure only signals the handler and never calls callback, while an unusable path
	 * calls onFailure; in both cases no task is started or recorded.
	 */
	public void downloadTo(final String key, final String destUrl, String storeName, UploadCallback2<File> callback) {
		if (!ensureDir()) {
			// 1001: external storage is not ready
			if (handler != null) {
				handler.sendEmptyMessage(1001);
			}
			return;
		}
		String destFileName = getDownloadPath(destUrl, storeName, true);
		if (TextUtils.isEmpty(destFileName)) {
			LogUtil.error("download create temp destFileName is empty");
			if (callback != null) {
				callback.onFailure(new IOException("download destFileName is empty"), "download destFileName is empty");
			}
			return;
		}
		
		File cFile = new File(destFileName);
		boolean tempFileExists = cFile.exists();
		HttpTransferClient client = new HttpTransferClient();
		client.setTimeout(120000);
		TransferTask task = client.download(destUrl, null, destFileName, tempFileExists, callback);
		String _tmp = md5(key);
		tasks.put(_tmp, task);
		
	}
	
	/**
	 * Only forgets the task; nothing here stops it.
	 */
	protected void removeTask(String key) {
		tasks.remove(md5(key));
	}
	
	public void uploadFiles(List<String> pathList, final UploadCallback callback) {
		final List<TransferItem> items = new ArrayList<TransferItem>();
		boolean started = false;
		for (final String path : pathList) {
			final TransferItem item = new TransferItem(path);
			items.add(item);
			// Empty paths and paths containing http count as already remote. They are listed but
			// never marked pending, so they do not hold up allDone.
			if (TextUtils.isEmpty(path) || path.contains("http")) {
				continue;
			}
			// The item is marked pending before upload is called, so every callback's allDone
			// check sees it as outstanding.
			item.setSuccess(true);
			started = true;
			upload(item.getPath(), item.getPath(), "", new UploadCallback2() {
				// Lives in this per-item callback, and retries pass this same object back, so the
				// count survives across retries.
				int retryCount = 0;
				@Override
				public void onLoading(long bytesWritten, long totalBytesExpected) {
					callback.onProgress(item.getPath(), bytesWritten, totalBytesExpected);
				}
				
				@Override
				public void onSuccess(Object response) {
					parseResponse((String)response);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					// A transport failure is not retried; the item stops being pending and its url
					// holds the failure content.
					item.setSuccess(false);
					item.setUrl(content);
					if (allDone()) {
						notifyCallback();
					}
				}
				
				public void parseResponse(String response) {
					String url = "";
					String errmsg = "unknow";
					item.setSuccess(false);
					try {
						JSONObject json = new JSONObject(response);
						// Success needs result to be the string 0 and datas.ori_url to be present;
						// anything else leaves url empty.
						if (!json.isNull("result") && json.getString("result").equals("0")) {
							if (!json.isNull("datas")) {
								JSONObject data = json.getJSONObject("datas");
								if (!data.isNull("ori_url")) {
									url = data.getString("ori_url");
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errmsg = e.getMessage();
					}
					if (TextUtils.isEmpty(url)) {
						item.setUrl(errmsg);
						// retry the upload up to three times
						if (retryCount < 3) {
							retryCount++;
							// The item is re-marked pending so allDone stays false during the
							// retry; with three retries, an item is sent at most four times.
							item.setSuccess(true);
							upload(item.getPath(), item.getPath(), "", this);
							return;
						} else if (!allDone()) {
							return;
						}
					}else{
						item.setCompressedPath(url);
						if (!allDone()) {
							return;
						}
					}
					notifyCallback();
				}
				
				// Returns true when no item is pending; the callback that leaves nothing pending
				// is the one that calls notifyCallback.
				public boolean allDone() {
					for (TransferItem item : items) {
						if (item.getSuccess()) {
							return false;
						}
					}
					return true;
				}
				
				// Each item contributes its server URL, or its own path if that already contains
				// http; a non-empty local path with neither marks failure. For example, one remote
				// path plus a local path that uploads successfully sends both URLs to onSuccess.
				// If that local upload fails, onFailure gets only the remote path plus the error
				// text from url.
				private void notifyCallback() {
					List<String> urlList = new ArrayList<String>();
					String path = "";
					boolean anyFailed = false;
					for (TransferItem item : items) {
						if (item.hasUrl()) {
							path = item.getUrl();
						}
						String url = "";
						if (TextUtils.isEmpty(item.getCompressedPath())) {
							url = item.getPath();
						} else {
							url = item.getCompressedPath();
						}
						if (url.contains("http")) {
							urlList.add(url);
						} else if (!TextUtils.isEmpty(item.getPath())) {
							anyFailed = true;
						}
					}
					boolean allSuccess = true;
					if (urlList.size() == 0 || anyFailed) {
						allSuccess = false;
					}
					if (allSuccess) {
						callback.onSuccess(urlList);
					} else {
						callback.onFailure(urlList, path);
					}
				}
			});
		}
		// If no path needed uploading, the callback is answered at once: onSuccess with the remote
		// paths, or onFailure with an empty message when there are none.
		if (!started) {
			List<String> urlList = new ArrayList<String>();
			for (String path : pathList) {
				if (!TextUtils.isEmpty(path) && path.contains("http")) {
					urlList.add(path);
				}
			}
			if (urlList.size() == 0) {
				callback.onFailure(urlList, "");
			} else {
				callback.onSuccess(urlList);
			}
		}
	}

	/**
	 * A compressed file is preferred when it exists, otherwise srcPath is sent; a missing srcPath
	 * file is only logged and still posted. With both paths empty, the method returns without
	 * calling callback or recording a task.
	 */
	public void upload(String key, String srcPath, String compressedPath, UploadCallback2<String> callback) {
		File sourceFile = null;
		if (TextUtils.isEmpty(compressedPath)) {
			if (TextUtils.isEmpty(srcPath)) {
				LogUtil.error("download srcPath is empty");
				return;
			}
			sourceFile = new File(srcPath);
			if (!sourceFile.exists()) {
				LogUtil.debug("upload srcPath is not exists" + srcPath);
			}
		} else {
			sourceFile = new File(compressedPath);
			if (!sourceFile.exists()) {
				LogUtil.debug("upload compressedpath is not exists" + compressedPath);
				sourceFile = new File(srcPath);
			}
		}
		MultipartParams params = new MultipartParams();
		params.put("client", "android");
		params.put("screen", "1280");
        params.put("file", sourceFile);
        HttpTransferClient client = new HttpTransferClient();
        client.setTimeout(120000);
        // Posts to the url set through setPaths.
        TransferTask task = client.send(RequestConstants.Method2.POST, url, params, callback);
        String _tmp = md5(key);
		tasks.put(_tmp, task);
	}

	
	
	/**
	 * Blocking single upload with a fresh client; returns ori_url when the reply has result 0. It
	 * returns an empty string on a non-200 status, an empty body, bad JSON or an I/O error.
	 * Android forbids network calls on the main thread, so call this from a worker thread.
	 */
	public String uploadFile(String path) {
		String url = "";
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(this.url);
		File file = new File(path);
		MultipartEntity reqEntity = new MultipartEntity();
		reqEntity.addPart("file", new FileBody(file));
		
		httppost.setEntity(reqEntity);
		System.out.println("executing request " + httppost.getRequestLine());
		HttpResponse response;
		HttpEntity resEntity;
		try {
			response = httpclient.execute(httppost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				resEntity = response.getEntity();
				if (resEntity != null) {
					String rawJson = EntityUtils.toString(resEntity, "utf-8");
					resEntity.consumeContent();
					if (!TextUtils.isEmpty(rawJson)) {
						try {
							JSONObject json = new JSONObject(rawJson);
							if (!json.isNull("result") && json.getString("result").equals("0")) {
								if (!json.isNull("datas")) {
									JSONObject data = json.getJSONObject("datas");
									if (!data.isNull("ori_url")) {
										url = data.getString("ori_url");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return url;
	}
}
