/*
 * Receives token callbacks from the HMS push SDK and registers each non-empty token with the IM
 * SDK as its offline push token, tagged with ServerConfig.imAppIdLongAlt. The other callbacks only
 * log or do nothing.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.text.TextUtils;
import android.util.Log;

import app.config.ServerConfig;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

public class HUAWEIHmsMessageService extends HmsMessageService {

    private static final String TAG = HUAWEIHmsMessageService.class.getSimpleName();

    private final long mBussId = ServerConfig.imAppIdLongAlt;  //业务id

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "onNewToken token=" + token);
        // An empty or null token is ignored rather than sent on.
        if (!TextUtils.isEmpty(token)) {
            TIMOfflinePushToken tpns = new TIMOfflinePushToken(mBussId, token);
            // With a null callback, the result of the registration is neither logged nor retried.
            TIMManager.getInstance().setOfflinePushToken(tpns, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

    }

    @Override
    public void onMessageDelivered(String msgId, Exception e) {
        Log.i(TAG, "onMessageDelivered msgId=" + msgId);
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.i(TAG, "onMessageSent msgId=" + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        Log.i(TAG, "onSendError msgId=" + msgId);
    }

    @Override
    public void onTokenError(Exception e) {
        Log.i(TAG, "onTokenError exception=" + e);
    }
}
