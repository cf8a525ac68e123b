package app.net.result.http;

import org.json.JSONObject;

/**
 * Callback of one transfer (upload or download) of {@link HttpTransferClient}; called on the main
 * thread. onLoading reports progress (it hands on to onProgress); onFailure hands on to onError.
 */
public abstract class UploadCallback2<T> {

    public void onStart() {
    }

    public void onLoading(long bytesDone, long bytesTotal) {
        onProgress(bytesDone, bytesTotal);
    }

    public void onProgress(long bytesDone, long bytesTotal) {
    }

    public void onSuccess(T result) {
    }

    public void onFailure(Throwable error, String message) {
        onError(error, message);
    }

    public void onError(Throwable error, String message) {
    }

    /**
     * The file address in an upload reply {"result":"0","datas":{"ori_url":...}}; "" when the
     * reply is not a success or carries no address.
     */
    public static String parseUrl(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.isNull("result") && json.getString("result").equals("0") && !json.isNull("datas")) {
                JSONObject data = json.getJSONObject("datas");
                if (!data.isNull("ori_url")) {
                    return data.getString("ori_url");
                }
            }
        } catch (Exception e) {
            // not a JSON reply
        }
        return "";
    }
}
