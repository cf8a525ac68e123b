/*
 * Process-wide transfer manager created lazily by getInstance. setup must be called before any
 * transfer, because the constructor leaves the URL and folder name empty and the Context used for
 * the storage-not-ready toast null.
 */
package app.net.result;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.net.result.http.UploadCallback;
import app.net.result.http.UploadCallback2;

import java.io.File;
import java.util.List;

public class TransferClient extends TransferManager {

	private Context context = null;
	
	private static TransferClient instance;
	
	public TransferClient() {
		super("", "");
		// handler is static in TransferManager, so only the first instance creates it, bound to
		// the Looper of the thread that constructed it.
		if (handler == null) {	
			handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// 1001: external storage is not ready
					if (msg.what == 1001) {
						Toast.makeText(context, "外部存储卡没有准备好，无法下载", Toast.LENGTH_SHORT).show();
					}
				};
			};
		}
	}
	
	public static TransferClient getInstance() {
		if (instance == null) {
			instance = new TransferClient();
		}
		return instance;
	}
	
	public void setup(Context ctx, String url, String dirName) {
		this.context = ctx;
		this.setPaths(url, dirName);
	}
	
	public void uploadImage(String path, UploadCallback2<String> callback) { 
		super.upload(path, path, "", callback);
	}
	
	@Override
	public void download(String destUrl, String storeName, UploadCallback2<File> callback) {
		// destUrl doubles as the task key under which the transfer is recorded.
		super.downloadTo(destUrl, destUrl, storeName, callback);
	}

	@Override
	public void uploadFiles(List<String> pathList, UploadCallback callback) {
		super.uploadFiles(pathList, callback);
	}
	
}
