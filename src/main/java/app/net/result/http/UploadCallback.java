package app.net.result.http;

import java.util.List;

/** Result of uploading several files (TransferManager.uploadFiles). */
public abstract class UploadCallback {

    /** Every file reached the server: their addresses, in order. */
    public abstract void onSuccess(List<String> urls);

    /** Not all files reached the server: the addresses that did, and the last error text. */
    public abstract void onFailure(List<String> urls, String message);

    /** Progress of one file. */
    public void onProgress(String path, long bytesDone, long bytesTotal) {
    }
}
