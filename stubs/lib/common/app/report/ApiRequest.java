// Stand-in for the vendor "app report" SDK (lib.common.app.report), which no registry serves: it reports
// the app id, the login token and the device id to the vendor's statistics service. There is no such
// service here, so the report is skipped and the callback is told that it completed.
package lib.common.app.report;

public class ApiRequest {

    public interface ApiRequestCallback {
        void onComplete();
    }

    public ApiRequest(ApiRequestCallback callback, String appId, String token, String deviceId) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
