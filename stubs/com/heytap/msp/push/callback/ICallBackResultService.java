// Stands in for OPPO HeytapPush 3.x's com.heytap.msp.push.callback.ICallBackResultService (no public
// registry serves it): the callbacks HeytapPushManager.register reports to.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String appKey, String unregisterStatus);

    void onUnRegister(int code, String s, String s1);

    void onGetPushStatus(int code, int status);

    void onSetPushTime(int code, String s);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String s, String s1, String s2);
}
