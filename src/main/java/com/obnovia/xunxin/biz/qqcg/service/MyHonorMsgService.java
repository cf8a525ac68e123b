/*
 * Registers each non-empty token issued by the Honor push service with the IM SDK under
 * ServerConfig.pushCodeD; incoming data messages are ignored.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.text.TextUtils;

import app.config.ServerConfig;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

public class MyHonorMsgService extends HonorMessageService {

    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {
    }

    @Override
    public void onNewToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            TIMOfflinePushToken tpns = new TIMOfflinePushToken(ServerConfig.pushCodeD, token);
            // Passing null as the callback leaves success or failure unreported.
            TIMManager.getInstance().setOfflinePushToken(tpns, null);
        }
    }


}
