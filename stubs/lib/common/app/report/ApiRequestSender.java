// Stand-in for the vendor "app report" SDK (lib.common.app.report), which no registry serves: it sends
// the app id, token and device id to the vendor's statistics service. There is none here, so nothing is sent.
package lib.common.app.report;

public class ApiRequestSender {

    public interface ApiSendCallback {
    }

    public ApiRequestSender(ApiSendCallback callback, String appId, String token, String deviceId) {
    }
}
